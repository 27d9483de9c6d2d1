/*
 * Builds and manages an overlay control window with three image views. The icon moves the window
 * when dragged and, on a double tap, switches to the tested app or back to this app. The start
 * button toggles GlobalStatus.qnetRunningStatus between START and PAUSE. The expand button shows a
 * list of user profiles inside the same window. The constructor inflates the views and fills in
 * the LayoutParams, but nothing appears until addFloatWindow runs; removeFloatWindow takes the
 * window down, and isAdd under a lock keeps either call from repeating. updateFloatWindow
 * refreshes the profile list only while it is expanded.
 */
package com.tencent.qnet.UI;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tencent.qnet.BaseComponent.FloatWindowInterface;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.ComponentUtil;

public class ControlFloatWindow implements FloatWindowInterface {
    private Context context;
    /**
     * The last adapter built by updateFloatWindow. It stays set after the panel collapses, so
     * setSelectPosition still updates it.
     */
    private ExpandProfileListAdapter adapter = null;
    private WindowManager windowManager;
    /**
     * Layout parameters of the overlay. The drag listener rewrites x and y and applies them
     * through updateViewLayout.
     */
    private WindowManager.LayoutParams floatWindow;
    /**
     * True while the root view is attached to the WindowManager; guarded by this object's lock.
     */
    private boolean isAdd;

    private LinearLayout controlFloatWindowLinearLayout;
    /**
     * The profile panel. It is non-null only while expanded and is created fresh on every expand.
     */
    private LinearLayout expandFloatWindowLinearLayout;
    private LinearLayout controlFloatWindowRoot;

    private boolean isExpand;

    private ImageView imgStart;
    private ImageView imgExpand;
    private ImageView imgIcon;

    public ControlFloatWindow(Context context) {
        this.context = context;
        this.floatWindow = new WindowManager.LayoutParams();
        this.windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.isAdd = false;
        this.isExpand = false;
        initUI();

        // 根据Android版本设置悬浮窗参数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createFloatWindow(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            createFloatWindow(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    private void initUI() {
        LayoutInflater layoutFlater = LayoutInflater.from(context.getApplicationContext());
        controlFloatWindowLinearLayout = (LinearLayout) layoutFlater.inflate(R.layout.layout_float_window, null);
        controlFloatWindowLinearLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        controlFloatWindowRoot = controlFloatWindowLinearLayout.findViewById(R.id.fw_root);

        // assign
        imgIcon = controlFloatWindowLinearLayout.findViewById(R.id.img_icon);
        imgStart = controlFloatWindowLinearLayout.findViewById(R.id.img_start);
        imgExpand = controlFloatWindowLinearLayout.findViewById(R.id.img_expand);

        // imgIcon listener
        imgIcon.setOnClickListener(new View.OnClickListener() {
            // Uptime of the last two clicks, oldest first. The shift below drops the oldest.
            long[] hits = new long[2];

            @Override
            public void onClick(View v) {
                System.arraycopy(hits, 1, hits, 0, hits.length - 1);    //实现数组中的数据方向移动  
                hits[hits.length - 1] = SystemClock.uptimeMillis();  //将启动至今的时间存存入数组中  

                //双击Icon
                if (SystemClock.uptimeMillis() - hits[0] < 500) {

                    // Switching is ignored unless the tool is in the START or PAUSE state.
                    if (GlobalStatus.getInstance().qnetRunningStatus != MarcoDefine.QNET_EXEC_STATUS_PAUSE &&
                            GlobalStatus.getInstance().qnetRunningStatus != MarcoDefine.QNET_EXEC_STATUS_START)
                        return;

                    if (QNetManager.getInstance().packageNames != null) {
                        // The tested app is launched only when exactly one non-empty package name
                        // is configured and GlobalStatus.isRootActivity is 1. In every other case
                        // this app's own launch intent is started.
                        if (QNetManager.getInstance().packageNames.length == 1 &&
                                QNetManager.getInstance().packageNames[0].length()>0 &&
                                GlobalStatus.getInstance().isRootActivity == 1) {
                            String pkgName = QNetManager.getInstance().packageNames[0];
                            String switch_toast = String.format("%s %s",
                                    context.getResources().getString(R.string.fw_process_switch),
                                    "测试应用");
                            ComponentUtil.showToast(context, switch_toast);
                            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                            // null when the app is not installed or has no launcher activity
                            if (launchIntent != null) {
                                context.startActivity(launchIntent);
                            }
                        } else {
                            String pkgName = context.getPackageName(); //获取当前应用包名
                            String switch_toast = String.format("%s %s",
                                    context.getResources().getString(R.string.fw_process_switch),
                                    "QNET");
                            ComponentUtil.showToast(context, switch_toast);

                            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                            context.startActivity(launchIntent);
                        }
                    } else {
                        String pkgName = context.getPackageName(); //获取当前应用包名
                        String switch_toast = String.format("%s %s",
                                context.getResources().getString(R.string.fw_process_switch),
                                "QNET");
                        ComponentUtil.showToast(context, switch_toast);

                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                        context.startActivity(launchIntent);
                    }
                }
            }
        });
        imgIcon.setOnTouchListener(new View.OnTouchListener() {
            private long m_last_click_time = 0L;
            private int m_x = 0;
            private int m_y = 0;
            private int m_pos_x = 0;
            private int m_pos_y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long click_time = System.currentTimeMillis();
                // A gap of more than 500 ms since the previous touch event starts a new drag, and
                // the finger's screen position and the window's position become the anchor.
                if (click_time - m_last_click_time > 500) {
                    //距上次触摸超过500ms时记录拖动起点
                    m_x = (int) event.getRawX();
                    m_y = (int) event.getRawY();
                    m_pos_x = floatWindow.x;
                    m_pos_y = floatWindow.y;
                }
                m_last_click_time = click_time;

                // Example: with the anchor finger at (100, 200) and the window at (0, 0), a move
                // to (130, 260) places the window at (30, 60). Raw screen coordinates are used
                // because the view itself moves.
                floatWindow.x = m_pos_x + (int) event.getRawX() - m_x;
                floatWindow.y = m_pos_y + (int) event.getRawY() - m_y;

                windowManager.updateViewLayout(controlFloatWindowLinearLayout, floatWindow);
                // Returning false leaves the event unconsumed, so the view still detects taps and
                // the double-tap click listener keeps working.
                return false;
            }
        });

