package com.tencent.qnet.Core.PacketHeaders;

/**
 * View over an ICMP header at m_Offset of m_data, the buffer of the whole IP packet.
 */
public class ICMPHeader {
    public byte[] m_data;
    public int m_Offset;

    public ICMPHeader(byte[] data, int offset) {
        m_data = data;
        m_Offset = offset;
    }
}
