/*
 * One UDP NAT entry: localIP and localPort are the app's side, remoteIP and remotePort the real
 * server. getKey() is the product NatSessionManager2.getSession computes from a packet.
 */
package com.tencent.qnet.Core;

public class NatSession2 {

	public int remoteIP;
	public int remotePort;
	public int localIP;
	public int localPort;
	public long lastNanoTime;
	public int packetSent;

	// Takes the packet's source first, as NatSessionManager2.createSession passes it.
	public NatSession2(int localIP, int localPort, int remoteIP, int remotePort) {
		this.localIP = localIP;
		this.localPort = localPort;
		this.remoteIP = remoteIP;
		this.remotePort = remotePort;
	}

	public int getKey() {
		return localIP * localPort * remoteIP * remotePort;
	}
}
