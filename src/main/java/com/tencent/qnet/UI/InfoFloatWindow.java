/*
 * Shows a small overlay window pinned to the top-right of the screen that reports the current ping
 * and a summary of the active network-simulation profile, and that the user can drag. The
 * constructor fills the shared layout params, inflates the view and creates a Handler.
 * updateFloatWindow only posts a message, so each refresh runs on the Handler's thread and redraws
 * both the ping line and the profile text. addFloatWindow and removeFloatWindow attach and detach
 * the view, guarded by a flag. The touch listener moves the window by editing the same layout
 * params and pushing them to the WindowManager.
 */
package com.tencent.qnet.UI;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qnet.BaseComponent.FloatWindowInterface;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.NativeAPI.NativeIcmp;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.QNetConfig.QNetProfile;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.DataUtil;

public class InfoFloatWindow implements FloatWindowInterface {
    private Context context;
    /**
     * Taken from the application context, so adding the overlay does not depend on an activity
     * window.
     */
    private WindowManager wm;
    /**
     * Shared state: created in the constructor, filled by createFloatWindow, changed by the drag
     * listener and passed to every addView and updateViewLayout call.
     */
    private WindowManager.LayoutParams wmParams;
    private LinearLayout mInfoPopupView;
    /**
     * Inner root of the inflated layout; the drag listener sits on this view, not on the outer
     * view that is added to the window.
     */
    private LinearLayout mPopupView;
    private Handler handler;
    /**
     * Counts handled refresh messages, so the ping is refreshed on calls 0, 70, 140 and so on; the
     * first refresh always includes it.
     */
    private int pingCounter;
    /**
     * True while the view is attached; read and written only under the instance lock.
     */
    private boolean isAdd;

