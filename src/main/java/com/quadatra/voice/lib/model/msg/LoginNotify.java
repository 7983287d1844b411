/*
 * Message bean for the login notification, whose constructor fixes the id to MSG_LOGIN_NOTIFY,
 * carrying the app, room and user ids plus a type.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * 登录通知: another user joined the room.
 */
public class LoginNotify extends BaseMessage {

    /**
     * A boxed Integer, so it stays null when the field was not set, and unboxing it without a
     * check throws.
     */
    private Integer type;
    private String appId;
    private String roomId;
    private String userId;

    public LoginNotify() {
        super(MessageId.MSG_LOGIN_NOTIFY);
    }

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

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
