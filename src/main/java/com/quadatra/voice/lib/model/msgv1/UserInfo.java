/*
 * Read-only member record with no setters. SignalConverter fills it by parsing the JSON text of
 * the troops notify's user info.
 */
package com.quadatra.voice.lib.model.msgv1;

/**
 * A member of a group, as a troops change notify names it.
 */
public class UserInfo {

    private Long yunvaId;
    private String uid;
    private String nickname;

    public Long getYunvaId() {
        return yunvaId;
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }
}
