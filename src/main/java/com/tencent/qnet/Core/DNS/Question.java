package com.tencent.qnet.Core.DNS;

/**
 * A question entry: name, type and class. Offset() is its index in the backing array and
 * Length() its size in bytes, name included.
 */
public class Question {
    public String Domain;
    public short Type;
    public short Class;

    private int offset;
    private int length;

    Question(String domain, short type, short qClass, int offset, int length) {
        Domain = domain;
        Type = type;
        Class = qClass;
        this.offset = offset;
        this.length = length;
    }

    public int Offset() {
        return offset;
    }

    public int Length() {
        return length;
    }
}
