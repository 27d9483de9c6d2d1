/*
 * Relays ICMP echo requests from the tunnel through NativeIcmp and IcmpProxyServer, with
 * android.system.Os shadowed by PingOs so no real socket is opened. PingOs acts like a kernel ping
 * socket. Its sendto turns each request into an echo reply that carries its own identifier, queued
 * only for loopback destinations. Its recvfrom hands out queued replies or times out. The tests
 * push echoes built by echo into the tunnel with RelayTest helpers, check the reply that comes
 * back, and poll NativeIcmp's ping figures until they show a measurement or its absence.
 */
package com.tencent.qnet;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructTimeval;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.PacketHeaders.IPHeader;
import com.tencent.qnet.NativeAPI.NativeIcmp;
import com.tencent.qnet.Utils.NetworkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import static com.tencent.qnet.RelayTest.LOOP;
import static com.tencent.qnet.RelayTest.ip;
import static com.tencent.qnet.RelayTest.received;
import static com.tencent.qnet.RelayTest.send;
import static com.tencent.qnet.RelayTest.sum;
import static com.tencent.qnet.RelayTest.tunIP;
import static com.tencent.qnet.RelayTest.tunOut;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ICMP echoes relayed through NativeIcmp and IcmpProxyServer, and the measured ping. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IcmpRelayTest.PingOs.class)
public class IcmpRelayTest {
    /**
     * The host's ICMP datagram ("ping") socket, as the kernel runs it: it sets its own echo
     * identifier and answers echoes to loopback itself; nothing else answers.
     */
    @Implements(Os.class)
    public static class PingOs {
        /**
         * One reply queue per socket, created in socket and dropped in close.
         */
        static final Map<FileDescriptor, BlockingQueue<Object[]>> replies = new ConcurrentHashMap<>();
        /**
         * Receive timeouts in milliseconds, set through setsockoptTimeval and used as recvfrom's
         * wait limit.
         */
        static final Map<FileDescriptor, Long> timeouts = new ConcurrentHashMap<>();

        @Implementation
        protected static FileDescriptor socket(int domain, int type, int protocol) {
            FileDescriptor fd = new FileDescriptor();
            replies.put(fd, new LinkedBlockingQueue<>());
            return fd;
        }

        @Implementation
        protected static void setsockoptTimeval(FileDescriptor fd, int level, int option, StructTimeval value) {
            timeouts.put(fd, value.toMillis());
        }

        @Implementation
        protected static int sendto(FileDescriptor fd, byte[] b, int offset, int count, int flags, InetAddress to, int port) {
            // The buffer is the ICMP message without an IP header; this copy becomes the reply.
            byte[] reply = Arrays.copyOfRange(b, offset, offset + count);
            // Type 0 turns the request into an echo reply.
            reply[0] = 0;
            // Replaces the identifier with 0x4242, as the kernel puts in its own, so the relay
            // must restore the app's identifier on the way back.
            CommonMethods.writeShort(reply, 4, (short) 0x4242);
            // The checksum field is zeroed before the ones'-complement sum is taken, and the
            // complement is then written in.
            CommonMethods.writeShort(reply, 2, (short) 0);
            CommonMethods.writeShort(reply, 2, (short) ~sum(reply, 0, count, 0));
            // Any other destination is dropped without a reply, which is how the unanswered-echo
            // test gets none.
            if (to.isLoopbackAddress()) {
                replies.get(fd).add(new Object[]{reply, to});
            }
            return count;
        }

        @Implementation
        protected static int recvfrom(FileDescriptor fd, byte[] b, int offset, int count, int flags, InetSocketAddress from) throws Exception {
            Object[] reply;
            try {
                // Waits up to the socket's timeout; an empty queue ends in EAGAIN, as an expired
                // receive timeout would.
                reply = replies.get(fd).poll(timeouts.get(fd), MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports EINTR, so a caller stopping its thread
                // sees an interrupted call.
                Thread.currentThread().interrupt();
                throw new ErrnoException("recvfrom", OsConstants.EINTR);
            }
            if (reply == null) {
                throw new ErrnoException("recvfrom", OsConstants.EAGAIN);
            }
            byte[] data = (byte[]) reply[0];
            System.arraycopy(data, 0, b, offset, data.length);
            if (from != null) {
                // InetSocketAddress has no setter, so the sender is written into its internal
                // holder; the caller then sees the echo's destination as the reply's source.
                Field holder = InetSocketAddress.class.getDeclaredField("holder");
                holder.setAccessible(true);
                Field address = holder.getType().getDeclaredField("addr");
                address.setAccessible(true);
                address.set(holder.get(from), reply[1]);
            }
            return data.length;
        }

        @Implementation
        protected static void close(FileDescriptor fd) {
            replies.remove(fd);
        }
    }