        // imgStart listener
        imgStart.setImageDrawable(context.getDrawable(GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_PAUSE ? R.drawable.ic_play_arrow : R.drawable.ic_pause));
        imgStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only START and PAUSE swap. Any other status is left alone and no toast is shown.
                if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_PAUSE) {
                    GlobalStatus.getInstance().qnetRunningStatus = MarcoDefine.QNET_EXEC_STATUS_START;
                } else if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_START) {
                    GlobalStatus.getInstance().qnetRunningStatus = MarcoDefine.QNET_EXEC_STATUS_PAUSE;
                }

                if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_PAUSE) {
                    updateQNetPause();
                    ComponentUtil.showToast(context, context.getResources().getString(R.string.fw_config_inactive));
                } else if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_START) {
                    imgStart.setImageDrawable(context.getDrawable(R.drawable.ic_pause));
                    ComponentUtil.showToast(context, context.getResources().getString(R.string.fw_config_active));
                }
            }
        });
        // imgExpand listener
        imgExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle either inflates a new panel or removes the current one, so no panel
                // state survives a collapse.
                isExpand = !isExpand;
                imgExpand.setImageDrawable(context.getDrawable(isExpand ? R.drawable.ic_expand_less : R.drawable.ic_expand_more));
                if (isExpand) {
                    WindowManager.LayoutParams expandWindowLayoutParams = new WindowManager.LayoutParams();
                    expandWindowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    expandWindowLayoutParams.x = 0;
                    expandWindowLayoutParams.y = 0;
                    expandWindowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    expandWindowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    LayoutInflater layoutFlater = LayoutInflater.from(context.getApplicationContext());
                    expandFloatWindowLinearLayout = (LinearLayout) layoutFlater.inflate(R.layout.layout_float_window_expand, null);

                    // Called after expandFloatWindowLinearLayout is set and before the panel is
                    // attached, because updateFloatWindow does nothing while that field is null.
                    updateFloatWindow();

                    // The panel is added inside the control window's root view, not as a second
                    // overlay, so it moves with the window.
                    controlFloatWindowRoot.addView(expandFloatWindowLinearLayout, expandWindowLayoutParams);
                } else {
                    if (expandFloatWindowLinearLayout != null) {
                        controlFloatWindowRoot.removeView(expandFloatWindowLinearLayout);
                        expandFloatWindowLinearLayout = null;
                    }
                }
            }
        });
    }

    @Override
    public void createFloatWindow(int type) {
        this.floatWindow.type = type;
        this.floatWindow.format = PixelFormat.RGBA_8888;  //：悬浮窗背景透明
        // FLAG_NOT_FOCUSABLE leaves keyboard focus with the window below, and touches outside the
        // overlay also reach the windows behind it.
        this.floatWindow.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;   //不获取焦点
        // Top-left gravity makes x and y offsets from the screen's top-left corner, which the drag
        // arithmetic depends on.
        this.floatWindow.gravity = Gravity.TOP | Gravity.LEFT;

        this.floatWindow.x = 0;
        this.floatWindow.y = 0;
        this.floatWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.floatWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Redraws the start button from the current status, so other code can bring the icon in line
     * after it changes the status.
     */
    public void updateQNetPause() {
        imgStart.setImageDrawable(context.getDrawable(GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_PAUSE ? R.drawable.ic_play_arrow : R.drawable.ic_pause));
    }

    @Override
    public void addFloatWindow() {
        synchronized (this) {
            // addView throws for a view that is already attached, hence the isAdd check.
            if (!this.isAdd) {
                windowManager.addView(this.controlFloatWindowLinearLayout, floatWindow);
                this.isAdd = true;
            }
        }
    }

    @Override
    public void removeFloatWindow() {
        synchronized (this) {
            if (this.isAdd) {
                this.isAdd = false;
                windowManager.removeView(this.controlFloatWindowLinearLayout);
            }
        }
    }

    @Override
    public void updateFloatWindow() {
        // Rebuilds the list with a new adapter on each call. The adapter's setSelectPosition also
        // sends the current profile id to the web page through WebUIUtil, so each refresh makes
        // that call when the position is in range.
        if (this.expandFloatWindowLinearLayout != null) {
            ListView list = (ListView) expandFloatWindowLinearLayout.findViewById(R.id.lv_profileName);
            //动态设置item
            adapter = new ExpandProfileListAdapter(context);
            adapter.setSelectPosition(QNetManager.getInstance().getCurrentProfilePosition());
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap selects the profile: the row is highlighted and its id is sent to the
                    // web page.
                    adapter.setSelectPosition(position);
                }
            });
        }
    }

    /**
     * Highlights the manager's current profile through setSelectPositionByWeb, without the web
     * call. It does nothing until the panel has been expanded once.
     */
    public void setSelectPosition()  {
        if (adapter != null) {
            adapter.setSelectPositionByWeb(QNetManager.getInstance().getCurrentProfilePosition());
        }
    }
}
