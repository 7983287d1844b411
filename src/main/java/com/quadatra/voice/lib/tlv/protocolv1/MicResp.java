/*
 * Mic answer. Tag 1 holds the micType Byte from MicReq and tags 2 and 3 give the outcome, in the
 * same tag layout as OnMicResp.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * 上下麦响应: result 0 is success for the mic type asked.
 */
@TlvMsg(msgCode = MessageId.MSG_MIC_REQ_RES)
public class MicResp extends TlvSignal {

    @TlvField(tag = 1)
    private Byte micType;

    /**
     * Boxed, so it is null until it is set or decoded, never a default of 0.
     */
    @TlvField(tag = 2)
    private Integer result;

    @TlvField(tag = 3)
    private String msg;

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }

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
}
