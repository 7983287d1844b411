/*
 * Answer to a mic up or mic down request, built for the app by SignalConverter from a MicResp
 * signal.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * 上下麦结果: result 0 is success; micType 1 is mic up.
 */
public class MicReqRes extends BaseMessage {

    /**
     * Copied unchanged from the signal, so it can be null, whereas a missing result falls back to
     * -1.
     */
    private Byte micType;
    private int result;
    private String msg;

    public MicReqRes() {
        super(MessageId.MSG_MIC_REQ_RES);
    }

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }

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
}
