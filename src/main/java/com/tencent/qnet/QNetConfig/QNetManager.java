/*
 * Process-wide singleton that holds the network-impairment setup: the outbound and inbound rule
 * engines, the pcap and report flags, the target app packages, the user profile list and the
 * active profile with its descriptive info. init restores the two flags and the profile ID from
 * SharedPreferences, and the flag and ID setters write their values back there. A task arrives
 * either as a server JSON response or as an Intent; both paths rebuild the profile list, make its
 * first entry currentProfile, may send a TASKUPDATE request and raise updateProfiles.
 * setCurrentRunningProfile swaps in a copy of a chosen profile under the class lock.
 */
package com.tencent.qnet.QNetConfig;

import android.content.Context;
import android.content.Intent;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.VPNService.VPNServiceManager;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.NativeAPI.NativeReport;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.DataUtil;
import com.tencent.qnet.Utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QNet规则管理类
 */

public class QNetManager {
    private static QNetManager instance = null;

    /**
     * Rule engines for outbound (isRemote true) and inbound traffic; each keeps its own random
     * buffer and delay queue.
     */
    public QNetRules outRules;
    public QNetRules inRules;

    /**
     * Flags where only 1 means enabled, as isDumpPcap and isDumpReport read them; NOT_SET until
     * init loads them.
     */
    public int dumpPcap;
    public int dumpReport;

    /**
     * QNet任务配置
     */
    public QNetProfileInfo currentProfileInfo;

    /**
     * 测试的app包名
     */
    public String packageName;
    /**
     * packageName split on '|', or null when packageName is empty; setPackageNames keeps the two
     * in step.
     */
    public String[] packageNames;

    /**
     * 当前任务的规则
     */
    public QNetProfile currentProfile;
    /**
     * Profiles parsed from the last task; currentProfile starts as its first entry.
     */
    public List<QNetProfile> profiles;

    /**
     * 任务列表
     */
    public int isLoop;
    /**
     * Both are read from the task JSON; the Intent path resets them to NOT_SET.
     */
    public int startTime;
    /**
     * Replaced as a whole, not merged, by setUserProfileNameAndIDs.
     */
    public List<QNetProfileInfo> userProfileNameAndIDs;

    /**
     * Set true after each task is parsed; nothing in this class sets it back to false.
     */
    public boolean updateProfiles;

    private QNetManager(){
        outRules = new QNetRules(true);
        inRules = new QNetRules(false);

        dumpPcap = MarcoDefine.NOT_SET;
        dumpReport = MarcoDefine.NOT_SET;

        currentProfileInfo = new QNetProfileInfo();

        packageName = "";
        packageNames = null;

        currentProfile = new QNetProfile();
        profiles = new ArrayList<QNetProfile>();

        isLoop = MarcoDefine.NOT_SET;
        startTime = MarcoDefine.NOT_SET;
        userProfileNameAndIDs = new ArrayList<QNetProfileInfo>();
        updateProfiles = false;
    }

    public static QNetManager getInstance() {
        if (instance == null) {
            synchronized (QNetManager.class) {
                if (instance == null) {
                    instance = new QNetManager();
                }
            }
        }
        return instance;
    }

    /**
     * A loaded NOT_SET is turned into 0 because both setters ignore NOT_SET; going through the
     * setters also saves the value, so the key holds a real flag afterwards.
     */
    public void init(Context context) {
        int dumpReport = DataUtil.loadIntDataFromSP(context, "qnet_sp_dump_report");
        if (dumpReport == MarcoDefine.NOT_SET) {
            dumpReport = 0;
        }
        setDumpReport(context, dumpReport);

        int dumpPcap = DataUtil.loadIntDataFromSP(context, "qnet_sp_dump_pcap");
        if (dumpPcap == MarcoDefine.NOT_SET) {
            dumpPcap = 0;
        }
        setDumpPcap(context, dumpPcap);

        String profileID = DataUtil.loadDataFromSP(context, "qnet_sp_profile_id");
        setCurrentProfileID(context, profileID);

    }

