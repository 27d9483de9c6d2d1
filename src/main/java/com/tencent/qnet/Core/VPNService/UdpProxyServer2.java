/*
 * Relays UDP traffic for the VPN on one selector thread. A single bound datagram channel receives
 * packets from the local side. The sender's IP, as an int, is the key for both the NAT session and
 * a UdpTunnel2 created on first use, and the received bytes are written through that tunnel. Keys
 * that belong to tunnel channels are handed to the tunnel attached to them. The receive buffer and
 * the tunnel map are static, so every instance shares them.
 */
package com.tencent.qnet.Core.VPNService;

import android.os.Build;
import android.util.SparseArray;

import com.tencent.qnet.Core.NatSession2;
import com.tencent.qnet.Core.NatSessionManager2;
import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.UdpTunnel2;
import com.tencent.qnet.Utils.LogUtil;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class UdpProxyServer2 implements Runnable {
    public boolean isRunning;
    public int localPort = 0;
    Selector selector;
    DatagramChannel serverChannel;
    Thread serverThread;
    /**
     * One receive buffer is reused for every datagram; DatagramChannel.receive discards whatever
     * does not fit in 20000 bytes.
     */
    public static final ByteBuffer glBuffer = ByteBuffer.allocate(20000);
    /**
     * Static, so it is shared across instances; stop() replaces it with an empty map and disposes
     * the tunnels it held.
     */
    public static SparseArray<UdpTunnel2> tunnels = new SparseArray<>();
    public static boolean glUDPPacketIsInit = false;

    /**
     * Binds an ephemeral port and attaches the channel itself to its key. Any failure is only
     * printed, which leaves localPort at 0 and may leave the fields null.
     */
    public UdpProxyServer2() {
        try {
            isRunning = false;
            selector = Selector.open();
            serverChannel = DatagramChannel.open();
            serverChannel.configureBlocking(false);
            serverChannel.socket().bind(new InetSocketAddress(0));
            serverChannel.register(selector, SelectionKey.OP_READ, serverChannel);
            this.localPort = serverChannel.socket().getLocalPort();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        ByteBuffer buffer = glBuffer;
        try {
            while (!this.serverThread.isInterrupted()) {

                this.selector.select();
                Iterator<SelectionKey> keyIterator = this.selector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    if (key.isValid()) {
                        try {
                            if (key.isReadable()) {
                                DatagramChannel local = (DatagramChannel) key.channel();
                                // The server channel is told apart from tunnel channels by its
                                // local port.
                                if (local.socket().getLocalPort() == this.localPort) {
                                    buffer.clear();
                                    InetSocketAddress raddr = (InetSocketAddress) local.receive(buffer);
                                    // getLocalAddress and getRemoteAddress on DatagramChannel need
                                    // API level 24, hence the version check around each dump.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        LogUtil.dumpUDPSocket(((InetSocketAddress) (local.getLocalAddress())), (InetSocketAddress) (local.getRemoteAddress()), buffer.position(), "UDPProxyServer Recv From Local");
                                    }
                                    // There is one tunnel per source IP, so datagrams from
                                    // different ports of the same address share one tunnel and one
                                    // session.
                                    int ip = CommonMethods.ipBytesToint(raddr.getAddress().getAddress());

                                    NatSession2 sess = NatSessionManager2.getSession(ip);
                                    UdpTunnel2 tunnel = tunnels.get(ip);
                                    if (tunnel == null) {
                                        // connect is given this selector. Keys other than the
                                        // server's are expected to carry a UdpTunnel2 attachment,
                                        // since the else branch below casts them to it.
                                        tunnel = new UdpTunnel2(sess,serverChannel);
                                        tunnel.connect(selector);
                                        tunnels.put(ip, tunnel);
                                    }
                                    // flip sets the limit to the received length and the position
                                    // to 0 before the write. The later dump reads that length from
                                    // limit.
                                    buffer.flip();
                                    tunnel.write(buffer, true);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        LogUtil.dumpUDPSocket((InetSocketAddress) (tunnel.getChannel().getLocalAddress()), (InetSocketAddress) (tunnel.getChannel().getRemoteAddress()), buffer.limit(), "UDPProxyServer Send To Remote");
                                    }
                                } else {
                                    ((UdpTunnel2) key.attachment()).onReadable(key);
                                }
                            } else if (key.isWritable()) {
                                ((UdpTunnel2) key.attachment()).onWritable(key);
                            }
                        } catch (Exception ex) {
                            // Errors for a single key are printed, and the loop goes on with the
                            // next key.
                            ex.printStackTrace();
                        }
                    }
                    keyIterator.remove();
                }
            }
        } catch (Exception e) {
            LogUtil.qnetLog("UdpProxyServer2 Exception :" + e.getMessage());
        } finally {
            stop();
        }
        LogUtil.qnetLog("UdpProxyServer2 stop");
    }

    public void start() {
        isRunning = true;
        serverThread = new Thread(this);
        serverThread.setName("QNetWorkUdpProxyServerThread");
        serverThread.start();
    }

    public void stop() {
        // The map is swapped before the old tunnels are disposed, so lookups that start after the
        // swap see an empty map.
        SparseArray<UdpTunnel2> oldTunnels = tunnels;
        tunnels = new SparseArray<>();
        for (int i = 0; i < oldTunnels.size(); i++) {
            oldTunnels.valueAt(i).dispose();
        }
        if (selector != null) {
            try {
                selector.close();
                selector = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        if (serverChannel != null) {
            try {
                serverChannel.close();
                serverChannel = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // As in the TCP server, stop() also runs from run's finally block, and start() must have
        // set serverThread first.
        serverThread.interrupt();
        isRunning = false;
    }
}
