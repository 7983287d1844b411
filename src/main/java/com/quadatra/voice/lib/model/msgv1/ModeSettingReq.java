/*
 * Send message that asks to set the mic mode and leader mode, tagged with message id 0x16.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 群麦模式设置
 */

public class ModeSettingReq extends BaseSendMessage{

    private int micMode;            // 麦序模式

    /**
     * Boxed Byte, so it stays null until set, while micMode as an int starts at 0.
     */
    private Byte leaderMode;         // 领袖模式



    public ModeSettingReq() {
        super(MessageId.MSG_MIC_MODE_SETTING);
    }

    public int getMicMode() {
        return micMode;
    }

    public void setMicMode(int micMode) {
        this.micMode = micMode;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }
}
