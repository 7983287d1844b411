/*
 * Holds the parameters of a text-to-audio request: app id, user id, the text, a voice choice and
 * the wanted response type, all set and read through plain accessors, plus a toString that prints
 * every field.
 */
package com.quadatra.voice.lib.http.model;

/**
 * 文本转音频参数
 */

public class TextTurnAudioReq {

    private String appId;     // appId
    private Long yunvaId;     // 为用户分配的id
    private String text;      // 需要转换的文本
    /**
     * The voice choice is kept as a String, so the 0/1 codes are compared as text and nothing here
     * rejects other values.
     */
    private String per;       // 0 女人,1 男人
    private String respType;   // 返回的类型 如果为mp3 返回byte[]  amr返回 List<byte[]>

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPer() {
        return per;
    }

    public void setPer(String per) {
        this.per = per;
    }

    public String getRespType() {
        return respType;
    }

    public void setRespType(String respType) {
        this.respType = respType;
    }

    @Override
    public String toString() {
        // String fields print in single quotes and yunvaId without them; a null field prints as
        // null.
        return "TextTurnAudioReq{" +
                "appId='" + appId + '\'' +
                ", yunvaId=" + yunvaId +
                ", text='" + text + '\'' +
                ", per='" + per + '\'' +
                ", respType='" + respType + '\'' +
                '}';
    }
}
