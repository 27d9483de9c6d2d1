/*
 * Runs the VPN core under Robolectric with two queues for the TUN device: send puts a packet in
 * tunIn and calls catchIPPacket, and whatever the core writes lands in tunOut. The packet builds
 * IPv4 TCP or UDP packets with valid checksums, and assertPacket checks rewritten ones the same
 * way. Loopback sockets play both the system delivering a rewritten packet to the local proxy and
 * the real servers. The tests cover TCP and UDP relays, a DNS relay with and without the fake
 * network, UDP flows whose keys could clash, and UdpTunnel2 going back to reading after a held
 * write. setUp starts the core with an empty profile, and tearDown stops its threads.
 */
package com.tencent.qnet;

import android.net.VpnService;

import com.tencent.qnet.Component.LocalVpnService;
import com.tencent.qnet.Core.NatSession2;
import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.PacketHeaders.IPHeader;
import com.tencent.qnet.Core.PacketHeaders.TCPHeader;
import com.tencent.qnet.Core.PacketHeaders.UDPHeader;
import com.tencent.qnet.Core.UdpTunnel2;
import com.tencent.qnet.Core.VPNService.IPPacketHandler;
import com.tencent.qnet.Core.VPNService.VPNServiceManager;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.ProxyConfig;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.QNetConfig.QNetProfile;
import com.tencent.qnet.Utils.NetworkUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** TCP, UDP and DNS relayed from the tunnel to servers on loopback and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RelayTest.Protect.class)
public class RelayTest {
    /** The device lets the VPN app's own sockets bypass the tunnel. */
    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        /**
         * Answers true for each socket, so the relay's protect calls succeed without a device VPN.
         */
        @Implementation
        protected boolean protect(Socket socket) {
            return true;
        }

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Loopback in the int form that CommonMethods reads and writes in the headers.
     */
    static final int LOOP = CommonMethods.ipBytesToint(LOOPBACK.getAddress());
    // Stand-ins for the TUN device: packets the tunnel reads, and what the app writes into it.
    static final BlockingQueue<byte[]> tunIn = new LinkedBlockingQueue<>();
    static final BlockingQueue<byte[]> tunOut = new LinkedBlockingQueue<>();
    /**
     * The tunnel's own address from the raw config; app packets leave from it and replies return
     * to it.
     */
    static int tunIP;

    /** Starts the VPN core as VPNServiceThread does, with the given profile and TUN stand-ins. */
    static void start(String profile) throws Exception {
        LocalVpnService service = Robolectric.buildService(LocalVpnService.class).create().get();
        ProxyConfig.getInstance().loadFromFile(service.getResources().openRawResource(R.raw.config));
        tunIP = ProxyConfig.getInstance().localIP;
        use(profile);
        GlobalStatus.getInstance().qnetRunningStatus = 0;
        VPNServiceManager.getInstance().setLocalVpnService(service);
        VPNServiceManager.getInstance().startProtocolHandleThreads();
        // Both queues are static and shared across tests, so leftovers from an earlier test are
        // dropped.
        tunIn.clear();
        tunOut.clear();
        // The descriptor is never used; the overridden methods replace all I/O on it.
        IPPacketHandler.getInstance().initVPNEnvir(new FileOutputStream(new FileDescriptor()) {
            @Override
            public void write(byte[] b, int off, int len) {
                // Copies the slice so a later reuse of b cannot change a packet already queued.
                tunOut.add(Arrays.copyOfRange(b, off, off + len));
            }
        }, new FileInputStream(new FileDescriptor()) {
            @Override
            public int read(byte[] b) {
                // remove throws if the queue is empty, which is why send queues the packet before
                // calling catchIPPacket. The caller's buffer must hold the whole packet.
                byte[] p = tunIn.remove();
                System.arraycopy(p, 0, b, 0, p.length);
                return p.length;
            }
        });
    }

    static void use(String profile) throws Exception {
        QNetProfile p = new QNetProfile(new JSONObject(profile));
        QNetManager m = QNetManager.getInstance();
        // This profile becomes the only one, so no earlier test's profile can be applied.
        m.profiles.clear();
        m.profiles.add(p);
        m.startTime = -1;
        m.setCurrentRunningProfile(p);
    }

    static void stop() {
        VPNServiceManager.getInstance().stopProtocolHandleThreads();
    }

    /** The app writes a packet into the tunnel; the VPN reads it. */
    static void send(byte[] packet) {
        tunIn.add(packet);
        // Drives the handler once per packet from the test thread, in place of a read loop on the
        // device.
        IPPacketHandler.getInstance().catchIPPacket();
    }

