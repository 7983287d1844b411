/*
 * Message for a group member change, tagged with id 0x20, carrying the user info, a change type
 * and the group id through plain accessors.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 群成员变更通知
 */

public class TroopsChangeNotify extends BaseSendMessage{
    private UserInfo userInfo;

    /**
     * Integer, so null until set; no codes for it appear in this class.
     */
    private Integer changeType;

    private String troopsId;

    public TroopsChangeNotify() {
        super(MessageId.MSG_TROOPS_CHANGE_NOTIFY);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Integer getChangeType() {
        return changeType;
    }

    public void setChangeType(Integer changeType) {
        this.changeType = changeType;
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }
}
