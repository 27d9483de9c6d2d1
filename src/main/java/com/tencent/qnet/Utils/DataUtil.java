/*
 * Storage and conversion helpers. The string and int save and load pairs all share the private
 * preferences file "qnet_sp". Drawables are turned into bitmaps and then into Base64 PNG text.
 * Packed version numbers become dotted strings, and NOT_SET values become zero. createTaskID
 * builds a task identifier from the current global user, device, app and profile state.
 */
package com.tencent.qnet.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.QNetConfig.QNetManager;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

public class DataUtil {

    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Uses the drawable's intrinsic size; drawables without one report -1, and createBitmap then
     * throws because width and height must be positive.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // ARGB_8888 keeps transparency for non-opaque drawables; RGB_565 uses half the memory when
        // no alpha is needed.
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);//建立对应bitmap的画布
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static String bitmapToStrByBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT also inserts
        // line breaks into the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bitmapBytes = baos.toByteArray();
        return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
    }

    static public void saveDataToSP(Context ctx, String key, String data) {
        SharedPreferences sp = ctx.getSharedPreferences("qnet_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();// 获取编辑器
        editor.putString(key, data);
        // commit writes synchronously and returns success, which is ignored here.
        editor.commit();
    }

    public static String loadDataFromSP(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences("qnet_sp", Context.MODE_PRIVATE);
        // A missing key yields an empty string, not null.
        return sp.getString(key,"");
    }

    public static int notSetToZero(int v) {
        if (v == MarcoDefine.NOT_SET) {
            return 0;
        } else {
            return v;
        }
    }

    /**
     * Expects the version packed as major*10000 + minor*100 + patch, e.g. 10203 gives
     * 10203/10000=1, (10203/100)%100=2 and 10203%100=3, so "1.2.3".
     */
    public static String appVersionToString(int version) {
        return String.format("%d.%d.%d",
                (version / 10000),
                ((version / 100) % 100),
                (version % 100));
    }

    public static int loadIntDataFromSP(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences("qnet_sp", Context.MODE_PRIVATE);
        // A missing key yields NOT_SET, which notSetToZero can turn into 0.
        return sp.getInt(key,MarcoDefine.NOT_SET);
    }

    static public void saveDataToSP(Context ctx, String key, int data) {
        SharedPreferences sp = ctx.getSharedPreferences("qnet_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();// 获取编辑器
        editor.putInt(key, data);
        editor.commit();
    }

    public static String createTaskID() {
        /**
         * 任务ID = 当前时间 + 对游戏、用户、设备和学习包信息计算的两个CRC32值
         */
        String taskID = GlobalStatus.getInstance().setPackageName
                + GlobalStatus.getInstance().setAppName
                + GlobalStatus.getInstance().setAppIcon
                + GlobalSettings.getInstance().userID
                + GlobalSettings.getInstance().userName
                + GlobalSettings.getInstance().mobileModel
                + GlobalSettings.getInstance().osVersion
                + QNetManager.getInstance().currentProfileInfo.profileID
                + QNetManager.getInstance().currentProfileInfo.profieName;

        CRC32 crc32 = new CRC32();
        crc32.update(taskID.getBytes());
        long taskNoL1 = crc32.getValue();
        // The substring starts in the first half: with length 40 and taskNoL1 1034, (1034/2)%20 =
        // 17. A length below 2 makes the divisor zero and throws ArithmeticException.
        String substr = taskID.substring((int) ((taskNoL1 / 2) % (taskID.length() / 2)));
        // update continues the running checksum, so taskNoL2 is the CRC of taskID followed by
        // substr, not of substr alone.
        crc32.update((substr).getBytes());

        long taskNoL2 = crc32.getValue();
        long timeL = System.currentTimeMillis();
        // Time and both CRCs are printed in unpadded hex with no separators, so the ID length
        // varies.
        return String.format("%X%X%X", timeL, taskNoL1, taskNoL2);
    }
}
