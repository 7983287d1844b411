/*
 * Mic answer, msgCode 22. Tag 1 holds the same Byte as tag 1 of OnMicReq, and tags 2 and 3 hold
 * the outcome.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * 上下麦响应: the mic type asked for and the result (0 is success).
 */
@TlvMsg(msgCode = 22)
public class OnMicResp extends TlvSignal {

    @TlvField(tag = 1)
    private Byte micType;

    /**
     * No unsigned width is set, so this Integer is four bytes on the wire.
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
