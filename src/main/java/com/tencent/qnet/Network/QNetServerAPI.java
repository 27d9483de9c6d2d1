/*
 * Builds the JSON reports the app sends to its server from the GlobalSettings, GlobalStatus and
 * QNetManager singletons, which are read at call time and must be filled in first. getWebUIUrl
 * issues a GET and takes web_url from the reply. postLoginLog and postUserOperateTask send
 * encrypted POSTs and return QNetHttp's success or error code. A successful login report of type 0
 * or 3 also marks the login as finished in GlobalStatus.
 */
package com.tencent.qnet.Network;

import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.Utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QNetServerAPI {
    /**
     * 获取web界面地址
     */
    public static String getWebUIUrl() {
        String webURL = "";
        JSONObject jsonParams = new JSONObject();
        try {
            // getHttpUrlWithIntValue sends both values as integers in the query string, so a value
            // that is not an integer is sent as -1.
            jsonParams.put("app_version", GlobalSettings.getInstance().appVersion);
            jsonParams.put("platform", GlobalSettings.getInstance().mobilePlatform);
        } catch (JSONException e) {
            LogUtil.jsLogError("json analyze error : " + e.getMessage());
        }
        String httpResult = QNetHttp.httpGet(GlobalSettings.getInstance().getAppInfoURL, jsonParams);
        try {
            // httpGet returns "" on any failure or non-200 status, and "" is not valid JSON, so it
            // throws here and the method returns "".
            JSONObject resultJson = new JSONObject(httpResult);
            webURL = resultJson.optString("web_url", "");
        } catch (JSONException e) {
            LogUtil.jsLogError("getWebUIUrl json analyze error : " + e.getMessage());
        }
        LogUtil.jsLog("get data : " + httpResult);
        return webURL;
    }

    /**
     * 上报登录记录
     *
     * @param loginType login类型
     * @param userID user id
     */
    public static int postLoginLog(int loginType, String userID) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_id", userID);
            jsonParams.put("platform", GlobalSettings.getInstance().mobilePlatform);
            jsonParams.put("user_name", GlobalSettings.getInstance().userName);
            jsonParams.put("app_version", GlobalSettings.getInstance().appVersion);
            jsonParams.put("os_version", GlobalSettings.getInstance().osVersion);
            jsonParams.put("mobile_model", GlobalSettings.getInstance().mobileModel);
            jsonParams.put("login_channel", GlobalSettings.getInstance().loginChannel);
            jsonParams.put("login_type", loginType);
            // Only the exact string "zh_CN" gives 0; any other value, such as "zh_TW" or "en_US",
            // gives 1.
            int language = (GlobalSettings.getInstance().systemLanguage.equals("zh_CN")) ? 0 : 1;
            jsonParams.put("language", language);
        } catch (JSONException e) {
            LogUtil.jsLogError("postLoginLog json analyze error : " + e.getMessage());
            return MarcoDefine.QNET_HTTP_ERROR;
        }
        int ret_code = QNetHttp.httpPost(GlobalSettings.getInstance().loginLogURL, jsonParams.toString());
        if (ret_code == MarcoDefine.QNET_HTTP_SUCCESS) {
            // Only types 0 and 3 set isLoginFinish, and only after a 200 answer; other types and
            // failures leave it unchanged.
            if (loginType == 0 || loginType == 3) {
                GlobalStatus.getInstance().isLoginFinish = 1;
            }
        }
        return ret_code;
    }

    /**
     * 上传问题检测任务记录
     *
     * @param optType operation_type字段操作类型
     */
    static public int postUserOperateTask(int optType) {
        JSONObject jsonParams = new JSONObject();
        try {
            // These four fields go into every accepted operation type, and the branches below add
            // to them.
            jsonParams.put("user_id", GlobalSettings.getInstance().userID);
            jsonParams.put("platform", GlobalSettings.getInstance().mobilePlatform);
            jsonParams.put("task_id", GlobalStatus.getInstance().qnetTaskID);
            jsonParams.put("operate_type", optType);
            // START sends the full profile and app context, UPDATE adds only profile_id, and STOP
            // sends just the base fields. Any other optType returns QNET_HTTP_ERROR without
            // contacting the server.
            if (optType == MarcoDefine.QNET_TASK_STATUS_START) {
                // currentProfileInfo must be set before a START or UPDATE report, because
                // profileID is read from it.
                jsonParams.put("profile_id", QNetManager.getInstance().currentProfileInfo.profileID);
                jsonParams.put("user_name", GlobalSettings.getInstance().userName);
                jsonParams.put("app_version", GlobalSettings.getInstance().appVersion);
                jsonParams.put("os_version", GlobalSettings.getInstance().osVersion);
                jsonParams.put("mobile_model", GlobalSettings.getInstance().mobileModel);
                jsonParams.put("login_channel", GlobalSettings.getInstance().loginChannel);

                // 本次启动的应用包信息
                jsonParams.put("start_app_package", QNetManager.getInstance().packageName);
                jsonParams.put("start_app_name", GlobalStatus.getInstance().setAppName);
                jsonParams.put("dump_pcap", QNetManager.getInstance().dumpPcap);
                // control_fw_open: 是否打开了控制悬浮窗, 1：打开， 0：未打开
                int ctrlFWopen = GlobalStatus.getInstance().isOpenControlFloatWindow() ? 1 : 0;
                jsonParams.put("control_fw_open", ctrlFWopen);
                // Sent as a JSON boolean, whereas control_fw_open is first turned into 1 or 0.
                jsonParams.put("info_fw_open", GlobalStatus.getInstance().isOpenInfoFloatWindow());
                jsonParams.put("dump_report", QNetManager.getInstance().dumpReport);
            } else if (optType == MarcoDefine.QNET_TASK_STATUS_UPDATE) {
                jsonParams.put("profile_id", QNetManager.getInstance().currentProfileInfo.profileID);
            } else if (optType == MarcoDefine.QNET_TASK_STATUS_STOP) {
                // 只上报基本字段
            } else {
                return MarcoDefine.QNET_HTTP_ERROR;
            }

        } catch (JSONException e) {
            LogUtil.jsLogError("postUserOperateTask json analyze error : " + e.getMessage());
            return MarcoDefine.QNET_HTTP_ERROR;
        }
        // Yields QNET_HTTP_SUCCESS only when the server answers 200, and QNET_HTTP_ERROR for any
        // other status or an I/O failure.
        return QNetHttp.httpPost(GlobalSettings.getInstance().taskLogURL, jsonParams.toString());
    }
}
