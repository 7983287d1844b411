/*
 * Membership notice with changeType at tag 1, troopsId at tag 2 and the member in userInfo at tag
 * 3. userInfo is the same name and tag that LoginReq uses for the caller's own info string.
 */
package com.quadatra.voice.lib.tlv.protocolv1.notify;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * 群组成员变更通知: a member joined (change type 1) or left (2); the member as JSON.
 */
@TlvMsg(msgCode = MessageId.MSG_TROOPS_CHANGE_NOTIFY)
public class TroopsChangeNotify extends TlvSignal {

    /**
     * A boxed Integer of four bytes on the wire; this class gives values other than 1 and 2 no
     * meaning.
     */
    @TlvField(tag = 1)
    private Integer changeType;

    @TlvField(tag = 2)
    private String troopsId;

    @TlvField(tag = 3)
    private String userInfo;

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

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
