/*
 * Reads and writes IPv4 header fields directly in the shared packet array at m_Offset, with
 * nothing cached, so each getter sees the latest write.
 */
package com.tencent.qnet.Core.PacketHeaders;

/**
 * View over an IPv4 header at m_Offset of m_Data.
 */
public class IPHeader {
    public byte[] m_Data;
    public int m_Offset;

    public IPHeader(byte[] data, int offset) {
        m_Data = data;
        m_Offset = offset;
    }

    /** Writes a plain 20-byte IPv4 header: no options, TTL 64, length and addresses left 0. */
    public void Default() {
        for (int i = 0; i < 20; i++) {
            m_Data[m_Offset + i] = 0;
        }
        // 0x45 means version 4 and a header of 5 32-bit words.
        m_Data[m_Offset] = 0x45;
        m_Data[m_Offset + 8] = 64;
    }

    public int getHeaderLength() {
        // The low nibble of the first byte counts 32-bit words, so 0x45 gives 5 * 4 = 20 bytes.
        return (m_Data[m_Offset] & 0x0F) * 4;
    }

    public int getTotalLength() {
        // Masked so totals above 32767 stay positive.
        return CommonMethods.readShort(m_Data, m_Offset + 2) & 0xFFFF;
    }

    public void setTotalLength(int value) {
        // Only the low 16 bits of value are stored.
        CommonMethods.writeShort(m_Data, m_Offset + 2, (short) value);
    }

    public byte getProtocol() {
        return m_Data[m_Offset + 9];
    }

    public void setProtocol(byte value) {
        m_Data[m_Offset + 9] = value;
    }

    public int getSourceIP() {
        return CommonMethods.readInt(m_Data, m_Offset + 12);
    }

    public void setSourceIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + 12, value);
    }

    public int getDestinationIP() {
        return CommonMethods.readInt(m_Data, m_Offset + 16);
    }

    public void setDestinationIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + 16, value);
    }
}
