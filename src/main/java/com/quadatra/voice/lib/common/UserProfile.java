/*
 * A process-wide holder of the app id, user id, access token, session id and profile fields,
 * created lazily through double-checked locking. Request code reads it, for example when
 * HttpDownloader builds upload and recognition parameters.
 */
package com.quadatra.voice.lib.common;

public class UserProfile {

    /**
     * volatile lets double-checked locking work without another thread seeing a partly built
     * instance.
     */
    private static volatile UserProfile instance = null;
    /**
     * The empty-string defaults mean these getters return non-null until a setter stores null.
     */
    private String appId = "";
    private String yunvaId = "";
    // 多线程访问，getter、setter 没加同步
    private volatile String accessToken = "";
    private String sessionId = "";

    //用户信息
    private String nickname;
    private String avatarUrl;
    private String phone;
    private String email;

    public static UserProfile getInstance() {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, keeps racing threads from creating two instances.
        if (instance == null) {
            synchronized (UserProfile.class) {
                if (instance == null) {
                    instance = new UserProfile();
                }
            }
        }
        return instance;
    }

    private UserProfile() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(String yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
