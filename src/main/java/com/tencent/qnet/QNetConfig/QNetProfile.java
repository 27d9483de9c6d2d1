package com.tencent.qnet.QNetConfig;

import android.content.Intent;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.Utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * For every traffic field, -1 means the rule is off; protocol is a bit mask that defaults to 0x0F,
 * all four kinds.
 */
public class QNetProfile implements Cloneable {
    public int duration;

    public int outBandwidth;    //出向带宽, kbits/s
    public int outDelay;        //出向延迟, ms
    public QNetDelayBias outDelayBias;  //出向随机附加延迟

    public int outRate;         //出向丢包率
    public int outPass;         //出向周期丢包中的放行时长, ms
    public int outLoss;
    public int outBurst;

    public int inBandwidth;     //入向带宽, Kbps
    public int inDelay;         //入向延迟, ms
    public QNetDelayBias inDelayBias;   //入向加delay，ms

    public int inRate;          //入向丢包率
    public int inPass;         //入向周期丢包中的放行时长, ms
    public int inLoss;
    public int inBurst;

    public int protocol;       //丢包协议
    public int[] ipList;

    public QNetProfile() {
        duration = -1;

        outBandwidth = -1;
        outDelay = -1;
        outDelayBias = new QNetDelayBias();
        outRate = -1;
        outPass = -1;
        outLoss = -1;
        outBurst = -1;

        inBandwidth = -1;
        inDelay = -1;
        inDelayBias = new QNetDelayBias();
        inRate = -1;
        inPass = -1;
        inLoss = -1;
        inBurst = -1;

        protocol = 0x0F;
        ipList = null;
    }
    /**
     * duration is not read here, so it stays 0 rather than -1.
     */
    public QNetProfile(Intent intent) {
        outBandwidth = intent.getIntExtra("out_bandwidth", -1);
        outDelay = intent.getIntExtra("out_delay", -1);
        outRate = intent.getIntExtra("out_rate", -1);
        outPass = intent.getIntExtra("out_pass", -1);
        outLoss = intent.getIntExtra("out_loss", -1);
        outBurst = intent.getIntExtra("out_burst", -1);
        inBandwidth = intent.getIntExtra("in_bandwidth", -1);
        inDelay = intent.getIntExtra("in_delay", -1);
        inRate = intent.getIntExtra("in_rate", -1);
        inPass = intent.getIntExtra("in_pass", -1);
        inLoss = intent.getIntExtra("in_loss", -1);
        inBurst = intent.getIntExtra("in_burst", -1);

        setDelayBias(intent);

        // A missing protocol extra defaults to all bits, 0x0F.
        protocol = intent.getIntExtra("protocol", 0x0F);
        setIPList(intent.getStringExtra("ip_list"));
    }

