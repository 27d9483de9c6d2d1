package com.tencent.qnet.Core.DNS;

/**
 * A resource record's type and data (for an A record, the 4-byte address).
 */
public class Resource {
    public short Type;
    public byte[] Data;

    Resource(short type, byte[] data) {
        Type = type;
        Data = data;
    }
}
