/*
 * Plain holder of a user's uid and nickname with no checks; both stay null until their setters
 * run.
 */
package com.quadatra.voice.lib.model.msgv1;

/**
 * 第三方登陆信息: the app's own id and nickname of the user.
 */
public class ThirdUser {

    private String uid;
    private String nickname;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
