package com.tencent.qnet.Core.Tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A tunnel that relays the bytes as they are, with no proxy protocol in between.
 */
public class RawTunnel extends Tunnel {

    public RawTunnel(SocketChannel innerChannel, Selector selector, boolean isRemote) {
        super(innerChannel, selector, isRemote);
    }

    public RawTunnel(InetSocketAddress serverAddress, Selector selector, boolean isRemote) throws IOException {
        super(serverAddress, selector, isRemote);
    }
}
