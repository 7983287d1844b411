/*
 * Register answer. host and port name the TCP server, token and troopsId have the same types as
 * LoginReq's fields, and yunvaId uses the Long type of the v1 signals.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

/**
 * The register answer (JSON over HTTP): result 0 gives the user's id, the group and the TCP server
 * to log in to with the token; any other result is a failure with its msg.
 */
public class GetTroopsInfoResp {

    /**
     * A primitive int, so a new object starts at 0, the success value, until it is set; port
     * likewise starts at 0.
     */
    private int result;
    private String msg;
    private Long yunvaId;
    private String troopsId;
    private String host;
    private int port;
    private String token;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
