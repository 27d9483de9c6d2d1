/*
 * Builds the 16-byte per-packet record header that PcapDump.writePcapData writes before each
 * packet, using a fresh instance per packet. writeTimestamp and writeLen fill separate byte
 * ranges, so they can be called in either order, but a field stays zero if its method is not
 * called.
 */
package com.tencent.qnet.Core.Pcap;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;

//struct pcap_sf_pkthdr {
//    struct timeval ts;      /* time stamp */
//    bpf_u_int32 caplen;     /* length of portion present */
//    bpf_u_int32 len;        /* length this packet (off wire) */
//};

public class PcapDataHeader {

    private byte[] m_data;

    public PcapDataHeader()
    {
        m_data = new byte[16];
        init();
    }

    public byte[] getBuff() { return m_data; }

    public void writeTimestamp()
    {
        long time = System.currentTimeMillis();
        int seconds = (int)(time/1000);
        // Example: 5123 ms gives 5 seconds and 123*1000 = 123000 microseconds, so the resolution
        // is whole milliseconds.
        int microseconds = (int)(time%1000)*1000;

        CommonMethods.writeInt(m_data, 0, CommonMethods.hton(seconds));
        CommonMethods.writeInt(m_data, 4, CommonMethods.hton(microseconds));
    }

    public void writeLen(int len)
    {
        // Both the captured and original lengths count the link header written before the payload,
        // so a 60-byte packet is recorded as 76.
        int raw_len = len + EthernetHeader.ETHERNET_HEADER_LEN;
        CommonMethods.writeInt(m_data, 8, CommonMethods.hton(raw_len));
        CommonMethods.writeInt(m_data, 12, CommonMethods.hton(raw_len));
    }

    private void init()
    {

    }

}
