/*
 * Storage and overlay permission checks. verifyStoragePermissions tests the write-storage
 * permission and, if it is missing, shows a dialog. Its button requests both storage permissions
 * under ACTIVITY_RESULT_VERIFY_WRITESDCARD, so the answer arrives later in the activity's
 * permission callback. checkOverlaysPrivilege returns false on Android M and later when overlays
 * are not allowed, after showing a dialog that opens the overlay settings. checkOps queries the
 * app-ops service by reflection.
 */
package com.tencent.qnet.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;

import com.tencent.qnet.BaseComponent.BaseActivity;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.R;

import java.lang.reflect.Method;

public class PermissionUtil {
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    public static void showAgreeStoragePermissions(final Context ctx) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle("QNet");
        alertDialog.setMessage(ctx.getString(R.string.use_storage));

        // The confirm label sits on the negative button, which is the one that triggers the
        // request.
        alertDialog.setNegativeButton(R.string.sure,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ctx must be an Activity.
                        ActivityCompat.requestPermissions((Activity)ctx,
                                PermissionUtil.PERMISSIONS_STORAGE,
                                MarcoDefine.ACTIVITY_RESULT_VERIFY_WRITESDCARD);
                    }
                });
        alertDialog.setCancelable(true);
        alertDialog.create().show();
    }

    /**
     * Returns the raw check result, PERMISSION_GRANTED or PERMISSION_DENIED, or -1 if the check
     * threw; the grant itself arrives later through the permission callback.
     */
    public static int verifyStoragePermissions(BaseActivity activity) {
        int permission = -1;
        try {
            //检测是否有读写权限
            permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                showAgreeStoragePermissions(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return permission;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static boolean checkOps(Context context) {
        try {
            Object appOpsService = context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsService == null) {
                return false;
            }
            Class appOpsClass = appOpsService.getClass();
            Class[] checkOpParamTypes = new Class[3];
            checkOpParamTypes[0] = Integer.TYPE;
            checkOpParamTypes[1] = Integer.TYPE;
            checkOpParamTypes[2] = String.class;
            Method method = appOpsClass.getMethod("checkOp", checkOpParamTypes);

            if (method == null) {
                return false;
            }
            Object[] checkOpArgs = new Object[3];
            checkOpArgs[0] = 24;
            checkOpArgs[1] = Binder.getCallingUid();
            checkOpArgs[2] = context.getPackageName();
            int mode = (Integer) method.invoke(appOpsService, checkOpArgs);
            // Only MODE_ALLOWED counts as granted; ignored, errored and default modes all return
            // false.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {

        }
        return false;
    }

    @SuppressLint("NewApi")
    public static boolean checkOverlaysPrivilege(final Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                new AlertDialog.Builder(context)
                        .setTitle("QNET")
                        .setMessage(context.getResources().getString(R.string.toast_get_float_window))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // This intent carries no package URI, so it opens the
                                        // general overlay-permission screen.
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                        context.startActivity(intent);
                                    }
                                }
                        )
                        .show();
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!checkOps(context)) {
                return true;
            } else {
                return true;
            }
        }
        return true;
    }

}
