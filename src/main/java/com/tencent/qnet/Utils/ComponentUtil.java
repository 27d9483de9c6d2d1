/*
 * Starts and stops the VPN capture. Either startQNet entry point, fed by an Intent or by a JSON
 * request from the web page, runs only from the STOP state. It moves the global status to PRESTART
 * and loads the profile. It then starts the VPN service at once when consent already exists, or
 * opens the system consent screen with a path-specific request code. startVPNService marks the
 * status START, tells the page, builds a task ID from the loaded profile, reports the task start,
 * optionally launches the target app, and starts the floating window and VPN services.
 * stopVPNService only hands over to VPNServiceManager while its thread is running.
 */
package com.tencent.qnet.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.tencent.qnet.BaseComponent.BaseActivity;
import com.tencent.qnet.Component.AdbStartActivity;
import com.tencent.qnet.Component.FloatWindowService;
import com.tencent.qnet.Component.LocalVpnService;
import com.tencent.qnet.Core.VPNService.VPNServiceManager;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.QNetConfig.QNetManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentUtil {

    /**
     * createTaskID hashes package, user, device and current-profile fields, so this must run after
     * the profile analysis in startQNet has filled them in.
     */
    public static void startVPNService(Context ctx) {
        GlobalStatus.getInstance().startServiceType = MarcoDefine.START_SERVICE_TYPE_VPN;
        GlobalStatus.getInstance().qnetRunningStatus = MarcoDefine.QNET_EXEC_STATUS_START;
        WebUIUtil.callJSApi("start_qnet", null);
        GlobalStatus.getInstance().qnetTaskID = DataUtil.createTaskID();
        NetworkUtil.runHttpRequest("TASKSTART");
        // The target app is launched only when exactly one package name is configured; with
        // several packages none is launched and only the services start.
        if (QNetManager.getInstance().packageName != "" && QNetManager.getInstance().packageNames.length == 1) {
            // 根据包名启动
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(QNetManager.getInstance().packageNames[0]);
            // null when the app is not installed or has no launcher activity
            if (intent != null) {
                ctx.startActivity(intent);
            }
        }
        // The floating window service is started before the VPN service, so both run once this
        // method returns.
        ComponentUtil.startFloatWindowService(ctx);
        Intent intent = new Intent(ctx, LocalVpnService.class);
        // From Android O on, a service started this way must call startForeground soon after
        // starting, which is why startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    /**
     * Returns quietly when no VPN thread exists or it is not running; the rest of the shutdown is
     * left to VPNServiceManager, starting with its progress dialog.
     */
    public static void stopVPNService(Context ctx) {
        if (VPNServiceManager.getInstance().vpnThread == null || VPNServiceManager.getInstance().vpnThread.isRunning == false)
            return;
        VPNServiceManager.getInstance().initProgressDialog(ctx);
    }

    /**
     * Setting PRESTART before any other step makes a second call, made before the VPN is up, fall
     * through and do nothing; ctx must be an Activity whenever consent is still needed.
     */
    public static void startQNet(Context ctx, Intent startService) {
        if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_STOP) {
            GlobalStatus.getInstance().qnetRunningStatus = MarcoDefine.QNET_EXEC_STATUS_PRESTART;
            QNetManager.getInstance().analyzeQNetProfileFromIntent(ctx, startService);
            // A null result means VPN consent is already granted, so the service starts at once.
            // Otherwise the consent screen is shown.
            Intent intent = LocalVpnService.prepare(ctx);
            if (intent == null) {
                startVPNService(ctx);
                // After a direct start the launcher activity is moved to the back, so the launched
                // app or the previous screen stays in front.
                AdbStartActivity.moveBackActivity();
            } else {
                ((Activity)ctx).startActivityForResult(intent, MarcoDefine.ACTIVITY_RESULT_START_VPN_SERVICE_MOVEBACK);
            }
        }
    }

    /**
     * Fails early when the overlay permission is missing: checkOverlaysPrivilege shows its own
     * dialog, and the page's start_qnet callback receives result 0.
     */
    public static void startQNet(BaseActivity ctx, JSONObject startService) {
        if (!PermissionUtil.checkOverlaysPrivilege(ctx)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", MarcoDefine.JS_NATIVE_API_EXEC_RESULT_0);
                WebUIUtil.callJSApi("start_qnet", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_STOP) {
            GlobalStatus.getInstance().qnetRunningStatus = MarcoDefine.QNET_EXEC_STATUS_PRESTART;
            QNetManager.getInstance().analyzeQNetProfileFromJson(ctx, startService);
            Intent intent = LocalVpnService.prepare(ctx);
            if (intent == null) {
                startVPNService(ctx);
                AdbStartActivity.moveBackActivity();
            } else {
                // Consent result for this path comes back under its own request code, distinct
                // from the intent path.
                ctx.startActivityForResult(intent, MarcoDefine.ACTIVITY_RESULT_START_VPN_SERVICE);
            }
        } else {
            // Start requested while not in the STOP state (already starting or running): the page
            // is answered with result 0 and nothing changes.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", MarcoDefine.JS_NATIVE_API_EXEC_RESULT_0);
                WebUIUtil.callJSApi("start_qnet", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void startFloatWindowService(Context ctx) {
        Intent intent = new Intent(ctx, FloatWindowService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    public static void showToast(Context ctx, String toastText) {
        Toast.makeText(ctx, toastText, Toast.LENGTH_LONG).show();
    }

}
