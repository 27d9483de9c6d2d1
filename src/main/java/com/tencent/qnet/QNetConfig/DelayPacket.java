/*
 * Holds its own copy of one packet's bytes with the time it is due to be sent; compareTo orders by
 * that time, so the priority queue in QNetRules yields the earliest-due packet first.
 */
package com.tencent.qnet.QNetConfig;

public class DelayPacket implements Comparable<DelayPacket> {
    public byte[] packet;
    public long sendTime;
    public int key;
    public int protocol;
    public int isIgnore;

    public DelayPacket(byte[] data, long sendTime, int protocol, int isIgnore, int key) {
        this.packet = data.clone();
        this.sendTime = sendTime;
        this.protocol = protocol;
        this.isIgnore = isIgnore;
        this.key = key;
    }

    @Override
    public int compareTo(DelayPacket other) {
        if (this.sendTime < other.sendTime) {
            return -1;
        }
        if (this.sendTime > other.sendTime) {
            return 1;
        }
        return 0;
    }
}
