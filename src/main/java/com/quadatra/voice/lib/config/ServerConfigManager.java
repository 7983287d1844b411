/*
 * Process-wide holder of the active ServerConfig. Each getter forwards to whichever config is
 * current at the moment of the call, so a switch affects every later lookup but not URLs a caller
 * has already read.
 */
package com.quadatra.voice.lib.config;

/**
 * Holds the server config in force; the release config until a caller sets another.
 */
public class ServerConfigManager {

    private static final ServerConfigManager instance = new ServerConfigManager();

    /**
     * volatile so that a config set on one thread is seen by getters on other threads; setting
     * null makes every later getter throw NullPointerException.
     */
    private volatile ServerConfig serverConfig = new ReleaseServerConfig();

    public static ServerConfigManager getInstance() {
        return instance;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public String getTcpHost() {
        return serverConfig.getTcpHost();
    }

    public int getTcpPort() {
        return serverConfig.getTcpPort();
    }

    public String getRegisterUrl() {
        return serverConfig.getRegisterUrl();
    }

    public String getCdnUrl() {
        return serverConfig.getCdnUrl();
    }

    public String getUploadUrl() {
        return serverConfig.getUploadUrl();
    }

    public String getSpeechDiscernUrl() {
        return serverConfig.getSpeechDiscernUrl();
    }

    public String getAppInfoUrl() {
        return serverConfig.getAppInfoUrl();
    }

    public String getAsrUrl() {
        return serverConfig.getAsrUrl();
    }
}
