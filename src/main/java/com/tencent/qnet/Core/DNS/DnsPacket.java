package com.tencent.qnet.Core.DNS;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A DNS message parsed from the bytes between the buffer's position and limit. The header keeps
 * writing into those bytes, and Offset values are indexes into the buffer's backing array.
 */
public class DnsPacket {
    public DnsHeader Header;
    public Question[] Questions;
    // Answer, authority and extra records, in that order.
    public Resource[] Resources;
    // Bytes from the header to the end of the last record.
    public int Size;

    private byte[] data;
    private int base;
    private int end;
    private int pos;

    /**
     * Returns null when the bytes end before the records the header counts.
     */
    public static DnsPacket FromBytes(ByteBuffer buffer) {
        DnsPacket packet = new DnsPacket();
        packet.data = buffer.array();
        packet.base = buffer.arrayOffset() + buffer.position();
        packet.end = buffer.arrayOffset() + buffer.limit();
        try {
            packet.parse();
            return packet;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    private void parse() {
        u8(base + 11);
        Header = new DnsHeader(data, base);
        pos = base + 12;
        Questions = new Question[Header.QuestionCount & 0xFFFF];
        for (int i = 0; i < Questions.length; i++) {
            int start = pos;
            String domain = readDomain();
            short type = readShort();
            short qClass = readShort();
            Questions[i] = new Question(domain, type, qClass, start, pos - start);
        }
        int count = (Header.ResourceCount & 0xFFFF) + (CommonMethods.readShort(data, base + 8) & 0xFFFF)
                + (CommonMethods.readShort(data, base + 10) & 0xFFFF);
        Resources = new Resource[count];
        for (int i = 0; i < count; i++) {
            readDomain();
            short type = readShort();
            pos += 6; // class and TTL
            int length = readShort() & 0xFFFF;
            u8(pos + length - 1);
            Resources[i] = new Resource(type, Arrays.copyOfRange(data, pos, pos + length));
            pos += length;
        }
        Size = pos - base;
    }

    private int u8(int index) {
        if (index >= end) {
            throw new IndexOutOfBoundsException("DNS message ends at " + (end - base));
        }
        return data[index] & 0xFF;
    }

    private short readShort() {
        short value = (short) ((u8(pos) << 8) | u8(pos + 1));
        pos += 2;
        return value;
    }

    /**
     * Reads a name of length-prefixed labels. A label length with the top two bits set is a
     * pointer to an earlier name (offset from the message start) that ends this one.
     */
    private String readDomain() {
        StringBuilder domain = new StringBuilder();
        int p = pos;
        boolean jumped = false;
        while (true) {
            int length = u8(p);
            if ((length & 0xC0) == 0xC0) {
                int target = base + (((length & 0x3F) << 8) | u8(p + 1));
                if (!jumped) {
                    pos = p + 2;
                    jumped = true;
                }
                if (target >= p) {
                    throw new IndexOutOfBoundsException("DNS name pointer does not point back");
                }
                p = target;
            } else if (length == 0) {
                if (!jumped) {
                    pos = p + 1;
                }
                return domain.toString();
            } else {
                if (domain.length() > 0) {
                    domain.append('.');
                }
                for (int i = 1; i <= length; i++) {
                    domain.append((char) u8(p + i));
                }
                p += length + 1;
            }
        }
    }
}
