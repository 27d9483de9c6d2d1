/*
 * Process-wide singleton that wires up the VPN. startVPNService launches a VPNServiceThread, which
 * calls startProtocolHandleThreads and then runVPN on that thread. runVPN establishes the tun
 * interface and pumps packets through IPPacketHandler until it is told to stop. stopVPNService
 * stops the proxy threads, then the VPN thread, then closes the interface, and finally resets the
 * global status. The proxy servers are created here and stored in IPPacketHandler's fields.
 */
package com.tencent.qnet.Core.VPNService;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.tencent.qnet.Component.LocalVpnService;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.NativeAPI.NativeIcmp;
import com.tencent.qnet.R;
import com.tencent.qnet.ServiceThread.QNetProfileServiceThread;
import com.tencent.qnet.Utils.ComponentUtil;
import com.tencent.qnet.Utils.LogUtil;
import com.tencent.qnet.Utils.NetworkUtil;
import com.tencent.qnet.Utils.UIUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

public class VPNServiceManager {
    private static VPNServiceManager instance = null;

    private ProgressDialog progressDialog = null;
    private Thread progressThread = null;
    private Handler progressDialogHandler;
    private LocalVpnService localVpnService = null;
    private DnsProxy dnsProxy = null;
    private TcpProxyServer tcpProxyServer = null;
    private UdpProxyServer2 udpProxyServer = null;
    private IcmpProxyServer icmpProxyServer = null;
    private QNetRulesThread qNetRulesThread = null;

    private FileInputStream vpnInputStream = null;
    private FileOutputStream vpnOutputStream = null;
    private ParcelFileDescriptor vpnInterface = null;

    public VPNServiceThread vpnThread;
    private QNetProfileServiceThread profileMgrServiceThr = null;

    public static VPNServiceManager getInstance() {
        if (instance == null) {
            synchronized (VPNServiceManager.class) {
                if (instance == null) {
                    instance = new VPNServiceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run on a thread with a Looper, since the Handler created without arguments binds to it.
     * A wait dialog is shown, and a helper thread sleeps about a second and posts message 3. The
     * Handler then marks the run as pre-stop, starts the floating window service, stops the VPN
     * and dismisses the dialog.
     */
    public void initProgressDialog(final Context context){
        LogUtil.qnetLog("initProgressDialog");

        progressDialogHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 3) {
                    GlobalStatus.getInstance().qnetRunningStatus = MarcoDefine.QNET_EXEC_STATUS_PRESTOP;
                    ComponentUtil.startFloatWindowService(context);
                    VPNServiceManager.getInstance().stopVPNService();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        };

        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                progressDialogHandler.sendEmptyMessage(3);
            }
        });
        progressDialog = UIUtil.startWait(context, R.string.saving_webview);
        progressThread.start();
    }

    public void setLocalVpnService(LocalVpnService localVpnService){
        this.localVpnService = localVpnService;
        IPPacketHandler.getInstance().setLocalVpnService(localVpnService);
    }

    /**
     * This overload and the Socket one need setLocalVpnService to have been called; only the
     * file-descriptor overload checks for null, returning false.
     */
    public boolean vpnProtectSocket(DatagramSocket socket) {
        return this.localVpnService.protect(socket);
    }

    public boolean vpnProtectSocket(Socket socket) {
        return this.localVpnService.protect(socket);
    }

    public boolean vpnProtectSocket(int fileDescriptor) {
        if (this.localVpnService != null){
            return this.localVpnService.protect(fileDescriptor);
        }
        return false;
    }

    /**
     * Each call creates a new VPNServiceThread and replaces the reference held in vpnThread.
     */
    public void startVPNService(){
        vpnThread = new VPNServiceThread(localVpnService);
        vpnThread.start();
    }

