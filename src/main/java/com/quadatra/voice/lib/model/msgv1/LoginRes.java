/*
 * Carries a login answer to the app. SignalConverter fills it from the server's login response,
 * and RegisterClient builds one with only result and msg when registration is refused.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * 登陆结果: result 0 is success. Protocol v1 also reports the room's mic mode and leader.
 */
public class LoginRes extends BaseMessage {

    private int result;
    private String msg;
    /**
     * Stays 0 when RegisterClient builds the object, and SignalConverter also writes 0 when the
     * server leaves it out.
     */
    private int mode;
    /**
     * Boxed, so an absent value stays null rather than reading as 0. Both leader fields are copied
     * as they arrive.
     */
    private Byte leaderMode;
    private Long leaderId;

    public LoginRes() {
        super(MessageId.MSG_LOGIN_RES);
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

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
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
