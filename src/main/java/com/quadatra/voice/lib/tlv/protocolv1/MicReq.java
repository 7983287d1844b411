/*
 * Mic request body. Tag 1 says whether the mic is taken or given back, tag 2 is a Long limitTime,
 * and MicResp answers with the micType.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * 上下麦请求: mic type 1 asks for the mic, any other gives it back.
 */
@TlvMsg(msgCode = MessageId.MSG_MIC_REQ)
public class MicReq extends TlvSignal {

    @TlvField(tag = 1)
    private Byte micType;

    /**
     * A Long with no unsigned width, so it is eight bytes on the wire.
     */
    @TlvField(tag = 2)
    private Long limitTime;

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }

    public void setLimitTime(Long limitTime) {
        this.limitTime = limitTime;
    }
}
