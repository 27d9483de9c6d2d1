package com.tencent.qnet.Core.Pcap;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;

//Pcap Header:
//typedef struct pcap_hdr_s {
//    guint32 magic_number; /* magic number */ ->0xa1b2c3d4
//    guint16 version_major; /* major version number */ -> 0x0200 512
//    guint16 version_minor; /* minor version number */ -> 0x0400 1024
//    gint32 thiszone; /* GMT to local correction */
//    guint32 sigfigs; /* accuracy of timestamps */
//    guint32 snaplen; /* max length of captured packets, in octets */ -> 0x00040000 262144
//    guint32 network; /* data link type */ -> LINKTYPE_LINUX_SLL 113
//} pcap_hdr_t;

public class PcapHeader {

    /**
     * Built once at class load and shared; callers receive the live buffer.
     */
    private static PcapHeader s_instance = new PcapHeader();

    private byte[] m_data;

    private PcapHeader()
    {
        m_data = new byte[24];
        init();
    }

    public static PcapHeader getDefault() { return s_instance; }

    public byte[] getBuff() { return m_data; }

    private void init()
    {
        // Field order matches the byte offsets of pcap_hdr_t: 0, 4, 6, 8, 12, 16, 20.
        writeMagic();
        writeMajorVersion();
        writeMinorVersion();
        writeThisZone();
        writeSigFigs();
        writeSnapLen();
        writeLinkType();
    }

    private void writeMagic()
    {
        // Readers use the magic number to detect byte order and microsecond timestamps.
        CommonMethods.writeInt(m_data, 0, CommonMethods.hton(0xa1b2c3d4));
    }

    private void writeMajorVersion()
    {
        // Major 2 and minor 4 form version 2.4 of the file format.
        CommonMethods.writeShort(m_data, 4, CommonMethods.htons((short) 2));
    }

    private void writeMinorVersion()
    {
        CommonMethods.writeShort(m_data, 6, CommonMethods.htons((short)4));
    }

    private void writeThisZone()
    {
        CommonMethods.writeInt(m_data, 8, CommonMethods.hton( 0));
    }

    private void writeSigFigs()
    {
        CommonMethods.writeInt(m_data, 12, CommonMethods.hton( 0));
    }

    private void writeSnapLen()
    {
        // Snaplen 0x00040000 is 262144 bytes, above any captured packet length.
        CommonMethods.writeInt(m_data, 16, CommonMethods.hton( 0x00040000));
    }

    private void writeLinkType()
    {
        // Link type 113 tells readers each record begins with the 16-byte SLL header.
        CommonMethods.writeInt(m_data, 20, CommonMethods.hton( 113));
    }


}
