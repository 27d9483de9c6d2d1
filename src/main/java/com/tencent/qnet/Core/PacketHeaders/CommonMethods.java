/*
 * Static helpers that move big-endian ints and shorts in and out of byte arrays, convert IPv4
 * addresses between int, dotted text and Inet4Address, and compute checksums in place. The
 * checksum methods write into the IPHeader's own array. computePayloadChecksum calls
 * computeIPChecksum first, so a TCP or UDP checksum call also refreshes the IP header checksum.
 * Both depend on the header length and total length already written in that header.
 */
package com.tencent.qnet.Core.PacketHeaders;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Byte order helpers and checksums for IPv4 packets. Values in packets are big-endian.
 */
public class CommonMethods {

    public static String ipIntToString(int ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static int ipStringToInt(String ip) {
        String[] parts = ip.trim().split("\\.");
        int value = 0;
        for (String part : parts) {
            value = (value << 8) | (Integer.parseInt(part) & 0xFF);
        }
        return value;
    }

    public static int ipBytesToint(byte[] ip) {
        return readInt(ip, 0);
    }

    public static Inet4Address ipIntToInet4Address(int ip) {
        byte[] bytes = new byte[4];
        writeInt(bytes, 0, ip);
        try {
            // A 4-byte array is always a legal IPv4 length, so getByAddress returns an
            // Inet4Address here.
            return (Inet4Address) InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /** Swaps the byte order, e.g. for the little-endian pcap headers. */
    public static int hton(int value) {
        return Integer.reverseBytes(value);
    }

    public static short htons(short value) {
        return Short.reverseBytes(value);
    }

    /** Ones'-complement sum of 16-bit words, folded to 16 bits and not yet inverted. */
    public static int sum(int sum, byte[] data, int offset, int length) {
        // Adds big-endian 16-bit words onto the given starting sum, which lets a pseudo-header sum
        // be chained in; the loop stops before an odd trailing byte.
        for (int i = 0; i < length - 1; i += 2) {
            sum += ((data[offset + i] & 0xFF) << 8) | (data[offset + i + 1] & 0xFF);
        }
        if ((length & 1) != 0) {
            // An odd last byte counts as the high byte of a word whose low byte is zero.
            sum += (data[offset + length - 1] & 0xFF) << 8;
        }
        // Carries are folded back into the low 16 bits, e.g. 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
        while ((sum >>> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        return sum;
    }

    public static void computeIPChecksum(IPHeader ipHeader) {
        int offset = ipHeader.m_Offset + 10;
        // The checksum field is zeroed first so its old value does not enter the sum.
        writeShort(ipHeader.m_Data, offset, (short) 0);
        writeShort(ipHeader.m_Data, offset, (short) ~sum(0, ipHeader.m_Data, ipHeader.m_Offset, ipHeader.getHeaderLength()));
    }

    /**
     * Sets the checksum at checksumOffset of the payload after the IP header, over the
     * pseudo-header (source, destination, protocol, length) and the payload.
     */
    private static void computePayloadChecksum(IPHeader ipHeader, int payloadOffset, int checksumOffset, boolean isUDP) {
        computeIPChecksum(ipHeader);
        byte[] data = ipHeader.m_Data;
        // The payload length comes from the IP total length, so setTotalLength must be called
        // before any checksum is computed.
        int length = ipHeader.getTotalLength() - ipHeader.getHeaderLength();
        writeShort(data, payloadOffset + checksumOffset, (short) 0);
        // The 8 bytes at header offset 12 are the source and destination addresses; protocol and
        // payload length are added as plain words.
        int pseudo = sum(0, data, ipHeader.m_Offset + 12, 8) + (ipHeader.getProtocol() & 0xFF) + length;
        // ~ also sets the upper 16 bits, so the result is masked back to 16 bits.
        int checksum = ~sum(pseudo, data, payloadOffset, length) & 0xFFFF;
        // A UDP checksum of 0 means "none", so a computed 0 is sent as 0xFFFF.
        if (isUDP && checksum == 0) {
            checksum = 0xFFFF;
        }
        writeShort(data, payloadOffset + checksumOffset, (short) checksum);
    }

    public static void ComputeTCPChecksum(IPHeader ipHeader, TCPHeader tcpHeader) {
        // The TCP checksum field is at offset 16 of its header; the UDP field is at offset 6.
        computePayloadChecksum(ipHeader, tcpHeader.m_Offset, 16, false);
    }

    public static void ComputeUDPChecksum(IPHeader ipHeader, UDPHeader udpHeader) {
        computePayloadChecksum(ipHeader, udpHeader.m_Offset, 6, true);
    }
}
