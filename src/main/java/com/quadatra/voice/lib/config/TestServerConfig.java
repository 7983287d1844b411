/*
 * Gives the test-environment hosts and URLs, each the release one with a test subdomain. The CDN
 * URL comes from the same CdnUrls call as in release, so CDN queries do not change when test is
 * selected.
 */
package com.quadatra.voice.lib.config;

import com.quadatra.voice.lib.cdn.CdnUrls;

/**
 * Test servers.
 */
public class TestServerConfig implements ServerConfig {

    @Override
    public String getTcpHost() {
        return "access.test.voice.example";
    }

    @Override
    public int getTcpPort() {
        // Same TCP port as the release config; only the host differs.
        return 9001;
    }

    @Override
    public String getRegisterUrl() {
        return "https://register.test.voice.example/troops/register";
    }

    @Override
    public String getCdnUrl() {
        return CdnUrls.getConfigUrl();
    }

    @Override
    public String getUploadUrl() {
        return "https://file.test.voice.example/upload";
    }

    @Override
    public String getSpeechDiscernUrl() {
        return "https://speech.test.voice.example/discern";
    }

    @Override
    public String getAppInfoUrl() {
        return "https://speech.test.voice.example/appinfo";
    }

    @Override
    public String getAsrUrl() {
        return "https://speech.test.voice.example/asr";
    }
}
