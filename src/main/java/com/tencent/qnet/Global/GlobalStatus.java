/*
 * Holds runtime state for the app in one shared instance: the chosen target app, float-window
 * switches, user-protocol acceptance, login and run status, and per-key traffic counters. init
 * reloads the persisted choices from shared preferences and fills in defaults. It then routes them
 * through the same setters used at runtime, so memory, storage and QNetManager stay in step. The
 * setters write each value under the keys init reads, and clear resets the protocol flag and
 * chosen package through them.
 */
package com.tencent.qnet.Global;

import android.content.Context;
import android.util.SparseArray;

import com.tencent.qnet.Network.QNetServerAPI;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.DataUtil;

public class GlobalStatus {


    private static GlobalStatus mInstance;

    /**
     * Holds 0 or 1, because init turns any stored value other than 1 into 0.
     */
    public int isCheckUserProtocol;
    public int initX5 = 0;
    public int startServiceType = MarcoDefine.START_SERVICE_TYPE_UNKNOWN;

    /**
     * Changed only through setFloatWindow, which also persists them, and read through the getters
     * at the end.
     */
    private boolean isOpenInfoFloatWindow = false;
    private boolean isOpenControlFloatWindow = false;

    public int mainIP = 0;

    /**
     * Traffic tallies for one entry of ipCountArr, split by direction: count adds one packet and
     * its size to either the out pair or the in pair.
     */
    public class IPCountPackage {

        public int inCount = 0;
        public int inSize = 0;
        public int outCount = 0;
        public int outSize = 0;

        public void count(boolean isOut, int size) {
            if (isOut) {
                this.outCount++;
                this.outSize += size;
            } else {
                this.inCount++;
                this.inSize += size;
            }
        }
    }

    /**
     * Keyed by int, with one IPCountPackage per key; the total fields are separate counters kept
     * alongside it.
     */
    public SparseArray<IPCountPackage> ipCountArr = new SparseArray<>();
    public int totalInCount = 0;
    public int totalInSize = 0;
    public int totalOutCount = 0;
    public int totalOutSize = 0;

    public int qnetRunningStatus =  MarcoDefine.QNET_EXEC_STATUS_STOP;

    public String qnetTaskID = "";

    public String setPackageName = "";
    public String setAppName = "";
    public String setAppIcon = "";

    public int loginStatus = -1;

    public int webLoadStatus = 0;

    public int isRootActivity = 1;
    public int isLoginFinish = -1;

    private GlobalStatus(){
    }

    /**
     * Builds the single instance lazily with a double null check; the lock taken is the
     * GlobalSettings class object.
     */
    public static GlobalStatus getInstance()
    {
        if (mInstance == null) {
            synchronized (GlobalSettings.class) {
                if (mInstance == null) {
                    mInstance = new GlobalStatus();
                }
            }
        }
        return mInstance;
    }

    //1 打开 0关闭
    public void init(Context context)
    {
        // Restores the last chosen app and the float-window settings saved by the setters below.
        String pkgname = DataUtil.loadDataFromSP(context, "qnet_sp_setpkgname");
        String appname = DataUtil.loadDataFromSP(context, "qnet_sp_setappname");
        String appicon = DataUtil.loadDataFromSP(context, "qnet_sp_setappicon");

        int controlFWValue = DataUtil.loadIntDataFromSP(context, "qnet_sp_control_fw");
        int infoFWValue = DataUtil.loadIntDataFromSP(context, "qnet_sp_info_fw");

        int protocolCheck = DataUtil.loadIntDataFromSP(context,"qnet_sp_check_user_protocol");
        if(protocolCheck == 1){
            isCheckUserProtocol = 1;
        }else{
            isCheckUserProtocol = 0;
        }

        // When nothing was ever chosen, with all three strings empty, the icon falls back to the
        // built-in placeholder drawable encoded as Base64, while the package and app names stay
        // empty.
        if (pkgname.length()  + appicon.length() + appname.length() == 0) {
            pkgname = "";
            appname = "";
            appicon = DataUtil.bitmapToStrByBase64(DataUtil.drawableToBitmap(context.getDrawable(R.drawable.ic_no_set_app)));
        }


        // A stored NOT_SET means no choice was made, so both windows default to open (1); going
        // through the setters also writes the effective values back and hands the package to
        // QNetManager.
        setFloatWindow(context, controlFWValue == MarcoDefine.NOT_SET ? 1 : controlFWValue, infoFWValue == MarcoDefine.NOT_SET ? 1 : infoFWValue);
        setChoosePackage(context, pkgname, appname, appicon);

    }

    public void clear(Context context)
    {
        // Passing NOT_SET makes setFloatWindow skip both windows, so their flags and stored values
        // are kept; only the protocol flag and the chosen package are reset.
        setIsCheckUserProtocol(context,0);
        setFloatWindow(context, MarcoDefine.NOT_SET, MarcoDefine.NOT_SET);
        setChoosePackage(context, "","","");
    }

    public void updateLoginStatus(int status, String cacheData){
        // Nothing happens when status equals the current loginStatus; otherwise the log is posted,
        // and only status 4 changes the field, storing 2 in its place.
        if(getInstance().loginStatus != status){

            if (status == 4) {
                getInstance().loginStatus = 2;
            }
            QNetServerAPI.postLoginLog(status, cacheData);
        }
    }

    public void setFloatWindow(Context context, int control, int info) {
        // NOT_SET leaves that window unchanged; any value other than 1 closes it, so 0 and 2 both
        // give false while the raw value is persisted.
        if (control != MarcoDefine.NOT_SET) {
            isOpenControlFloatWindow = control == 1;
            DataUtil.saveDataToSP(context, "qnet_sp_control_fw", control);
        }
        if(info != MarcoDefine.NOT_SET) {
            isOpenInfoFloatWindow =  info == 1;
            DataUtil.saveDataToSP(context, "qnet_sp_info_fw", info);
        }
    }

    public void setIsCheckUserProtocol(Context context, int check){
        this.isCheckUserProtocol = check;
        DataUtil.saveDataToSP(context, "qnet_sp_check_user_protocol", check);
    }


    /**
     * Updates memory and shared preferences, then passes the package name to QNetManager; clear
     * sends empty strings here, so QNetManager receives an empty name too.
     */
    public void setChoosePackage(Context context, String packageName, String appName, String icon){
        setPackageName = packageName;
        setAppName = appName;
        setAppIcon = icon;

        DataUtil.saveDataToSP(context, "qnet_sp_setpkgname", packageName);
        DataUtil.saveDataToSP(context, "qnet_sp_setappname", appName);
        DataUtil.saveDataToSP(context, "qnet_sp_setappicon", icon);

        QNetManager.getInstance().setPackageNames(packageName,context);
    }

    //Getter
    public boolean isOpenInfoFloatWindow(){
        return isOpenInfoFloatWindow;
    }

    public boolean isOpenControlFloatWindow(){
        return isOpenControlFloatWindow;
    }

}
