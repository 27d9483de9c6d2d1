/*
 * Launches AdbStartActivity under Robolectric with a fixed set of intent extras and checks both
 * outcomes. After a sign-in, the extras become the current profile, package list, dump flag and
 * float window setting, and LocalVpnService is started. Without a sign-in, a warning toast shows,
 * System.exit is called with 0, and nothing starts. A temporary SecurityManager turns System.exit
 * into an exception, so the test JVM survives and the exit code can be asserted.
 */
package com.tencent.qnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.qnet.Component.AdbStartActivity;
import com.tencent.qnet.Component.LocalVpnService;
import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.QNetConfig.QNetProfile;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.security.Permission;

/** The adb start with profile extras, behind the login check. */
@RunWith(RobolectricTestRunner.class)
public class AdbStartActivityTest {
    @ClassRule
    public static final ReportServerRule reports = new ReportServerRule();

    @Before
    public void setUp() {
        // loginStatus -1 and running status 1 give both tests the same start. A null prepare
        // result means VpnService.prepare reports consent as already given, so no consent screen
        // is needed.
        GlobalStatus.getInstance().loginStatus = -1;
        GlobalStatus.getInstance().qnetRunningStatus = 1;
        ShadowVpnService.setPrepareResult(null);
    }

    /** Launches AdbStartActivity from adb; answers how System.exit was called, or null. */
    private static String start() {
        // in_delay is deliberately left out. ip_list and package_name carry several values
        // separated by '|'.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdbStartActivity.class)
                .putExtra("out_delay", 120).putExtra("in_rate", 30).putExtra("protocol", 1)
                .putExtra("ip_list", "127.0.0.1|127.0.0.2").putExtra("package_name", "com.example.a|com.example.b")
                .putExtra("dump_pcap", 1).putExtra("info_float_window", 1);
        // checkPermission is overridden empty so nothing else is blocked; only checkExit throws,
        // with the exit code in the message.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // setup drives the activity through create, start and resume, so an exit in any of
            // those steps is caught below.
            Robolectric.buildActivity(AdbStartActivity.class, intent).setup();
            return null;
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            // Removed in finally so a failed launch cannot leave exit blocked for later tests.
            System.setSecurityManager(null);
        }
    }

    private static boolean vpnServiceStarted() {
        Intent service;
        // Drains the started-services queue up to the first LocalVpnService intent; any later
        // intents stay queued.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(LocalVpnService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void afterSignInStartsQNetWithProfileFromExtras() throws Exception {
        // Right after the QQ sign-in, in the same process.
        LoginActivityTest.signIn();
        // null means setup finished without System.exit being called.
        assertNull(start());

        QNetManager manager = QNetManager.getInstance();
        QNetProfile profile = manager.currentProfile;
        assertEquals(120, profile.outDelay);
        assertEquals(30, profile.inRate);
        // -1 is what an option not given in the extras reads as.
        assertEquals(-1, profile.inDelay);
        assertEquals(1, profile.protocol);
        // The order of ipList follows the order in ip_list.
        assertArrayEquals(new int[]{CommonMethods.ipStringToInt("127.0.0.1"), CommonMethods.ipStringToInt("127.0.0.2")},
                profile.ipList);
        assertArrayEquals(new String[]{"com.example.a", "com.example.b"}, manager.packageNames);
        assertEquals(1, manager.dumpPcap);
        assertTrue(GlobalStatus.getInstance().isOpenInfoFloatWindow());
        // Status 0 after a start, changed from the 1 set in setUp.
        assertEquals(0, GlobalStatus.getInstance().qnetRunningStatus);
        assertTrue(vpnServiceStarted());
    }

    @Test
    public void withoutSignInWarnsAndExits() {
        assertEquals("exit 0", start());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_login_warning),
                ShadowToast.getTextOfLatestToast());
        // Still the 1 from setUp, so the exit left the running status untouched.
        assertEquals(1, GlobalStatus.getInstance().qnetRunningStatus);
        assertFalse(vpnServiceStarted());
    }
}