    public QNetProfile(JSONObject obj) {
        duration = obj.optInt("duration", -1);

        outBandwidth = obj.optInt("out_bandwidth", -1);
        outDelay = obj.optInt("out_delay", -1);
        outDelayBias = new QNetDelayBias(obj.optJSONArray("out_delaybiasarray"));
        outRate = obj.optInt("out_rate", -1);
        outPass = obj.optInt("out_pass", -1);
        outLoss = obj.optInt("out_loss", -1);
        outBurst = obj.optInt("out_burst", -1);
        inBandwidth = obj.optInt("in_bandwidth", -1);
        inDelay = obj.optInt("in_delay", -1);
        inDelayBias = new QNetDelayBias(obj.optJSONArray("in_delaybiasarray"));
        inRate = obj.optInt("in_rate", -1);
        inPass = obj.optInt("in_pass", -1);
        inLoss = obj.optInt("in_loss", -1);
        inBurst = obj.optInt("in_burst", -1);
        protocol = obj.optInt("protocol", 0x0F);
        setIPList(obj.optString("ip_list", ""));

        LogUtil.qnetLog("outBandwidth : " + outBandwidth +
                ", inBandwidth : " + inBandwidth +
                ", outDelay : " + outDelay +
                ", inDelay : " + inDelay +
                ", outRate : " + outRate +
                ", outPass : " + outPass +
                ", outLoss : " + outLoss +
                ", inRate : " + inRate +
                ", inPass : " + inPass +
                ", inLoss : " + inLoss +
                ", protocol : " + protocol +
                ", ip list : " + ipList);
    }
    /**
     * This is a shallow copy: ipList and both QNetDelayBias objects are shared with the original.
     * Returns null if cloning fails.
     */
    @Override
    public QNetProfile clone() {
        QNetProfile profile = null;
        try{
            profile = (QNetProfile)super.clone();
        }catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return profile;
    }
    /**
     * An intent sets at most one segment per direction: range 0..bias with a trigger percent. An
     * explicit -1 percent falls back to 25.
     */
    public void setDelayBias(Intent intent) {
        outDelayBias = new QNetDelayBias();
        inDelayBias = new QNetDelayBias();
        int out_delaybias = intent.getIntExtra("out_delaybias", -1);
        int out_delaybiaspercent = intent.getIntExtra("out_delaybiaspercent", MarcoDefine.QNET_DELAYBIAS_PERCENT_DEFAULT);
        if (out_delaybias != -1) {
            // Rebuilds the arrays so every other segment stays -1, which stops the scan in
            // getDelayBias.
            outDelayBias.init();
            outDelayBias.delayBiasMin[0] = MarcoDefine.QNET_DELAYBIAS_MIN_DEFAULT;
            outDelayBias.delayBiasMax[0] = out_delaybias;

            if (out_delaybiaspercent != -1) {
                outDelayBias.delayBiasPercent[0] = out_delaybiaspercent;
            } else {
                outDelayBias.delayBiasPercent[0] = MarcoDefine.QNET_DELAYBIAS_PERCENT_DEFAULT;
            }
        }

        int in_delaybias = intent.getIntExtra("in_delaybias", -1);
        int in_delaybiaspercent = intent.getIntExtra("in_delaybiaspercent", MarcoDefine.QNET_DELAYBIAS_PERCENT_DEFAULT);
        if (in_delaybias != -1) {
            inDelayBias.init();
            inDelayBias.delayBiasMin[0] = MarcoDefine.QNET_DELAYBIAS_MIN_DEFAULT;
            inDelayBias.delayBiasMax[0] = in_delaybias;

            if (in_delaybiaspercent != -1) {
                inDelayBias.delayBiasPercent[0] = in_delaybiaspercent;
            } else {
                inDelayBias.delayBiasPercent[0] = MarcoDefine.QNET_DELAYBIAS_PERCENT_DEFAULT;
            }
        }
    }

    public void setIPList(String ipListArg) {
        if (ipListArg == null) ipListArg = "";
        if (ipListArg.length() > 0) {
            String[] ipStrings = ipListArg.split("\\|");
            ipList = new int[ipStrings.length];
            for(int j = 0; j < ipStrings.length; j++) {
                ipList[j] = CommonMethods.ipStringToInt(ipStrings[j]);
            }
        } else {
            ipList = null;
        }
    }

    /**
     * Holds up to 10 segments of [min, max, percent]. A percent of -1 ends the list.
     */
    public class QNetDelayBias implements Cloneable {
        public int[] delayBiasMax;
        public int[] delayBiasMin;
        public int[] delayBiasPercent;

        public QNetDelayBias() {
            init();
        }

        public QNetDelayBias(JSONArray segments) {
            init(segments);
        }

        /**
         * Each item is read as [min, max, percent]; missing items or fields become -1.
         */
        public void init(JSONArray segments) {
            delayBiasMax = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            delayBiasMin = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            delayBiasPercent = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            for(int i = 0; i < MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX; i++) {
                if (segments != null) {
                    JSONArray segment = segments.optJSONArray(i);
                    if (segment != null) {
                        delayBiasMin[i] = segment.optInt(0, -1);
                        delayBiasMax[i] = segment.optInt(1, -1);
                        delayBiasPercent[i] = segment.optInt(2, -1);
                    } else {
                        delayBiasMax[i] = -1;
                        delayBiasMin[i] = -1;
                        delayBiasPercent[i] = -1;
                    }
                } else {
                    delayBiasMax[i] = -1;
                    delayBiasMin[i] = -1;
                    delayBiasPercent[i] = -1;
                }
            }
        }

        public void init() {
            delayBiasMax = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            delayBiasMin = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            delayBiasPercent = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            for(int i = 0; i < MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX; i++) {
                delayBiasMax[i] = -1;
                delayBiasMin[i] = -1;
                delayBiasPercent[i] = -1;
            }
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

}
