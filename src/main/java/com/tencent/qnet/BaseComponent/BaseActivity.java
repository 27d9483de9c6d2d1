/*
 * Base activity that sends the back button to the web page and turns activity and permission
 * results into global state changes, service starts and JavaScript calls. onActivityResult
 * switches on the request code. The two VPN codes either set the run status or start the VPN
 * service. The overlay code starts the floating-window service. The app-picker code stores the
 * chosen package in GlobalStatus and then notifies the page through WebUIUtil.callJSApi.
 */
package com.tencent.qnet.BaseComponent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tencent.qnet.Component.AdbStartActivity;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.ComponentUtil;
import com.tencent.qnet.Utils.FileUtil;
import com.tencent.qnet.Utils.WebUIUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity by itself; the page decides
        // what back does.
        WebUIUtil.callJSApi("click_back_button", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MarcoDefine.ACTIVITY_RESULT_START_VPN_SERVICE:
                // Any code other than RESULT_CANCELED is treated as success and the VPN service
                // is started.
                if (resultCode == Activity.RESULT_CANCELED) {
                    GlobalStatus.getInstance().qnetRunningStatus = MarcoDefine.QNET_EXEC_STATUS_STOP;
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("result", MarcoDefine.JS_NATIVE_API_EXEC_RESULT_0);
                        WebUIUtil.callJSApi("start_qnet", jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ComponentUtil.startVPNService(this);
                }
                break;
            /* 点击开始QNet连接返回的处理*/
            case MarcoDefine.ACTIVITY_RESULT_START_VPN_SERVICE_MOVEBACK:
                if (resultCode == Activity.RESULT_CANCELED) {
                    GlobalStatus.getInstance().qnetRunningStatus = MarcoDefine.QNET_EXEC_STATUS_STOP;
                    ComponentUtil.showToast(this, getResources().getString(R.string.toast_vpn_failed));
                } else {
                    ComponentUtil.startVPNService(this);
                    // moveBackActivity moves AdbStartActivity's task behind others, and does
                    // nothing if that activity was never created.
                    AdbStartActivity.moveBackActivity();
                }
                break;
            /* 开启悬浮窗返回的处理*/
            case MarcoDefine.ACTIVITY_RESULT_GET_FLOAT_WINDOW:
                // Runs whatever resultCode is, so the float service starts even when the user
                // declined.
                ComponentUtil.startFloatWindowService(this);
                break;
            /* 点击选择应用返回的处理*/
            case MarcoDefine.ACTIVITY_RESULT_CHOOSE_PACKAGE:
                try {
                    String pkgName = data.getStringExtra("choose_app_package");
                    String appLabel = data.getStringExtra("choose_app_name");
                    String appIcon = data.getStringExtra("choose_app_icon");
                    // ChooseAppActivity's home button returns three empty strings, a total length
                    // of 0, so nothing is stored. A plain back press gives null data, and the
                    // NullPointerException it causes is caught below and ends the case quietly.
                    if (appLabel.length() + appIcon.length() + pkgName.length() > 0) {
                        GlobalStatus.getInstance().setChoosePackage(this, pkgName, appLabel, appIcon);
                        WebUIUtil.callJSApi("set_package_name", null);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MarcoDefine.ACTIVITY_RESULT_VERIFY_WRITESDCARD) {
            for (int i = 0; i < permissions.length; i++) {
                // Each denied entry shows its own toast, so two denied permissions give two
                // toasts; the flag is cleared here and never set back.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    ComponentUtil.showToast(this, getResources().getString(R.string.toast_sdcard_failed));
                    FileUtil.isGetSdcardPermission = 0;
                }
            }
        }
    }
}
