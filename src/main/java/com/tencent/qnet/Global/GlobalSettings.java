/*
 * Holds process-wide app and user settings in one lazily created instance whose public fields
 * other code reads directly. init fills most of them from a Context. It derives the report server
 * and its endpoint URLs from buildType, reads the app version and device language, reloads the
 * logged-in user from shared preferences, issues a network request, and loads the bundled report
 * page into memory. Until init runs, the URL fields stay empty. setUserID and setUserInfo update
 * the user fields and persist them under the same keys init reads, and clear empties both copies.
 */
package com.tencent.qnet.Global;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tencent.qnet.R;
import com.tencent.qnet.Utils.DataUtil;
import com.tencent.qnet.Utils.LogUtil;
import com.tencent.qnet.Utils.NetworkUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class GlobalSettings {
    private static GlobalSettings mInstance;

    /**
     * Read by init to pick the server host, so it has to hold its final value before init runs,
     * since every URL is derived from it.
     */
    public int buildType = MarcoDefine.BUILD_TYPE_DEBUG;

    public String strAppVersion = "";
    public int appVersion = 0;
    public int mobilePlatform = 1;
    public String mobileModel = android.os.Build.MODEL;
    public String osVersion = android.os.Build.VERSION.RELEASE;
    /**
     * Default used until init replaces it with zh_CN or en from the device locale.
     */
    public String systemLanguage = "zh_CN";

    public String userID = "";
    public String userName = "";
    public String userIcon = "";
    public String loginChannel = "";

    public int lastLoginTime = 0;
    public String qqAccessToken = "";

    public String webviewURL = "";
    public String serverURL = "";
    public String getAppInfoURL = "";
    public String loginLogURL = "";
    public String taskLogURL = "";

    /**
     * After init, holds the whole raw report resource with each line followed by a newline; it
     * stays empty if reading fails.
     */
    public String reportInfoHtml = "";

    private GlobalSettings(){

    }

    /**
     * Creates the single instance lazily; the second null check inside the lock keeps two racing
     * threads from both constructing one.
     */
    public static GlobalSettings getInstance()
    {
        if (mInstance == null) {
            synchronized (GlobalSettings.class) {
                if (mInstance == null) {
                    mInstance = new GlobalSettings();
                }
            }
        }
        return mInstance;
    }

    /**
     * Resets the login fields in memory and writes the same empty values to shared preferences, so
     * a later init loads them back as empty; version, language and URLs are left as they are.
     */
    public void clear(Context context){
        userID = "";
        userName = "";
        userIcon = "";
        loginChannel = "";
        lastLoginTime = 0;

        DataUtil.saveDataToSP(context, "qnet_sp_userid", "");
        DataUtil.saveDataToSP(context, "qnet_sp_username", "");
        DataUtil.saveDataToSP(context, "qnet_sp_user_icon", "");
        DataUtil.saveDataToSP(context, "qnet_sp_loginchannel", "");
        DataUtil.saveDataToSP(context, "qnet_sp_login_time", 0);
    }

    public void init(Context context)
    {
        // Any buildType other than these three leaves serverURL empty, so the endpoints below
        // become bare paths such as /qnet/postuserlogin.
        if (buildType == MarcoDefine.BUILD_TYPE_DEBUG) {
            serverURL = String.format("https://%s", "report-pre.service.example");
            webviewURL = "";
        }
        else if (buildType == MarcoDefine.BUILD_TYPE_RELEASE) {
            serverURL = String.format("https://%s", "report.service.example");
            webviewURL = "";
        }
        else if (buildType == MarcoDefine.BUILD_TYPE_PREBUILD) {
            serverURL = String.format("https://%s", "report-pre.service.example");
            webviewURL = "";
        }

        // Each endpoint is serverURL plus a fixed path, so these lines must come after the branch
        // that sets serverURL.
        loginLogURL = serverURL + "/qnet/postuserlogin";
        taskLogURL = serverURL + "/qnet/useroperatetask";
        getAppInfoURL = serverURL + "/qnet/getappinfo";

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionCode;
            strAppVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Locale locale;
        // API 24 and later expose a locale list whose first entry is the primary locale; older
        // releases only offer the single locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }else{
            locale = context.getResources().getConfiguration().locale;
        }
        // Only Chinese with country CN maps to zh_CN; for example zh_TW and en_US both give en.
        if (locale.getCountry().equalsIgnoreCase("cn") && locale.getLanguage().equalsIgnoreCase("zh")) {
            systemLanguage = "zh_CN";
        }
        else {
            systemLanguage = "en";
        }

        // Restores the user saved by setUserID and setUserInfo under the keys that clear resets.
        userID = DataUtil.loadDataFromSP(context, "qnet_sp_userid");
        userName = DataUtil.loadDataFromSP(context, "qnet_sp_username");
        userIcon = DataUtil.loadDataFromSP(context, "qnet_sp_user_icon");
        loginChannel = DataUtil.loadDataFromSP(context, "qnet_sp_loginchannel");
        lastLoginTime = DataUtil.loadIntDataFromSP(context, "qnet_sp_login_time");

        NetworkUtil.runHttpRequest("WEBURL");

        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.report);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // readLine strips line terminators, so a newline is added back after each line and the
            // result ends with one.
            StringBuffer sb = new StringBuffer("");
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                sb.append(str);
                sb.append("\n");
            }
            bufferedReader.close();
            reportInfoHtml = sb.toString();
        }
        catch (Exception e){
            LogUtil.qnetLog("error get html module");
            e.printStackTrace();
        }
    }

    /**
     * Records a login by storing the id and channel and stamping the current time, and persists
     * all three so init restores them.
     */
    public void setUserID(Context context, String value, String channel){
        userID = value;
        loginChannel = channel;

        // Seconds since the epoch, cast to int.
        lastLoginTime = (int)(System.currentTimeMillis() / 1000);
        DataUtil.saveDataToSP(context, "qnet_sp_login_time", lastLoginTime);

        DataUtil.saveDataToSP(context, "qnet_sp_userid", value);
        DataUtil.saveDataToSP(context, "qnet_sp_loginchannel", channel);
    }

    /**
     * Profile data is stored apart from the id, under the username and icon keys that init
     * reloads.
     */
    public void setUserInfo(Context context, String name, String iconData){
        userName = name;
        userIcon = iconData;

        DataUtil.saveDataToSP(context, "qnet_sp_username", name);
        DataUtil.saveDataToSP(context, "qnet_sp_user_icon", iconData);
    }
}
