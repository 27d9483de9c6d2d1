/*
 * Builds tunnels, always as RawTunnel: wrap adopts an existing socket channel, while
 * createTunnelByConfig starts from a destination address.
 */
package com.tencent.qnet.Core;

import com.tencent.qnet.Core.Tunnel.RawTunnel;
import com.tencent.qnet.Core.Tunnel.Tunnel;

import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TunnelFactory {

	public static Tunnel wrap(SocketChannel channel, Selector selector, boolean isRemote) {
		return new RawTunnel(channel, selector, isRemote);
	}

	public static Tunnel createTunnelByConfig(InetSocketAddress destAddress, Selector selector, boolean isRemote) throws Exception {
		return new RawTunnel(destAddress, selector, isRemote);

	}
}
