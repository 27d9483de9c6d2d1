/*
 * Describes one impairment setting per direction: bandwidth, fixed delay, random extra-delay
 * segments, rate-based and time-based loss, burst timing, and which protocols and IPs it covers.
 * It is built empty, from an Intent's extras or from a task JSON object; any loss, delay or burst
 * value not supplied is NOT_SET, which the QNetRules checks treat as off. QNetManager keeps the
 * parsed profiles and applies shallow clones of them.
 */
package com.tencent.qnet.QNetConfig;

import android.content.Intent;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.Utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class QNetProfile implements Cloneable {
    /**
     * Read only from JSON; the empty constructor sets NOT_SET, while the Intent constructor leaves
     * it at Java's default 0.
     */
    public int duration;

    public int outBandwidth;    //出向带宽, kbits/s
    public int outDelay;        //出向延迟, ms
    public QNetDelayBias outDelayBias;  //出向随机附加延迟

    public int outRate;         //出向丢包率
    public int outPass;         //出向周期丢包中的放行时长, ms
    /**
     * Length in ms of the dropping part of each time-based loss cycle; with outPass it forms a
     * cycle of outPass + outLoss ms in QNetRules.isLossPacketByTime.
     */
    public int outLoss;
    /**
     * Used with outPass by QNetRules.burstPacket as a cycle of outPass + outBurst ms; past the
     * pass part, packets are held until the next cycle starts.
     */
    public int outBurst;

    public int inBandwidth;     //入向带宽, Kbps
    public int inDelay;         //入向延迟, ms
    public QNetDelayBias inDelayBias;   //入向加delay，ms

    public int inRate;          //入向丢包率
    public int inPass;         //入向周期丢包中的放行时长, ms
    public int inLoss;
    public int inBurst;

    /**
     * Bit mask tested against the QNET_ARG_PROTOCOL_* flags; 0x0F when not given.
     */
    public int protocol;       //丢包协议
    /**
     * Addresses as ints from CommonMethods.ipStringToInt; null means no list was given.
     */
    public int[] ipList;

    public QNetProfile() {
        duration = MarcoDefine.NOT_SET;

        outBandwidth = MarcoDefine.NOT_SET;
        outDelay = MarcoDefine.NOT_SET;
        outDelayBias = new QNetDelayBias();
        outRate = MarcoDefine.NOT_SET;
        outPass = MarcoDefine.NOT_SET;
        outLoss = MarcoDefine.NOT_SET;
        outBurst = MarcoDefine.NOT_SET;

        inBandwidth = MarcoDefine.NOT_SET;
        inDelay = MarcoDefine.NOT_SET;
        inDelayBias = new QNetDelayBias();
        inRate = MarcoDefine.NOT_SET;
        inPass = MarcoDefine.NOT_SET;
        inLoss = MarcoDefine.NOT_SET;
        inBurst = MarcoDefine.NOT_SET;

        protocol = 0x0F;
        ipList = null;
    }
    /**
     * Delay bias comes from single extras, not a segment array, so at most segment 0 is filled;
     * see setDelayBias.
     */
    public QNetProfile(Intent intent) {
        outBandwidth = intent.getIntExtra("out_bandwidth", MarcoDefine.NOT_SET);
        outDelay = intent.getIntExtra("out_delay", MarcoDefine.NOT_SET);
        outRate = intent.getIntExtra("out_rate", MarcoDefine.NOT_SET);
        outPass = intent.getIntExtra("out_pass", MarcoDefine.NOT_SET);
        outLoss = intent.getIntExtra("out_loss", MarcoDefine.NOT_SET);
        outBurst = intent.getIntExtra("out_burst", MarcoDefine.NOT_SET);
        inBandwidth = intent.getIntExtra("in_bandwidth", MarcoDefine.NOT_SET);
        inDelay = intent.getIntExtra("in_delay", MarcoDefine.NOT_SET);
        inRate = intent.getIntExtra("in_rate", MarcoDefine.NOT_SET);
        inPass = intent.getIntExtra("in_pass", MarcoDefine.NOT_SET);
        inLoss = intent.getIntExtra("in_loss", MarcoDefine.NOT_SET);
        inBurst = intent.getIntExtra("in_burst", MarcoDefine.NOT_SET);

        setDelayBias(intent);

        protocol = intent.getIntExtra("protocol", 0x0F);
        setIPList(intent.getStringExtra("ip_list"));
    }

    public QNetProfile(JSONObject obj) {
        duration = obj.optInt("duration", MarcoDefine.NOT_SET);

        outBandwidth = obj.optInt("out_bandwidth", MarcoDefine.NOT_SET);
        outDelay = obj.optInt("out_delay", MarcoDefine.NOT_SET);
        outDelayBias = new QNetDelayBias(obj.optJSONArray("out_delaybiasarray"));
        outRate = obj.optInt("out_rate", MarcoDefine.NOT_SET);
        outPass = obj.optInt("out_pass", MarcoDefine.NOT_SET);
        outLoss = obj.optInt("out_loss", MarcoDefine.NOT_SET);
        outBurst = obj.optInt("out_burst", MarcoDefine.NOT_SET);
        inBandwidth = obj.optInt("in_bandwidth", MarcoDefine.NOT_SET);
        inDelay = obj.optInt("in_delay", MarcoDefine.NOT_SET);
        inDelayBias = new QNetDelayBias(obj.optJSONArray("in_delaybiasarray"));
        inRate = obj.optInt("in_rate", MarcoDefine.NOT_SET);
        inPass = obj.optInt("in_pass", MarcoDefine.NOT_SET);
        inLoss = obj.optInt("in_loss", MarcoDefine.NOT_SET);
        inBurst = obj.optInt("in_burst", MarcoDefine.NOT_SET);
        protocol = obj.optInt("protocol", 0x0F);
        // A missing ip_list becomes an empty string and so a null ipList.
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
     * Starts both directions with every segment NOT_SET, then fills segment 0 from the extras;
     * e.g. out_delaybias 200 with no percent extra gives segment 0 = [QNET_DELAYBIAS_MIN_DEFAULT,
     * 200, QNET_DELAYBIAS_PERCENT_DEFAULT], while no out_delaybias leaves the outbound segments
     * NOT_SET, where getDelayBias stops.
     */
    public void setDelayBias(Intent intent) {
        outDelayBias = new QNetDelayBias();
        inDelayBias = new QNetDelayBias();
        int out_delaybias = intent.getIntExtra("out_delaybias", MarcoDefine.NOT_SET);
        int out_delaybiaspercent = intent.getIntExtra("out_delaybiaspercent", MarcoDefine.QNET_DELAYBIAS_PERCENT_DEFAULT);
        if (out_delaybias != MarcoDefine.NOT_SET) {
            outDelayBias.init();
            outDelayBias.delayBiasMin[0] = MarcoDefine.QNET_DELAYBIAS_MIN_DEFAULT;
            outDelayBias.delayBiasMax[0] = out_delaybias;

            // The percent extra already defaults to QNET_DELAYBIAS_PERCENT_DEFAULT, so the else
            // branch here and in the inbound block runs only when the extra is explicitly NOT_SET.
            if (out_delaybiaspercent != MarcoDefine.NOT_SET) {
                outDelayBias.delayBiasPercent[0] = out_delaybiaspercent;
            } else {
                outDelayBias.delayBiasPercent[0] = MarcoDefine.QNET_DELAYBIAS_PERCENT_DEFAULT;
            }
        }

        int in_delaybias = intent.getIntExtra("in_delaybias", MarcoDefine.NOT_SET);
        int in_delaybiaspercent = intent.getIntExtra("in_delaybiaspercent", MarcoDefine.QNET_DELAYBIAS_PERCENT_DEFAULT);
        if (in_delaybias != MarcoDefine.NOT_SET) {
            inDelayBias.init();
            inDelayBias.delayBiasMin[0] = MarcoDefine.QNET_DELAYBIAS_MIN_DEFAULT;
            inDelayBias.delayBiasMax[0] = in_delaybias;

            if (in_delaybiaspercent != MarcoDefine.NOT_SET) {
                inDelayBias.delayBiasPercent[0] = in_delaybiaspercent;
            } else {
                inDelayBias.delayBiasPercent[0] = MarcoDefine.QNET_DELAYBIAS_PERCENT_DEFAULT;
            }
        }
    }

    /**
     * Splits on '|' and converts each part; e.g. a|b gives a two-element array. Null or empty
     * input yields null, which setCurrentRunningProfile then skips.
     */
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
     * Up to QNET_DELAYBIAS_ARRAY_MAX delay segments held in three parallel arrays, index i giving
     * the min, max and percent of segment i, with NOT_SET marking unused slots. As an inner class,
     * each instance belongs to a QNetProfile.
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
         * Each segment is a JSON array [min, max, percent]; missing entries or positions become
         * NOT_SET and segments past QNET_DELAYBIAS_ARRAY_MAX are ignored. E.g. [[10,50,20]] gives
         * min[0]=10, max[0]=50, percent[0]=20 and NOT_SET in every later slot.
         */
        public void init(JSONArray segments) {
            delayBiasMax = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            delayBiasMin = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            delayBiasPercent = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            for(int i = 0; i < MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX; i++) {
                if (segments != null) {
                    JSONArray segment = segments.optJSONArray(i);
                    if (segment != null) {
                        delayBiasMin[i] = segment.optInt(0, MarcoDefine.NOT_SET);
                        delayBiasMax[i] = segment.optInt(1, MarcoDefine.NOT_SET);
                        delayBiasPercent[i] = segment.optInt(2, MarcoDefine.NOT_SET);
                    } else {
                        delayBiasMax[i] = MarcoDefine.NOT_SET;
                        delayBiasMin[i] = MarcoDefine.NOT_SET;
                        delayBiasPercent[i] = MarcoDefine.NOT_SET;
                    }
                } else {
                    delayBiasMax[i] = MarcoDefine.NOT_SET;
                    delayBiasMin[i] = MarcoDefine.NOT_SET;
                    delayBiasPercent[i] = MarcoDefine.NOT_SET;
                }
            }
        }

        /**
         * Resets every slot to NOT_SET on freshly allocated arrays.
         */
        public void init() {
            delayBiasMax = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            delayBiasMin = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            delayBiasPercent = new int[MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX];
            for(int i = 0; i < MarcoDefine.QNET_DELAYBIAS_ARRAY_MAX; i++) {
                delayBiasMax[i] = MarcoDefine.NOT_SET;
                delayBiasMin[i] = MarcoDefine.NOT_SET;
                delayBiasPercent[i] = MarcoDefine.NOT_SET;
            }
        }

        /**
         * Shallow: the copy shares the three arrays with this object.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

}
