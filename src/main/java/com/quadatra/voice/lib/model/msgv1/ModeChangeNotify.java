/*
 * Notice that the room's mic settings changed, built by SignalConverter from the v1 notify signal.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * 麦序模式变更通知: the room's mic mode and leader mode, and the user who set them.
 */
public class ModeChangeNotify extends BaseMessage {

    /**
     * 0 when the signal omits it.
     */
    private int mode;
    private Byte leaderMode;
    /**
     * The setter's yunvaId as decimal text, or null when the signal carries none.
     */
    private String userId;

    public ModeChangeNotify() {
        super(MessageId.MSG_MODE_CHANGE_NOTIFY);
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