    /**
     * Only the pcap flag and profile ID are reset; the pcap flag goes back to 0, as init sets it
     * when nothing is stored.
     */
    public void clear(Context context) {
        setDumpPcap(context, 0);
        setCurrentProfileID(context, "");
    }

    /**
     * Changes only the ID in currentProfileInfo and its saved copy; name, type and scene fields
     * keep their earlier values.
     */
    public void setCurrentProfileID(Context context, String profileID) {
        currentProfileInfo.profileID = profileID;
        DataUtil.saveDataToSP(context, "qnet_sp_profile_id", profileID);
    }

    /**
     * NOT_SET is ignored, leaving both the field and the stored value unchanged; this lets a
     * caller pass an optInt default straight through, as analyzeQNetProfileFromJson does for
     * dump_pcap.
     */
    public void setDumpReport(Context context, int dump) {
        if (dump != MarcoDefine.NOT_SET) {
            dumpReport = dump;
            DataUtil.saveDataToSP(context, "qnet_sp_dump_report", dump);
        }
    }

    public void setDumpPcap(Context context, int dump) {
        if (dump != MarcoDefine.NOT_SET) {
            dumpPcap = dump;
            DataUtil.saveDataToSP(context, "qnet_sp_dump_pcap", dump);
        }
    }

    /**
     * Linear search for the entry whose profileID equals the current one; e.g. IDs [a, b] with
     * current b give 1, and an ID not in the list gives -1.
     */
    public int getCurrentProfilePosition() {
        int pos = 0;
        for (QNetProfileInfo profileInfo : userProfileNameAndIDs) {
            if (profileInfo.profileID.equals(currentProfileInfo.profileID))
                return pos;
            pos++;
        }
        return -1;
    }

