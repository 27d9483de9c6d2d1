/*
 * Links an html page in a WebView with the app's native state. The page calls callNativeApi with a
 * JSON string. That string is parsed on the UI thread of the kept activity and dispatched by its
 * api name in runNativeApi. runNativeApi acts on the GlobalSettings, GlobalStatus and QNetManager
 * singletons and, for query calls, answers through callJSApi under the same api name. callJSApi
 * wraps the api and message into one object and evaluates a call of NATIVE_CALL_JS_API with it on
 * the UI thread. The activity lives in a static field set by the constructor, so the most recently
 * constructed instance decides which page both directions use.
 */
package com.tencent.qnet.Utils;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.tencent.qnet.BaseComponent.WebViewBaseActivity;
import com.tencent.qnet.Component.ChooseAppActivity;
import com.tencent.qnet.Component.FloatWindowService;
import com.tencent.qnet.Component.LoginActivity;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.QNetConfig.QNetManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between the web UI and the app: the page calls callNativeApi through qnetAndroidObj,
 * and the app answers or notifies the page through callJSApi, both with {"api": ..., "message": {...}}.
 */
public class WebUIUtil {
    /**
     * The activity hosting the page; callJSApi does nothing until one is kept.
     */
    private static WebViewBaseActivity webActivity;

    /**
     * The field is static, so constructing any instance replaces the activity that every call
     * uses.
     */
    public WebUIUtil(WebViewBaseActivity activity) {
        webActivity = activity;
    }

