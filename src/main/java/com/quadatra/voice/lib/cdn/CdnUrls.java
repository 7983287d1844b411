/*
 * Holds fixed endpoint data as static values: a host list with one entry, a service list with one
 * name, and the full config query URL.
 */
package com.quadatra.voice.lib.cdn;

import java.util.ArrayList;
import java.util.List;

/**
 * cdn地址
 */
public class CdnUrls {
    public static final List<String> hosts;
    public static final List<String> services;

    static {
        hosts = new ArrayList<>(2);
        hosts.add("https://d.voice-config.example");

        services = new ArrayList<>();
        services.add("voiceudp_access");
    }

    public static String getConfigUrl() {
        return "https://d.voice-config.example/query/local/config";
    }
}
