/*
 * Carries an integer result with an app id, key and secret, each only stored and returned through
 * its own setter and getter without checks.
 */
package com.quadatra.voice.lib.http.model;

public class Recparam {
    private int result;

    public void setResult(int result) {
        this.result = result;
    }

    public void setBAppId(int bAppId) {
        this.bAppId = bAppId;
    }

    public void setBAppKey(String bAppKey) {
        this.bAppKey = bAppKey;
    }

    public void setBAppSecret(String bAppSecret) {
        this.bAppSecret = bAppSecret;
    }

    public int getResult() {
        return result;
    }

    /**
     * bAppId stays 0 and the two strings stay null until their setters run.
     */
    private int bAppId;

    public String getBAppKey() {
        return bAppKey;
    }

    private String bAppKey;

    public int getBAppId() {
        return bAppId;
    }

    private String bAppSecret;
    public String getBAppSecret() {
        return bAppSecret;
    }

}
