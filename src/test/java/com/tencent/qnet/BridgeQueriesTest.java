/*
 * Drives the page-to-native bridge of QNetWebViewActivity under Robolectric. Each test takes the
 * WebUIUtil object registered on the WebView as qnetAndroidObj and sends it the JSON a page would
 * send. It then reads back the script the activity last evaluated, which carries the native answer
 * as qnetAndroidCallApi({api, message}). Shared singletons such as GlobalStatus, GlobalSettings
 * and QNetManager are set before a call and checked after it. A class-wide ReportServerRule
 * collects the reports that logout and account deletion send, and every test starts from
 * openWebUI.
 */
package com.tencent.qnet;

import static com.tencent.qnet.ReportServerRule.record;
import static com.tencent.qnet.ReportServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tencent.qnet.Component.ChooseAppActivity;
import com.tencent.qnet.Component.LocalVpnService;
import com.tencent.qnet.Component.LoginActivity;
import com.tencent.qnet.Component.QNetWebViewActivity;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.Utils.DataUtil;
import com.tencent.qnet.Utils.WebUIUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The page's calls through qnetAndroidObj and the answers it gets. */
@RunWith(RobolectricTestRunner.class)
public class BridgeQueriesTest {
    /**
     * One report server for the whole class; record and waitFor read what it has received.
     */
    @ClassRule
    public static final ReportServerRule reports = new ReportServerRule();
    private QNetWebViewActivity web;
    private WebUIUtil bridge;

    @Before
    public void openWebUI() {
        web = Robolectric.buildActivity(QNetWebViewActivity.class).setup().get();
        // The bridge is taken from the WebView's registered JavaScript interfaces, so tests reach
        // it by the same name page script uses.
        bridge = (WebUIUtil) shadowOf(web.qnetWebView).getJavascriptInterface("qnetAndroidObj");
        // The page's opening call; setPackageName relies on it leaving no evaluated script, since
        // its first call then expects null.
        call("init_web_finish", "{}");
    }

    /** Calls the bridge as the page does; answers the page's last received {api, message}, or null. */
    private JSONObject call(String api, String message) {
        // message is spliced in as raw JSON text, so callers pass an object literal such as {} or
        // {"is_exit":1}, not a quoted string.
        bridge.callNativeApi("{\"api\":\"" + api + "\",\"message\":" + message + "}");
        // This is the latest script ever evaluated, not necessarily one caused by this call, which
        // is why answer checks the api field.
        String js = shadowOf(web.qnetWebView).getLastEvaluatedJavascript();
        if (js == null) {
            return null;
        }
        assertTrue(js.startsWith("qnetAndroidCallApi({"));
        try {
            // Strips the wrapper: from qnetAndroidCallApi({"api":"x","message":{}}) the text
            // between the first '(' and the last character is {"api":"x","message":{}}.
            return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        } catch (Exception e) {
            // The failing script becomes the error message, so a malformed answer shows up in the
            // test output.
            throw new AssertionError(js, e);
        }
    }

    /**
     * Sends an empty message, checks that the answer names the same api, and returns the answer's
     * message object.
     */
    private JSONObject answer(String api) {
        JSONObject result = call(api, "{}");
        assertEquals(api, result.optString("api"));
        return result.optJSONObject("message");
    }

