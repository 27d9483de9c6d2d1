/*
 * Keeps a static SparseArray of NatSession2 entries keyed by an int; getSession lookups refresh
 * lastNanoTime and createSession adds entries. Entries idle for more than 60 seconds are dropped
 * only when createSession finds more than 60 entries.
 */
package com.tencent.qnet.Core;

import android.util.SparseArray;

import com.tencent.qnet.Core.PacketHeaders.IPHeader;
import com.tencent.qnet.Core.PacketHeaders.UDPHeader;

public class NatSessionManager2 {

	static final int MAX_SESSION_COUNT = 60;
	static final long SESSION_TIMEOUT_NS = 60 * 1000000000L;
	static final SparseArray<NatSession2> Sessions = new SparseArray<NatSession2>();

	public static NatSession2 getSession(int key)
	{
		NatSession2 result = Sessions.get(key);
		if (result != null) {
			result.lastNanoTime = System.nanoTime();
		}
		return result;
	}

	public static NatSession2 getSession(IPHeader ipHeader, UDPHeader udpHeader)
	{
		int localPort = udpHeader.getSourcePort() & 0xFFFF;
		int remotePort = udpHeader.getDestinationPort() & 0xFFFF;
		// The key multiplies source IP, source port, destination IP and destination port in int
		// arithmetic, which wraps silently on overflow. Other flows can give the same product:
		// this flow's session is then at one of the next keys, as createSession found it free.
		int key = ipHeader.getSourceIP()*localPort*ipHeader.getDestinationIP()*remotePort;
		NatSession2 result = Sessions.get(key);
		while (result != null && (result.localIP != ipHeader.getSourceIP() || result.localPort != localPort
				|| result.remoteIP != ipHeader.getDestinationIP() || result.remotePort != remotePort)) {
			result = Sessions.get(++key);
		}
		if (result != null) {
			result.lastNanoTime = System.nanoTime();
		}
		return Sessions.get(key);
	}

	public static int getSessionCount() {
		return Sessions.size();
	}

	static void clearExpiredSessions() {
		long now = System.nanoTime();
		// Walking from the end keeps removeAt from shifting entries not yet visited.
		for (int i = Sessions.size() - 1; i >= 0; i--) {
			NatSession2 session = Sessions.valueAt(i);
			if (now - session.lastNanoTime > SESSION_TIMEOUT_NS) {
				Sessions.removeAt(i);
			}
		}
	}

	public static NatSession2 createSession(IPHeader ipHeader, UDPHeader udpHeader) {
		if (Sessions.size() > MAX_SESSION_COUNT) {
			clearExpiredSessions();
		}

		// NatSession2 takes the packet's source (the app) as its local side and the destination
		// (the server) as its remote side; the map key comes from session.getKey().
		int localIP = ipHeader.getSourceIP();
		int localPort = udpHeader.getSourcePort() & 0xFFFF;
		int remoteIP = ipHeader.getDestinationIP();
		int remotePort = udpHeader.getDestinationPort() & 0xFFFF;

		NatSession2 session = new NatSession2(localIP, localPort, remoteIP, remotePort);
		while (Sessions.get(session.key) != null) {
			session.key++;
		}
		int key = session.getKey();
		session.lastNanoTime = System.nanoTime();
		Sessions.put(key, session);
		return session;
	}
}