    static byte[] received() throws InterruptedException {
        // Answers null after 5 s without a packet, which then fails the caller's assertions.
        return tunOut.poll(5, SECONDS);
    }

    static int ip(String address) {
        return CommonMethods.ipStringToInt(address);
    }

    /** An IPv4 packet with a TCP header (SYN, or PSH+ACK with data) or a UDP header. */
    static byte[] packet(int protocol, int src, int srcPort, int dst, int dstPort, byte[] data) {
        // Protocol 6 is TCP (20-byte IPv4 header + 20-byte TCP header = 40) and 17 is UDP (20 + 8
        // = 28).
        int headers = protocol == 6 ? 40 : 28;
        byte[] p = new byte[headers + data.length];
        System.arraycopy(data, 0, p, headers, data.length);
        IPHeader ipHeader = new IPHeader(p, 0);
        ipHeader.Default();
        ipHeader.setProtocol((byte) protocol);
        ipHeader.setTotalLength(p.length);
        ipHeader.setSourceIP(src);
        ipHeader.setDestinationIP(dst);
        // Both TCP and UDP headers begin with the source and destination ports, so one pair of
        // writes serves both.
        CommonMethods.writeShort(p, 20, (short) srcPort);
        CommonMethods.writeShort(p, 22, (short) dstPort);
        if (protocol == 6) {
            // 0x50 sets a TCP data offset of five 32-bit words, a 20-byte header.
            p[32] = 0x50;
            // 0x02 is SYN alone for an opening packet, and 0x18 is PSH+ACK for one carrying data;
            // sequence numbers stay zero.
            p[33] = (byte) (data.length == 0 ? 0x02 : 0x18);
            CommonMethods.ComputeTCPChecksum(ipHeader, new TCPHeader(p, 20));
        } else {
            // The UDP length counts header and data, so "ping" gives 8 + 4 = 12.
            new UDPHeader(p, 20).setTotalLength(8 + data.length);
            CommonMethods.ComputeUDPChecksum(ipHeader, new UDPHeader(p, 20));
        }
        return p;
    }

    static int port(byte[] packet, int offset) {
        // The mask keeps ports above 32767 positive: bytes C3 50 read 50000, not a negative short.
        return CommonMethods.readShort(packet, offset) & 0xFFFF;
    }

    /** Checks a packet as its receiver would, and its addresses and ports. */
    static void assertPacket(byte[] p, int src, int srcPort, int dst, int dstPort) {
        // Receivers check that the IP total length matches the bytes actually present.
        assertEquals(p.length, new IPHeader(p, 0).getTotalLength());
        // A header with a correct checksum sums, in ones' complement, to 0xFFFF.
        assertEquals(0xFFFF, sum(p, 0, 20, 0));
        // The transport checksum also covers a pseudo-header: source and destination addresses
        // (bytes 12–19), the protocol byte and the transport length.
        assertEquals(0xFFFF, sum(p, 20, p.length - 20, sum(p, 12, 8, p[9] + p.length - 20)));
        assertArrayEquals(new int[]{src, srcPort, dst, dstPort},
                new int[]{CommonMethods.readInt(p, 12), port(p, 20), CommonMethods.readInt(p, 16), port(p, 22)});
    }

    static int sum(byte[] b, int offset, int length, int sum) {
        for (int i = 0; i < length; i++) {
            // Bytes at even positions are high halves and odd ones low halves, so pairs add as
            // big-endian 16-bit words; an odd last byte is padded with zero.
            sum += (b[offset + i] & 0xFF) << (i % 2 == 0 ? 8 : 0);
        }
        // Folds carries back in: 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
        while (sum > 0xFFFF) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return sum;
    }

    @Before
    public void setUp() throws Exception {
        // Here the report servers, white-listed, resolve to loopback; on a device they are elsewhere.
        NetworkUtil.whiteIPList = new int[50];
        // An empty profile, so no delay or drop rule changes the relayed packets.
        start("{}");
    }

    @After
    public void tearDown() {
        stop();
        NetworkUtil.whiteIPList = null;
    }

    @Test
    public void tcpRelayedThroughProxyToEchoServerAndBack() throws Exception {
        int proxy;
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the one
        // connection.
        try (ServerSocket echo = new ServerSocket(0, 1, LOOPBACK); Socket app = new Socket()) {
            new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (IOException e) {
                }
            }).start();
            // Bound first, so its port can be put in the SYN before it connects.
            app.bind(new InetSocketAddress(LOOPBACK, 0));
            int appPort = app.getLocalPort();
            int server = echo.getLocalPort();

