/*
 * Answers DNS queries captured from the VPN, either locally with a fake address or by relaying
 * them to the server the client asked. onDnsRequestReceived first tries interceptDns; if that
 * declines, it swaps in a proxy query ID, records a QueryState under that ID and sends the payload
 * out through its own UDP socket. The run loop, started by start on its own thread, receives
 * replies on that socket and matches them by ID in OnDnsResponseReceived. It may rewrite the
 * answer, rebuilds the IP and UDP headers and hands the packet to IPPacketHandler as downlink
 * traffic. The two static maps pair each domain with its fake address so reverseLookup can map it
 * back.
 */
package com.tencent.qnet.Core.VPNService;

import android.util.SparseArray;

import com.tencent.qnet.Core.DNS.DnsPacket;
import com.tencent.qnet.Core.DNS.Question;
import com.tencent.qnet.Core.DNS.Resource;
import com.tencent.qnet.Core.DNS.ResourcePointer;
import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.PacketHeaders.IPHeader;
import com.tencent.qnet.Core.PacketHeaders.UDPHeader;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.Global.ProxyConfig;
import com.tencent.qnet.Utils.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class DnsProxy implements Runnable {

    public boolean isRunning = false;

    /**
     * Pending relayed queries keyed by the proxy's own query ID; filled on the caller's thread and
     * drained on the run thread, so every access is inside synchronized(queryArray).
     */
    private SparseArray<QueryState> queryArray;
    private DatagramSocket client;
    /**
     * Counter for outgoing IDs; as a short it wraps from 32767 to -32768, so an ID recurs after
     * 65536 queries and a put on a still-pending key replaces that entry.
     */
    private short queryID;
    private Thread dnsThread;

    public DnsProxy() throws IOException {
        queryArray = new SparseArray<DnsProxy.QueryState>();
        // Port 0 binds any free local port; upstream replies arrive on this socket.
        client = new DatagramSocket(0);
    }

    /**
     * Static, so the domain and fake address pairs are shared by every DnsProxy and outlive stop.
     */
    private final static ConcurrentHashMap<Integer, String> ipDomainMaps = new ConcurrentHashMap<Integer, String>();
    private final static ConcurrentHashMap<String, Integer> domainIPMaps = new ConcurrentHashMap<String, Integer>();

    public static String reverseLookup(int ip) {
        return ipDomainMaps.get(Integer.valueOf(ip));
    }

    /**
     * Does nothing while isRunning is true, so repeated calls create at most one thread.
     */
    public void start() {
        if (!isRunning) {
            isRunning = true;
            dnsThread = new Thread(this);
            dnsThread.setName("QNetWorkDnsProxyThread");
            dnsThread.start();
        }
    }

    public void stop() {
        if (isRunning) {
            // The interrupt does not wake a blocked DatagramSocket.receive; closing the socket
            // makes it throw, which ends the run loop.
            dnsThread.interrupt();
            isRunning = false;

            if (client != null) {
                client.close();
                client = null;
            }
        }
    }

    @Override
    public void run() {
        try {
            // Layout mirrors an IPv4 packet: 20-byte IP header at 0, 8-byte UDP header at 20, DNS
            // payload from 28, so a reply can be completed in place and forwarded whole.
            byte[] RECEIVE_BUFFER = new byte[2000];
            IPHeader ipHeader = new IPHeader(RECEIVE_BUFFER, 0);
            ipHeader.Default();
            UDPHeader udpHeader = new UDPHeader(RECEIVE_BUFFER, 20);
            ByteBuffer dnsBuffer = ByteBuffer.wrap(RECEIVE_BUFFER);
            dnsBuffer.position(28);
            // After slicing, index 0 of dnsBuffer is buffer byte 28, so DnsPacket parses only the
            // payload.
            dnsBuffer = dnsBuffer.slice();

            // Received data lands at offset 28, leaving room for the headers written later.
            DatagramPacket packet = new DatagramPacket(RECEIVE_BUFFER, 28, RECEIVE_BUFFER.length - 28);
            while (client != null && !client.isClosed() && !dnsThread.isInterrupted()) {
                // receive shrinks the length to the last datagram's size, so it is reset before
                // each call; at most 1972 bytes fit.
                packet.setLength(RECEIVE_BUFFER.length - 28);
                client.receive(packet);

                dnsBuffer.clear();
                // Limit equals the payload length; e.g. a 60-byte reply is parsed from buffer
                // bytes 28 to 87.
                dnsBuffer.limit(packet.getLength());
                try {
                    DnsPacket dnsPacket = DnsPacket.FromBytes(dnsBuffer);
                    if (dnsPacket != null) {
                        OnDnsResponseReceived(ipHeader, udpHeader, dnsPacket);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.qnetLog("DnsProxy 1 Exception :" + e.getMessage());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.qnetLog("DnsProxy 2 Exception :" + e.getMessage());
        } finally {
            // Reached on any error, including the one a closed socket raises; stop is guarded by
            // isRunning, so a second call has no effect.
            this.stop();
        }
        LogUtil.qnetLog("DnsProxy stop");
    }

    /**
     * Returns the data of the first type-1 (A) record as an int, skipping any records before it,
     * or 0 when there is no A record.
     */
    private int getFirstIP(DnsPacket dnsPacket) {
        for (int i = 0; i < dnsPacket.Header.ResourceCount; i++) {
            Resource resource = dnsPacket.Resources[i];
            if (resource.Type == 1) {
                return CommonMethods.readInt(resource.Data, 0);
            }
        }
        return 0;
    }

    /**
     * Replaces the response body with a single A record for fakeIP, written right after the first
     * question: the resource count becomes 1 and the other two counts 0, so later bytes are
     * ignored.
     */
    private void tamperDnsResponse(byte[] rawPacket, DnsPacket dnsPacket, int fakeIP) {
        Question question = dnsPacket.Questions[0];
        dnsPacket.Header.setResourceCount((short) 1);
        dnsPacket.Header.setAResourceCount((short) 0);
        dnsPacket.Header.setEResourceCount((short) 0);

        ResourcePointer rPointer = new ResourcePointer(rawPacket, question.Offset() + question.Length());

        // 0xC00C is a DNS name compression pointer to offset 12, where the question's name starts
        // after the 12-byte header.
        rPointer.setDomain((short) 0xC00C);
        rPointer.setType(question.Type);
        rPointer.setClass(question.Class);
        rPointer.setTTL(ProxyConfig.getInstance().getDnsTTL());
        rPointer.setDataLength((short) 4);
        rPointer.setIP(fakeIP);

        // 12 header bytes, the question, then 16 for the answer: 2 name pointer, 2 type, 2 class,
        // 4 TTL, 2 length, 4 address.
        dnsPacket.Size = 12 + question.Length() + 16;
    }

    /**
     * Reuses the domain's existing fake address; otherwise takes the low 16 bits of its hashCode
     * under FAKE_NETWORK_IP and probes upward until an unused one is found. E.g. a hash ending
     * 0x1234 tries 0x1234, then 0x1235 if taken; the mask wraps 0xFFFF to 0x0000.
     */
    private int getOrCreateFakeIP(String domainString) {
        Integer fakeIP = domainIPMaps.get(domainString);
        if (fakeIP == null) {
            int hashIP = domainString.hashCode();
            do {
                fakeIP = ProxyConfig.FAKE_NETWORK_IP | (hashIP & 0x0000FFFF);
                hashIP++;
            } while (ipDomainMaps.containsKey(fakeIP));

            domainIPMaps.put(domainString, fakeIP);
            ipDomainMaps.put(fakeIP, domainString);
        }
        return fakeIP;
    }

    /**
     * Looks only at the first question and only at A queries; the real address from the upstream
     * answer goes to needProxy, and true means the response was rewritten.
     */
    private boolean dnsPollution(byte[] rawPacket, DnsPacket dnsPacket) {
        if (dnsPacket.Header.QuestionCount > 0) {
            Question question = dnsPacket.Questions[0];
            if (question.Type == 1) {
                int realIP = getFirstIP(dnsPacket);
                if (ProxyConfig.getInstance().needProxy(question.Domain, realIP)) {
                    int fakeIP = getOrCreateFakeIP(question.Domain);
                    tamperDnsResponse(rawPacket, dnsPacket, fakeIP);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replies carry the proxy's ID, so the state is looked up and removed under the lock; a reply
     * with an unknown or expired ID is dropped.
     */
    private void OnDnsResponseReceived(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
        QueryState state = null;
        synchronized (queryArray) {
            state = queryArray.get(dnsPacket.Header.ID);
            if (state != null) {
                queryArray.remove(dnsPacket.Header.ID);
            }
        }

        if (state != null) {
            //DNS污染
            dnsPollution(udpHeader.m_Data, dnsPacket);

            // Restores the ID the client sent so its resolver accepts the reply.
            dnsPacket.Header.setID(state.clientQueryID);

            // The source becomes the server the client addressed, so the reply appears to come
            // straight from it.
            ipHeader.setSourceIP(state.remoteIP);
            ipHeader.setDestinationIP(state.clientIP);
            ipHeader.setProtocol((byte) 17);
            // E.g. a 45-byte DNS message gives an IP total length of 73 and a UDP length of 53.
            ipHeader.setTotalLength(20 + 8 + dnsPacket.Size);

            udpHeader.setSourcePort(state.remotePort);
            udpHeader.setDestinationPort(state.clientPort);
            udpHeader.setTotalLength(8 + dnsPacket.Size);

            LogUtil.qnetLog("dns sendUDPPacket");
            CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
            // isClientSend 0 makes IPPacketHandler treat this as downlink and skip its own address
            // rewriting.
            IPPacketHandler.getInstance().onIPPacketReceived(ipHeader, ipHeader.getTotalLength(), 0);
        }
    }

    /**
     * Returns the fake address already given to the domain, or 0, as the address hint for
     * needProxy.
     */
    private int getIPFromCache(String domain) {
        Integer cacheIP = domainIPMaps.get(domain);

        if (cacheIP == null) {
            return 0;
        } else {
            return cacheIP;
        }
    }

    /**
     * Answers an A query locally when needProxy agrees, rewriting the query packet in place into
     * the reply and contacting no server. Returns false for other types or when proxying is not
     * needed, which makes the caller relay the query.
     */
    private boolean interceptDns(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
        Question question = dnsPacket.Questions[0];
        if (question.Type == 1) {

            int cacheIP = getIPFromCache(question.Domain);

            if (ProxyConfig.getInstance().needProxy(question.Domain, cacheIP)) {
                int fakeIP = getOrCreateFakeIP(question.Domain);
                tamperDnsResponse(ipHeader.m_Data, dnsPacket, fakeIP);

                // 交换源和目的地址，把伪造的应答发回给客户端
                short sourcePort = udpHeader.getSourcePort();
                int sourceIP = ipHeader.getSourceIP();

                // Addresses and ports are swapped so the reply returns to the querying socket.
                ipHeader.setSourceIP(ipHeader.getDestinationIP());
                ipHeader.setDestinationIP(sourceIP);
                ipHeader.setTotalLength(20 + 8 + dnsPacket.Size);

                udpHeader.setSourcePort(udpHeader.getDestinationPort());
                udpHeader.setDestinationPort(sourcePort);
                udpHeader.setTotalLength(8 + dnsPacket.Size);

                LogUtil.qnetLog("dns sendUDPPacket");
                CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
                IPPacketHandler.getInstance().onIPPacketReceived(ipHeader, ipHeader.getTotalLength(), 0);

                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * One relayed query: the client's ID and endpoints, the remote endpoint the reply must appear
     * to come from, and queryNanoTime for expiry.
     */
    private class QueryState {
        public short clientQueryID;
        public long queryNanoTime;
        public int clientIP;
        public short clientPort;
        public int remoteIP;
        public short remotePort;
    }

    /**
     * Walks backward because removeAt shifts later entries down. It runs only when a new query
     * arrives, with the caller holding the queryArray lock.
     */
    private void clearExpiredQueries() {
        long nowNanoTime = System.nanoTime();
        for (int i = queryArray.size() - 1; i >= 0; i--) {
            QueryState state = queryArray.valueAt(i);
            if ((nowNanoTime - state.queryNanoTime) > MarcoDefine.QUERY_TIMEOUT_NS) {
                queryArray.removeAt(i);
            }
        }
    }

    public void onDnsRequestReceived(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
        if (!interceptDns(ipHeader, udpHeader, dnsPacket)) {

            QueryState state = new QueryState();
            state.clientQueryID = dnsPacket.Header.ID;
            state.queryNanoTime = System.nanoTime();
            state.clientIP = ipHeader.getSourceIP();
            state.clientPort = udpHeader.getSourcePort();
            state.remoteIP = ipHeader.getDestinationIP();
            state.remotePort = udpHeader.getDestinationPort();

            // 转换QueryID
            queryID++;// 增加ID
            // Writes the proxy ID into the packet so the upstream reply carries the key stored in
            // queryArray.
            dnsPacket.Header.setID(queryID);

            synchronized (queryArray) {
                clearExpiredQueries();// 清空过期的查询
                queryArray.put(queryID, state);
            }

            InetSocketAddress remoteAddress = new InetSocketAddress(CommonMethods.ipIntToInet4Address(state.remoteIP), state.remotePort);
            // Only the DNS payload is sent, starting 8 bytes past the UDP header, to the server
            // the client addressed.
            DatagramPacket packet = new DatagramPacket(udpHeader.m_Data, udpHeader.m_Offset + 8, dnsPacket.Size);
            packet.setSocketAddress(remoteAddress);
            try {
                // Sent only when vpnProtectSocket returns true; otherwise, or on an IOException,
                // the query is not sent and its state later expires.
                if (VPNServiceManager.getInstance().vpnProtectSocket(client)) {
                    client.send(packet);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
