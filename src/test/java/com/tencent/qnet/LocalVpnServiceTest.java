/*
 * Starts LocalVpnService under Robolectric with VpnService.Builder shadowed by ShadowBuilder,
 * which logs each builder call as a string. That lets a test compare the interface settings
 * against a fixed list. start sets the chosen packages, marks VPN consent as given, starts the
 * service and waits for establish. tearDown stops the service after every test, so each test
 * starts fresh. The last test withholds consent and checks that stopping during the wait leaves
 * the builder untouched.
 */
package com.tencent.qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.tencent.qnet.Component.LocalVpnService;
import com.tencent.qnet.Core.VPNService.VPNServiceManager;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.Utils.ComponentUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** LocalVpnService builds the interface from the raw config. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalVpnServiceTest.ShadowBuilder.class)
public class LocalVpnServiceTest {
    /** Stand-in for the device's VPN builder: records the calls, establish() answers a pipe. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Shared by the service's worker thread and the test thread; call appends under its lock.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Returning the real builder keeps chained builder calls working.
         */
        @RealObject VpnService.Builder self;

        private VpnService.Builder call(String call) {
            synchronized (calls) {
                calls.add(call);
            }
            return self;
        }

        @Implementation protected VpnService.Builder setMtu(int mtu) { return call("mtu " + mtu); }
        @Implementation protected VpnService.Builder addAddress(String a, int p) { return call("address " + a + "/" + p); }
        @Implementation protected VpnService.Builder addDnsServer(String a) { return call("dns " + a); }
        @Implementation protected VpnService.Builder addRoute(String a, int p) { return call("route " + a + "/" + p); }
        @Implementation protected VpnService.Builder addAllowedApplication(String p) { return call("app " + p); }
        @Implementation protected VpnService.Builder setSession(String s) { return call("session " + s); }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The read end of a fresh pipe whose write end is closed stands in for the tunnel
            // descriptor; reads from it reach end of stream at once.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            call("establish");
            return pipe[0];
        }
    }

    @After
    public void tearDown() {
        VPNServiceManager.getInstance().stopVPNService();
    }

    /** Starts QNet for these packages as the app does and waits for the interface. */
    private List<String> start(String packages) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null prepare result means consent is already given, so the service goes straight to
        // building.
        ShadowVpnService.setPrepareResult(null);
        ShadowBuilder.calls.clear();
        // Packages are joined with '|'; an empty string means no app was chosen.
        QNetManager.getInstance().setPackageNames(packages, app);
        ComponentUtil.startVPNService(app);
        // Robolectric does not run a started service by itself, so the test creates it and sends a
        // start command by hand.
        Robolectric.buildService(LocalVpnService.class, new Intent(app, LocalVpnService.class)).create().startCommand(0, 1);
        // Polls every 10 ms for up to 10 seconds until establish is logged; the list is returned
        // either way, so a missing establish fails the caller's comparison.
        long end = System.currentTimeMillis() + 10000;
        while (!ShadowBuilder.calls.contains("establish") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return ShadowBuilder.calls;
    }

    @Test
    public void establishesTheInterfaceFromTheRawConfig() throws Exception {
        // The app's own package is allowed before the chosen ones, which keep their '|' order, and
        // the session is named just before establish.
        assertEquals(Arrays.asList("mtu 1500", "address 10.8.0.2/32", "dns 8.8.8.8", "route 0.0.0.0/0",
                "route 172.25.0.0/16", "app com.tencent.qnet", "app com.example.game", "app com.example.chat",
                "session QNet", "establish"), start("com.example.game|com.example.chat"));
        assertTrue(VPNServiceManager.getInstance().vpnThread.isRunning);
        // Each part the service starts runs on a named thread; all seven names must be present
        // after establishing.
        Set<String> threads = Thread.getAllStackTraces().keySet().stream().map(Thread::getName).collect(Collectors.toSet());
        assertTrue(threads.toString(), threads.containsAll(Arrays.asList("QNetWorkVPNServiceThread",
                "QNetWorkQNetProfileServiceThread", "QNetWorkTcpProxyServerThread", "QNetWorkUdpProxyServerThread",
                "QNetWorkIcmpProxyServerThread", "QNetWorkDnsProxyThread", "QNetWorkUpwardThread")));
    }

    @Test
    public void withoutAChosenAppEveryAppIsRouted() throws Exception {
        List<String> calls = start("");
        // The session call is still second-to-last, with no allowed-application call anywhere, so
        // routing covers every app.
        assertEquals("session QNet", calls.get(calls.size() - 2));
        assertTrue(calls.toString(), calls.stream().noneMatch(c -> c.startsWith("app ")));
    }

    @Test
    public void stoppedWhileWaitingForConsentTheVpnNeverStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A non-null intent means consent is still pending, so the service thread waits instead of
        // building.
        ShadowVpnService.setPrepareResult(new Intent());
        ShadowBuilder.calls.clear();
        ComponentUtil.startVPNService(app);
        Robolectric.buildService(LocalVpnService.class, new Intent(app, LocalVpnService.class)).create().startCommand(0, 1);
        // The waiting thread is taken before the stop so it can be joined afterwards.
        Thread waiting = VPNServiceManager.getInstance().vpnThread.vpnServiceThread;
        VPNServiceManager.getInstance().stopVPNService();
        // Consent is given only after the stop, so a thread that went on to build anyway would
        // leave logged calls.
        ShadowVpnService.setPrepareResult(null);
        // The thread must end within 2 seconds without a single builder call.
        waiting.join(2000);
        assertFalse(waiting.isAlive());
        assertTrue(ShadowBuilder.calls.toString(), ShadowBuilder.calls.isEmpty());
    }
}
