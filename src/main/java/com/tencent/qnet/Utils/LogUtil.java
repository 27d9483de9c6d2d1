/*
 * Logcat helpers for the VPN packet path. isOpenLog returns 1 except in release builds, and gates
 * the debug-level calls and every dump method. The error-level calls log in any build. The dump
 * methods read IPv4 source and destination addresses at offsets 12 and 16 of the raw packet. They
 * label the packet by protocol and port and pass everything to protocoLog, which formats one line
 * tagged with the thread name.
 */
package com.tencent.qnet.Utils;

import android.os.Build;
import android.util.Log;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.PacketHeaders.ICMPHeader;
import com.tencent.qnet.Core.PacketHeaders.TCPHeader;
import com.tencent.qnet.Core.PacketHeaders.UDPHeader;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.MarcoDefine;

import java.net.InetSocketAddress;

public class LogUtil {
    public static String TAG_QNET = "QNET";
    public static String TAG_QNET_JS = "QNET_JS";
    /**
     * Value isOpenLog returns when logging is enabled; callers compare against it instead of a
     * bare 1.
     */
    public static int OPEN_LOG = 1;

    public static int isOpenLog() {
        if (GlobalSettings.getInstance().buildType == MarcoDefine.BUILD_TYPE_RELEASE) {
            return 0;
        }
        return 1;
    }

    public static void jsLog(String messgae) {
        if (LogUtil.isOpenLog() == OPEN_LOG) {
            Log.d(TAG_QNET, messgae);
        }
    }
    public static void jsLogError(String messgae) {
        Log.e(TAG_QNET, messgae);
    }

    public static void qnetLog(String messgae) {
        if (LogUtil.isOpenLog() == OPEN_LOG) {
            Log.d(TAG_QNET, messgae);
        }
    }

    public static void qnetLogError(String messgae) {
        Log.e(TAG_QNET, messgae);
    }

    /**
     * Always returns -1; the header buffer must hold the packet from the start of the IPv4 header
     * for offsets 12 and 16 to be the addresses.
     */
    public static int dumpICMP(ICMPHeader icmpHeader, int packID, String logString) {
        if (isOpenLog() != OPEN_LOG) return -1;
        String srcIP = CommonMethods.ipIntToString(CommonMethods.readInt(icmpHeader.m_data, 12));
        String dstIP = CommonMethods.ipIntToString(CommonMethods.readInt(icmpHeader.m_data, 16));
        protocoLog("ICMP", packID,
                srcIP, dstIP,
                0, 0, logString);
        return -1;
    }

    public static int dumpTCP(TCPHeader tcpHeader, int packID, String logString) {
        if (isOpenLog() != OPEN_LOG) return -1;
        String srcIP = CommonMethods.ipIntToString(CommonMethods.readInt(tcpHeader.m_Data, 12));
        String dstIP = CommonMethods.ipIntToString(CommonMethods.readInt(tcpHeader.m_Data, 16));
        protocoLog("TCP", packID,
                srcIP, dstIP,
                tcpHeader.getSourcePort(), tcpHeader.getDestinationPort(), logString);
        return -1;
    }

