/*
 * Shapes captured packets by the current profile's rules. pushToQNetRules either drops a packet,
 * returning -1, or works out a delay, copies the bytes and queues a DelayPacket stamped with an
 * absolute send time on the rule's delay queue. start() runs the same run() on two threads, one
 * for outbound and one for inbound traffic. Each thread releases due packets through
 * IPPacketHandler and caps the bytes sent per second by the profile bandwidth. Producers and these
 * threads meet only at the delay queues held by QNetManager's outRules and inRules.
 */
package com.tencent.qnet.Core.VPNService;

import com.tencent.qnet.NativeAPI.NativeIcmp;
import com.tencent.qnet.QNetConfig.DelayPacket;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.QNetConfig.QNetProfile;
import com.tencent.qnet.QNetConfig.QNetRules;
import com.tencent.qnet.Utils.LogUtil;

import java.util.concurrent.PriorityBlockingQueue;

public class QNetRulesThread implements Runnable {
    private boolean isRunning = false;
    private Thread upThread = null, downThread = null;

    public QNetRulesThread(){
    }

    // 上下行包请求经过Qnet规则，筛选
    public long pushToQNetRules(byte packet[], int packetOffset, int packetSize, QNetRules rules, int protocol, int isIgnore, int key){
        QNetProfile profile = QNetManager.getInstance().currentProfile;

        long currentTime = System.currentTimeMillis();
        long delay = 0;

        // Both loss checks run before any delay is worked out, so a dropped packet is never copied
        // or queued and the caller gets -1.
        if (rules.isLossPacketByRate(profile)) {
            return -1;
        }

        if (rules.isLossPacketByTime(profile)){
            return -1;
        }

        delay       += rules.burstPacket(profile, currentTime);
        delay       += rules.getDelay(profile);

        // The effective ping is taken out of the configured delay. Example: delay 100, p 30,
        // outDelay 50 and inDelay 40 give 70. With inDelay 20 on a remote rule the result is
        // 100-30-(30-20)=60. A delay of 30 or less becomes 0.
        int p = NativeIcmp.getEffectivePing();
        if (p == -1) {
            // no effective ping: keep the full delay
        } else if (delay > p) {
            if (profile.outDelay >= p && profile.inDelay >= p) {
                delay = delay - p;
            } else {
                delay = delay - p - (p - (rules.isRemote? profile.inDelay: profile.outDelay));
            }
        } else {
            delay = 0;
        }
        // The bias is added after the ping correction, so it still applies when the delay was cut
        // to 0.
        delay        += rules.getDelayBias(profile);
        // Only packetSize bytes starting at packetOffset are copied, so the queued packet has its
        // own array.
        byte temp[] = new byte[packetSize];
        System.arraycopy(packet, packetOffset, temp, 0, packetSize);

        rules.delayQueue.add(new DelayPacket(temp, currentTime + delay, protocol, isIgnore, key));
        return delay;
    }

    public void start() {
        if (!this.isRunning) {
            this.isRunning = true;
            upThread = new Thread(this);
            upThread.setName("QNetWorkUpwardThread");
            upThread.start();
            downThread = new Thread(this);
            downThread.setName("QNetWorkDownwardThread");
            downThread.start();
        }
    }

    public void stop() {
        if (this.isRunning) {
            this.isRunning = false;
            upThread.interrupt();
            downThread.interrupt();
        }
    }

    @Override
    public void run() {
        // The direction comes from the thread name, so it must match the names set in start().
        boolean isUpWard = Thread.currentThread().getName().equals("QNetWorkUpwardThread");
        PriorityBlockingQueue<DelayPacket> delaySendQueue = isUpWard? QNetManager.getInstance().outRules.delayQueue: QNetManager.getInstance().inRules.delayQueue;
        long timeStamp = System.currentTimeMillis();
        int maxSendSize = 0;

        while (true) {
            // 每秒1次刷新
            QNetProfile profile = QNetManager.getInstance().currentProfile;
            int increment = -1;

            if (isUpWard && profile.outBandwidth != -1) {
                // This is the per-second byte budget, bandwidth times 128; for example, 8 gives
                // 1024. A bandwidth of -1 leaves increment at -1, which means no cap.
                increment = profile.outBandwidth * 128;
            } else if (!isUpWard && profile.inBandwidth != -1) {
                increment = profile.inBandwidth * 128;
            }

            long newTime = System.currentTimeMillis();
            // The budget is reset, not added up, for each elapsed second, and timeStamp steps by
            // 1000 to stay on whole-second marks. maxSendSize starts at 0, so with a cap set,
            // packets are discarded until the first refresh.
            while (newTime - timeStamp > 1000) {
                maxSendSize = increment;
                timeStamp += 1000;
            }

            // Over budget, the head packet is taken off and discarded unsent, and this branch does
            // not sleep.
            if (increment >= 0 && maxSendSize <= 0) {
                // send size reaches to the max bandwidth
                delaySendQueue.poll();
            } else {
                DelayPacket packet = delaySendQueue.peek();
                if (packet != null) {
                    int packetSize = packet.packet.length;
                    // Only the head of the queue is checked; it is sent once the current time
                    // reaches its sendTime.
                    if (newTime >= packet.sendTime) {
                        DelayPacket currentPacket = delaySendQueue.poll();
                        try {
                            if (currentPacket.packet != null && currentPacket.packet.length > 0) {
                                if (currentPacket.protocol == 17){
                                    String data = new String(currentPacket.packet, 28, currentPacket.packet.length-28);
                                }
                                IPPacketHandler.getInstance().sendIPPacketAfterQNetRules(currentPacket, isUpWard ? 1 : 0);
                            }

                            if (increment > 0) {
                                maxSendSize -= packetSize;
                            }
                        } catch (Exception e) {
                            LogUtil.qnetLogError("QNetRulesThread send error: " + e);
                        }
                    }
                }
                try {
                    // The threads leave the loop only through this InterruptedException. An
                    // interrupt that arrives elsewhere stays pending and is raised by the next
                    // sleep.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    LogUtil.qnetLog("upThread|downThread InterruptedException");

                    LogUtil.qnetLog("upThread|downThread stop");
                    break;
                }
            }
        }
    }


}
