/*
 * Base of every message: each subclass passes its fixed id to the constructor, and the serial
 * number is set afterwards, staying null until someone sets it.
 */
package com.quadatra.voice.lib.model.msg.base;

/**
 * A message between the app and the SDK: its id (MessageId) and the serial number that pairs a
 * request with its answer.
 */
public abstract class BaseMessage {

    private final int messageId;

    private Long messageSerialNum;

    protected BaseMessage(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public Long getMessageSerialNum() {
        return messageSerialNum;
    }

    public void setMessageSerialNum(Long messageSerialNum) {
        this.messageSerialNum = messageSerialNum;
    }
}
