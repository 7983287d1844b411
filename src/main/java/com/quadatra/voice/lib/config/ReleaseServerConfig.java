/*
 * Gives the production hosts and URLs as fixed strings. Only the CDN URL is computed, fetched from
 * CdnUrls on every call, so it is the same value the test config returns.
 */
package com.quadatra.voice.lib.config;

import com.quadatra.voice.lib.cdn.CdnUrls;

/**
 * Production servers.
 */
public class ReleaseServerConfig implements ServerConfig {

    @Override
    public String getTcpHost() {
        return "access.voice.example";
    }

    @Override
    public int getTcpPort() {
        // Same port as the test config; only the host names differ between the two.
        return 9001;
    }

    @Override
    public String getRegisterUrl() {
        return "https://register.voice.example/troops/register";
    }

    @Override
    public String getCdnUrl() {
        return CdnUrls.getConfigUrl();
    }

    @Override
    public String getUploadUrl() {
        return "https://file.voice.example/upload";
    }

    @Override
    public String getSpeechDiscernUrl() {
        return "https://speech.voice.example/discern";
    }

    @Override
    public String getAppInfoUrl() {
        return "https://speech.voice.example/appinfo";
    }

    @Override
    public String getAsrUrl() {
        return "https://speech.voice.example/asr";
    }
}
