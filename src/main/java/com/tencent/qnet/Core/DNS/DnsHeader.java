package com.tencent.qnet.Core.DNS;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;

/**
 * The 12-byte DNS header: ID, flags, then the question, answer (Resource), authority (A) and
 * extra (E) counts. Setters write into the message bytes.
 */
public class DnsHeader {
    public short ID;
    public short QuestionCount;
    public short ResourceCount;

    private byte[] m_Data;
    private int m_Offset;

    DnsHeader(byte[] data, int offset) {
        m_Data = data;
        m_Offset = offset;
        ID = CommonMethods.readShort(data, offset);
        QuestionCount = CommonMethods.readShort(data, offset + 4);
        ResourceCount = CommonMethods.readShort(data, offset + 6);
    }

    public void setID(short value) {
        ID = value;
        CommonMethods.writeShort(m_Data, m_Offset, value);
    }

    public void setResourceCount(short value) {
        ResourceCount = value;
        CommonMethods.writeShort(m_Data, m_Offset + 6, value);
    }

    public void setAResourceCount(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + 8, value);
    }

    public void setEResourceCount(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + 10, value);
    }
}
