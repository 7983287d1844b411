/*
 * Logout answer holding only the outcome, using the same result and msg tags as LoginResp without
 * the mode fields.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * 登出响应: result 0 is success.
 */
@TlvMsg(msgCode = MessageId.MSG_LOOUT_RES)
public class LogoutResp extends TlvSignal {

    /**
     * Boxed, so it is null until it is set or decoded.
     */
    @TlvField(tag = 1)
    private Integer result;

    @TlvField(tag = 2)
    private String msg;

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
