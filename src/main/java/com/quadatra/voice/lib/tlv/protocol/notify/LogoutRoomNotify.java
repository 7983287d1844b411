/*
 * Notice that a user left, msgCode 9, with three tagged strings. It has no type field, so its tags
 * start at appId.
 */
package com.quadatra.voice.lib.tlv.protocol.notify;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * 退出通知: a user left the room.
 */
@TlvMsg(msgCode = 9)
public class LogoutRoomNotify extends TlvSignal {

    @TlvField(tag = 1)
    private String appId;

    @TlvField(tag = 2)
    private String userId;

    /**
     * Tag 3 here but tag 4 in LoginRoomNotify.
     */
    @TlvField(tag = 3)
    private String roomId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
