/*
 * Accepts redirected TCP connections on a local port and relays them to their real destination,
 * all on one selector thread. The peer port of each accepted socket is used as the key to look up
 * a NAT session. A remote tunnel is then created for that session, the two tunnels are linked as
 * brothers, and the remote one starts connecting. After that, each readiness event is handed to
 * the Tunnel attached to its key.
 */
package com.tencent.qnet.Core.VPNService;

import com.tencent.qnet.Core.NatSession;
import com.tencent.qnet.Core.NatSessionManager;
import com.tencent.qnet.Core.Tunnel.Tunnel;
import com.tencent.qnet.Core.TunnelFactory;
import com.tencent.qnet.Global.ProxyConfig;
import com.tencent.qnet.Utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class TcpProxyServer implements Runnable {
    public boolean isRunning = false;
    public short port;

    Selector selector;
    ServerSocketChannel serverSocketChannel;
    Thread serverThread;

    /**
     * Port 0 binds an ephemeral port. The real port is read back afterwards and kept as a short,
     * so ports above 32767 come out negative and readers must mask with 0xFFFF.
     */
    public TcpProxyServer(int port) throws IOException {
        selector = Selector.open();
        serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.configureBlocking(false);
        serverSocketChannel.socket().bind(new InetSocketAddress(port));
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        this.port = (short) serverSocketChannel.socket().getLocalPort();
    }

    public void start() {
        isRunning = true;
        serverThread = new Thread(this);
        serverThread.setName("QNetWorkTcpProxyServerThread");
        serverThread.start();
    }

    /**
     * Also reached from run's finally block, so it can run twice; the null checks make the second
     * pass skip the closes. start() must have been called first, since serverThread is
     * dereferenced.
     */
    public void stop() {
        if (selector != null) {
            try {
                selector.close();
                selector = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        if (serverSocketChannel != null) {
            try {
                serverSocketChannel.close();
                serverSocketChannel = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        serverThread.interrupt();
        isRunning = false;
    }

    @Override
    public void run() {
        try {
            // Closing the selector in stop() makes select throw, which ends the loop through the
            // outer catch.
            while (!serverThread.isInterrupted()) {
                selector.select();
                Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    if (key.isValid()) {
                        try {
                            // Only the first matching readiness type is handled for a key in each
                            // pass. Exceptions for a key are swallowed, so one broken tunnel does
                            // not end the loop.
                            if (key.isReadable()) {
                                ((Tunnel)key.attachment()).onReadable(key);
                            } else if (key.isWritable()) {
                                ((Tunnel)key.attachment()).onWritable(key);
                            } else if (key.isConnectable()) {
                                ((Tunnel)key.attachment()).onConnectable();
                            } else if (key.isAcceptable()) {
                                onAccepted(key);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Removing the key from the selected set keeps it from being handled again
                    // after the next select.
                    keyIterator.remove();
                }
            }
        } catch (Exception e) {
            LogUtil.qnetLog("TcpProxyServer Exception :" + e.getMessage());
        } finally {
            stop();
        }
        LogUtil.qnetLog("TcpProxyServer stop");
    }

    InetSocketAddress getDestAddress(SocketChannel localChannel) {
        short portKey = (short) localChannel.socket().getPort();
        NatSession session = NatSessionManager.getSession(portKey);
        if (session != null) {
            // Proxied destinations keep the host name unresolved. Direct ones reuse the accepted
            // socket's peer address with the session's port, masked to the range 0 to 65535.
            if (ProxyConfig.getInstance().needProxy(session.RemoteHost, session.RemoteIP)) {
                return InetSocketAddress.createUnresolved(session.RemoteHost, session.RemotePort & 0xFFFF);
            } else {
                return new InetSocketAddress(localChannel.socket().getInetAddress(), session.RemotePort & 0xFFFF);
            }
        }
        // When no session matches the port the result is null, and onAccepted then disposes the
        // local tunnel.
        return null;
    }

    void onAccepted(SelectionKey key) {
        Tunnel localTunnel = null;
        try {
            SocketChannel localChannel = serverSocketChannel.accept();
            localTunnel = TunnelFactory.wrap(localChannel, selector, false);
            InetSocketAddress destAddress = getDestAddress(localChannel);
            if (destAddress != null) {
                Tunnel remoteTunnel = TunnelFactory.createTunnelByConfig(destAddress, selector, true);
                remoteTunnel.setBrotherTunnel(localTunnel);
                localTunnel.setBrotherTunnel(remoteTunnel);
                remoteTunnel.connect(destAddress);
            } else {
                localTunnel.dispose();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any failure after the wrap, the local tunnel is disposed.
            if (localTunnel != null) {
                localTunnel.dispose();
            }
        }
    }
}
