/*
 * Logout answer for the app, filled by SignalConverter from the server's logout response. There,
 * result reads -1 when the server omits it, so an absent result never counts as success.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * 登出结果: result 0 is success.
 */
public class LogoutRes extends BaseMessage {

    private int result;
    private String msg;

    public LogoutRes() {
        super(MessageId.MSG_LOOUT_RES);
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
