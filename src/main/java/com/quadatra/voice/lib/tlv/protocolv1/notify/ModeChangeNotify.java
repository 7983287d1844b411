/*
 * Mode change notice. It carries the same mode and leaderMode pair as LoginResp, here at tags 1
 * and 2, plus the yunvaId of the member who set it at tag 3.
 */
package com.quadatra.voice.lib.tlv.protocolv1.notify;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * 麦序模式变更通知: the new mode and the member who set it.
 */
@TlvMsg(msgCode = MessageId.MSG_MODE_CHANGE_NOTIFY)
public class ModeChangeNotify extends TlvSignal {

    @TlvField(tag = 1)
    private Integer mode;

    @TlvField(tag = 2)
    private Byte leaderMode;

    /**
     * A Long of eight bytes on the wire, the id type used across the v1 signals.
     */
    @TlvField(tag = 3)
    private Long yunvaId;

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }
}
