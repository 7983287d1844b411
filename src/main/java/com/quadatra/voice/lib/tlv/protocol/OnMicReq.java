/*
 * Mic request body, msgCode 21, with one tagged byte. OnMicResp, msgCode 22, carries that byte
 * back together with the outcome.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * 上下麦请求: mic type 1 is up, 0 is down.
 */
@TlvMsg(msgCode = 21)
public class OnMicReq extends TlvSignal {

    @TlvField(tag = 1)
    private Byte micType;

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }
}
