/*
 * A plain data holder: it is not a TlvSignal and has no TLV tags, so the TLV store and codec never
 * handle it. It carries four strings.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

/**
 * The register request (JSON over HTTP): a user id and password, or none for a new user, and the
 * group to join.
 */
public class GetTroopsInfoReq {

    private String appId;
    /**
     * A String here, while GetTroopsInfoResp and the v1 signals hold yunvaId as a Long.
     */
    private String yunvaId;
    private String password;
    private String troopsId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(String yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }
}
