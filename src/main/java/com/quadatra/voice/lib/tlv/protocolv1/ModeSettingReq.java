/*
 * Mode setting body: an Integer mode at tag 1 and a Byte leaderMode at tag 2.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * 麦序模式设置请求: answered by a ModeChangeNotify to every member.
 */
@TlvMsg(msgCode = MessageId.MSG_MIC_MODE_SETTING)
public class ModeSettingReq extends TlvSignal {

    /**
     * Named micMode here, but called mode in LoginResp (tag 3) and ModeChangeNotify (tag 1), which
     * hold the same Integer type.
     */
    @TlvField(tag = 1)
    private Integer micMode;

    @TlvField(tag = 2)
    private Byte leaderMode;

    public Integer getMicMode() {
        return micMode;
    }

    public void setMicMode(Integer micMode) {
        this.micMode = micMode;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }
}
