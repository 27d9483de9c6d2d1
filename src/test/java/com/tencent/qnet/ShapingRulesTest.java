/*
 * Sends hand-built IPv4 packets through RelayTest's helpers into the VPN packet handler under a
 * profile given as JSON. It then checks what reaches the tun output: delay, loss limited by
 * protocol, address list, direction and white list, total loss, and a bandwidth cap. Each test
 * starts the relay with its own profile and tearDown stops it, so no profile carries over to the
 * next test.
 */
package com.tencent.qnet;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.VPNService.IPPacketHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import static com.tencent.qnet.RelayTest.ip;
import static com.tencent.qnet.RelayTest.packet;
import static com.tencent.qnet.RelayTest.port;
import static com.tencent.qnet.RelayTest.received;
import static com.tencent.qnet.RelayTest.send;
import static com.tencent.qnet.RelayTest.start;
import static com.tencent.qnet.RelayTest.tunIP;
import static com.tencent.qnet.RelayTest.tunOut;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The running profile's rules on packets through IPPacketHandler and QNetRulesThread. */
@RunWith(RobolectricTestRunner.class)
public class ShapingRulesTest {
    static final int SERVER = ip("198.51.100.7");

    @After
    public void tearDown() {
        RelayTest.stop();
    }

    @Test
    public void delayBiasAndBurstHoldPacket() throws Exception {
        start("{out_delay:200, out_delaybiasarray:[[300,301,100]], out_pass:0, out_burst:1000}");
        long sent = System.currentTimeMillis();
        send(packet(6, tunIP, 2001, SERVER, 80, new byte[0]));
        byte[] p = received();
        assertNotNull(p);
        // Burst holds it to the next whole second, then 200 ms delay and 300 ms bias.
        assertTrue(System.currentTimeMillis() >= (sent + 999) / 1000 * 1000 + 500);
        // Bytes 12 to 15 of an IPv4 header hold the source address, so the packet written back to
        // the tun comes from SERVER.
        assertEquals(SERVER, CommonMethods.readInt(p, 12));
    }

    @Test
    public void lossRateKeepsToProtocolIpListDirectionAndWhiteList() throws Exception {
        start("{out_rate:100, protocol:1, ip_list:'198.51.100.7'}");
        int white = ip(InetAddress.getByName("report.example").getHostAddress());
        // Masking keeps the proxy port as a non-negative number from 0 to 65535.
        int proxy = IPPacketHandler.getInstance().tcpProxyServer.port & 0xFFFF;
        send(packet(6, tunIP, 2001, SERVER, 80, new byte[0]));
        send(packet(17, tunIP, 2002, SERVER, 9, new byte[1]));
        send(packet(6, tunIP, 2003, ip("198.51.100.8"), 80, new byte[0]));
        send(packet(6, tunIP, 2004, white, 80, new byte[0]));
        // Sent from the local proxy port, this packet stands for traffic coming back rather than
        // going out.
        send(packet(6, tunIP, proxy, SERVER, 2001, new byte[1]));
        Set<Integer> sourcePorts = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            // Offset 20 is the first field after a 20-byte IPv4 header, the TCP or UDP source
            // port. Four packets are expected; the one held back is the TCP packet from port 2001
            // to SERVER, the only one that matches every rule.
            sourcePorts.add(port(received(), 20));
        }
        assertEquals(Set.of(2002, 2003, 2004, 80), sourcePorts);
        assertNull(tunOut.poll(300, MILLISECONDS));
    }

    @Test
    public void periodicLossAndBandwidth() throws Exception {
        start("{out_pass:0, out_loss:1000000000}");
        send(packet(6, tunIP, 2001, SERVER, 80, new byte[0]));
        assertNull(tunOut.poll(300, MILLISECONDS));

        // 1 kbit/s: 128 bytes a second, so of 100-byte packets one or two pass a second.
        RelayTest.use("{out_bandwidth:1}");
        Thread.sleep(1100);
        for (int i = 0; i < 6; i++) {
            send(packet(6, tunIP, 2010 + i, SERVER, 80, new byte[60]));
        }
        int passed = 0;
        while (tunOut.poll(500, MILLISECONDS) != null) {
            passed++;
        }
        // The loop stops only after 500 ms with nothing arriving, so packets let through in a
        // following second still count. That is why up to four are allowed rather than two.
        assertTrue("passed " + passed, passed > 0 && passed <= 4);
    }
}
