/*
 * Keeps a static SparseArray of TCP NatSession entries keyed by the app's source port.
 * createSession fills the remote side and host name; entries idle for more than 60 seconds are
 * dropped only when createSession finds more than 60 entries.
 */
package com.tencent.qnet.Core;

import android.util.SparseArray;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.VPNService.DnsProxy;

public class NatSessionManager {

	static final int MAX_SESSION_COUNT = 60;
	static final long SESSION_TIMEOUT_NS = 60 * 1000000000L;
	static final SparseArray<NatSession> Sessions = new SparseArray<NatSession>();

	public static NatSession getSession(short portKey) {
		return Sessions.get(portKey);
	}

	static void clearExpiredSessions() {
		long now = System.nanoTime();
		for (int i = Sessions.size() - 1; i >= 0; i--) {
			NatSession session = Sessions.valueAt(i);
			if (now - session.LastNanoTime > SESSION_TIMEOUT_NS) {
				Sessions.removeAt(i);
			}
		}
	}

	public static NatSession createSession(short portKey, int remoteIP, short remotePort) {
		if (Sessions.size() > MAX_SESSION_COUNT) {
			clearExpiredSessions();
		}

		NatSession session = new NatSession();
		session.LastNanoTime = System.nanoTime();
		session.RemoteIP = remoteIP;
		session.RemotePort = remotePort;
		// A fake address from DnsProxy stands for its domain; any other address names itself.
		session.RemoteHost = DnsProxy.reverseLookup(remoteIP);
		if (session.RemoteHost == null) {
			session.RemoteHost = CommonMethods.ipIntToString(remoteIP);
		}
		Sessions.put(portKey, session);
		return session;
	}
}
