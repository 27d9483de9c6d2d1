/*
 * Plain mutable record of one NAT entry's endpoints, host name and send counters.
 */
package com.tencent.qnet.Core;

public class NatSession {

	public int RemoteIP;
	public short RemotePort;
	public int localIP;
	public String RemoteHost;
	public int BytesSent;
	public int PacketSent;
	public long LastNanoTime;

}
