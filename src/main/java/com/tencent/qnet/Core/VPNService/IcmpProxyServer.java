/*
 * Runs a background thread that polls the native ICMP receiver and passes each packet received to
 * NativeCallBack.receiveIcmpPacket, sleeping 1 ms per round. start creates the thread only when it
 * is not running. stop interrupts it, so the next sleep throws and the loop ends.
 */
package com.tencent.qnet.Core.VPNService;

import com.tencent.qnet.NativeAPI.NativeCallBack;
import com.tencent.qnet.NativeAPI.NativeIcmp;
import com.tencent.qnet.Utils.LogUtil;

public class IcmpProxyServer implements Runnable {

    public boolean isRunning = false;
    Thread serverThread;

    public void start() {
        if (!isRunning) {
            isRunning = true;
            serverThread = new Thread(this);
            serverThread.setName("QNetWorkIcmpProxyServerThread");
            serverThread.start();
        }
    }

    public void stop() {
        if (isRunning) {
            serverThread.interrupt();
            isRunning = false;
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // A null result means nothing arrived and is skipped.
                byte[] buffer = NativeIcmp.icmpRecv();
                if (buffer != null) {
                    NativeCallBack.receiveIcmpPacket(buffer, 0, buffer.length);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    LogUtil.qnetLog("IcmpProxyServer 0 Exception :" + e.getMessage());
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.qnetLog("IcmpProxyServer 1 Exception :" + e.getMessage());
        } finally {
            // Also runs after an exception; after an external stop isRunning is already false, so
            // this call does nothing.
            this.stop();
        }

        LogUtil.qnetLog("IcmpProxyServer stop");
    }
}
