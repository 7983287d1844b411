/*
 * Holds the app, room and user ids every outgoing message carries, on top of the message id that
 * each subclass passes to the constructor. All three ids stay null until their setters run.
 */
package com.quadatra.voice.lib.model.msg.base;

/**
 * A message the app sends: who sends it, in which app and room.
 */
public abstract class BaseSendMessage extends BaseMessage {

    private String appId;
    private String roomId;
    private String userId;

    /**
     * Subclasses fix the id here, as Logout does with its logout id.
     */
    protected BaseSendMessage(int messageId) {
        super(messageId);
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
