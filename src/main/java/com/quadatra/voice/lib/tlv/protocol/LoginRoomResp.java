/*
 * Join-room answer, msgCode 2. Tags 1 and 2 give the outcome, tags 3 and 4 give the UDP endpoint
 * for SendMessageReq traffic, and tag 5 gives the session id.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * 登录房间响应: result 0 is success; then the UDP address to send voice to and the
 * session id to send it with.
 */
@TlvMsg(msgCode = 2)
public class LoginRoomResp extends TlvSignal {

    /**
     * Boxed, so an unset result stays null rather than reading as 0.
     */
    @TlvField(tag = 1)
    private Integer result;

    @TlvField(tag = 2)
    private String msg;

    @TlvField(tag = 3)
    private String udpHost;

    /**
     * No unsigned width is set, so this Integer travels at its own size of four bytes.
     */
    @TlvField(tag = 4)
    private Integer udpPort;

    @TlvField(tag = 5)
    private String sessionId;

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUdpHost() {
        return udpHost;
    }

    public void setUdpHost(String udpHost) {
        this.udpHost = udpHost;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(Integer udpPort) {
        this.udpPort = udpPort;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
