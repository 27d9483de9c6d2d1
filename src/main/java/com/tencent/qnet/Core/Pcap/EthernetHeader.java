/*
 * Builds one shared 16-byte link-layer header once, when the class loads, by filling each two-byte
 * field at its fixed offset in order. It hands that same array to every caller through
 * getDefault().getBuff(). The array is returned directly and never rebuilt, so a caller that
 * writes into it changes the header placed before every later packet.
 */
package com.tencent.qnet.Core.Pcap;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;

// Linux cooked-capture (SLL) header written in front of every captured packet:
// packet type, address type, address length, address, unused, protocol.

public class EthernetHeader {

    /**
     * PcapDataHeader.writeLen adds this to every packet length, so it must match the bytes that
     * the writers below fill.
     */
    public static int ETHERNET_HEADER_LEN = 16;     //2+2+2+6+2+2

    /**
     * Created eagerly, so init() runs exactly once.
     */
    private static EthernetHeader s_instance = new EthernetHeader();

    private byte[] m_data;

    private EthernetHeader()
    {
        m_data = new byte[ETHERNET_HEADER_LEN];
        init();
    }

    public static EthernetHeader getDefault() { return s_instance; }

    public byte[] getBuff() { return m_data; }

    private void init()
    {
        writePackType();
        writeAddrType();
        writeAddrLen();
        writeMac();
        writeUnused();
        writeProtocol();
    }

    private void writePackType()
    {
        CommonMethods.writeShort(m_data, 0, (short)0);
    }

    private void writeAddrType()
    {
        CommonMethods.writeShort(m_data, 2, (short)0x0001);
    }

    private void writeAddrLen()
    {
        CommonMethods.writeShort(m_data, 4, (short)0x0006);
    }

    private void writeMac()
    {
        // The six address bytes at offsets 6 to 11 are filled as three two-byte writes of the same
        // value.
        CommonMethods.writeShort(m_data, 6, (short)0xAAAA);
        CommonMethods.writeShort(m_data, 8, (short)0xAAAA);
        CommonMethods.writeShort(m_data, 10, (short)0xAAAA);
    }

    private void writeUnused()
    {
        CommonMethods.writeShort(m_data, 12, (short)0x0000);
    }

    private void writeProtocol()
    {
        CommonMethods.writeShort(m_data, 14, (short)0x0800);
    }

}