    private void addLaunchableApp(String pkg, String label) {
        // Builds a resolvable launcher entry without resources: the label comes from
        // nonLocalizedLabel, and the package is set on both the activity and its application info.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = label;
        // Registered for a MAIN intent in the LAUNCHER category, so the entry appears wherever
        // launchable apps are queried.
        shadowOf(web.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Test
    public void setPackageName() throws Exception {
        addLaunchableApp("com.example.beta", "Beta");
        addLaunchableApp("com.example.alpha", "Alpha");
        // Clears any earlier choice, so the Home step can check that the package stays empty.
        GlobalStatus.getInstance().setChoosePackage(web, "", "", "");
        // Choosing an app answers nothing at once; instead the activity starts the chooser for a
        // result.
        assertNull(call("set_package_name", "{}"));
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        // The request code the web activity uses when it starts the chooser.
        assertEquals(2103044, started.requestCode);
        assertEquals(ChooseAppActivity.class.getName(), started.intent.getComponent().getClassName());

        // Home (the action bar's up) makes no choice.
        ChooseAppActivity home = Robolectric.buildActivity(ChooseAppActivity.class, started.intent).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(android.R.id.home));
        assertTrue(home.isFinishing());
        // Feeds the chooser's result back as the system would.
        shadowOf(web).receiveResult(started.intent, shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
        // After Home the choice stays empty and no answer reaches the page.
        assertEquals("", GlobalStatus.getInstance().setPackageName);
        assertNull(shadowOf(web.qnetWebView).getLastEvaluatedJavascript());

        // The list holds the all-apps entry and the launchable apps, not this app; a tap picks one.
        ChooseAppActivity choose = Robolectric.buildActivity(ChooseAppActivity.class, started.intent).setup().get();
        RecyclerView list = choose.findViewById(R.id.list);
        // The app list is filled asynchronously, so waitFor polls until an adapter is attached,
        // with 10 as its limit.
        assertTrue(waitFor(10, () -> list.getAdapter() != null));
        // Three entries: the all-apps entry at index 0, then alpha before beta, even though beta
        // was registered first.
        assertEquals(3, choose.mlistAppInfo.size());
        assertEquals("com.example.alpha", choose.mlistAppInfo.get(1).pkgName);
        assertEquals("com.example.beta", choose.mlistAppInfo.get(2).pkgName);
        // A fixed 480x800 measure and layout pass makes the RecyclerView bind view holders;
        // without it findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 2 is beta, per the order checked above.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(choose.isFinishing());
        shadowOf(web).receiveResult(started.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("com.example.beta", GlobalStatus.getInstance().setPackageName);
        assertEquals("Beta", GlobalStatus.getInstance().setAppName);
        // The choice is also stored under the qnet_sp_setpkgname key.
        assertEquals("com.example.beta", DataUtil.loadDataFromSP(web, "qnet_sp_setpkgname"));
        // Only once the result arrives is the page told, through a set_package_name answer.
        assertTrue(shadowOf(web.qnetWebView).getLastEvaluatedJavascript().contains("\"api\":\"set_package_name\""));
    }

    @Test
    public void queriesAndSmallCalls() throws Exception {
        GlobalSettings settings = GlobalSettings.getInstance();
        settings.setUserID(web, "user-11", "QQ");
        settings.setUserInfo(web, "name-11", "https://avatar.example/11");
        GlobalStatus.getInstance().setChoosePackage(web, "com.example.app", "App", "icon-data");
        // Set directly on the status object; qnet_status answers it unchanged.
        GlobalStatus.getInstance().qnetRunningStatus = 1;

        JSONObject app = answer("get_app_info");
        assertEquals("com.example.app", app.getString("package_name"));
        assertEquals("App", app.getString("app_name"));
        assertEquals("icon-data", app.getString("app_icon"));
        JSONObject user = answer("get_user_info");
        assertEquals("user-11", user.getString("user_id"));
        assertEquals("name-11", user.getString("user_name"));
        assertEquals("https://avatar.example/11", user.getString("user_icon_url"));
        assertEquals("QQ", user.getString("login_channel"));
        JSONObject env = answer("get_environment");
        assertEquals(settings.systemLanguage, env.getString("language"));
        assertEquals(settings.appVersion, env.getInt("app_version"));
        assertEquals(1, env.getInt("mobile_platform"));
        // These keys are only checked for presence, since their values depend on the device and on
        // settings.
        for (String key : new String[] {"mobile_model", "os_version", "control_fw", "info_fw", "dump_pcap", "dump_report"}) {
            assertTrue(key, env.has(key));
        }
        assertEquals(1, answer("qnet_status").getInt("status"));

        call("show_toast", "{\"message\":\"hello page\"}");
        assertEquals("hello page", ShadowToast.getTextOfLatestToast());

        // Back goes to the page, which answers whether to leave.
        web.onBackPressed();
        assertTrue(shadowOf(web.qnetWebView).getLastEvaluatedJavascript().contains("\"api\":\"click_back_button\""));
        // With is_exit 0 the task stays in front; with 1 it is moved to the back rather than the
        // activity being finished.
        call("click_back_button", "{\"is_exit\":0}");
        assertFalse(shadowOf(web).isTaskMovedToBack());
        call("click_back_button", "{\"is_exit\":1}");
        assertTrue(shadowOf(web).isTaskMovedToBack());

        // Profiles are kept in the order the page lists them, so index 1 is p2; the name field is
        // spelled profieName.
        call("get_user_profiles", "{\"user_profiles\":[{\"profile_id\":\"p1\",\"name\":\"3G\"},{\"profile_id\":\"p2\",\"name\":\"Loss\"}]}");
        assertEquals(2, QNetManager.getInstance().userProfileNameAndIDs.size());
        assertEquals("p2", QNetManager.getInstance().userProfileNameAndIDs.get(1).profileID);
        assertEquals("Loss", QNetManager.getInstance().userProfileNameAndIDs.get(1).profieName);
    }

    @Test
    public void logoutAndDeleteAccount() throws Exception {
        // Each case pairs an api with the login_type its report must carry: login_out reports 1,
        // delete_account reports 4.
        String[][] cases = {{"login_out", "1"}, {"delete_account", "4"}};
        for (String[] c : cases) {
            // The first case finishes the activity, so the second needs a fresh one with a new
            // bridge.
            if (web.isFinishing()) {
                openWebUI();
            }
            // A distinct user ID per case lets record find this case's report and not the previous
            // one.
            String userID = "user-" + c[0];
            GlobalSettings.getInstance().setUserID(web, userID, "QQ");
            GlobalSettings.getInstance().setUserInfo(web, "name", "icon");
            GlobalStatus.getInstance().setChoosePackage(web, "com.example.app", "App", "icon");
            GlobalStatus.getInstance().setIsCheckUserProtocol(web, 1);
            QNetManager.getInstance().setCurrentProfileID(web, "p1");
            // Primed to -1 so the end of the case can check it is still -1 once LoginActivity has
            // been built.
            GlobalStatus.getInstance().loginStatus = -1;
            call(c[0], "{}");

            String quoted = "\"" + userID + "\"";
            // The report arrives off the test thread, so the test waits for a server record
            // containing the quoted ID.
            assertTrue(c[0], waitFor(10, () -> record(quoted) != null));
            assertEquals(Integer.parseInt(c[1]), record(quoted).getInt("login_type"));

            // The call wipes all of these: user name, stored user ID, chosen package, protocol
            // flag and current profile ID.
            assertEquals("", GlobalSettings.getInstance().userName);
            assertEquals("", DataUtil.loadDataFromSP(web, "qnet_sp_userid"));
            assertEquals("", GlobalStatus.getInstance().setPackageName);
            assertEquals(0, GlobalStatus.getInstance().isCheckUserProtocol);
            assertEquals("", QNetManager.getInstance().currentProfileInfo.profileID);
            assertTrue(web.isFinishing());
            Intent next = shadowOf(web).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // LoginActivity is built from the started intent; after that a stop of LocalVpnService
            // must have been requested.
            Robolectric.buildActivity(LoginActivity.class, next).setup();
            assertEquals(LocalVpnService.class.getName(),
                    shadowOf(web.getApplication()).getNextStoppedService().getComponent().getClassName());
            assertEquals(-1, GlobalStatus.getInstance().loginStatus);
        }
    }
}
