package com.tencent.qnet.NativeAPI;

import com.tencent.qnet.Core.PacketHeaders.IPHeader;
import com.tencent.qnet.Core.VPNService.IPPacketHandler;

/**
 * Hands packets from the ICMP relay back to the packet pipeline.
 */
public class NativeCallBack {

    /** An ICMP reply enters as a downlink packet, so rules, pcap and report apply to it. */
    public static void receiveIcmpPacket(byte[] buffer, int offset, int length) {
        IPPacketHandler.getInstance().onIPPacketReceived(new IPHeader(buffer, offset), length, 0);
    }
}
