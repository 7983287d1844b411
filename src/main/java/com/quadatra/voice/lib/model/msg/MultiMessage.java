/*
 * Room message bean whose constructor fixes its id to MSG_MESSAGE and which, through
 * BaseSendMessage, can be sent as well as received. Every field is a reference or boxed type, so
 * any of them may be null when unset, and no setter checks lengths or values, the text limit
 * included.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 普通消息: a room message (text up to 1024 chars, body, voice URL, ext fields), sent and
 * received.
 */
public class MultiMessage extends BaseSendMessage {

    /**
     * Byte rather than byte, so an unset type reads as null and unboxing it without a check
     * throws.
     */
    private Byte msgType;
    private String textMsg;
    private byte[] msgBody;
    private String voiceUrl;
    /**
     * Boxed, so it is null rather than 0 when the message carries no duration.
     */
    private Integer voiceDuration;
    private String ext1;
    private String ext2;
    private String ext3;

    public MultiMessage() {
        super(MessageId.MSG_MESSAGE);
    }

    public Byte getMsgType() {
        return msgType;
    }

    public void setMsgType(Byte msgType) {
        this.msgType = msgType;
    }

    public String getTextMsg() {
        return textMsg;
    }

    public void setTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }

    public byte[] getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(byte[] msgBody) {
        this.msgBody = msgBody;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public Integer getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(Integer voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public String getExt3() {
        return ext3;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }
}
