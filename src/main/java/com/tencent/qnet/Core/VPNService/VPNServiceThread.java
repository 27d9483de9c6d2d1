/*
 * Runs VPN start-up on its own thread. It waits until LocalVpnService.prepare returns null, loads
 * the proxy config, and starts the protocol threads through VPNServiceManager. It then runs the
 * packet loop on this same thread until stopped.
 */
package com.tencent.qnet.Core.VPNService;

import com.tencent.qnet.Component.AdbStartActivity;
import com.tencent.qnet.Component.LocalVpnService;
import com.tencent.qnet.Global.ProxyConfig;
import com.tencent.qnet.NativeAPI.NativeReport;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.LogUtil;

public class VPNServiceThread implements Runnable {
    public boolean isRunning = false;
    public Thread vpnServiceThread = null;
    private LocalVpnService localVpnService;

    public VPNServiceThread(LocalVpnService service){
        this.localVpnService = service;
    }

    /**
     * isRunning blocks a second thread from starting; it is set only after the thread starts, and
     * AdbStartActivity.moveBackActivity is called each time a thread is launched.
     */
    public synchronized void start() {
        if (this.isRunning == false) {
            this.vpnServiceThread = new Thread(this);

            this.vpnServiceThread.setName("QNetWorkVPNServiceThread");
            vpnServiceThread.start();
            this.isRunning = true;
            AdbStartActivity.moveBackActivity();
        }
    }

    /**
     * The interrupt ends the wait in waitUntilPrepared. The thread reference is then cleared, so
     * readers must check isRunning first.
     */
    public void stop(){
        if (this.isRunning == true) {
            this.isRunning = false;
            this.vpnServiceThread.interrupt();
            this.vpnServiceThread = null;
        }
    }

    private void waitUntilPrepared() throws InterruptedException {
        // Polls every 100 ms until prepare returns null; stop() ends this wait, and run with it.
        while (LocalVpnService.prepare(localVpnService) != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void run(){
        LogUtil.qnetLog("VPNServiceThread start");

        try {
            waitUntilPrepared();

            // Config errors are logged, and start-up continues with whatever ProxyConfig already
            // holds.
            try {
                // load proxy config from the raw resource
                ProxyConfig.getInstance().loadFromFile(this.localVpnService.getResources().openRawResource(R.raw.config));
                NativeReport.setReportIsOpen(QNetManager.getInstance().dumpReport);
            } catch (Exception e) {
                String message = e.getMessage();
                // Some exceptions carry no message, so the exception's toString is logged instead.
                if (message == null || message.isEmpty()) {
                    message = e.toString();
                }
                LogUtil.qnetLogError("VPNServiceThread config error: " + message);
            }

            VPNServiceManager.getInstance().startProtocolHandleThreads();
            VPNServiceManager.getInstance().runVPN();
        } catch (InterruptedException e) {
            LogUtil.qnetLog("VPNServiceThread stop");
        } catch (Exception e) {
            LogUtil.qnetLogError("VPNServiceThread error: " + e);
        }

        // This is logged on every exit path, so an interrupted run logs the stop line twice.
        LogUtil.qnetLog("VPNServiceThread stop");
    }
}