            send(packet(6, tunIP, appPort, LOOP, server, new byte[0]));
            byte[] syn = received();
            // The core rewrites the SYN towards the local proxy: its source becomes the original
            // destination with the app's port, and its destination becomes the tunnel address at
            // the proxy port.
            proxy = port(syn, 22);
            assertPacket(syn, LOOP, appPort, tunIP, proxy);

            // The system hands the rewritten SYN to the proxy, from the app's port.
            app.setSoTimeout(5000);
            // The proxy recognises the session by the app port and opens its own connection to the
            // echo server, so "hello" comes back.
            app.connect(new InetSocketAddress(LOOPBACK, proxy));
            app.getOutputStream().write("hello".getBytes());
            assertEquals("hello", new String(app.getInputStream().readNBytes(5)));

            // The proxy's answer goes back to the app as coming from the server.
            send(packet(6, tunIP, proxy, LOOP, appPort, "hello".getBytes()));
            assertPacket(received(), LOOP, server, tunIP, appPort);
        }
        // A connection that no session names is closed.
        try (Socket stray = new Socket(LOOPBACK, proxy)) {
            stray.setSoTimeout(5000);
            assertEquals(-1, stray.getInputStream().read());
        }
    }

    @Test
    public void udpRelayedThroughProxyToEchoServerAndBack() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, LOOPBACK)) {
            new Thread(() -> {
                try {
                    DatagramPacket d = new DatagramPacket(new byte[100], 100);
                    echo.receive(d);
                    echo.send(d);
                } catch (IOException e) {
                }
            }).start();
            int server = echo.getLocalPort();
            // The session key stands as the app's address towards the proxy; the system routes it
            // back into the tunnel. Here it must be a loopback address: pick the app port for that.
            int appPort = 1024;
            while ((tunIP * appPort * LOOP * server) >>> 24 != 127) {
                appPort++;
            }
            int key = tunIP * appPort * LOOP * server;
            InetAddress keyAddress = CommonMethods.ipIntToInet4Address(key);
            // Binding both sockets at the key address lets the test observe the flow: app sends as
            // the rewritten source, and toKey receives what the proxy forwards.
            try (DatagramSocket app = new DatagramSocket(appPort, keyAddress);
                 DatagramSocket toKey = new DatagramSocket(server, keyAddress)) {
                send(packet(17, tunIP, appPort, LOOP, server, "ping".getBytes()));
                byte[] up = received();
                int proxy = port(up, 22);
                // Outbound UDP is rewritten to come from the key at the app port and to go to
                // tunIP at the proxy port.
                assertPacket(up, key, appPort, tunIP, proxy);

                app.send(new DatagramPacket("ping".getBytes(), 4, LOOPBACK, proxy));
                DatagramPacket d = new DatagramPacket(new byte[100], 100);
                toKey.setSoTimeout(5000);
                toKey.receive(d);
                assertEquals("ping", new String(d.getData(), 0, d.getLength()));

                // The proxy's reply towards the key is rewritten back to the original server
                // address and port, addressed to the app.
                send(packet(17, tunIP, proxy, key, server, "ping".getBytes()));
                byte[] back = received();
                assertPacket(back, LOOP, server, tunIP, appPort);
                // The payload follows the 20-byte IP and 8-byte UDP headers, at offset 28.
                assertEquals("ping", new String(back, 28, 4));
            }
        }
    }

    /** Stand-in for a DNS server: answers one query with one A record of this address. */
    static void answerOnce(DatagramSocket dns, int address) {
        new Thread(() -> {
            try {
                DatagramPacket d = new DatagramPacket(new byte[512], 512);
                dns.receive(d);
                // 16 extra bytes: 12 for the answer record's fixed fields and 4 for the address.
                byte[] a = Arrays.copyOf(d.getData(), d.getLength() + 16);
                // 0x81 sets the response bit and keeps recursion desired; a[7] = 1 sets the answer
                // count to one.
                a[2] = (byte) 0x81;
                a[7] = 1;
                // Record fields: a pointer C0 0C to the name at offset 12, type A (1), class IN
                // (1), a TTL of 60 and 4 data bytes.
                System.arraycopy(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}, 0, a, d.getLength(), 12);
                CommonMethods.writeInt(a, d.getLength() + 12, address);
                dns.send(new DatagramPacket(a, a.length, d.getSocketAddress()));
            } catch (IOException e) {
            }
        }).start();
    }

    /** A type A query for NAME.test with this ID. */
    static byte[] query(int id, String name) {
        // 12 header bytes, a length byte with the name, then a length byte, "test" and the
        // terminating zero, plus 2 bytes each of type and class: 23 + name length.
        byte[] q = new byte[23 + name.length()];
        CommonMethods.writeShort(q, 0, (short) id);
        // Byte 2 = 1 asks for recursion, and byte 5 = 1 sets the question count to one.
        q[2] = 1;
        q[5] = 1;
        q[12] = (byte) name.length();
        System.arraycopy(name.getBytes(), 0, q, 13, name.length());
        System.arraycopy(new byte[]{4, 't', 'e', 's', 't', 0, 0, 1, 0, 1}, 0, q, 13 + name.length(), 10);
        return q;
    }

    @Test
    public void dnsQueryRelayedThroughDnsProxyAndReplyBackInTunnel() throws Exception {
        try (DatagramSocket dns = new DatagramSocket(53, LOOPBACK)) {
            answerOnce(dns, ip("192.0.2.1"));
            send(packet(17, tunIP, 3333, LOOP, 53, query(0x1234, "example")));
            byte[] reply = received();
            assertPacket(reply, LOOP, 53, tunIP, 3333);
            // The DNS ID sits right after the IP and UDP headers, at offset 28, and must match the
            // query's ID.
            assertEquals(0x1234, port(reply, 28));
            assertEquals(ip("192.0.2.1"), CommonMethods.readInt(reply, reply.length - 4));
        }
    }

    @Test
    public void dnsNameAnsweredInTheFakeNetworkIsAnsweredInTheTunnelNextTime() throws Exception {
        try (DatagramSocket dns = new DatagramSocket(53, LOOPBACK)) {
            answerOnce(dns, ip("172.25.0.9"));
            send(packet(17, tunIP, 3333, LOOP, 53, query(0x1234, "fake")));
            byte[] first = received();
            int fakeIP = CommonMethods.readInt(first, first.length - 4);
            // The upper 16 bits place the answered address in the fake network, so it is the one
            // the relay records for the name.
            assertEquals(ProxyConfig.FAKE_NETWORK_IP, fakeIP & 0xFFFF0000);
            // The server answers no more: the second reply is made here.
            send(packet(17, tunIP, 3334, LOOP, 53, query(0x5678, "fake")));
            byte[] reply = received();
            assertPacket(reply, LOOP, 53, tunIP, 3334);
            assertEquals(0x5678, port(reply, 28));
            assertEquals(fakeIP, CommonMethods.readInt(reply, reply.length - 4));
        }
    }

    @Test
    public void udpFlowsWithEqualEndpointProductsKeepTheirOwnSessions() throws Exception {
        int server = ip("198.51.100.7");
        // The second flow swaps the first one's ports.
        send(packet(17, tunIP, 4000, server, 5000, "a".getBytes()));
        send(packet(17, tunIP, 5000, server, 4000, "b".getBytes()));
        byte[] first = received();
        byte[] second = received();
        int key = CommonMethods.readInt(second, 12);
        assertNotEquals(CommonMethods.readInt(first, 12), key);
        // A reply from the proxy to the second flow's key must reach port 5000 as coming from the
        // server's port 4000, not the first flow.
        send(packet(17, tunIP, port(second, 22), key, 4000, "B".getBytes()));
        assertPacket(received(), server, 4000, tunIP, 5000);
    }

    @Test
    public void udpTunnelReadsAgainOnceAHeldWriteIsSent() throws Exception {
        try (DatagramSocket remote = new DatagramSocket(0, LOOPBACK); DatagramChannel local = DatagramChannel.open();
             Selector selector = Selector.open()) {
            // The channel is opened unconnected, and connect registers it with the selector
            // towards the remote socket.
            UdpTunnel2 tunnel = new UdpTunnel2(new NatSession2(tunIP, 4000, LOOP, remote.getLocalPort()), local);
            tunnel.connect(selector);
            // As write leaves it when the channel takes nothing.
            ReflectionHelpers.setField(tunnel, "m_SendRemainBuffer", ByteBuffer.wrap("held".getBytes()));
            SelectionKey key = tunnel.getChannel().keyFor(selector);
            // Sending the held bytes must restore read interest and keep the key valid, so replies
            // can still be read.
            tunnel.onWritable(key);
            DatagramPacket d = new DatagramPacket(new byte[10], 10);
            remote.setSoTimeout(5000);
            remote.receive(d);
            assertEquals("held", new String(d.getData(), 0, d.getLength()));
            assertTrue(key.isValid());
            assertEquals(SelectionKey.OP_READ, key.interestOps());
        }
    }
}
