/*
 * Write-only record with setters and no getters, so its values leave only when its fields are
 * serialized to JSON.
 */
package com.quadatra.voice.lib.model.msgv1;

/**
 * The user as the login request presents it; sent as JSON.
 */
public class UserMicInfo {

    private Integer actionType;
    /**
     * Held as text here, whereas UserInfo holds yunvaId as a Long.
     */
    private String yunvaId;
    private String uid;
    private String nickname;

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public void setYunvaId(String yunvaId) {
        this.yunvaId = yunvaId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
