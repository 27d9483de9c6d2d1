/*
 * Runs three TCP packets through IPPacketHandler under a rule that delays downlink traffic, then
 * checks the two files the handler can write: a pcap capture and an HTML traffic report.
 * runTraffic fills up, later and downOut, which the assertions compare against the file contents,
 * and newest picks the file to read. tearDown switches both dumps and the native report flag back
 * off, so later tests write no files.
 */
package com.tencent.qnet;

import android.content.Context;

import com.tencent.qnet.Core.VPNService.IPPacketHandler;
import com.tencent.qnet.NativeAPI.NativeReport;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.Utils.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static com.tencent.qnet.RelayTest.ip;
import static com.tencent.qnet.RelayTest.packet;
import static com.tencent.qnet.RelayTest.received;
import static com.tencent.qnet.RelayTest.send;
import static com.tencent.qnet.RelayTest.tunIP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The pcap capture and the traffic report of packets sent through IPPacketHandler. */
@RunWith(RobolectricTestRunner.class)
public class DumpFilesTest {
    final Context context = RuntimeEnvironment.getApplication();
    byte[] up;
    byte[] later;
    byte[] downOut;

    /** Uplink, then a downlink packet the rules hold 300 ms while a later packet is read. */
    void runTraffic() throws Exception {
        RelayTest.start("{in_delay:300}");
        // Masking turns the stored short into the unsigned port number the downlink packet must
        // come from.
        int proxy = IPPacketHandler.getInstance().tcpProxyServer.port & 0xFFFF;
        up = packet(6, tunIP, 2001, ip("198.51.100.7"), 80, new byte[0]);
        later = packet(6, tunIP, 2001, ip("198.51.100.7"), 80, "later".getBytes());
        send(up);
        // A packet from the proxy port back toward the app's port 2001; the in_delay rule holds it
        // 300 ms, so later overtakes it.
        send(packet(6, tunIP, proxy, ip("198.51.100.7"), 2001, "down".getBytes()));
        send(later);
        received();
        received();
        // The third packet out is the held downlink one, in the form the app receives it.
        downOut = received();
    }

    /**
     * The most recently modified file is taken as this run's output; an empty directory makes
     * get() throw.
     */
    static byte[] newest(String dir) throws Exception {
        return Files.readAllBytes(Arrays.stream(new File(dir).listFiles())
                .max(Comparator.comparingLong(File::lastModified)).get().toPath());
    }

    @After
    public void tearDown() {
        RelayTest.stop();
        QNetManager.getInstance().setDumpPcap(context, 0);
        QNetManager.getInstance().setDumpReport(context, 0);
        NativeReport.setReportIsOpen(0);
    }

    @Test
    public void pcapRecordsHoldEachPacketsOwnBytes() throws Exception {
        QNetManager.getInstance().setDumpPcap(context, 1);
        runTraffic();
        // Stopping the VPN closes the capture and tells where it is.
        Thread finish = new Thread(() -> IPPacketHandler.getInstance().finishVPNEnvir());
        finish.start();
        finish.join(5000);
        assertFalse(finish.isAlive());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(FileUtil.getPcapPath(context)));
        ByteBuffer pcap = ByteBuffer.wrap(newest(FileUtil.getPcapPath(context))).order(ByteOrder.LITTLE_ENDIAN);
        // The pcap magic number read little-endian; the link type at offset 20 is 113, Linux
        // cooked capture with a 16-byte link header.
        assertEquals(0xa1b2c3d4, pcap.getInt(0));
        assertEquals(113, pcap.getInt(20));
        List<byte[]> records = new ArrayList<>();
        for (pcap.position(24); pcap.hasRemaining(); ) {
            // Each record header holds two timestamp words, then the captured length that sizes
            // the record, then the original length, which is skipped.
            pcap.position(pcap.position() + 8);
            byte[] record = new byte[pcap.getInt()];
            pcap.getInt();
            pcap.get(record);
            // Byte 14 of the cooked header is the high byte of the protocol type, 0x08 for IPv4;
            // dropping the 16 header bytes leaves the IP packet.
            assertEquals(0x08, record[14]);
            records.add(Arrays.copyOfRange(record, 16, record.length));
        }
        // Uplink packets as the app sent them, the downlink one as the app got it.
        assertArrayEquals(new byte[][]{up, later, downOut}, records.toArray());
    }

    @Test
    public void reportHoldsTemplateAndARowPerPacket() throws Exception {
        QNetManager.getInstance().setDumpReport(context, 1);
        // As VPNServiceThread does before it starts the parts.
        NativeReport.setReportIsOpen(QNetManager.getInstance().dumpReport);
        runTraffic();
        String report = new String(newest(FileUtil.getReportPath(context)), "UTF-8");
        String template = new String(context.getResources().openRawResource(R.raw.report).readAllBytes(), "UTF-8");
        assertTrue(report.startsWith(template.trim()));
        String[] rows = report.substring(template.trim().length()).trim().split("\n");
        // One row per packet: 40 bytes for the packet with no payload, 45 with the 5-byte "later"
        // and 44 with the 4-byte "down".
        assertEquals(3, rows.length);
        assertTrue(rows[0], rows[0].contains("<td>up</td><td>TCP</td><td>10.8.0.2:2001</td><td>198.51.100.7:80</td><td>40</td>"));
        assertTrue(rows[1], rows[1].contains("<td>up</td><td>TCP</td><td>10.8.0.2:2001</td><td>198.51.100.7:80</td><td>45</td>"));
        assertTrue(rows[2], rows[2].contains("<td>down</td><td>TCP</td><td>198.51.100.7:80</td><td>10.8.0.2:2001</td><td>44</td>"));
        // Both 300 values match the in_delay rule the traffic ran under.
        assertTrue(rows[2], rows[2].endsWith("<td>no</td><td>300</td><td>300</td></tr>"));
    }
}
