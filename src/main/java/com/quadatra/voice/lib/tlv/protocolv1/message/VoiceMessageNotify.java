/*
 * Incoming frame signal with yunvaId at tag 1 and the raw bytes at tag 2. VoiceMessageReq puts
 * yunvaId at tag 2 and the bytes at tag 3, so the tag numbers differ between the two.
 */
package com.quadatra.voice.lib.tlv.protocolv1.message;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * A voice frame of another member, relayed by the server.
 */
@TlvMsg(msgCode = MessageId.MSG_MESSAGE_RES)
public class VoiceMessageNotify extends TlvSignal {

    @TlvField(tag = 1)
    private Long yunvaId;

    @TlvField(tag = 2)
    private byte[] msg;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getMsg() {
        return msg;
    }

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }
}
