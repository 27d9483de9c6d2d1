package com.tencent.qnet.NativeAPI;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructTimeval;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.PacketHeaders.IPHeader;
import com.tencent.qnet.Core.VPNService.VPNServiceManager;
import com.tencent.qnet.Utils.LogUtil;

import java.io.FileDescriptor;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relays the app's ICMP echoes through an ICMP datagram ("ping") socket and measures the ping to
 * the address the app talks to. Both sockets are protected, so their traffic bypasses the tunnel.
 */
public class NativeIcmp {
    private static FileDescriptor relaySocket = null;
    private static FileDescriptor pingSocket = null;
    private static Thread pingThread = null;
    private static volatile boolean isRunning = false;
    private static volatile int pingIP = 0;
    private static volatile int realPing = -1;
    // remote address -> {app address, app echo identifier}; the socket replaces the identifier.
    private static final Map<Integer, int[]> senders = new ConcurrentHashMap<>();
    // Only the IcmpProxyServer thread calls icmpRecv, so one buffer serves it.
    private static final byte[] recvBuffer = new byte[65535];

    public static void icmpStart() {
        isRunning = true;
        relaySocket = openSocket(100);
        pingSocket = openSocket(1000);
        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                measurePing();
            }
        });
        pingThread.setName("QNetWorkPingThread");
        pingThread.start();
    }

    public static void icmpStop() {
        isRunning = false;
        if (pingThread != null) {
            pingThread.interrupt();
            pingThread = null;
        }
        closeSocket(relaySocket);
        closeSocket(pingSocket);
        relaySocket = null;
        pingSocket = null;
        senders.clear();
        realPing = -1;
    }

    /** Sends the ICMP message of an uplink IPv4 packet to the packet's destination. */
    public static void icmpSend(byte[] buffer, int offset, int length) {
        FileDescriptor socket = relaySocket;
        if (socket == null) {
            return;
        }
        IPHeader ipHeader = new IPHeader(buffer, offset);
        int headerLength = ipHeader.getHeaderLength();
        int identifier = CommonMethods.readShort(buffer, offset + headerLength + 4) & 0xFFFF;
        senders.put(ipHeader.getDestinationIP(), new int[]{ipHeader.getSourceIP(), identifier});
        try {
            Os.sendto(socket, buffer, offset + headerLength, length - headerLength, 0,
                    CommonMethods.ipIntToInet4Address(ipHeader.getDestinationIP()), 0);
        } catch (Exception e) {
            LogUtil.qnetLog("icmpSend Exception :" + e.getMessage());
        }
    }

    /**
     * Waits up to 100 ms for the next reply and answers it as a whole IPv4 packet from the remote
     * address to the app, with the app's echo identifier; null when none came.
     */
    public static byte[] icmpRecv() {
        FileDescriptor socket = relaySocket;
        if (socket == null) {
            return null;
        }
        try {
            InetSocketAddress from = new InetSocketAddress(0);
            int size = Os.recvfrom(socket, recvBuffer, 20, recvBuffer.length - 20, 0, from);
            int remoteIP = CommonMethods.ipBytesToint(from.getAddress().getAddress());
            int[] sender = senders.get(remoteIP);
            if (size < 8 || sender == null) {
                return null;
            }
            byte[] packet = Arrays.copyOf(recvBuffer, 20 + size);
            IPHeader ipHeader = new IPHeader(packet, 0);
            ipHeader.Default();
            ipHeader.setTotalLength(packet.length);
            ipHeader.setProtocol((byte) 1);
            ipHeader.setSourceIP(remoteIP);
            ipHeader.setDestinationIP(sender[0]);
            CommonMethods.writeShort(packet, 24, (short) sender[1]);
            CommonMethods.writeShort(packet, 22, (short) 0);
            CommonMethods.writeShort(packet, 22, (short) ~CommonMethods.sum(0, packet, 20, size));
            CommonMethods.computeIPChecksum(ipHeader);
            return packet;
        } catch (ErrnoException e) {
            // EAGAIN: nothing came within the receive timeout.
            if (e.errno != OsConstants.EAGAIN) {
                LogUtil.qnetLog("icmpRecv Exception :" + e.getMessage());
            }
        } catch (Exception e) {
            LogUtil.qnetLog("icmpRecv Exception :" + e.getMessage());
        }
        return null;
    }

    public static void setPingIP(int ip) {
        pingIP = ip;
    }

    /** The last measured round trip to the ping address in ms, -1 when none was measured. */
    public static int getRealPing() {
        return realPing;
    }

    /**
     * The one-way share of the round trip, which a packet's delay already holds; -1 when no ping
     * was measured.
     */
    public static int getEffectivePing() {
        int ping = realPing;
        return ping == -1 ? -1 : ping / 2;
    }

    private static FileDescriptor openSocket(int receiveTimeoutMs) {
        FileDescriptor socket = null;
        try {
            socket = Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMP);
            Os.setsockoptTimeval(socket, OsConstants.SOL_SOCKET, OsConstants.SO_RCVTIMEO, StructTimeval.fromMillis(receiveTimeoutMs));
            // VpnService.protect takes the descriptor's number, which Android's FileDescriptor
            // answers through getInt$.
            int fd = (Integer) FileDescriptor.class.getMethod("getInt$").invoke(socket);
            VPNServiceManager.getInstance().vpnProtectSocket(fd);
        } catch (Exception e) {
            LogUtil.qnetLog("icmp socket Exception :" + e);
        }
        return socket;
    }

    private static void closeSocket(FileDescriptor socket) {
        try {
            if (socket != null) {
                Os.close(socket);
            }
        } catch (Exception e) {
            LogUtil.qnetLog("icmp close Exception :" + e.getMessage());
        }
    }

    /** Once a second, an echo to the ping address; its round trip becomes the real ping. */
    private static void measurePing() {
        byte[] echo = new byte[64];
        byte[] reply = new byte[1500];
        short sequence = 0;
        while (isRunning) {
            long start = System.currentTimeMillis();
            FileDescriptor socket = pingSocket;
            int target = pingIP;
            if (socket != null && target != 0) {
                sequence++;
                echo[0] = 8; // echo request; the socket fills in identifier and checksum
                CommonMethods.writeShort(echo, 6, sequence);
                try {
                    long sendTime = System.nanoTime();
                    Os.sendto(socket, echo, 0, echo.length, 0, CommonMethods.ipIntToInet4Address(target), 0);
                    // Older replies are skipped; an echo without reply within a second throws.
                    int size;
                    do {
                        size = Os.recvfrom(socket, reply, 0, reply.length, 0, null);
                    } while (size < 8 || reply[0] != 0 || CommonMethods.readShort(reply, 6) != sequence);
                    realPing = (int) ((System.nanoTime() - sendTime) / 1000000);
                } catch (Exception e) {
                    realPing = -1;
                }
            }
            try {
                Thread.sleep(Math.max(1, 1000 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                break;
            }
        }
        LogUtil.qnetLog("NativeIcmp ping stop");
    }
}
