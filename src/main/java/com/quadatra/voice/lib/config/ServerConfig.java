/*
 * Contract that ServerConfigManager forwards every lookup to, so swapping one implementation
 * switches all of the SDK's endpoints at once.
 */
package com.quadatra.voice.lib.config;

/**
 * The servers the SDK talks to: one getter for each host or URL the code reads.
 */
public interface ServerConfig {

    /** Voice room (protocol v2) TCP access host. */
    String getTcpHost();

    int getTcpPort();

    /** Protocol v1 register endpoint. */
    String getRegisterUrl();

    /** CDN access query endpoint. */
    String getCdnUrl();

    String getUploadUrl();

    String getSpeechDiscernUrl();

    String getAppInfoUrl();

    String getAsrUrl();
}
