/*
 * Runs a background thread that refreshes an InfoFloatWindow by calling updateFloatWindow, the
 * first time at once and after that only when more than 30 ms have passed since the last refresh,
 * sleeping 30 ms between checks. start and stop are synchronized on this object and use isRunning,
 * so a repeated call neither starts a second thread nor interrupts twice. stop only interrupts the
 * thread and does not wait for run to return.
 */
package com.tencent.qnet.ServiceThread;

import com.tencent.qnet.UI.InfoFloatWindow;
import com.tencent.qnet.Utils.LogUtil;

public class InfoFWServiceThread implements Runnable {
    private Thread infoServiceThread;
    private boolean isRunning;
    private InfoFloatWindow infoFloatWindow;

    public InfoFWServiceThread(InfoFloatWindow infoFloatWindow) {
        this.isRunning = false;
        this.infoFloatWindow = infoFloatWindow;
    }

    public void start() {
        synchronized (this) {
            if (!this.isRunning) {
                this.infoServiceThread = new Thread(this);
                this.infoServiceThread.setName("QNetWorkInfoFWServiceThread");
                this.infoServiceThread.start();
                this.isRunning = true;
            }
        }
    }

    public void stop() {
        synchronized (this) {
            if (this.isRunning) {
                this.infoServiceThread.interrupt();
                this.isRunning = false;
            }
        }
    }

    public void run() {
        LogUtil.qnetLog("InfoFWServiceThread start");
        long cur_time;
        long last_time = 0;

        // The flag check catches an interrupt that arrives while updateFloatWindow runs. An
        // interrupt that arrives during sleep clears the flag and throws instead, which is why the
        // catch below has to break.
        while(! infoServiceThread.isInterrupted()) {
            cur_time = System.currentTimeMillis();
            if (cur_time - last_time > 30) {
                last_time = cur_time;
                infoFloatWindow.updateFloatWindow();
            } else {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        LogUtil.qnetLog("InfoFWServiceThread stop");
    }
}
