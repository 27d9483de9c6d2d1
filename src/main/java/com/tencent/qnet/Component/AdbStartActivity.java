/*
 * Entry activity for external launches. It checks the stored login time, sends a login request
 * chosen by an intent extra, and starts QNet on every resume. A static reference lets other
 * components push its task to the back.
 */
package com.tencent.qnet.Component;

import android.os.Bundle;

import com.tencent.qnet.BaseComponent.BaseActivity;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.ComponentUtil;
import com.tencent.qnet.Utils.LogUtil;
import com.tencent.qnet.Utils.NetworkUtil;

public class AdbStartActivity extends BaseActivity {
    private static AdbStartActivity instance;

    public static void moveBackActivity() {
        if (instance != null) {
            instance.moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LogUtil.qnetLog("adb start onCreate");
        instance = this;

        long curTime = System.currentTimeMillis() / 1000L;
        // lastLoginTime must be above 10000 and less than 604800 seconds old; otherwise the app
        // shows a warning and exits the whole process.
        if (curTime < GlobalSettings.getInstance().lastLoginTime + 604800L && GlobalSettings.getInstance().lastLoginTime > 10000) {
            // A missing extra gives -1, which matches neither branch, so no login request is sent.
            int is_root = getIntent().getIntExtra("is_auto_login", -1);
            if (is_root == 0) {
                NetworkUtil.runHttpRequest("USERLOGININ");
            } else if (is_root == 1) {
                NetworkUtil.runHttpRequest("USERAUTOLOGININ");
            }
        } else {
            ComponentUtil.showToast(this, getResources().getString(R.string.toast_login_warning));
            System.exit(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Exceptions from startQNet are dropped, so a failed start leaves the activity showing
            // with no message.
            ComponentUtil.startQNet(this, getIntent());
        } catch (Exception e) {
        }
    }

}
