/*
 * MessageBuilderV1.buildVoiceMessageReq creates this signal with a header. The caller then sets
 * troopsId, yunvaId, the frame bytes in msg, and expand.
 */
package com.quadatra.voice.lib.tlv.protocolv1.message;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * A voice frame the client sends to its group.
 */
@TlvMsg(msgCode = MessageId.MSG_MESSAGE)
public class VoiceMessageReq extends TlvSignal {

    @TlvField(tag = 1)
    private String troopsId;

    @TlvField(tag = 2)
    private Long yunvaId;

    /**
     * Kept by reference: setMsg stores the caller's array and getMsg returns it, so reusing that
     * buffer changes this message.
     */
    @TlvField(tag = 3)
    private byte[] msg;

    @TlvField(tag = 4)
    private String expand;

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public byte[] getMsg() {
        return msg;
    }

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
