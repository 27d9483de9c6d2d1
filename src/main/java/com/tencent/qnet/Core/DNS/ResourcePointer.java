package com.tencent.qnet.Core.DNS;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;

/**
 * Writes an A record at an offset of the message bytes: name (a 2-byte pointer), type, class,
 * TTL, data length and the 4-byte address, 16 bytes in all.
 */
public class ResourcePointer {
    private byte[] m_Data;
    private int m_Offset;

    public ResourcePointer(byte[] data, int offset) {
        m_Data = data;
        m_Offset = offset;
    }

    public void setDomain(short value) {
        CommonMethods.writeShort(m_Data, m_Offset, value);
    }

    public void setType(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + 2, value);
    }

    public void setClass(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + 4, value);
    }

    public void setTTL(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + 6, value);
    }

    public void setDataLength(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + 10, value);
    }

    public void setIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + 12, value);
    }
}
