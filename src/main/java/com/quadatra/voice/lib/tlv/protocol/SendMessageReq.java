/*
 * Room message body, msgCode 5, and the only signal here that sets the header type through the
 * annotation's msgType. Its fifteen tags cover routing (appId, roomId, userId), the kind byte, the
 * payload as bytes or as text, the audio fields and three ext strings. No field sets an unsigned
 * width, so every number travels at its Java size. For a voice frame that means msgType 1 byte,
 * sampleRate 4, voiceEncodeType 1 and timestemp 8, which is 14 bytes of values before the tag and
 * length overhead.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * 房间消息: a room message or, with msgType 0, one encoded voice frame. Header message type 5,
 * so it goes over UDP; the server relays it to the other members of the room.
 */
@TlvMsg(msgCode = 5, msgType = TlvAccessHeader.TYPE_UDP_MESSAGE)
public class SendMessageReq extends TlvSignal {

    @TlvField(tag = 1)
    private String appId;

    @TlvField(tag = 2)
    private String roomId;

    @TlvField(tag = 3)
    private String userId;

    @TlvField(tag = 4)
    private Byte msgType;

    /**
     * Sent as the raw bytes given, with no UTF-8 step, unlike the String fields. When msgType is 0
     * this holds the encoded frame.
     */
    @TlvField(tag = 5)
    private byte[] msgBody;

    @TlvField(tag = 6)
    private String textMsg;

    @TlvField(tag = 7)
    private Integer sampleRate;

    @TlvField(tag = 8)
    private Byte voiceEncodeType;

    @TlvField(tag = 9)
    private Long timestemp;

    @TlvField(tag = 10)
    private String agvPower;

    @TlvField(tag = 11)
    private String voiceUrl;

    @TlvField(tag = 12)
    private Integer voiceDuration;

    @TlvField(tag = 13)
    private String ext1;

    @TlvField(tag = 14)
    private String ext2;

    @TlvField(tag = 15)
    private String ext3;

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

    public Byte getMsgType() {
        return msgType;
    }

    public void setMsgType(Byte msgType) {
        this.msgType = msgType;
    }

    /**
     * Returns the stored array itself, and setMsgBody keeps the caller's array, so changing that
     * array afterwards changes this message's payload.
     */
    public byte[] getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(byte[] msgBody) {
        this.msgBody = msgBody;
    }

    public String getTextMsg() {
        return textMsg;
    }

    public void setTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }

    public Integer getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(Integer sampleRate) {
        this.sampleRate = sampleRate;
    }

    public Byte getVoiceEncodeType() {
        return voiceEncodeType;
    }

    public void setVoiceEncodeType(Byte voiceEncodeType) {
        this.voiceEncodeType = voiceEncodeType;
    }

    public Long getTimestemp() {
        return timestemp;
    }

    public void setTimestemp(Long timestemp) {
        this.timestemp = timestemp;
    }

    public String getAgvPower() {
        return agvPower;
    }

    public void setAgvPower(String agvPower) {
        this.agvPower = agvPower;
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
