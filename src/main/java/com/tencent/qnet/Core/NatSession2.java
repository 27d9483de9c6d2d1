/*
 * One UDP NAT entry: localIP and localPort are the app's side, remoteIP and remotePort the real
 * server. getKey() is the product NatSessionManager2.getSession computes from a packet, or the
 * next free value after it when another flow already holds that product.
 */
package com.tencent.qnet.Core;

public class NatSession2 {

	public int remoteIP;
	public int remotePort;
	public int localIP;
	public int localPort;
	public long lastNanoTime;
	public int packetSent;
	public int key;

	// Takes the packet's source first, as NatSessionManager2.createSession passes it.
	public NatSession2(int localIP, int localPort, int remoteIP, int remotePort) {
		this.localIP = localIP;
		this.localPort = localPort;
		this.remoteIP = remoteIP;
		this.remotePort = remotePort;
		this.key = localIP * localPort * remoteIP * remotePort;
	}

	public int getKey() {
		return key;
	}
}