    /** An echo request from the app, identifier 0x1234, sequence 7, with a payload. */
    static byte[] echo(int dst) {
        // 40 bytes: a 20-byte IP header and a 20-byte ICMP message of 8 header bytes plus 12
        // payload bytes of 0xAB.
        byte[] p = new byte[40];
        IPHeader ipHeader = new IPHeader(p, 0);
        ipHeader.Default();
        ipHeader.setProtocol((byte) 1);
        ipHeader.setTotalLength(p.length);
        ipHeader.setSourceIP(tunIP);
        ipHeader.setDestinationIP(dst);
        // Type 8 is echo request; the identifier sits at ICMP offset 4 (packet byte 24) and the
        // sequence at offset 6, whose low byte at 27 gives 7.
        p[20] = 8;
        CommonMethods.writeShort(p, 24, (short) 0x1234);
        p[27] = 7;
        Arrays.fill(p, 28, 40, (byte) 0xAB);
        // The ICMP checksum covers bytes 20 to 39 and is taken while its field is still zero.
        CommonMethods.writeShort(p, 22, (short) ~sum(p, 20, 20, 0));
        return p;
    }

    static void awaitPing(boolean measured) throws InterruptedException {
        // Polls every 50 ms, at most 100 times (about 5 seconds), until the sign of getRealPing
        // matches the expectation.
        for (int i = 0; i < 100 && (NativeIcmp.getRealPing() >= 0) != measured; i++) {
            Thread.sleep(50);
        }
        // A value of 0 or more counts as measured; the real and effective figures must agree.
        assertEquals(measured, NativeIcmp.getRealPing() >= 0);
        assertEquals(measured, NativeIcmp.getEffectivePing() >= 0);
    }

    @Before
    public void setUp() throws Exception {
        // Loopback stands for a server here, not for the white-listed report hosts.
        NetworkUtil.whiteIPList = new int[50];
        RelayTest.start("{}");
    }

    @After
    public void tearDown() {
        RelayTest.stop();
        // Reset after each test so the replaced list does not outlive this class.
        NetworkUtil.whiteIPList = null;
    }

    @Test
    public void echoRelayedAndReplyBackInTunnelAndPingMeasured() throws Exception {
        byte[] echo = echo(LOOP);
        send(echo);
        byte[] reply = received();
        assertEquals(40, new IPHeader(reply, 0).getTotalLength());
        // A ones'-complement sum of 0xFFFF means the checksum over that range is valid: the IP
        // header at bytes 0 to 19, the ICMP message at 20 to 39.
        assertEquals(0xFFFF, sum(reply, 0, 20, 0));
        assertEquals(0xFFFF, sum(reply, 20, 20, 0));
        // Protocol 1, source and destination swapped relative to the echo, and ICMP type 0.
        assertArrayEquals(new int[]{1, LOOP, tunIP, 0}, new int[]{reply[9], CommonMethods.readInt(reply, 12), CommonMethods.readInt(reply, 16), reply[20]});
        // Bytes 24 to 39 match the request, so the relay put back identifier 0x1234 over PingOs's
        // 0x4242 and kept the sequence and payload.
        assertArrayEquals(Arrays.copyOfRange(echo, 24, 40), Arrays.copyOfRange(reply, 24, 40));
        awaitPing(true);
    }

    @Test
    public void unansweredEchoGivesNoReplyAndPingFallsBack() throws Exception {
        send(echo(LOOP));
        // First a ping is measured, so the fallback below is a change and not the initial state.
        received();
        awaitPing(true);
        send(echo(ip("192.0.2.1")));
        assertNull(tunOut.poll(500, MILLISECONDS));
        awaitPing(false);
    }
}