    public void stopVPNService() {
        LogUtil.qnetLog("stopVPNService");
        // The order is fixed: proxy threads first, then the VPN thread is interrupted, then the
        // interface is closed.
        stopProtocolHandleThreads();

        if (vpnThread != null) {
            vpnThread.stop();
        }
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
                vpnInterface = null;
                // Clearing vpnInputStream also ends runVPN's loop, whose condition checks this
                // stream for null.
                vpnOutputStream = null;
                vpnInputStream = null;
            }
        } catch (Exception e) { }

        NetworkUtil.runHttpRequest("TASKSTOP");
        GlobalStatus.getInstance().qnetRunningStatus = MarcoDefine.QNET_EXEC_STATUS_STOP;
        GlobalStatus.getInstance().startServiceType = MarcoDefine.START_SERVICE_TYPE_NONE;
    }

    /**
     * Servers start in a fixed order and are handed to IPPacketHandler mostly at the end. Only
     * IOException is caught. If one of the constructors throws it, the servers after it are not
     * created and the handler fields set after it keep their previous values.
     */
    public void startProtocolHandleThreads(){
        try {
            profileMgrServiceThr = new QNetProfileServiceThread();
            profileMgrServiceThr.start();
            NativeIcmp.icmpStart();

            tcpProxyServer = new TcpProxyServer(0);
            tcpProxyServer.start();
            IPPacketHandler.getInstance().tcpProxyServer = tcpProxyServer;

            udpProxyServer = new UdpProxyServer2();
            udpProxyServer.start();

            icmpProxyServer = new IcmpProxyServer();
            icmpProxyServer.start();

            dnsProxy = new DnsProxy();
            dnsProxy.start();

            qNetRulesThread = new QNetRulesThread();
            qNetRulesThread.start();

            IPPacketHandler.getInstance().qNetRulesThread = qNetRulesThread;
            IPPacketHandler.getInstance().dnsProxy = dnsProxy;
            IPPacketHandler.getInstance().icmpProxyServer = icmpProxyServer;
            IPPacketHandler.getInstance().udpProxyServer = udpProxyServer;
            IPPacketHandler.getInstance().tcpProxyServer = tcpProxyServer;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A second call finds every field null and only repeats the icmpStop call and the logging.
     * Nulling the fields at the end makes the next start build fresh servers.
     */
    public synchronized void stopProtocolHandleThreads() {
        LogUtil.qnetLog("stopProtocolHandleThreads");

        if (tcpProxyServer != null) {
            tcpProxyServer.stop();
        }

        if (udpProxyServer != null) {
            udpProxyServer.stop();
        }

        if (dnsProxy != null) {
            dnsProxy.stop();
        }

        if (qNetRulesThread != null) {
            qNetRulesThread.stop();
        }

        NativeIcmp.icmpStop();

        if (profileMgrServiceThr != null) {
            profileMgrServiceThr.stop();
        }

        if (icmpProxyServer != null) {
            icmpProxyServer.stop();
        }

        profileMgrServiceThr = null;
        dnsProxy = null;
        icmpProxyServer = null;
        tcpProxyServer = null;
        udpProxyServer = null;
        qNetRulesThread = null;

        LogUtil.qnetLog("stopProtocolHandleThreads end");
    }

    /**
     * Returns early, with no streams, if establishVPN gives null; otherwise both streams wrap the
     * same file descriptor. The loop ends when catchIPPacket returns 0, when the VPN thread is
     * stopped, or when stopVPNService clears the input stream. An exception from catchIPPacket
     * propagates to the caller without reaching finishVPNEnvir.
     */
    public void runVPN() throws Exception {
        this.vpnInterface = localVpnService.establishVPN();
        if (this.vpnInterface == null) {
            LogUtil.qnetLog("get null vpn interface.");
            return;
        }
        this.vpnOutputStream = new FileOutputStream(vpnInterface.getFileDescriptor());
        this.vpnInputStream = new FileInputStream(vpnInterface.getFileDescriptor());

        IPPacketHandler.getInstance().initVPNEnvir(vpnOutputStream, vpnInputStream);

        // isRunning is tested before vpnServiceThread is dereferenced, and VPNServiceThread.stop
        // clears isRunning before nulling that thread.
        while (vpnInputStream != null && this.vpnThread.isRunning && !this.vpnThread.vpnServiceThread.isInterrupted()) {
            int result = IPPacketHandler.getInstance().catchIPPacket();
            if (result == 0){
                break;
            }
        }
        LogUtil.qnetLog("finish vpn service manager");
        IPPacketHandler.getInstance().finishVPNEnvir();
    }

}
