/*
 * Drives the web bridge the way the page, adb and the user would. Each test builds
 * QNetWebViewActivity and sends JSON through the interface object registered on its WebView. The
 * test then runs the main looper so the posted dispatch happens. Checks cover the running status,
 * started services and activities, the last evaluated script, and the views the float windows add
 * through the WindowManager. setUp and tearDown reset the running status, stop a VPN thread a test
 * left running and call the float window service a test built. Task log checks poll the report
 * server replacement and match its records by JSON fragments.
 */
package com.tencent.qnet;

import static com.tencent.qnet.ReportServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.Component.FloatWindowService;
import com.tencent.qnet.Component.LocalVpnService;
import com.tencent.qnet.Component.QNetBroadcastReceiver;
import com.tencent.qnet.Component.QNetWebViewActivity;
import com.tencent.qnet.Core.VPNService.VPNServiceManager;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.NativeAPI.NativeIcmp;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.Utils.DataUtil;
import com.tencent.qnet.Utils.WebUIUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The page's bridge calls, the adb broadcast and the float windows, driven as the page, adb and the
 * user do; task logs are read from the report server replacement's output.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeQNetTest {
    /**
     * The target app, registered as a launcher activity in setUp so its launches can be checked.
     */
    static final String PKG = "com.example.target";
    /**
     * Two profiles in list order, p1 at row 0 and p2 at row 1, which are the marked rows the tests
     * expect.
     */
    static final String PROFILES = "{\"user_profiles\":[{\"profile_id\":\"p1\",\"name\":\"Weak\"},"
            + "{\"profile_id\":\"p2\",\"name\":\"Lossy\"}]}";
    @ClassRule
    public static final ReportServerRule reports = new ReportServerRule();
    Application app;
    QNetWebViewActivity act;
    FloatWindowService fws;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Overlays are allowed and both windows switched on by default; single tests change these.
        ShadowSettings.setCanDrawOverlays(true);
        GlobalStatus.getInstance().qnetRunningStatus = 1;
        GlobalStatus.getInstance().setFloatWindow(app, 1, 1);
        act = Robolectric.buildActivity(QNetWebViewActivity.class).setup().get();
        // Tells the bridge the page finished loading, as a page would before other calls.
        call("init_web_finish", "{}");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A MAIN/LAUNCHER filter makes PKG look installed and launchable to the package manager.
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @After
    public void tearDown() {
        // Stops the VPN only when a test left its thread running.
        VPNServiceManager vpn = VPNServiceManager.getInstance();
        if (vpn.vpnThread != null && vpn.vpnThread.isRunning) {
            vpn.stopVPNService();
        }
        GlobalStatus.getInstance().qnetRunningStatus = 1;
        if (fws != null) {
            fws.onStartCommand(null, 0, 9);
        }
    }

    /**
     * Builds a start or update message for a type 2 profile with one parameter set, using outDelay
     * and a fixed in_delay of 20. For example, outDelay 100 later shows as 100 / 20 ms in the info
     * window.
     */
    static String profile(String id, String name, int outDelay) {
        return "{\"package_name\":\"" + PKG + "\",\"profile\":{\"profile_id\":\"" + id + "\",\"name\":\"" + name
                + "\",\"type\":2,\"params\":[{\"out_delay\":" + outDelay + ",\"in_delay\":20}]}}";
    }

    /**
     * Goes through the WebView's registered interface object, as page scripts do. It then idles
     * because callNativeApi only posts its work.
     */
    void call(String api, String message) {
        ((WebUIUtil) shadowOf(act.qnetWebView).getJavascriptInterface("qnetAndroidObj"))
                .callNativeApi("{\"api\":\"" + api + "\",\"message\":" + message + "}");
        idle();
    }

    static void idle() {
        // Runs everything queued on the main looper, including posted bridge work and callJSApi's
        // script evaluation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String script() {
        // Only the last script is kept, so each check must follow the call it is about.
        return shadowOf(act.qnetWebView).getLastEvaluatedJavascript();
    }

    static int status() {
        return GlobalStatus.getInstance().qnetRunningStatus;
    }

    /** A task log line of this type on the report server, for the task now in hand. */
    static boolean logged(int type, String... parts) throws InterruptedException {
        // Adds the operate_type and current task_id fragments to the caller's, and a record
        // matches only when all fragments appear. For example, logged(3) looks for a record with
        // "operate_type":3 and this task's id.
        String[] all = Arrays.copyOf(parts, parts.length + 2);
        all[parts.length] = "\"operate_type\":" + type;
        all[parts.length + 1] = "\"task_id\":\"" + GlobalStatus.getInstance().qnetTaskID + "\"";
        return waitFor(15, () -> ReportServerRule.record(all) != null);
    }

    List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Drains the started-service queue, so each call sees only services started since the
        // previous call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getShortClassName());
        }
        return names;
    }

    boolean launched(String pkg) {
        // Consumes started activities up to the first one in pkg; the ones before it are
        // discarded.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    /** start_qnet with VPN consent already given. */
    void start() {
        ShadowVpnService.setPrepareResult(null);
        call("start_qnet", profile("p1", "Weak", 100));
        // 0 is the running status; 2 means the start waits for consent, as the first test shows.
        assertEquals(0, status());
    }

    /** The started LocalVpnService runs the VPN; its thread ends where the device's TUN is missing. */
    void runVpn() throws InterruptedException {
        // Start id 1 with flags 0. The join waits up to ten seconds for the thread to end, and
        // isRunning must still be true afterwards, until stopVPNService clears it.
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
        VPNServiceManager.getInstance().vpnThread.vpnServiceThread.join(10000);
        assertTrue(VPNServiceManager.getInstance().vpnThread.isRunning);
    }

    /** A view in one of the windows added through the WindowManager, or null. */
    View find(int id) {
        // Searches each window the shadow WindowManager holds, which is where the float windows
        // are added.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(id) != null) {
                return window.findViewById(id);
            }
        }
        return null;
    }

    String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    ListView expandList() {
        // Building the service adds its windows; clicking img_expand opens the profile list.
        fws = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1).get();
        find(R.id.img_expand).performClick();
        return (ListView) find(R.id.lv_profileName);
    }

    int marked(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            // The marked row is the one drawn in the pressed text color. Rows are built fresh from
            // the adapter each time, so the color reflects the current state; -1 means no row is
            // marked.
            if (row.getCurrentTextColor() == app.getColor(R.color.fw_text_pressed)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startQNetAsksConsentThenRunsVpnLogsAndLaunchesTarget() throws Exception {
        call("start_qnet", profile("p1", "Weak", 100));
        // The VPN consent screen is started for result with request code 2103041, and status 2
        // shows the start waits on it.
        ShadowActivity.IntentForResult consent = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(2103041, consent.requestCode);
        assertEquals(2, status());
        // Consent is made to read as given before the result arrives, so the resumed start can
        // proceed.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(act).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(0, status());
        assertTrue(launched(PKG));
        assertTrue(startedServices().containsAll(Arrays.asList(".Component.LocalVpnService", ".Component.FloatWindowService")));
        // The page is told of the start through a script that names start_qnet.
        assertTrue(script().contains("start_qnet"));
        // Log type 1 is the start; its record also names the profile and the target package.
        assertTrue(logged(1, "\"profile_id\":\"p1\"", "\"start_app_package\":\"" + PKG + "\""));
    }

    @Test // no overlay grant, or consent refused, tells the page no
    public void startQNetWithoutOverlayOrConsentTellsPageNo() {
        // With overlays denied, a dialog shows, the status stays 1 and the page gets result 0.
        ShadowSettings.setCanDrawOverlays(false);
        call("start_qnet", profile("p1", "Weak", 100));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, status());
        assertTrue(script().contains("\"result\":0"));
        ShadowSettings.setCanDrawOverlays(true);
        // Second try: overlays are now allowed but consent is pending, so status reads 2.
        // Cancelling consent returns it to 1 with result 0 again.
        call("start_qnet", profile("p1", "Weak", 100));
        call("qnet_status", "{}");
        assertTrue(script().contains("\"status\":2"));
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, status());
        assertTrue(script().contains("\"result\":0"));
    }

    @Test
    public void stopQNetShowsSavingDialogStopsVpnAndLogs() throws Exception {
        start();
        runVpn();
        call("stop_qnet", "{}");
        // The latest dialog is the progress dialog shown while stopping.
        ProgressDialog saving = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.saving_webview), shadowOf(saving).getMessage());
        // Stopping finishes off the main thread, so the test polls for status 1. By then the
        // dialog is dismissed, the thread is no longer running and log type 3 is sent.
        assertTrue(waitFor(15, () -> status() == 1));
        assertFalse(saving.isShowing());
        assertFalse(VPNServiceManager.getInstance().vpnThread.isRunning);
        assertTrue(logged(3));
    }

    @Test
    public void updateQNetReplacesProfileLogsAndMovesListMark() throws Exception {
        // Profiles are loaded first so the list has rows; p1 is started, so row 0 is marked.
        call("get_user_profiles", PROFILES);
        start();
        ListView list = expandList();
        assertEquals(0, marked(list));
        // The update replaces outDelay 100 with 300 and the profile name, logs type 2, and moves
        // the mark to row 1 in the list already open.
        call("update_qnet", profile("p2", "Lossy", 300));
        assertEquals(300, QNetManager.getInstance().currentProfile.outDelay);
        assertEquals("Lossy", QNetManager.getInstance().currentProfileInfo.profieName);
        assertTrue(logged(2, "\"profile_id\":\"p2\""));
        assertEquals(1, marked(list));
    }

    @Test
    public void setQNetOptionStoresSwitchesAndDumpsAndAsksStorage() {
        GlobalStatus status = GlobalStatus.getInstance();
        QNetManager manager = QNetManager.getInstance();
        // control_fw 0 and info_fw 1 are applied and saved to shared preferences. With status 1 no
        // service is started.
        call("set_qnet_option", "{\"control_fw\":0,\"info_fw\":1,\"dump_pcap\":1,\"dump_report\":0}");
        assertFalse(status.isOpenControlFloatWindow());
        assertTrue(status.isOpenInfoFloatWindow());
        assertEquals(0, DataUtil.loadIntDataFromSP(app, "qnet_sp_control_fw"));
        assertEquals(1, DataUtil.loadIntDataFromSP(app, "qnet_sp_info_fw"));
        assertEquals(1, manager.dumpPcap);
        assertEquals(1, DataUtil.loadIntDataFromSP(app, "qnet_sp_dump_pcap"));
        assertEquals(0, manager.dumpReport);
        assertEquals(0, DataUtil.loadIntDataFromSP(app, "qnet_sp_dump_report"));
        assertTrue(startedServices().isEmpty());
        // dump_pcap 1 brings up a storage dialog; its negative button leads to the permission
        // request with code 2103045.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        assertEquals(2103045, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.WRITE_EXTERNAL_STORAGE"));
        // while QNet runs the window switches are applied; -1 or a missing key leaves a value
        start();
        // Drains the services started by start, so only the services from the option call are
        // counted.
        startedServices();
        // Only info_fw changes here: control_fw keeps 0, dump_pcap keeps 1 and dump_report keeps
        // 0. Status is 0, so FloatWindowService is started once.
        call("set_qnet_option", "{\"info_fw\":0,\"dump_report\":-1}");
        assertFalse(status.isOpenInfoFloatWindow());
        assertEquals(0, DataUtil.loadIntDataFromSP(app, "qnet_sp_control_fw"));
        assertEquals(1, manager.dumpPcap);
        assertEquals(0, manager.dumpReport);
        assertEquals(Arrays.asList(".Component.FloatWindowService"), startedServices());
    }

    @Test
    public void broadcastUpdateReplacesProfileThenStopServiceStopsAndExits() throws Exception {
        QNetBroadcastReceiver receiver = new QNetBroadcastReceiver();
        // The broadcast builds the profile from extras alone, so its profile ID is empty. With
        // info_float_window 1 and no control extra, only the info window ends up on.
        receiver.onReceive(app, new Intent().putExtra("command", "update").putExtra("out_delay", 150)
                .putExtra("info_float_window", 1));
        assertEquals(150, QNetManager.getInstance().currentProfile.outDelay);
        assertEquals("", QNetManager.getInstance().currentProfileInfo.profileID);
        assertTrue(GlobalStatus.getInstance().isOpenInfoFloatWindow());
        assertFalse(GlobalStatus.getInstance().isOpenControlFloatWindow());
        assertEquals(Arrays.asList(".Component.FloatWindowService"), startedServices());
        start();
        runVpn();
        // stop_service ends with System.exit, so exit is trapped as in AdbStartActivityTest and
        // code 0 is checked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                throw new SecurityException("exit " + code);
            }
        });
        try {
            receiver.onReceive(app, new Intent().putExtra("command", "stop_service"));
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The VPN shutdown still runs after the exit call is intercepted, so the status, thread
        // state and log type 3 are polled.
        assertTrue(waitFor(15, () -> status() == 1));
        assertFalse(VPNServiceManager.getInstance().vpnThread.isRunning);
        assertTrue(logged(3));
    }

    @Test // both windows while QNet runs; info lines follow profile, ping and pause; gone when stopped
    public void floatWindowsFollowStatusProfileAndPing() throws Exception {
        start();
        runVpn();
        // realPing is private in NativeIcmp, so reflection sets it to 60 to give the ping line a
        // known input.
        java.lang.reflect.Field ping = NativeIcmp.class.getDeclaredField("realPing");
        ping.setAccessible(true);
        ping.setInt(null, 60);
        fws = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1).get();
        assertTrue(find(R.id.fw_info_root) != null && find(R.id.fw_root) != null);
        // the info window is refreshed from its own thread through the main looper
        assertTrue(waitFor(15, () -> text(R.id.txt_info).contains(app.getString(R.string.fw_info_delay) + ": 100 / 20 ms")));
        assertEquals("Weak", text(R.id.txt_profile));
        assertEquals(app.getString(R.string.fw_info_profile_active), text(R.id.txt_active));
        // real 60 less twice the one-way 30, plus the delays (120, at least 60)
        assertEquals("120ms", text(R.id.txt_ping));
        // img_start toggles pause: status 4 and an inactive toast, then the info line changes on
        // its refresh thread. A second click returns the status to 0.
        find(R.id.img_start).performClick();
        assertEquals(4, status());
        assertEquals(app.getString(R.string.fw_config_inactive), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(15, () -> text(R.id.txt_active).equals(app.getString(R.string.fw_info_profile_inactive))));
        find(R.id.img_start).performClick();
        assertEquals(0, status());
        call("stop_qnet", "{}");
        assertTrue(waitFor(15, () -> status() == 1));
        // After the stop, a FloatWindowService start is requested. Calling onStartCommand on the
        // built service with no intent then leaves neither window in the WindowManager.
        assertTrue(startedServices().contains(".Component.FloatWindowService"));
        fws.onStartCommand(null, 0, 2);
        assertTrue(find(R.id.fw_info_root) == null && find(R.id.fw_root) == null);
    }

    @Test // double tap switches to the target app; the list marks the profile, a tap tells the page
    public void controlWindowSwitchesAppAndListTellsPage() {
        call("get_user_profiles", PROFILES);
        start();
        ListView list = expandList();
        assertEquals(0, marked(list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drains the activities launched by the start, so only the taps count: one tap launches
        // nothing, and the second tap launches PKG.
        launched(PKG);
        find(R.id.img_icon).performClick();
        assertFalse(launched(PKG));
        find(R.id.img_icon).performClick();
        assertTrue(launched(PKG));
        // Tapping row 1 marks it and tells the page through update_qnet_by_qnet with p2's id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(1, marked(list));
        assertTrue(script().contains("update_qnet_by_qnet"));
        assertTrue(script().contains("\"profile_id\":\"p2\""));
    }

    @Test // a target app that is not installed is not launched, and QNet still runs
    public void targetAppNotInstalledIsLeftOutOfStartAndDoubleTap() {
        String gone = "com.example.gone";
        ShadowVpnService.setPrepareResult(null);
        // The profile names a package that is not installed. The VPN service still starts, the
        // double tap launches nothing and the status stays 0.
        call("start_qnet", profile("p1", "Weak", 100).replace(PKG, gone));
        assertTrue(startedServices().contains(".Component.LocalVpnService"));
        fws = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find(R.id.img_icon).performClick();
        find(R.id.img_icon).performClick();
        assertFalse(launched(gone));
        assertEquals(0, status());
    }
}
