/*
 * Finds or creates the report and pcap folders under external storage and caches each absolute
 * path in a static field. The lookup runs again only while the cached path is still empty. When
 * the folder can be neither found nor created, a fixed default path is returned without being
 * cached, so the next call tries again.
 */
package com.tencent.qnet.Utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {

    public static int isGetSdcardPermission = 1;
    private static String pcapPath = "";
    private static String reportPath = "";


    public static String getReportPath(Context context) {
        if (reportPath.length() == 0) {
            String sdcardPath = Environment.getExternalStorageDirectory().getPath();
            if (sdcardPath != null && sdcardPath.length() > 0) {
                // A child path with a leading slash is still resolved under sdcardPath, giving
                // <sdcard>/qnet_save/report.
                File reportFile = new File(sdcardPath, "/qnet_save/report/");
                if (reportFile.exists() && reportFile.isDirectory()) {
                    reportPath = reportFile.getAbsolutePath();
                } else if (reportFile.mkdirs()) {
                    reportPath = reportFile.getAbsolutePath();
                }
            }
        }
        if (reportPath.length() == 0) {
            // Fallback path only; reportPath stays empty, so later calls repeat the lookup.
            return "/storage/emulated/0/qnet_save/report";
        }
        return reportPath;
    }


    public static String getPcapPath(Context context) {
        if (pcapPath.length() == 0) {
            String sdcardPath = Environment.getExternalStorageDirectory().getPath();
            if (sdcardPath != null && sdcardPath.length() > 0) {
                File pcapFile = new File(sdcardPath, "/qnet_save/pcap/");
                if (pcapFile.exists() && pcapFile.isDirectory()) {
                    pcapPath = pcapFile.getAbsolutePath();
                } else if (pcapFile.mkdirs()) {
                    pcapPath = pcapFile.getAbsolutePath();
                }
            }
        }
        if (pcapPath.length() == 0) {
            // Fallback path only; pcapPath stays empty, so later calls repeat the lookup.
            return "/storage/emulated/0/qnet_save/pcap";
        }
        return pcapPath;
    }

}
