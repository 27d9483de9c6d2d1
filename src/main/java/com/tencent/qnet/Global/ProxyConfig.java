package com.tencent.qnet.Global;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * VPN interface settings read from the raw config file, one "key value" a line ('#' starts a
 * comment): ip ADDRESS/PREFIX, dns ADDRESS, route ADDRESS/PREFIX, mtu N, session_name NAME,
 * dns_ttl SECONDS. dns and route lines may repeat.
 */
public class ProxyConfig {
    // DnsProxy hands out fake addresses in this /16 (172.25.0.0), filling the low 16 bits.
    public static final int FAKE_NETWORK_IP = (172 << 24) | (25 << 16);

    private static ProxyConfig instance;

    public int localIP;

    private IPAddress defaultLocalIP;
    private List<IPAddress> dnsList = new ArrayList<IPAddress>();
    private List<IPAddress> routeList = new ArrayList<IPAddress>();
    private int mtu;
    private String sessionName;
    private int dnsTTL;

    public static synchronized ProxyConfig getInstance() {
        if (instance == null) {
            instance = new ProxyConfig();
        }
        return instance;
    }

    public static class IPAddress {
        public String Address;
        public int PrefixLength;

        public IPAddress(String text) {
            String[] parts = text.split("/");
            Address = parts[0];
            PrefixLength = parts.length > 1 ? Integer.parseInt(parts[1]) : 32;
        }
    }

    public void loadFromFile(InputStream inputStream) throws IOException {
        dnsList.clear();
        routeList.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] items = line.split("#", 2)[0].trim().split("\\s+", 2);
                if (items.length < 2) {
                    continue;
                }
                String value = items[1].trim();
                switch (items[0]) {
                    case "ip":
                        defaultLocalIP = new IPAddress(value);
                        localIP = CommonMethods.ipStringToInt(defaultLocalIP.Address);
                        break;
                    case "dns":
                        dnsList.add(new IPAddress(value));
                        break;
                    case "route":
                        routeList.add(new IPAddress(value));
                        break;
                    case "mtu":
                        mtu = Integer.parseInt(value);
                        break;
                    case "session_name":
                        sessionName = value;
                        break;
                    case "dns_ttl":
                        dnsTTL = Integer.parseInt(value);
                        break;
                }
            }
        } finally {
            reader.close();
        }
    }

    public IPAddress getDefaultLocalIP() {
        return defaultLocalIP;
    }

    public List<IPAddress> getDnsList() {
        return dnsList;
    }

    public List<IPAddress> getRouteList() {
        return routeList;
    }

    public int getMTU() {
        return mtu;
    }

    public String getSessionName() {
        return sessionName;
    }

    public int getDnsTTL() {
        return dnsTTL;
    }

    /**
     * True for an address DnsProxy handed out in the fake network: such a destination is reached
     * only by its host name.
     */
    public boolean needProxy(String host, int ip) {
        return host != null && (ip & 0xFFFF0000) == FAKE_NETWORK_IP;
    }
}