    /**
     * The order of steps matters: wmParams must exist and context must be set before
     * createFloatWindow, because it writes the params and reads the display density.
     */
    public InfoFloatWindow(Context context) {
        this.context = context;
        wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is the overlay type for Android 8.0 and later; older releases
        // fall back to TYPE_SYSTEM_ALERT.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            createFloatWindow(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        else {
            createFloatWindow(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        initUI();
        isAdd = false;
        pingCounter = 0;
        // A Handler built without a Looper binds to the constructing thread's Looper, so this
        // object must be created on a thread that has one; the view updates in handleMessage run
        // there.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // refresh the ping only every 70th update
                if (pingCounter % 70 == 0) {
                    updatePing();
                }
                updateDescInfo(context);
                pingCounter++;
            }
        };
    }

    @Override
    public void createFloatWindow(int windowType) {
        // 设置window type
        wmParams.type = windowType;
        // 设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.RGBA_8888;
        // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 调整悬浮窗显示的停靠位置为右侧置顶
        wmParams.gravity = Gravity.RIGHT | Gravity.TOP;
        // 以屏幕右上角为原点，设置x、y初始值，相对于gravity
        wmParams.x = 0;
        wmParams.y = 0;
        // 设置悬浮窗口长宽数据
        wmParams.width = (int)(150 * context.getResources().getDisplayMetrics().density + 0.5f);
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void addFloatWindow() {
        // The lock makes the check and the update of isAdd one step, so two calls cannot both add
        // the same view, which WindowManager rejects.
        synchronized(this) {
            if(isAdd == false) {
                wm.addView(mInfoPopupView, wmParams);
                isAdd = true;
            }
        }
    }

    @Override
    public void removeFloatWindow() {
        synchronized(this) {
            if(isAdd == true) {
                // The flag is cleared before removeView, so if that call throws, the window still
                // counts as removed.
                isAdd = false;
                wm.removeView(mInfoPopupView);
            }
        }
    }

    @Override
    public void updateFloatWindow() {
        // The message's what value is ignored; callers on any thread get the redraw done on the
        // Handler's thread.
        handler.sendEmptyMessage(0);
    }

    /**
     * The shown value is realPing - 2*effectPing + max(inDelay + outDelay, 2*effectPing). Example:
     * real 150, effective 20, delays 30 and 50 give 150 - 40 + 80 = 190 (orange). With no delays
     * set, the sum is raised to 40, so the shown value equals the real 150.
     */
    public void updatePing() {
        QNetManager qnetManager = QNetManager.getInstance();
        QNetProfile profile = qnetManager.currentProfile;
        TextView txt_real_ping_descs = mInfoPopupView.findViewById(R.id.txt_ping);
        int realPing = NativeIcmp.getRealPing();
        int effectPing = NativeIcmp.getEffectivePing();
        int shownPing;
        // When either native reading is zero or negative, "N/A" is shown in green.
        if (effectPing > 0 && realPing > 0) {
            shownPing = realPing - effectPing * 2;
            // An unset delay counts as 0 in the sum.
            int inDelay = profile.inDelay == MarcoDefine.NOT_SET ? 0 : profile.inDelay;
            int outDelay = profile.outDelay == MarcoDefine.NOT_SET ? 0 : profile.outDelay;
            int delaySum = inDelay + outDelay;
            delaySum = delaySum < 2 * effectPing ? 2 * effectPing : delaySum;
            shownPing += delaySum;
            txt_real_ping_descs.setText(String.format("%dms", shownPing));
            // Colour bands: below 100 ms green, 100 to 199 ms orange, 200 ms and above red.
            if(shownPing < 100){
                txt_real_ping_descs.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
            } else if(shownPing < 200){
                txt_real_ping_descs.setTextColor(context.getResources().getColor(android.R.color.holo_orange_dark));
            } else {
                txt_real_ping_descs.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            }
        } else {
            txt_real_ping_descs.setText(String.format("N/A"));
            txt_real_ping_descs.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
        }
    }

    /**
     * Fills three text views: an active/inactive label, the profile name, and a detail block whose
     * lines depend on the profile type.
     */
    public void updateDescInfo(Context context) {
        TextView descInfoProfile = mInfoPopupView.findViewById(R.id.txt_profile);
        TextView descInfoActive = mInfoPopupView.findViewById(R.id.txt_active);
        TextView descInfoMiddle = mInfoPopupView.findViewById(R.id.txt_info);
        QNetManager qnetManager = QNetManager.getInstance();
        String active = qnetManager.currentProfileInfo.profieName;
                // With an empty profile name the label shows that empty name and keeps whatever
                // colour it had before.
                if(active.length() > 0) {
                    if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_START) {
                        active = context.getResources().getString(R.string.fw_info_profile_active);
                        descInfoActive.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
                    } else {
                        active = context.getResources().getString(R.string.fw_info_profile_inactive);
                        descInfoActive.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    }
                }
        descInfoActive.setText(active);
        descInfoProfile.setText(QNetManager.getInstance().currentProfileInfo.profieName);
        // Each appended line ends in a newline; the last newline is stripped before display.
        String txt = "";
        if(qnetManager.currentProfileInfo.profileType == MarcoDefine.JS_NATIVE_PROFILE_TYPE_USER_CREATE) {
            if(qnetManager.isDumpPcap()) {
                txt += String.format("%s %s\n",context.getResources().getString(R.string.fw_dump_ping),context.getResources().getString(R.string.fw_dump_ping_on));
            }
            if(qnetManager.isDumpReport()){
                txt += String.format("%s %s\n",context.getResources().getString(R.string.fw_dump_report),context.getResources().getString(R.string.fw_dump_ping_on));
            }
            QNetProfile profile = qnetManager.currentProfileInfo.currentProfile;
            // The line is added when either direction is set; values print as out / in, with an
            // unset side passed through DataUtil.notSetToZero.
            if(profile.outDelay != MarcoDefine.NOT_SET || profile.inDelay != MarcoDefine.NOT_SET) {
                // 延时
                txt += String.format("%s: %d / %d ms\n", context.getResources().getString(R.string.fw_info_delay), DataUtil.notSetToZero(profile.outDelay), DataUtil.notSetToZero(profile.inDelay));
            }
            // Only the first entry of each bias array is checked and shown.
            if(profile.outDelayBias.delayBiasMax[0] != MarcoDefine.NOT_SET || profile.inDelayBias.delayBiasMax[0] != MarcoDefine.NOT_SET){
                // 延时
                txt += String.format("%s: %d(%d %%) / %d(%d %%) ms\n", context.getResources().getString(R.string.fw_info_bias),
                        DataUtil.notSetToZero(profile.outDelayBias.delayBiasMax[0]),
                        DataUtil.notSetToZero(profile.outDelayBias.delayBiasPercent[0]),
                        DataUtil.notSetToZero(profile.inDelayBias.delayBiasMax[0]),
                        DataUtil.notSetToZero(profile.inDelayBias.delayBiasPercent[0]));
            }

            if(profile.outRate != MarcoDefine.NOT_SET || profile.inRate != MarcoDefine.NOT_SET) {
                // 丢包率
                txt += String.format("%s: %d / %d %%\n", context.getResources().getString(R.string.fw_info_rate), DataUtil.notSetToZero(profile.outRate), DataUtil.notSetToZero(profile.inRate));
            }
            if(profile.outBandwidth != MarcoDefine.NOT_SET || profile.inBandwidth != MarcoDefine.NOT_SET) {
                // 带宽
                txt += String.format(String.format("%s: %d / %d kbps\n", context.getResources().getString(R.string.fw_info_bandwidth), DataUtil.notSetToZero(profile.outBandwidth), DataUtil.notSetToZero(profile.inBandwidth)));
            }
            // Loss wins over burst: the burst line appears only when pass and burst are set and
            // loss is not. Both printed values are known to be set, so they print raw.
            if(profile.outPass != MarcoDefine.NOT_SET && profile.outLoss != MarcoDefine.NOT_SET) {
                // 丢包
                txt += String.format("%s: %d / %d ms\n", context.getResources().getString(R.string.fw_info_out_pass_loss),
                        profile.outPass,
                        profile.outLoss);
            }
            else if(profile.outPass != MarcoDefine.NOT_SET && profile.outBurst != MarcoDefine.NOT_SET){
                // 输出丢包、突发
                txt += String.format("%s: %d / %d ms\n", context.getResources().getString(R.string.fw_info_out_pass_burst),
                        profile.outPass,
                        profile.outBurst);
            }
            if(profile.inPass != MarcoDefine.NOT_SET && profile.inLoss != MarcoDefine.NOT_SET) {
                // 丢包
                txt += String.format("%s: %d / %d ms\n", context.getResources().getString(R.string.fw_info_in_pass_loss),
                        profile.inPass,
                        profile.inLoss);
            }
            else if(profile.inPass != MarcoDefine.NOT_SET && profile.inBurst != MarcoDefine.NOT_SET){
                // 输入丢包、突发
                txt += String.format("%s: %d / %d ms\n", context.getResources().getString(R.string.fw_info_in_pass_burst),
                        profile.inPass,
                        profile.inBurst);
            }

            // protocol bit mask: 1 = TCP, 2 = UDP, 8 = ICMP; 15 = all, -1 = not set
            if(profile.protocol != 15) {
                // A protocol equal to 15 adds no line at all; an unset protocol prints the "off"
                // text.
                if(profile.protocol == MarcoDefine.NOT_SET) {
                    txt += String.format("%s: %s\n", context.getResources().getString(R.string.fw_info_protocol), context.getResources().getString(R.string.fw_not_set_off));
                }
                else {
                    txt += String.format("%s: ", context.getResources().getString(R.string.fw_info_protocol));
                    // count catches a value with none of the three bits set, which prints "off".
                    // Otherwise, for example, TCP and UDP together give "TCP UDP " followed by a
                    // newline.
                    int count = 0;
                    if((profile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_TCP) > 0) {
                        txt += "TCP ";
                        count++;
                    }
                    if((profile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_UDP) > 0) {
                        txt += "UDP ";
                        count++;
                    }
                    if((profile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_ICMP) > 0) {
                        txt += "ICMP ";
                        count++;
                    }
                    if(count == 0) {
                        txt += context.getResources().getString(R.string.fw_not_set_off);
                    }
                    txt += "\n";
                }
            }
        }
        else if(qnetManager.currentProfileInfo.profileType == MarcoDefine.JS_NATIVE_PROFILE_TYPE_MUL_NETWORK_SCENE || qnetManager.currentProfileInfo.profileType == MarcoDefine.JS_NATIVE_PROFILE_TYPE_MUL_NETWORK_SCENE_EN) {
            {
                // One non-empty side is enough, so the line can read " - server". Lines longer
                // than 22 characters, newline included, are cut to 18 characters plus "...\n".
                // Example: a 10- and a 12-character name give 26 characters, cut to exactly 22.
                if (qnetManager.currentProfileInfo.serverLocation.length() + qnetManager.currentProfileInfo.clientLocation.length() > 0) {
                    String position = String.format("%s - %s\n", qnetManager.currentProfileInfo.clientLocation, qnetManager.currentProfileInfo.serverLocation);
                    if (position.length() > 22) {
                        position = position.substring(0, 18) + "...\n";
                    }
                    txt += position;
                }
            }

            {
                if (qnetManager.currentProfileInfo.networkOperator.length() + qnetManager.currentProfileInfo.networkType.length() > 0) {
                    // The brackets around the network type are full-width characters.
                    String net = String.format("%s（%s）\n", qnetManager.currentProfileInfo.networkOperator, qnetManager.currentProfileInfo.networkType);
                    // Only an operator longer than 13 characters is cut, to 13. The network type is
                    // then appended in full, so this line can still exceed 22 characters.
                    if (net.length() > 22 && qnetManager.currentProfileInfo.networkOperator.length() > 13) {
                        net = net.substring(0, 13) + "...";
                        net += String.format("（%s）\n", qnetManager.currentProfileInfo.networkType);
                    }
                    txt += net;
                }
            }

            {
                // Same 22/18 cut as the location line.
                if (qnetManager.currentProfileInfo.networkScene.length() > 0) {
                    String scene = String.format("%s\n", qnetManager.currentProfileInfo.networkScene);
                    if (scene.length() > 22) {
                        scene = scene.substring(0, 18) + "...\n";
                    }
                    txt += scene;
                }
            }
        }

        // Empty text means nothing was appended, for example a user profile with no settings and
        // protocol 15, or a profile type matching neither branch; it is replaced by the no-config
        // message. Otherwise the trailing newline is removed so the text view shows no blank last
        // line.
        if(txt.length() == 0) {
            txt = context.getResources().getString(R.string.fw_info_no_config);
        }
        else if(txt.charAt(txt.length() - 1) == '\n') {
            txt = txt.substring(0, txt.length() - 1);
        }

        descInfoMiddle.setText(txt);
    }

    private void initUI() {
// Inflated with no parent, so it can be handed straight to WindowManager.addView. The UNSPECIFIED
// measure lets the content take its natural size.
mInfoPopupView = (LinearLayout) LayoutInflater.from(context.getApplicationContext()).inflate(
                R.layout.layout_float_window_info, null);
        mInfoPopupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        mPopupView = mInfoPopupView.findViewById(R.id.fw_info_root);
        // 设置监听浮动窗口的触摸移动
        mPopupView.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: time of the previous touch event, raw finger position at drag
            // start and window offset at drag start.
            private long m_last_click_time = 0;
            private int m_x = 0, m_y =0, m_pos_x = 0, m_pos_y = 0;
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                long cur_click_time = System.currentTimeMillis();
                // A gap of more than 500 ms since the previous touch event starts a new drag and
                // takes a new anchor. Events inside a continuous gesture come faster, so they keep
                // the first anchor.
                if(cur_click_time - m_last_click_time > 500) {
                    // 防抖动, 用上次点击前的基数来计算
                    m_x = (int) ev.getRawX();
                    m_y = (int) ev.getRawY();
                    m_pos_x = wmParams.x;
                    m_pos_y = wmParams.y;
                }
                m_last_click_time = cur_click_time;

                // With RIGHT gravity, x counts from the right edge, so finger movement is
                // subtracted. Example: anchor rawX 500 at x 0, finger now at 440, gives x = 0 -
                // 440 + 500 = 60, moving the window 60 px left. With TOP gravity, y grows
                // downward, so it is added.
                wmParams.x = m_pos_x - (int) ev.getRawX() + m_x;
                wmParams.y = m_pos_y + (int) ev.getRawY() - m_y;
                wm.updateViewLayout(mInfoPopupView, wmParams);
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }
}