    /**
     * Returns the GQUIC packet number for port 443 traffic, otherwise -1; also -1 when logging is
     * off, so callers get no packet number in release builds.
     */
    public static int dumpUDP(UDPHeader udpHeader, int packID, String logString) {
        if (isOpenLog() != OPEN_LOG) return -1;
        int pkt_number = -1;
        if (udpHeader.getSourcePort() == 443 || udpHeader.getDestinationPort() == 443) { //检测是否为443 GQUIC
            /*
            0                   1                   2                   3 
            0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 
            |0|0|R|K|P|P|Q|Q|Public Flags(8) (optional)                     ... 
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                                         ...              |  Nonce(**)  ... 
                                         +-+-+-+-+-+-+-+-+               ...
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+                               
            | Connection ID(64) (optional)                |
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            | Version (32) (optional)                                         
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            | Diversification Nonce (256) (optional)                         
            |                                                               ...
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                                          ...                        |  Path ID
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+                           ...
            +-+-+-+-+-+-+-+-+                                                         
            | Packet Number (8, 16, 32, or 48) (optional)                 ...
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
                        
             */
            // packet_number_length取值，表示用字节表示的包编号大小
            int packet_number_length = (udpHeader.m_Data[28] & 0x30) >> 4;
            // Offset 41 is 28 plus 1 flags byte, 8 connection-ID bytes and 4 version bytes from
            // the diagram above, so the number is read as if both optional fields are present.
            if (packet_number_length == 0) {
                pkt_number = udpHeader.m_Data[41] & 0xFF;
            } else if (packet_number_length == 1) {
                pkt_number = CommonMethods.readShort(udpHeader.m_Data, 41) & 0xFFFF;
            } else if (packet_number_length == 2) {
                pkt_number = 0xFFFFFFFF & CommonMethods.readInt(udpHeader.m_Data, 41);
            }
            // The packet number is logged on its own line, then prefixed to logString for the
            // protocol line.
            LogUtil.qnetLog(String.format("GQUIC ret : %d, len_flag : %d", pkt_number, packet_number_length));
            logString = String.format("[pkn %d]%s", pkt_number, logString);
            protocoLog("GQUIC", packID,
                    CommonMethods.ipIntToString(CommonMethods.readInt(udpHeader.m_Data, 12)), CommonMethods.ipIntToString(CommonMethods.readInt(udpHeader.m_Data, 16)),
                    udpHeader.getSourcePort(), udpHeader.getDestinationPort(), logString);
        } else if (udpHeader.getSourcePort() == 53 || udpHeader.getDestinationPort() == 53) {    //检测是否为53的dns
            protocoLog("DNS", packID,
                    CommonMethods.ipIntToString(CommonMethods.readInt(udpHeader.m_Data, 12)), CommonMethods.ipIntToString(CommonMethods.readInt(udpHeader.m_Data, 16)),
                    udpHeader.getSourcePort(), udpHeader.getDestinationPort(), logString);
        } else {
            protocoLog("UDP", packID,
                    CommonMethods.ipIntToString(CommonMethods.readInt(udpHeader.m_Data, 12)), CommonMethods.ipIntToString(CommonMethods.readInt(udpHeader.m_Data, 16)),
                    udpHeader.getSourcePort(), udpHeader.getDestinationPort(), logString);
        }
        return pkt_number;
    }

    /**
     * Logs nothing below Android N. A null address logs as an empty IP with port 0, and
     * getHostString avoids a reverse DNS lookup.
     */
    public static void dumpUDPSocket(InetSocketAddress ClientAddress, InetSocketAddress Destination, int packID, String logString) {
        if (isOpenLog() != OPEN_LOG) return;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String dstIP = "";
            String srcIP = "";
            int srcport = 0;
            int dstport = 0;
            if (ClientAddress != null) {
                srcIP = ClientAddress.getHostString();
                srcport = ClientAddress.getPort();
            }
            if (Destination != null) {
                dstIP = Destination.getHostString();
                dstport = Destination.getPort();
            }
            // Only port 443 gets its own label here; DNS on port 53 is not singled out, unlike
            // dumpUDP.
            if (srcport == 443 || dstport == 443) {
                protocoLog("GQUIC", packID,
                        srcIP, dstIP, srcport, dstport, logString);
            } else {
                protocoLog("UDP", packID,
                        srcIP, dstIP, srcport, dstport, logString);
            }
        }
    }

    /**
     * The ports are masked to 16 bits, so a port read as a negative short still prints in
     * 0..65535, e.g. -1 prints as 65535.
     */
    public static void protocoLog(String protocoName, int packID, String srcIP, String dstIP, int srcPort, int dstPort, String logString) {
        if (isOpenLog() != OPEN_LOG) return;
        // An empty logString is logged at error level with no trailing text.
        if(logString.length() !=0) {
            qnetLog(String.format("[%s][%s][%d][%s][%d][%s][%d]:%s", Thread.currentThread().getName(), protocoName, packID,
                    srcIP, srcPort & 0xFFFF,
                    dstIP, dstPort & 0xFFFF, logString));
        } else {
            qnetLogError(String.format("[%s][%s][%d][%s][%d][%s][%d]", Thread.currentThread().getName(), protocoName, packID,
                    srcIP, srcPort & 0xFFFF,
                    dstIP, dstPort & 0xFFFF));
        }
    }
}
