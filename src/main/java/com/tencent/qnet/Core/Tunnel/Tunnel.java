package com.tencent.qnet.Core.Tunnel;

import com.tencent.qnet.Core.VPNService.VPNServiceManager;
import com.tencent.qnet.Utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * One side of a relayed TCP connection, served from the selector thread of TcpProxyServer. What
 * one side reads is written to its brother. Bytes the brother cannot take at once wait for
 * OP_WRITE, and this side stops reading until they are written.
 */
public abstract class Tunnel {
    /**
     * Shared read buffer, used only by the selector thread; unwritten bytes are copied out of it.
     */
    private static final ByteBuffer glBuffer = ByteBuffer.allocate(20000);

    protected SocketChannel m_InnerChannel;
    protected Selector m_Selector;
    /**
     * TunnelFactory passes true for the side it opens towards the server.
     */
    protected boolean m_IsRemote;
    private Tunnel m_BrotherTunnel;
    private ByteBuffer m_SendRemainBuffer;
    private boolean m_ReadEnd;
    private boolean m_Disposed;

    public Tunnel(SocketChannel innerChannel, Selector selector, boolean isRemote) {
        m_InnerChannel = innerChannel;
        m_Selector = selector;
        m_IsRemote = isRemote;
    }

    public Tunnel(InetSocketAddress serverAddress, Selector selector, boolean isRemote) throws IOException {
        this(SocketChannel.open(), selector, isRemote);
        m_InnerChannel.configureBlocking(false);
    }

    public void setBrotherTunnel(Tunnel brotherTunnel) {
        m_BrotherTunnel = brotherTunnel;
    }

    public void connect(InetSocketAddress destAddress) throws Exception {
        VPNServiceManager.getInstance().vpnProtectSocket(m_InnerChannel.socket());
        // A destination passed by host name is looked up here.
        if (destAddress.isUnresolved()) {
            destAddress = new InetSocketAddress(destAddress.getHostName(), destAddress.getPort());
        }
        m_InnerChannel.register(m_Selector, SelectionKey.OP_CONNECT, this);
        // A connection that completes at once gets no OP_CONNECT.
        if (m_InnerChannel.connect(destAddress)) {
            onConnectable();
        }
    }

    public void onConnectable() {
        try {
            // Both sides start reading once the server connection is made.
            if (m_InnerChannel.finishConnect()) {
                updateInterest();
                m_BrotherTunnel.updateInterest();
            }
        } catch (Exception e) {
            LogUtil.qnetLog("Tunnel connect failed: " + e.getMessage());
            dispose();
        }
    }

    public void onReadable(SelectionKey key) {
        try {
            ByteBuffer buffer = glBuffer;
            buffer.clear();
            int bytesRead = m_InnerChannel.read(buffer);
            if (bytesRead > 0) {
                buffer.flip();
                m_BrotherTunnel.write(buffer);
            } else if (bytesRead < 0) {
                // The end is passed on to the brother's peer; both close once both ends are read.
                m_ReadEnd = true;
                if (m_BrotherTunnel.m_ReadEnd) {
                    dispose();
                } else {
                    m_BrotherTunnel.m_InnerChannel.socket().shutdownOutput();
                    updateInterest();
                }
            }
        } catch (Exception e) {
            dispose();
        }
    }

    void write(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining() && m_InnerChannel.write(buffer) > 0) {
        }
        if (buffer.hasRemaining()) {
            m_SendRemainBuffer = ByteBuffer.allocate(buffer.remaining());
            m_SendRemainBuffer.put(buffer);
            m_SendRemainBuffer.flip();
            updateInterest();
            m_BrotherTunnel.updateInterest();
        }
    }

    public void onWritable(SelectionKey key) {
        try {
            while (m_SendRemainBuffer.hasRemaining() && m_InnerChannel.write(m_SendRemainBuffer) > 0) {
            }
            if (!m_SendRemainBuffer.hasRemaining()) {
                m_SendRemainBuffer = null;
                updateInterest();
                m_BrotherTunnel.updateInterest();
            }
        } catch (Exception e) {
            dispose();
        }
    }

    /**
     * Reads until the end while the brother has nothing waiting, and waits for OP_WRITE while
     * this side has.
     */
    void updateInterest() throws IOException {
        // An accepted channel starts in blocking mode, which a selector does not take.
        if (m_InnerChannel.isBlocking()) {
            m_InnerChannel.configureBlocking(false);
        }
        int ops = m_SendRemainBuffer != null ? SelectionKey.OP_WRITE : 0;
        if (!m_ReadEnd && m_BrotherTunnel.m_SendRemainBuffer == null) {
            ops |= SelectionKey.OP_READ;
        }
        m_InnerChannel.register(m_Selector, ops, this);
    }

    /**
     * Closes this side and its brother, once.
     */
    public void dispose() {
        if (m_Disposed) {
            return;
        }
        m_Disposed = true;
        try {
            m_InnerChannel.close();
        } catch (Exception e) {
            //ignore
        }
        if (m_BrotherTunnel != null) {
            m_BrotherTunnel.dispose();
        }
    }
}
