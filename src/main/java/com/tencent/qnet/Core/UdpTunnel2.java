/*
 * Relays one NatSession2's UDP traffic between a shared local DatagramChannel and the remote
 * endpoint through its own non-blocking DatagramChannel. connect protects that channel, registers
 * it for reads and fixes its peer. onReadable forwards each remote datagram to m_KeyAddress on the
 * local channel, while write sends toward the remote and parks unsent bytes for onWritable.
 * dispose removes the tunnel from UdpProxyServer2.tunnels, closes the channel and lowers
 * SessionCount.
 */
package com.tencent.qnet.Core;

import android.os.Build;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.VPNService.UdpProxyServer2;
import com.tencent.qnet.Core.VPNService.VPNServiceManager;
import com.tencent.qnet.Utils.LogUtil;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class UdpTunnel2 {

    private DatagramChannel m_InnerChannel;
    private DatagramChannel m_localChannel;
    private InetSocketAddress m_KeyAddress;
    private InetSocketAddress m_DestAddress;
    private InetSocketAddress m_LocalAddress;
    private Selector m_Selector;
    private ByteBuffer m_SendRemainBuffer;
    private boolean m_Disposed;
    private NatSession2 m_session;
    /**
     * Live tunnel count: raised by each constructor that reaches the end of its try block, lowered
     * by the first dispose of each tunnel.
     */
    public static long SessionCount;

    public UdpTunnel2(NatSession2 session, DatagramChannel localchannel) {
        try {
            DatagramChannel channel = DatagramChannel.open();
            channel.configureBlocking(false);
            this.m_session = session;
            m_InnerChannel = channel;
            m_localChannel = localchannel;
            this.m_DestAddress = new InetSocketAddress(CommonMethods.ipIntToString(session.remoteIP), session.remotePort);
            this.m_LocalAddress = new InetSocketAddress(CommonMethods.ipIntToString(session.localIP), session.localPort);

            // Replies to the local side are sent to this address, built from the session key
            // passed through ipIntToString, with the remote port.
            this.m_KeyAddress = new InetSocketAddress(CommonMethods.ipIntToString(session.getKey()), session.remotePort);
            SessionCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connect(Selector selector) throws Exception {
        this.m_Selector = selector;
        // If vpnProtectSocket returns false, an exception is thrown before the channel is
        // registered or connected.
        boolean result = VPNServiceManager.getInstance().vpnProtectSocket(m_InnerChannel.socket());
        if (!result) {
            throw new Exception("VPN protect socket failed.");
        }
        m_InnerChannel.register(this.m_Selector, SelectionKey.OP_READ, this);
        // Connecting a DatagramChannel fixes its peer, so write sends to m_DestAddress and read
        // accepts only that peer's datagrams.
        m_InnerChannel.connect(m_DestAddress);
    }

    public boolean write(ByteBuffer buffer, boolean copyRemainData) throws Exception {
        while (buffer.hasRemaining()) {
            int bytesWritten = m_InnerChannel.write(buffer);
            if (bytesWritten == 0) {
                break;
            }
        }

        if (buffer.hasRemaining()) {
            if (copyRemainData) {
                // The leftover buffer is created once with the first buffer's capacity and then
                // reused; clear drops any older leftover. For example, 200 unsent bytes from a
                // 1500-byte buffer end up at position 0 with limit 200.
                if (m_SendRemainBuffer == null) {
                    m_SendRemainBuffer = ByteBuffer.allocate(buffer.capacity());
                }

                m_SendRemainBuffer.clear();
                m_SendRemainBuffer.put(buffer);
                m_SendRemainBuffer.flip();

                // Registering again sets this key's interest to OP_WRITE alone, so reads pause
                // until the retry.
                m_InnerChannel.register(m_Selector, SelectionKey.OP_WRITE, this);
            }
            return false;
        }
        return true;
    }

    public void onWritable(SelectionKey key) {
        try {
            // Passing false keeps the retry from copying the leftover into itself; once it is all
            // sent, beginReceive turns the registration back to reads.
            boolean complete = this.write(m_SendRemainBuffer, false);
            if (complete) {
                this.beginReceive();
            }
        } catch (Exception e) {
            this.dispose();
        }
    }

    protected void beginReceive() throws Exception {
        // A selector accepts only non-blocking channels, so the mode is reset before registering
        // for reads.
        if (m_InnerChannel.isBlocking()) {
            m_InnerChannel.configureBlocking(false);
        }
        m_InnerChannel.register(m_Selector, SelectionKey.OP_READ, this);
    }

    public void onReadable(SelectionKey key) {
        try {
            // glBuffer is shared from UdpProxyServer2 and cleared before each read, so its
            // contents are valid only until the next read.
            ByteBuffer buffer = UdpProxyServer2.glBuffer;
            buffer.clear();
            int bytesRead = m_InnerChannel.read(buffer);
            // DatagramChannel's getLocalAddress and getRemoteAddress exist from API 24, so logging
            // is skipped on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LogUtil.dumpUDPSocket((InetSocketAddress) m_InnerChannel.getLocalAddress(),
                        (InetSocketAddress) m_InnerChannel.getRemoteAddress(),
                        bytesRead,
                        "UDPTunnel Receive From Remote");
            }
            if (bytesRead > 0) {
                buffer.flip();
                if (buffer.hasRemaining()) {
                    m_localChannel.send(buffer, m_KeyAddress);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        LogUtil.dumpUDPSocket((InetSocketAddress) m_localChannel.getLocalAddress(),
                                (InetSocketAddress) m_localChannel.getRemoteAddress(),
                                bytesRead,
                                "UDPTunnel Send to Local");
                    }
                }
            } else if (bytesRead < 0) {
                // A negative count disposes the tunnel; a zero-byte read leaves it open.
                this.dispose();
            }
        } catch (Exception e) {
            this.dispose();
        }
    }

    public void dispose() {
        disposeInternal();
    }

    void disposeInternal() {
        // The m_Disposed guard makes dispose repeatable, so the map removal and the SessionCount
        // decrement happen only once.
        if (m_Disposed) {
            return;
        }

        UdpProxyServer2.tunnels.remove(m_session.getKey());

        try {
            m_InnerChannel.close();
        } catch (Exception e) {
            //ignore
        }

        m_InnerChannel = null;
        m_SendRemainBuffer = null;
        m_Selector = null;
        m_Disposed = true;
        SessionCount--;
    }

    public DatagramChannel getChannel() {
        return m_InnerChannel;
    }
}
