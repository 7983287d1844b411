/*
 * MessageBuilderV1.buildLoginReq creates this signal with its header. The caller then sets the
 * three tagged strings, and troopsId and token match the fields of GetTroopsInfoResp.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * 登陆请求: joins the group with the token the register answer handed out.
 */
@TlvMsg(msgCode = MessageId.MSG_LOGIN)
public class LoginReq extends TlvSignal {

    /**
     * Group id, the same String type as GetTroopsInfoResp.getTroopsId and VoiceMessageReq's tag 1.
     */
    @TlvField(tag = 1)
    private String troopsId;

    @TlvField(tag = 2)
    private String token;

    @TlvField(tag = 3)
    private String userInfo;

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
