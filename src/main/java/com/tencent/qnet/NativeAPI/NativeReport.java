/*
 * Records IP packets as html table rows for a traffic report. getInfoFromIPPacket parses a
 * packet's IP header into a new Record under an increasing integer key. Later calls use that key
 * to fill in the packet IDs, loss flag, delay and real delay. Once both packetID and realDelay are
 * set, writeIfComplete turns the record into one row through report. All state is static, and
 * every method that touches the records map or the stream is synchronized on the class, so all
 * threads share one map and one open file. createReport must run while the report is on before any
 * row can reach a file.
 */
package com.tencent.qnet.NativeAPI;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.PacketHeaders.IPHeader;
import com.tencent.qnet.Utils.FileUtil;
import com.tencent.qnet.Utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the traffic report: an html file that starts with the page from res/raw/report and gets
 * one table row per packet once the packet's record has both its IDs and its real delay. Nothing
 * closes the file, so it holds every finished row when the VPN stops.
 */
public class NativeReport {
    private static boolean isReportOpen = false;
    private static String testAppPkgName = "";
    private static FileOutputStream reportStream = null;
    /**
     * Last key handed out. createReport does not reset it, so keys keep rising across reports.
     */
    private static int lastKey = 0;
    /**
     * Records still waiting for their packet IDs or real delay, keyed by the value
     * getInfoFromIPPacket returned. Each record is removed as soon as its row is written.
     */
    private static final Map<Integer, Record> records = new HashMap<>();

    /**
     * A row under construction. packetID and realDelay start at -1 and mean that value has not
     * arrived yet.
     */
    private static class Record {
        String time;
        /**
         * 1 prints the row as up; any other value prints down.
         */
        int isClientSend;
        String protocol;
        String source;
        String destination;
        int size;
        int packetID = -1;
        int totalID;
        /**
         * 1 marks the packet lost, which leaves both delay cells empty.
         */
        int lose;
        long delay;
        long realDelay = -1;
    }

    public static void setReportIsOpen(int isOpen) {
        isReportOpen = isOpen == 1;
    }

    public static void setTestAppPkgName(String pkgName) {
        testAppPkgName = pkgName;
    }

    /** Starts a new file named like the pcap file: package_time.html. */
    public static synchronized void createReport() {
        if (!isReportOpen) {
            return;
        }
        // The name has one-second resolution, so two reports started in the same second get the
        // same name. FileOutputStream without append then truncates the earlier file. With an
        // empty package name the name is just the time stamp plus .html.
        String curDateStr = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        String fileName = String.format("%s%s.html", (testAppPkgName.length() > 0 ? testAppPkgName + "_" : ""), curDateStr);
        // Records pending from the previous report are dropped, so later setter calls with their
        // old keys find nothing.
        records.clear();
        try {
            // If closing or opening fails, the stream stays null and report writes nothing until a
            // later createReport succeeds.
            if (reportStream != null) {
                reportStream.close();
            }
            reportStream = new FileOutputStream(new File(FileUtil.getReportPath(null), fileName));
        } catch (IOException e) {
            reportStream = null;
            LogUtil.qnetLog("createReport Exception :" + e.getMessage());
        }
    }

    /**
     * Writes the html as UTF-8 bytes exactly as given, so callers must pass complete markup, as
     * writeIfComplete does for each row. A failed write is logged and otherwise ignored.
     */
    public static synchronized void report(String html) {
        if (!isReportOpen || reportStream == null) {
            return;
        }
        try {
            reportStream.write(html.getBytes("UTF-8"));
        } catch (IOException e) {
            LogUtil.qnetLog("report Exception :" + e.getMessage());
        }
    }

    /** Starts the record of a packet and answers its key; 0 while the report is off. */
    public static synchronized int getInfoFromIPPacket(int isClientSend, byte[] buffer, int offset, int size) {
        if (!isReportOpen) {
            return 0;
        }
        // offset must point at the first byte of the IP header in buffer. size is only stored for
        // the row and plays no part in parsing.
        IPHeader ipHeader = new IPHeader(buffer, offset);
        Record record = new Record();
        record.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        record.isClientSend = isClientSend;
        record.source = CommonMethods.ipIntToString(ipHeader.getSourceIP());
        record.destination = CommonMethods.ipIntToString(ipHeader.getDestinationIP());
        record.size = size;
        int protocol = ipHeader.getProtocol();
        // IP protocol numbers 1, 6 and 17 get names; any other number is shown as digits, so 58
        // becomes "58".
        record.protocol = protocol == 1 ? "ICMP" : protocol == 6 ? "TCP" : protocol == 17 ? "UDP" : String.valueOf(protocol);
        if (protocol == 6 || protocol == 17) {
            // For TCP and UDP the transport header starts right after the IP header, and its first
            // two 16-bit fields are the source and destination ports. They are masked to unsigned
            // so that port 50000 is not printed as -15536.
            int portOffset = offset + ipHeader.getHeaderLength();
            record.source += ":" + (CommonMethods.readShort(buffer, portOffset) & 0xFFFF);
            record.destination += ":" + (CommonMethods.readShort(buffer, portOffset + 2) & 0xFFFF);
        }
        // Pre-increment makes the first key 1, so the 0 returned while the report is off does not
        // match that record.
        records.put(++lastKey, record);
        return lastKey;
    }

    /**
     * An unknown key is ignored. The row is written here if the real delay arrived first.
     */
    public static synchronized void setPacketID(int key, int packetID, int totalID) {
        Record record = records.get(key);
        if (record != null) {
            record.packetID = packetID;
            record.totalID = totalID;
            writeIfComplete(key, record);
        }
    }

    /**
     * Only stored. It reaches the file when the row is written, so it must be set before the later
     * of setPacketID and setPacketRealDelay.
     */
    public static synchronized void setLosePacket(int key, int lose) {
        Record record = records.get(key);
        if (record != null) {
            record.lose = lose;
        }
    }

    /**
     * Only stored, with the same ordering need as the loss flag. It is also the base of the real
     * delay, so it must be set before setPacketRealDelay.
     */
    public static synchronized void setPacketDelay(int key, long delay) {
        Record record = records.get(key);
        if (record != null) {
            record.delay = delay;
        }
    }

    /** The real delay is the rules' delay plus the measured one-way ping, when there is one. */
    public static synchronized void setPacketRealDelay(int key) {
        Record record = records.get(key);
        if (record != null) {
            // For example, delay 100 and an effective ping of 30 give 130; a negative ping counts
            // as 0, giving 100.
            record.realDelay = record.delay + Math.max(NativeIcmp.getEffectivePing(), 0);
            writeIfComplete(key, record);
        }
    }

    private static void writeIfComplete(int key, Record record) {
        // While either marker is still -1, the row waits for the other call.
        if (record.packetID == -1 || record.realDelay == -1) {
            return;
        }
        // Removed before writing, so a second call for the same key cannot print the row twice.
        records.remove(key);
        boolean isLost = record.lose == 1;
        // Eleven cells: time, direction, protocol, source, destination, size, packet ID, total ID,
        // lost flag, delay and real delay.
        report(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%d</td><td>%d</td><td>%d</td><td>%s</td><td>%s</td><td>%s</td></tr>\n",
                record.time, record.isClientSend == 1 ? "up" : "down", record.protocol, record.source, record.destination,
                record.size, record.packetID, record.totalID, isLost ? "yes" : "no",
                isLost ? "" : String.valueOf(record.delay), isLost ? "" : String.valueOf(record.realDelay)));
    }
}
