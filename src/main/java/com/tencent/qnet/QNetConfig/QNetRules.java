/*
 * Makes per-packet impairment decisions for one traffic direction, reading the out* or in* fields
 * of a QNetProfile according to isRemote. Probability checks draw from a pre-filled buffer of
 * random bytes, one byte per check, refilled after 10000 draws; time-based loss and burst use the
 * clock modulo a cycle length. Delayed packets wait in delayQueue, earliest sendTime first.
 */
package com.tencent.qnet.QNetConfig;

import com.tencent.qnet.Core.PacketHeaders.UDPHeader;
import com.tencent.qnet.Global.MarcoDefine;

import java.util.Random;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * QNet规则类
 */

public class QNetRules {
    //最大随机点数
    public final static int MAX_RANDOM_POINT = 10000;

    private Random random;
    public boolean isRemote;        //出向是true, 入向是false

    //延迟包
    public PriorityBlockingQueue<DelayPacket> delayQueue;

    /**
     * Signed bytes in -128..127; a check succeeds when the byte lies in [-t, t), giving a chance
     * of 2t/256.
     */
    private byte[] randomData;      //随机数
    private int randomIndex;        //随机数下标

    /**
     * 构造函数
     * @param isRemote 是出向还是入向
     */
    public QNetRules(boolean isRemote) {
        random = new Random();
        this.isRemote = isRemote;
        delayQueue = new PriorityBlockingQueue<DelayPacket>();
        randomData = new byte[MAX_RANDOM_POINT];
        randomIndex = 0;
        random.nextBytes(randomData);
    }

    /**
     * 更新随机数
     * 如果当前点为最大随机点数时,重新产生随机数序列
     */
    public void updateIndex() {
        // After the last slot the buffer is refilled and the index wrapped to 0, so each byte is
        // used once before a refill.
        randomIndex++;
        if (randomIndex == MAX_RANDOM_POINT) {
            random.nextBytes(randomData);
            randomIndex = 0;
        }
        randomIndex %= MAX_RANDOM_POINT;
    }

    /**
     * 是否丢包给定丢包率
     * @param profile 规则
     * @return 是否丢包
     */
    public boolean isLossPacketByRate(QNetProfile profile) {
        int value = isRemote ? profile.outRate : profile.inRate;
        boolean islost = false;
        if (value != MarcoDefine.NOT_SET) {
            //百分比换算到随机字节的取值范围
            int threshold = (int) (value * 1.28f);
            if (randomData[randomIndex] < threshold && randomData[randomIndex] >= -threshold)
            {
                islost = true;
            }
        }
        // The index advances even when no rate is set.
        updateIndex();
        return islost;
    }

    /**
     * 是否应该丢包
     * @param profile 规则
     * @return 是否丢包
     */
    public boolean isLossPacketByTime(QNetProfile profile) {
        int loss = isRemote ? profile.outLoss : profile.inLoss;
        int pass = isRemote ? profile.outPass : profile.inPass;

        // E.g. loss 200 and pass 800 make a 1000 ms cycle where remainders 0..800 pass and
        // 801..999 drop.
        return loss != MarcoDefine.NOT_SET && pass != MarcoDefine.NOT_SET && System.currentTimeMillis() % (loss + pass) > pass;
    }

    /**
     * 包爆发
     */
    public long burstPacket(QNetProfile profile, long currentTime) {
        int pass = isRemote ? profile.outPass : profile.inPass;
        int burst = isRemote ? profile.outBurst : profile.inBurst;
        if (pass != MarcoDefine.NOT_SET && burst != MarcoDefine.NOT_SET) {
            int delay_pass = pass + burst;
            // Returns the ms left until the next cycle; e.g. pass 800, burst 200 and remainder 900
            // give 100, while remainders 0..800 give 0.
            long mod = currentTime % delay_pass;
            if (mod > pass) {
                return (delay_pass - mod);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * 获取数据包延迟ms
     */
    public int getDelay(QNetProfile profile) {
        int delay = isRemote ? profile.outDelay : profile.inDelay;
        if (delay == MarcoDefine.NOT_SET) {
            delay = 0;
        }
        return delay;
    }

    /**
     * 获取多段延迟的高延迟
     */
    public int getDelayBias(QNetProfile profile) {
        // Segments are read in order up to the first NOT_SET percent; each with max above min
        // draws one random byte and, on a hit, a uniform delay in [min, max). The largest hit is
        // returned, 0 when there is none.
        int delay = 0;
        QNetProfile.QNetDelayBias delayBias = isRemote ? profile.outDelayBias : profile.inDelayBias;
        for(int i = 0; i < MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX; i++) {
            int bias_min = delayBias.delayBiasMin[i] == MarcoDefine.NOT_SET ? MarcoDefine.QNET_DELAYBIAS_MIN_DEFAULT : delayBias.delayBiasMin[i];
            int bias_max = delayBias.delayBiasMax[i] == MarcoDefine.NOT_SET ? MarcoDefine.QNET_DELAYBIAS_MAX_DEFAULT : delayBias.delayBiasMax[i];
            int percent = delayBias.delayBiasPercent[i];
            if (percent == MarcoDefine.NOT_SET) {
                break;
            }
            // Segments with max not above min are skipped without consuming a random byte.
            if (bias_max > bias_min) {
                // Compound assignment truncates; e.g. 20 becomes 25, a chance of about 50/256.
                percent *= 1.28f;
                if (randomData[randomIndex] < percent && randomData[randomIndex] >= -percent)
                {
                    int temp_delay = bias_min + (int)(Math.random() * (bias_max - bias_min));
                    if (delay <= temp_delay) {
                        delay = temp_delay;
                    }
                }
                updateIndex();
            }
        }

        return delay;
    }

    /**
     * 是否测试的协议
     */
    public static boolean isActiveProtocol(QNetProfile profile, int protocol, UDPHeader udpHeader) {
        if (profile.protocol == MarcoDefine.NOT_SET) {
            return false;
        }

        // IP protocol numbers: 6 is TCP, 17 UDP and 1 ICMP.
        if (protocol == 6) {
            if ((profile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_TCP) > 0) {
                return true;
            }
        }
        else if (protocol == 17) {
            // UDP to or from port 53 counts when the DNS bit is set; otherwise, including DNS
            // traffic without that bit, the UDP bit decides.
            if ((profile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_DNS) > 0
                    && udpHeader != null
                    && (udpHeader.getDestinationPort() == 53
                    || udpHeader.getSourcePort() == 53)) {
                return true;
            }
            else if ((profile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_UDP) > 0) {
                return true;
            }
        }
        else if (protocol == 1) {//ICMP
            if ((profile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_ICMP) > 0) {
                return true;
            }
        }
        return false;
    }
}
