/*
 * Reads and writes UDP header fields directly in the packet array at m_Offset;
 * CommonMethods.ComputeUDPChecksum sets the checksum at offset 6.
 */
package com.tencent.qnet.Core.PacketHeaders;

/**
 * View over a UDP header at m_Offset of m_Data. Ports are shorts in network order.
 */
public class UDPHeader {
    public byte[] m_Data;
    public int m_Offset;

    public UDPHeader(byte[] data, int offset) {
        m_Data = data;
        m_Offset = offset;
    }

    public short getSourcePort() {
        // Ports above 32767 come back negative; mask with 0xFFFF to get the port number.
        return CommonMethods.readShort(m_Data, m_Offset);
    }

    public void setSourcePort(short value) {
        CommonMethods.writeShort(m_Data, m_Offset, value);
    }

    public short getDestinationPort() {
        return CommonMethods.readShort(m_Data, m_Offset + 2);
    }

    public void setDestinationPort(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + 2, value);
    }

    public void setTotalLength(int value) {
        // Only the low 16 bits of value are stored, at offset 4.
        CommonMethods.writeShort(m_Data, m_Offset + 4, (short) value);
    }
}
