/*
 * IP filtering and background server calls for the VPN. isSetQNetIPList tests a packet against the
 * current profile's IP list. isWhiteIP tests it against a lazily built, cached list of resolved
 * IPv4 addresses for the report, web UI and avatar hosts. runHttpRequest maps a command string to
 * a login status update, task report or web UI URL fetch, run on a new thread.
 */
package com.tencent.qnet.Utils;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.PacketHeaders.IPHeader;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.Network.QNetServerAPI;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.QNetConfig.QNetProfile;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class NetworkUtil {

    /**
     * A null ipList means no restriction, so every packet matches; an empty array matches none.
     * Either address of the packet may match.
     */
    public static boolean isSetQNetIPList(IPHeader ipHeader) {
        QNetProfile p = QNetManager.getInstance().currentProfile;
        if (p.ipList == null) {
            return true;
        }
        for (int ip : p.ipList) {
            if (ip == ipHeader.getSourceIP() || ip == ipHeader.getDestinationIP()) {
                return true;
            }
        }
        return false;
    }

    /**
     * if qnet work fail,don't loss these network data
     */
    public static int[] whiteIPList = null;

    public static boolean isWhiteIP(IPHeader ipHeader) {
        int[] whiteIpArr = getWhiteIPArrFromHost();
        if (whiteIpArr != null) {
            for (int whiteip : whiteIpArr) {
                if (whiteip == ipHeader.getSourceIP() || whiteip == ipHeader.getDestinationIP()) {
                    return true;
                }
                // Unused slots hold 0, so the first zero ends the scan.
                if (whiteip == 0) {
                    break;
                }
            }
        }
        return false;
    }
    /**
     * Resolves the report hosts, the web UI host and the avatar host into a zero-terminated list of IPv4 addresses.
     */
    public static int[] getWhiteIPArrFromHost() {
        // The first call does blocking DNS lookups on the calling thread; later calls return the
        // cached array at once.
        if (whiteIPList == null) {
            whiteIPList = new int[50];
            for (int i = 0; i < 50; i++) {
                whiteIPList[i] = 0;
            }
            int i = 0;
            // Debug builds put two fixed addresses at the front before the resolved ones.
            if (GlobalSettings.getInstance().buildType == MarcoDefine.BUILD_TYPE_DEBUG) {
                whiteIPList[i++] = CommonMethods.ipStringToInt("203.0.113.10");
                whiteIPList[i++] = CommonMethods.ipStringToInt("203.0.113.11");
            }
            // Only IPv4 results are kept. One failed lookup or a malformed URL ends the block,
            // leaving the hosts already added, skipping the rest, and caching the partial list.
            try {
                InetAddress[] addArr = InetAddress.getAllByName("report.example");
                if (addArr != null && addArr.length > 0) {
                    for (int j = 0; j < addArr.length; j++) {
                        InetAddress inetIterator = addArr[j];
                        if (inetIterator instanceof Inet4Address) {
                            whiteIPList[i] = CommonMethods.ipStringToInt(inetIterator.getHostAddress());
                            i++;
                        }
                    }
                }
                addArr = InetAddress.getAllByName("report-pre.example");
                if (addArr != null && addArr.length > 0) {
                    for (int j = 0; j < addArr.length; j++) {
                        InetAddress inetIterator = addArr[j];

                        if (inetIterator instanceof Inet4Address) {
                            whiteIPList[i] = CommonMethods.ipStringToInt(inetIterator.getHostAddress());
                            i++;
                        }
                    }
                }
                // The web UI host is added only if webviewURL is already set, for example by a
                // finished WEBURL request; a list built earlier never gets it.
                if (GlobalSettings.getInstance().webviewURL.length() > 0) {
                    URL url = new URL(GlobalSettings.getInstance().webviewURL);
                    addArr = InetAddress.getAllByName(url.getHost());
                    if (addArr != null && addArr.length > 0) {
                        for (int j = 0; j < addArr.length; j++) {
                            InetAddress inetIterator = addArr[j];

                            if (inetIterator instanceof Inet4Address) {
                                whiteIPList[i] = CommonMethods.ipStringToInt(inetIterator.getHostAddress());
                                i++;
                            }
                        }
                    }
                }
                addArr = InetAddress.getAllByName("avatar.example");
                if (addArr != null && addArr.length > 0) {
                    for (int j = 0; j < addArr.length; j++) {
                        InetAddress inetIterator = addArr[j];

                        if (inetIterator instanceof Inet4Address) {
                            whiteIPList[i] = CommonMethods.ipStringToInt(inetIterator.getHostAddress());
                            i++;
                        }
                    }
                }
            } catch (UnknownHostException  | MalformedURLException e) {
            }
        }

        return whiteIPList;
    }

    public static void runHttpRequest(final String httpRequest) {
        // userID is read on the calling thread before the new thread starts, so a later change
        // does not affect this request.
        final String userID = GlobalSettings.getInstance().userID;
        new Thread(new Runnable() {
            // Each call runs on its own new thread, so requests have no order among themselves; an
            // unknown command string does nothing.
            public void run() {

                if (httpRequest.equals("WEBURL")) {
                    String url = QNetServerAPI.getWebUIUrl();
                    // An empty reply or the literal text "null" leaves the current webviewURL
                    // unchanged.
                    if (url != null && url.length() > 0 && !url.equals("null")) {
                        GlobalSettings.getInstance().webviewURL = url;
                    }
                } else if (httpRequest.equals("USERLOGININ")) {
                    // Status codes by command: login 0, logout 1, login cancel 2, auto login 3,
                    // account deletion 4.
                    GlobalStatus.getInstance().updateLoginStatus(0, userID);
                } else if (httpRequest.equals("USERAUTOLOGININ")) {
                    GlobalStatus.getInstance().updateLoginStatus(3, userID);
                } else if (httpRequest.equals("USERLOGINOUT")) {
                    GlobalStatus.getInstance().updateLoginStatus(1, userID);
                } else if (httpRequest.equals("USERLOGINCANCEL")) {
                    GlobalStatus.getInstance().updateLoginStatus(2, userID);
                } else if (httpRequest.equals("USERDELETEACCOUNT")) {
                    GlobalStatus.getInstance().updateLoginStatus(4, userID);
                } else if (httpRequest.equals("TASKSTART")) {
                    QNetServerAPI.postUserOperateTask(MarcoDefine.QNET_TASK_STATUS_START);
                } else if (httpRequest.equals("TASKUPDATE")) {
                    QNetServerAPI.postUserOperateTask(MarcoDefine.QNET_TASK_STATUS_UPDATE);
                } else if (httpRequest.equals("TASKSTOP")) {
                    QNetServerAPI.postUserOperateTask(MarcoDefine.QNET_TASK_STATUS_STOP);
                }
            }
        }).start();
    }
}
