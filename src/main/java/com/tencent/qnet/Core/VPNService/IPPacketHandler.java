/*
 * Moves IP packets between the VPN's TUN streams and the local proxies while feeding a native
 * reporting and traffic-shaping layer. catchIPPacket reads each packet into one reused buffer that
 * fixed header views sit over. onIPPacketReceived works out its direction, rewrites its addresses
 * through fixUploadPacket or fixDownlinkPacket and diverts DNS queries to DnsProxy. It then writes
 * the packet out with sendIPPacket or pushes it into QNetRulesThread, which returns it later
 * through sendIPPacketAfterQNetRules. initVPNEnvir must run before catchIPPacket to supply the
 * streams, and after setLocalVpnService when pcap dumping is on.
 */
package com.tencent.qnet.Core.VPNService;

import android.os.Looper;

import com.tencent.qnet.Component.LocalVpnService;
import com.tencent.qnet.Core.DNS.DnsPacket;
import com.tencent.qnet.Core.NatSession;
import com.tencent.qnet.Core.NatSession2;
import com.tencent.qnet.Core.NatSessionManager;
import com.tencent.qnet.Core.NatSessionManager2;
import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.PacketHeaders.ICMPHeader;
import com.tencent.qnet.Core.PacketHeaders.IPHeader;
import com.tencent.qnet.Core.PacketHeaders.TCPHeader;
import com.tencent.qnet.Core.PacketHeaders.UDPHeader;
import com.tencent.qnet.Core.Pcap.PcapDump;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.ProxyConfig;
import com.tencent.qnet.NativeAPI.NativeIcmp;
import com.tencent.qnet.NativeAPI.NativeReport;
import com.tencent.qnet.QNetConfig.DelayPacket;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.QNetConfig.QNetProfile;
import com.tencent.qnet.QNetConfig.QNetRules;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.ComponentUtil;
import com.tencent.qnet.Utils.LogUtil;
import com.tencent.qnet.Utils.NetworkUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class IPPacketHandler {
    /**
     * Set by the caller before packets flow; the fix methods read tcpProxyServer.port and
     * udpProxyServer.localPort.
     */
    public DnsProxy dnsProxy;
    public TcpProxyServer tcpProxyServer;
    public UdpProxyServer2 udpProxyServer;
    public IcmpProxyServer icmpProxyServer;
    public QNetRulesThread qNetRulesThread;

    /**
     * Passed to NativeReport.setPacketID; totalID rises here when a downlink packet is lost, and
     * both are reset in initVPNEnvir.
     */
    public int packetID = 0;
    public int totalID = 0;

    private LocalVpnService localVpnService;
    private static volatile IPPacketHandler instance = null;

    /**
     * Lazy singleton. The lock makes sure only one instance is created, and volatile that no
     * thread sees it half built.
     */
    public static IPPacketHandler getInstance() {
        if (instance == null) {
            synchronized (IPPacketHandler.class) {
                if (instance == null) {
                    instance = new IPPacketHandler();
                }
            }
        }
        return instance;
    }

    public void setLocalVpnService(LocalVpnService service) {
        localVpnService = service;
    }

    private PcapDump pcapDumper = null;
    // VPN
    private FileOutputStream vpnOutputStream = null;
    private FileInputStream vpnInputStream = null;

    /**
     * Stores the TUN streams and resets the counters. With pcap dumping on, it opens a dump using
     * the service from setLocalVpnService; with report dumping on, it creates the native report
     * and seeds it with reportInfoHtml.
     */
    public void initVPNEnvir(FileOutputStream output, FileInputStream input) {
        vpnOutputStream = output;
        vpnInputStream = input;

        packetID = 0;
        totalID = 0;

        if (QNetManager.getInstance().isDumpPcap()) {
            pcapDumper = new PcapDump(QNetManager.getInstance().packageName, localVpnService);
            pcapDumper.open();
        }

        if (QNetManager.getInstance().isDumpReport()) {
            NativeReport.createReport();
            NativeReport.report(GlobalSettings.getInstance().reportInfoHtml);
        }
    }

    /**
     * Without a pcap dump this only logs; with one, the toast naming the file is shown before the
     * dump is closed and cleared.
     */
    public void finishVPNEnvir() {
        LogUtil.qnetLog("finishVPNEnvir");

        if (pcapDumper != null) {
            LogUtil.qnetLog("pcapDumper close");

            // Looper.prepare throws if this thread already has a Looper, so this must run on a
            // thread without one. pcapDumper.close is reached only after Looper.loop returns, once
            // the messages already queued are handled.
            Looper.prepare();
            ComponentUtil.showToast(localVpnService, String.format(localVpnService.getResources().getString(R.string.toast_save_pcap), pcapDumper.fileName));
            Looper.myLooper().quitSafely();
            Looper.loop();

            pcapDumper.close();
            pcapDumper = null;
        }
    }

    // 重用TCP/UDP包
    private byte[] readPacketCache = new byte[20000];
    /**
     * All four views share readPacketCache, and the TCP, UDP and ICMP views start at byte 20,
     * which fits a 20-byte IP header; fixDownlinkPacket moves the TCP view to the real header
     * length.
     */
    private IPHeader ipHeader = new IPHeader(readPacketCache, 0);
    private TCPHeader tcpHeader = new TCPHeader(readPacketCache, 20);
    private UDPHeader udpHeader = new UDPHeader(readPacketCache, 20);
    private ICMPHeader icmpHeader = new ICMPHeader(readPacketCache, 20);
    private ByteBuffer dnsBuffer = ByteBuffer.wrap(readPacketCache);
    {
        // Slicing at 28 makes index 0 the first DNS byte after a 20-byte IP and an 8-byte UDP
        // header.
        dnsBuffer.position(28);
        dnsBuffer = dnsBuffer.slice();
    }

    /** 捕获从TUN中的IP包 */
    public int catchIPPacket() {
        // Returns 0 only when interrupted while idle, which tells the caller to stop; every other
        // path, a read error included, returns 1.
        try {
            // A TUN read yields one IP packet, placed at the start of the shared buffer so the
            // header views describe it.
            int size = vpnInputStream.read(readPacketCache);
            if (size > 0) {
                onIPPacketReceived(ipHeader, size, -1);
            } else {
                // A read of 0 or -1 sleeps 1 ms instead of spinning.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    LogUtil.qnetLog("catchIPPacket return 0.");
                    return 0;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Called for a packet released by the shaping rules. A downlink packet not marked ignored is
     * dumped and numbered only now, at send time; uplink packets were dumped when captured.
     */
    public void sendIPPacketAfterQNetRules(DelayPacket packet, int isClientSend) {
        if(isClientSend == 0){
            if(packet.isIgnore == 0){
                PcapDump.writePcapData(pcapDumper, packet.packet, 0, packet.packet.length);
                NativeReport.setPacketID(packet.key, getInstance().packetID, getInstance().totalID);
            }
        }

        sendIPPacket(packet.packet, 0, packet.packet.length, packet.protocol, isClientSend);
    }

    /**
     * Uplink ICMP (protocol 1, isClientSend 1) leaves through the native ICMP sender; everything
     * else is written to the TUN output with its current addresses. A write error is printed and
     * the packet dropped.
     */
    public void sendIPPacket(byte[] buffer, int offset, int length, int protocol, int isClientSend) {
        if (protocol == 1 && isClientSend == 1) {
            NativeIcmp.icmpSend(buffer, offset, length);
        } else {
            try {
                vpnOutputStream.write(buffer, offset, length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isClientSend is 1 for uplink, 0 for downlink, or -1 for a packet just read from the TUN, in
     * which case fixDownlinkPacket decides. That method and fixUploadPacket edit this object's
     * views over readPacketCache, so they match the ipHeader argument only for packets from
     * catchIPPacket; DnsProxy passes 0 and bypasses them.
     */
    public void onIPPacketReceived(IPHeader ipHeader, int size, int isClientSend) {
        int isWhiteIP = 0;
        if (NetworkUtil.isWhiteIP(ipHeader)) {
            isWhiteIP = 1;
        }

        if (isWhiteIP == 1) { // 直接发送，不经过QNetRules
            if (isClientSend == -1) {
                isClientSend = fixDownlinkPacket();
                if (ipHeader.getSourceIP() == 168296450 && isClientSend == 0) {
                    LogUtil.qnetLog("ipHeader.getSourceIP() 10.8.0.2 isClientSend 0");
                }
            }
            // White-listed traffic is still redirected through the proxies but skips reporting and
            // shaping.
            if (isClientSend == 1) {
                fixUploadPacket();
            }
            sendIPPacket(ipHeader.m_Data, ipHeader.m_Offset, size, ipHeader.getProtocol(), isClientSend);
        } else {
            if (isClientSend == -1) {
                isClientSend = fixDownlinkPacket();
            }
            // 添加流量特征
            int key = NativeReport.getInfoFromIPPacket(isClientSend, ipHeader.m_Data, ipHeader.m_Offset, size);

            if (isClientSend == 1) {
                NativeIcmp.setPingIP(ipHeader.getDestinationIP());
                // Dumped before fixUploadPacket, so the pcap keeps the app's original addresses.
                PcapDump.writePcapData(pcapDumper, ipHeader.m_Data, ipHeader.m_Offset, size);
                NativeReport.setPacketID(key, getInstance().packetID, getInstance().totalID);

                // A DNS query goes to the DNS proxy instead of the UDP proxy; its replies come
                // back through this method as downlink packets.
                if (ipHeader.getProtocol() == 17 && udpHeader.getDestinationPort() == 53) {
                    // Parses the payload after byte 28; e.g. a 70-byte packet leaves 42 bytes. A
                    // DNS query is never forwarded from here, even when parsing fails or it has no
                    // questions.
                    dnsBuffer.limit(size - 28);
                    DnsPacket dnsPacket = DnsPacket.FromBytes(dnsBuffer);
                    if (dnsPacket != null && dnsPacket.Header.QuestionCount > 0) {
                        dnsProxy.onDnsRequestReceived(ipHeader, udpHeader, dnsPacket);
                    }
                    return;
                }
                fixUploadPacket();

            } else {
                NativeIcmp.setPingIP(ipHeader.getSourceIP());
            }

            QNetProfile profile = QNetManager.getInstance().currentProfile;
            // Shaping applies only to addresses in the QNet IP list and to protocols the profile
            // activates; the UDP view at offset 20 is built only for that check.
            if (NetworkUtil.isSetQNetIPList(ipHeader) && QNetRules.isActiveProtocol(profile, ipHeader.getProtocol(), new UDPHeader(ipHeader.m_Data, ipHeader.m_Offset + 20))) {
                // Downlink uses the inbound rules and uplink the outbound rules.
                QNetRules qNetRules = isClientSend == 0 ? QNetManager.getInstance().inRules : QNetManager.getInstance().outRules;
                if (qNetRulesThread != null) {
                    // A result of -1 marks the packet as dropped by the rules; any other value is
                    // recorded as its delay. With no rules thread the packet is neither queued nor
                    // sent.
                    long offsetTime = qNetRulesThread.pushToQNetRules(ipHeader.m_Data, ipHeader.m_Offset, size, qNetRules, ipHeader.getProtocol(), isWhiteIP, key);
                    if (offsetTime == -1) {
                        NativeReport.setLosePacket(key, 1);
                        if (isClientSend == 0) {
                            // A lost downlink packet still advances totalID and is recorded with
                            // packet ID 0.
                            getInstance().totalID++;
                            NativeReport.setPacketID(key, 0, getInstance().totalID);
                        }
                    } else {
                        NativeReport.setPacketDelay(key, offsetTime);
                    }
                    // 设置本机时间
                    NativeReport.setPacketRealDelay(key);
                }
            } else {
                // Unshaped traffic is sent at once; downlink is dumped after sending, uplink was
                // dumped earlier.
                NativeReport.setPacketRealDelay(key);

                sendIPPacket(ipHeader.m_Data, ipHeader.m_Offset, size, ipHeader.getProtocol(), isClientSend);

                if (isClientSend == 0) {
                    PcapDump.writePcapData(pcapDumper, ipHeader.m_Data, ipHeader.m_Offset, size);
                    NativeReport.setPacketID(key, getInstance().packetID, getInstance().totalID);
                }
            }
        }
    }

    /**
     * Redirects an uplink packet to a local proxy while keeping NAT state so replies can be mapped
     * back. A TCP session is keyed by the app's source port and replaced when that port now talks
     * to another remote endpoint. E.g. app port 40000 to remote port 443 becomes a packet to
     * localIP on tcpProxyServer.port, with the original remote address as its source.
     */
    public void fixUploadPacket() {
        switch (ipHeader.getProtocol()) {
            case 6: // TCP
                short portKey = tcpHeader.getSourcePort();

                NatSession session = NatSessionManager.getSession(portKey);
                if (session == null || session.RemoteIP != ipHeader.getDestinationIP() || session.RemotePort != tcpHeader.getDestinationPort()) {
                    session = NatSessionManager.createSession(portKey, ipHeader.getDestinationIP(), tcpHeader.getDestinationPort());
                }

                // Refreshed on every uplink packet of the session.
                session.LastNanoTime = System.nanoTime();
                session.PacketSent++;

                ipHeader.setSourceIP(ipHeader.getDestinationIP());
                ipHeader.setDestinationIP(ProxyConfig.getInstance().localIP);
                tcpHeader.setDestinationPort(tcpProxyServer.port);

                // Checksums cover the addresses and ports, so they are recomputed after the
                // rewrite.
                CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
                break;

            case 17: // UDP
                // 转发给udpServer
                NatSession2 session2 = NatSessionManager2.getSession(ipHeader, udpHeader);
                if (session2 == null) {
                    session2 = NatSessionManager2.createSession(ipHeader, udpHeader);
                }
                session2.lastNanoTime = System.nanoTime();
                session2.packetSent++;

                ipHeader.setSourceIP(session2.getKey());
                ipHeader.setDestinationIP(session2.localIP);
                udpHeader.setDestinationPort((short) udpProxyServer.localPort);
                CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);

                break;
        }
    }

    // 0代表Server返回数据 1代表发送给Server请求
    public int fixDownlinkPacket() {
        int ret = 1;

        switch (ipHeader.getProtocol()) {
            // The TCP view moves to the actual IP header length so options are skipped; the UDP
            // view stays at 20.
            case 6: // TCP
                // 接收TcpServer的数据响应，修改后转发
                tcpHeader.m_Offset = ipHeader.getHeaderLength();
                // 168296450 = 10.8.0.2
                if (tcpHeader.getSourcePort() == tcpProxyServer.port || ipHeader.getDestinationIP() == 168296450) {
                    // A proxy reply's destination port is the app's source port, the key used in
                    // fixUploadPacket; e.g. a reply to port 40000 regains source port 443. Without
                    // a session the packet is left unchanged but still counted as downlink.
                    NatSession session = NatSessionManager.getSession(tcpHeader.getDestinationPort());
                    if (session != null) {
                        // The proxy replies to the remote address that fixUploadPacket put in the
                        // source field, so it moves back there and the app becomes the
                        // destination.
                        ipHeader.setSourceIP(ipHeader.getDestinationIP());
                        tcpHeader.setSourcePort(session.RemotePort);
                        ipHeader.setDestinationIP(ProxyConfig.getInstance().localIP);

                        CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
                    }
                    ret = 0;
                }
                break;

            case 17: // UDP
                // 接收UdpServer的数据响应，修改后转发
                NatSession2 session2 = NatSessionManager2.getSession(ipHeader.getDestinationIP());
                // Requires the proxy's port or the listed destination address, and a session; all
                // four endpoint fields are then restored from the session.
                if ((udpHeader.getSourcePort() == (short) udpProxyServer.localPort || ipHeader.getDestinationIP() == 168296450) && session2 != null) {
                    ipHeader.setSourceIP(session2.remoteIP);
                    udpHeader.setSourcePort((short) session2.remotePort);
                    ipHeader.setDestinationIP(session2.localIP);
                    udpHeader.setDestinationPort((short) session2.localPort);

                    CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
                    ret = 0;
                }
                break;
        }

        return ret;
    }
}