    /**
     * Can be called from any thread: the script is built here and only its evaluation is posted to
     * the UI thread. A null message is sent as an empty object, so the page always receives a
     * message object.
     */
    public static void callJSApi(String api, JSONObject message) {
        // Read once into a local so the posted Runnable uses the same activity even if the field
        // changes before it runs.
        final WebViewBaseActivity activity = webActivity;
        if (activity == null) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(MarcoDefine.JS_NATIVE_KEY_API, api);
            jsonObj.put(MarcoDefine.JS_NATIVE_KEY_MESSAGE, message == null ? new JSONObject() : message);
            final String code = MarcoDefine.NATIVE_CALL_JS_API + "(" + jsonObj.toString() + ")";
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.evaluateJavascript(code);
                }
            });
        } catch (JSONException e) {
            LogUtil.jsLogError("callJSApi json analyze error : " + e.getMessage());
        }
    }

    /**
     * The annotation exposes this method to page scripts. WebView invokes such methods off the UI
     * thread, which is why the work is posted.
     */
    @JavascriptInterface
    public void callNativeApi(final String json) {
        final WebViewBaseActivity activity = webActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Parsing happens inside the posted task, so malformed JSON is only logged
                    // there. A missing api becomes the empty string and falls to the default case,
                    // which does nothing. A missing or non-object message becomes an empty object,
                    // so the handlers can use opt methods without null checks.
                    JSONObject jsonObj = new JSONObject(json);
                    JSONObject message = jsonObj.optJSONObject(MarcoDefine.JS_NATIVE_KEY_MESSAGE);
                    runNativeApi(activity, jsonObj.optString(MarcoDefine.JS_NATIVE_KEY_API, ""),
                            message == null ? new JSONObject() : message);
                } catch (JSONException e) {
                    LogUtil.jsLogError("callNativeApi json analyze error : " + e.getMessage());
                }
            }
        });
    }

    /**
     * Runs on the UI thread. Query cases fill answer and send it back under the same api name; the
     * other cases act and send nothing. A JSONException from answer.put propagates to
     * callNativeApi, which logs it.
     */
    private static void runNativeApi(WebViewBaseActivity activity, String api, JSONObject message) throws JSONException {
        GlobalSettings settings = GlobalSettings.getInstance();
        GlobalStatus status = GlobalStatus.getInstance();
        QNetManager manager = QNetManager.getInstance();
        JSONObject answer = new JSONObject();
        switch (api) {
            case MarcoDefine.JS_NATIVE_API_INIT_WEB_FINISH:
                // Only records that the page finished loading; no reply is sent.
                status.webLoadStatus = 1;
                break;
            case MarcoDefine.JS_NATIVE_API_START_QNET:
                ComponentUtil.startQNet(activity, message);
                break;
            case MarcoDefine.JS_NATIVE_API_STOP_QNET:
                ComponentUtil.stopVPNService(activity);
                break;
            case MarcoDefine.JS_NATIVE_API_UPDATE_QNET:
                // The message's profile replaces the current one, then
                // FloatWindowService.updateExpandWindow runs so the float window reflects it.
                manager.analyzeQNetProfileFromJson(activity, message);
                FloatWindowService.updateExpandWindow();
                break;
            case MarcoDefine.JS_NATIVE_API_SET_QNET_OPTION:
                // Missing keys become NOT_SET and are passed to the setters unchanged.
                status.setFloatWindow(activity, message.optInt(MarcoDefine.JS_NATIVE_KEY_CONTROL_FW, MarcoDefine.NOT_SET),
                        message.optInt(MarcoDefine.JS_NATIVE_KEY_INFO_FW, MarcoDefine.NOT_SET));
                int dumpPcap = message.optInt(MarcoDefine.QNET_ARG_DUMP_PCAP, MarcoDefine.NOT_SET);
                int dumpReport = message.optInt(MarcoDefine.QNET_ARG_DUMP_REPORT, MarcoDefine.NOT_SET);
                manager.setDumpPcap(activity, dumpPcap);
                manager.setDumpReport(activity, dumpReport);
                // Storage permission is asked only when at least one dump is switched on; turning
                // both off asks for nothing.
                if (dumpPcap == 1 || dumpReport == 1) {
                    PermissionUtil.verifyStoragePermissions(activity);
                }
                // The float window service is started only while running or paused, so new window
                // switches apply at once. In any other status they are only stored.
                if (status.qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_START
                        || status.qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_PAUSE) {
                    ComponentUtil.startFloatWindowService(activity);
                }
                break;
            case MarcoDefine.JS_NATIVE_API_GET_USER_PROFILES:
                manager.setUserProfileNameAndIDs(message);
                break;
            case MarcoDefine.JS_NATIVE_API_SET_PKGNAME:
                // The chosen app is not returned here; it comes back to the activity's result
                // callback under ACTIVITY_RESULT_CHOOSE_PACKAGE.
                activity.startActivityForResult(new Intent(activity, ChooseAppActivity.class),
                        MarcoDefine.ACTIVITY_RESULT_CHOOSE_PACKAGE);
                break;
            case MarcoDefine.JS_NATIVE_API_GET_APP_INFO:
                answer.put(MarcoDefine.JS_NATIVE_KEY_PACKAGE_NAME, status.setPackageName);
                answer.put(MarcoDefine.JS_NATIVE_KEY_APP_NAME, status.setAppName);
                answer.put(MarcoDefine.JS_NATIVE_KEY_APP_ICON, status.setAppIcon);
                callJSApi(api, answer);
                break;
            case MarcoDefine.JS_NATIVE_API_GET_USER_INFO:
                answer.put(MarcoDefine.JS_NATIVE_KEY_USER_ID, settings.userID);
                answer.put(MarcoDefine.JS_NATIVE_KEY_USER_NAME, settings.userName);
                answer.put(MarcoDefine.JS_NATIVE_KEY_USER_ICON, settings.userIcon);
                answer.put(MarcoDefine.JS_NATIVE_KEY_LOGIN_CHANNEL, settings.loginChannel);
                callJSApi(api, answer);
                break;
            case MarcoDefine.JS_NATIVE_API_GET_ENVIRONMENT:
                answer.put(MarcoDefine.JS_NATIVE_KEY_LANGUAGE, settings.systemLanguage);
                answer.put(MarcoDefine.JS_NATIVE_KEY_APP_VERSION, settings.appVersion);
                answer.put(MarcoDefine.JS_NATIVE_KEY_MOBILE_PLATFORM, settings.mobilePlatform);
                answer.put(MarcoDefine.JS_NATIVE_KEY_MOBILE_MODEL, settings.mobileModel);
                answer.put(MarcoDefine.JS_NATIVE_KEY_OS_VERSION, settings.osVersion);
                // The booleans are sent as 1 or 0, the same integers set_qnet_option accepts for
                // these keys.
                answer.put(MarcoDefine.JS_NATIVE_KEY_CONTROL_FW, status.isOpenControlFloatWindow() ? 1 : 0);
                answer.put(MarcoDefine.JS_NATIVE_KEY_INFO_FW, status.isOpenInfoFloatWindow() ? 1 : 0);
                answer.put(MarcoDefine.QNET_ARG_DUMP_PCAP, manager.dumpPcap);
                answer.put(MarcoDefine.QNET_ARG_DUMP_REPORT, manager.dumpReport);
                callJSApi(api, answer);
                break;
            case MarcoDefine.JS_NATIVE_API_QNET_STATUS:
                answer.put(MarcoDefine.JS_NATIVE_KEY_STATUS, status.qnetRunningStatus);
                callJSApi(api, answer);
                break;
            case MarcoDefine.JS_NATIVE_API_SHOW_TOAST:
                ComponentUtil.showToast(activity, message.optString(MarcoDefine.JS_NATIVE_KEY_MESSAGE, ""));
                break;
            case MarcoDefine.JS_NATIVE_API_CLICK_BACK_BUTTON:
                // Only is_exit 1 moves the task to the back; any other value or a missing key does
                // nothing.
                if (message.optInt(MarcoDefine.JS_NATIVE_KEY_IS_EXIT, 0) == 1) {
                    activity.moveTaskToBack(true);
                }
                break;
            case MarcoDefine.JS_NATIVE_API_LOGIN_OUT:
            case MarcoDefine.JS_NATIVE_API_DELETE_ACCOUNT:
                // Log out and account deletion share one path. The flag picks the log type and
                // decides whether the logout status is set.
                boolean logout = api.equals(MarcoDefine.JS_NATIVE_API_LOGIN_OUT);
                // The log thread posts only while loginStatus differs from its type, so the
                // logout status is set after the request is started.
                NetworkUtil.runHttpRequest(logout ? MarcoDefine.QNET_LOG_USERLOGINOUT : MarcoDefine.QNET_LOG_DELETEACCOUNT);
                // All three singletons are cleared before LoginActivity opens and this activity
                // finishes, so sign-in starts from cleared state.
                settings.clear(activity);
                status.clear(activity);
                manager.clear(activity);
                if (logout) {
                    status.loginStatus = MarcoDefine.QNET_LOGIN_TYPE_USERLOGOUT;
                }
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
                break;
            default:
                break;
        }
    }
}
