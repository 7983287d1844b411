package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 请求上麦信息
 */

public class MicReq extends BaseSendMessage {

    /**
     * Boxed and set to 1 by default. A setter call with null clears it.
     */
    private Byte micType = 1; // 1：为麦位请求 2 群请求

    /**
     * Null until set; -1 is permanent, in seconds.
     */
    private Long limitTime; // 限制麦序  -1永久 单位：秒

    public MicReq() {
        super(MessageId.MSG_MIC_REQ);
    }

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }

    public Long getLimitTime() {
        return limitTime;
    }

    public void setLimitTime(Long limitTime) {
        this.limitTime = limitTime;
    }
}
