package com.quadatra.voice.lib.cdn.query;

import java.util.List;
import java.util.Map;

/**
 * Target type for the decrypted query response: the result code, the query's key, and for each
 * requested service name its access addresses.
 */
public class CdnResponse {
    private int result;
    private String key;
    private Map<String, List<String>> services;
}