    /**
     * Each object in user_profiles becomes a QNetProfileInfo holding only ID and name; non-object
     * entries are skipped, and a missing profile_id becomes an empty string.
     */
    public void setUserProfileNameAndIDs(JSONObject jsonObj) {
        JSONArray array = jsonObj.optJSONArray("user_profiles");
        userProfileNameAndIDs = new ArrayList<QNetProfileInfo>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                String ID = object.optString("profile_id", "");
                String name = object.optString("name");
                QNetProfileInfo profileInfo = new QNetProfileInfo();
                profileInfo.profileID = ID;
                profileInfo.profieName = name;
                userProfileNameAndIDs.add(profileInfo);
            }
        }
    }

    /**
     * 解析任务
     */
    public void analyzeQNetProfileFromJson(Context context, JSONObject responseObj) {
        // Everything below runs only when profile_id is non-empty; otherwise the call changes
        // nothing.
        JSONObject profileObj = responseObj.optJSONObject("profile");
        String profileID = profileObj.optString("profile_id", "");
        if (profileID.length() > 0) {
            // While the VPN thread is running, the incoming pcap flag and package list are ignored
            // and the current ones kept; a missing dump_pcap arrives as NOT_SET and so also leaves
            // the flag alone.
            if (VPNServiceManager.getInstance().vpnThread == null || !VPNServiceManager.getInstance().vpnThread.isRunning) {
                setDumpPcap(context, responseObj.optInt("dump_pcap", MarcoDefine.NOT_SET));
                setPackageNames(responseObj.optString("package_name", ""), context);
            }

            setCurrentProfileID(context, profileID);

            // Absent keys fall back to NOT_SET, and an absent type to the user-created profile
            // type.
            startTime = profileObj.optInt("start_time", MarcoDefine.NOT_SET);
            isLoop = profileObj.optInt("loop", MarcoDefine.NOT_SET);
            currentProfileInfo.profileDesc = profileObj.optString("desc", "");
            currentProfileInfo.profieName = profileObj.optString("name", "");
            currentProfileInfo.profileType = profileObj.optInt("type", MarcoDefine.JS_NATIVE_PROFILE_TYPE_USER_CREATE);
            // Scene fields are only overwritten when scene_info is present, so values from an
            // earlier task can remain.
            JSONObject sceneInfo = profileObj.optJSONObject("scene_info");
            if (sceneInfo != null) {
                currentProfileInfo.serverLocation = sceneInfo.optString("server", "");
                currentProfileInfo.clientLocation = sceneInfo.optString("client", "");
                currentProfileInfo.networkOperator = sceneInfo.optString("operator", "");
                currentProfileInfo.networkType = sceneInfo.optString("network", "");
                currentProfileInfo.networkScene = sceneInfo.optString("scene", "");
            }
            JSONArray profileArray = profileObj.optJSONArray("params");
            // Cleared before parsing, so a response with no valid params leaves the list empty and
            // the current profile becomes an empty one, with no rules.
            profiles.clear();
            if (profileArray != null) {
                for (int i = 0; i < profileArray.length(); i++) {
                    JSONObject object = profileArray.optJSONObject(i);
                    if (object != null) {
                        QNetProfile qnetProfile = new QNetProfile(object);
                        profiles.add(qnetProfile);
                    }
                }
            }
            // The first parsed params entry becomes active; later entries stay in profiles.
            currentProfile = profiles.isEmpty() ? new QNetProfile() : profiles.get(0);
            // Only while the running status is START is the change reported with a TASKUPDATE
            // request.
            if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_START) {
                NetworkUtil.runHttpRequest("TASKUPDATE");
            }
            updateProfiles = true;
        }
    }

    public void analyzeQNetProfileFromIntent(Context context, Intent intent) {
        // Intent-built tasks are always typed as user-created and hold exactly one profile.
        currentProfileInfo.profileType = MarcoDefine.JS_NATIVE_PROFILE_TYPE_USER_CREATE;
        QNetProfile qnetProfile = new QNetProfile(intent);
        if (VPNServiceManager.getInstance().vpnThread == null || !VPNServiceManager.getInstance().vpnThread.isRunning) {
            setPackageNames(intent.getStringExtra("package_name"), context);
            // Unlike the JSON path, this assigns without the setter, so the value is not saved and
            // a missing extra stores NOT_SET, which isDumpPcap reads as off.
            dumpPcap = intent.getIntExtra("dump_pcap", MarcoDefine.NOT_SET);
        }
        int ifw = intent.getIntExtra("info_float_window", MarcoDefine.NOT_SET);

        GlobalStatus.getInstance().setFloatWindow(context, 0, ifw);

        // An Intent task has no server ID, so the saved ID is cleared and loop and start time
        // reset.
        setCurrentProfileID(context, "");
        isLoop = MarcoDefine.NOT_SET;
        startTime = MarcoDefine.NOT_SET;
        profiles.clear();
        profiles.add(qnetProfile);
        currentProfile = profiles.get(0);
        if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_START) {
            NetworkUtil.runHttpRequest("TASKUPDATE");
        }
        updateProfiles = true;
    }

    /**
     * Stores a copy of the profile under the class lock, then builds a text summary listing only
     * the fields that are not NOT_SET; because QNetProfile.clone is shallow, ipList and the
     * delay-bias objects stay shared with the argument.
     */
    public void setCurrentRunningProfile(QNetProfile profile) {
        synchronized (QNetManager.class) {
            currentProfile = profile.clone();
            String msg = "[Set Profile]";
            if (currentProfile.duration != MarcoDefine.NOT_SET) {
                msg += String.format("[duration %d]", currentProfile.duration);
            }
            if (currentProfile.outBandwidth != MarcoDefine.NOT_SET) {
                msg += String.format("[outBandwidth %d]", currentProfile.outBandwidth);
            }
            if (currentProfile.outDelay != MarcoDefine.NOT_SET) {
                msg += String.format("[outDelay %d]", currentProfile.outDelay);
            }
            if (currentProfile.outRate != MarcoDefine.NOT_SET) {
                msg += String.format("[outRate %d]", currentProfile.outRate);
            }
            if (currentProfile.outPass != MarcoDefine.NOT_SET) {
                msg += String.format("[outPass %d]", currentProfile.outPass);
            }
            if (currentProfile.outLoss != MarcoDefine.NOT_SET) {
                msg += String.format("[outLoss %d]", currentProfile.outLoss);
            }
            if (currentProfile.outBurst != MarcoDefine.NOT_SET) {
                msg += String.format("[outBurst %d]", currentProfile.outBurst);
            }
            if (currentProfile.inBandwidth != MarcoDefine.NOT_SET) {
                msg += String.format("[inBandwidth %d]", currentProfile.inBandwidth);
            }
            if (currentProfile.inDelay != MarcoDefine.NOT_SET) {
                msg += String.format("[inDelay %d]", currentProfile.inDelay);
            }
            if (currentProfile.inRate != MarcoDefine.NOT_SET) {
                msg += String.format("[inRate %d]", currentProfile.inRate);
            }
            if (currentProfile.inPass != MarcoDefine.NOT_SET) {
                msg += String.format("[inPass %d]", currentProfile.inPass);
            }
            if (currentProfile.inLoss != MarcoDefine.NOT_SET) {
                msg += String.format("[inLoss %d]", currentProfile.inLoss);
            }
            if (currentProfile.inBurst != MarcoDefine.NOT_SET) {
                msg += String.format("[inBurst %d]", currentProfile.inBurst);
            }
            // Each protocol bit adds its name, joined by '|'; e.g. the TCP and DNS bits set give
            // [protocol TCP|DNS]. A value with none of the four bits adds nothing.
            if (currentProfile.protocol != MarcoDefine.NOT_SET) {
                String protocol = "";
                if ((currentProfile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_TCP) == MarcoDefine.QNET_ARG_PROTOCOL_TCP) {
                    protocol += "TCP";
                }
                if ((currentProfile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_UDP) == MarcoDefine.QNET_ARG_PROTOCOL_UDP) {
                    if (protocol.length() > 0) {
                        protocol += "|";
                    }
                    protocol += "UDP";
                }
                if ((currentProfile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_ICMP) == MarcoDefine.QNET_ARG_PROTOCOL_ICMP) {
                    if (protocol.length() > 0) {
                        protocol += "|";
                    }
                    protocol += "ICMP";
                }
                if ((currentProfile.protocol & MarcoDefine.QNET_ARG_PROTOCOL_DNS) == MarcoDefine.QNET_ARG_PROTOCOL_DNS) {
                    if (protocol.length() > 0) {
                        protocol += "|";
                    }
                    protocol += "DNS";
                }
                if (protocol.length() > 0) {
                    msg += String.format("[protocol %s]", protocol);
                }
            }
            if (currentProfile.ipList != null) {
                // Every IP is prefixed with '|' and the first one stripped, so two entries become
                // ip1|ip2; an empty array adds nothing.
                String ipList = "";
                for (int ip : currentProfile.ipList) {
                    ipList += "|";
                    ipList += CommonMethods.ipIntToString(ip);
                }
                if (ipList.startsWith("|")) {
                    ipList = ipList.substring(1, ipList.length());
                }
                if (ipList.length() > 0) {
                    msg += String.format("[ip %s]", ipList);
                }
            }
        }
    }

    /**
     * A value equal to the for_system string resource is treated like null, meaning no target app;
     * e.g. a|b gives packageName a|b and packageNames [a, b]. The result is also handed to
     * NativeReport.
     */
    public void setPackageNames(String packageNames, Context context) {
        if (packageNames != null && packageNames.equals(context.getResources().getString(R.string.for_system))) {
            packageNames = "";
        }
        if (packageNames == null) {
            packageNames = "";
        }
        this.packageName = packageNames;
        if (this.packageName.length() > 0) {
            this.packageNames = packageNames.split("\\|");
        } else {
            this.packageNames = null;
        }
        NativeReport.setTestAppPkgName(this.packageName);
    }

    /**
     * Only exactly 1 counts as enabled; 0 and NOT_SET both read as off.
     */
    public boolean isDumpPcap() {
        return dumpPcap == 1;
    }

    public boolean isDumpReport() {
        return dumpReport == 1;
    }

}
