/*
 * Notice that a user joined, msgCode 7. It carries the same appId, userId and roomId as
 * LogoutRoomNotify, but puts an extra Integer type in front at tag 1.
 */
package com.quadatra.voice.lib.tlv.protocol.notify;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * 登录通知: a user joined the room.
 */
@TlvMsg(msgCode = 7)
public class LoginRoomNotify extends TlvSignal {

    @TlvField(tag = 1)
    private Integer type;

    /**
     * This is tag 2 here but tag 1 in LogoutRoomNotify; tags are scoped to a class, so each notice
     * needs its own class to decode.
     */
    @TlvField(tag = 2)
    private String appId;

    @TlvField(tag = 3)
    private String userId;

    @TlvField(tag = 4)
    private String roomId;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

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
