/*
 * Login answer. result and msg give the outcome, and mode, leaderMode and leaderId describe the
 * group's mic setup at login.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * 登陆响应: result 0 is success; the group's mic mode and leader.
 */
@TlvMsg(msgCode = MessageId.MSG_LOGIN_RES)
public class LoginResp extends TlvSignal {

    @TlvField(tag = 1)
    private Integer result;

    @TlvField(tag = 2)
    private String msg;

    /**
     * The same Integer and Byte pair that ModeSettingReq sets (as micMode and leaderMode) and that
     * ModeChangeNotify reports at tags 1 and 2.
     */
    @TlvField(tag = 3)
    private Integer mode;

    @TlvField(tag = 4)
    private Byte leaderMode;

    /**
     * A Long of eight bytes on the wire, the same id type as the yunvaId fields of the v1 signals.
     */
    @TlvField(tag = 5)
    private Long leaderId;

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

    public Long getLeaderId() {
        return leaderId;
    }

    public void setLeaderId(Long leaderId) {
        this.leaderId = leaderId;
    }
}
