package com.quadatra.voice.lib.callback;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * Consumers supply one MessageHandler through setHandler, which receives the error code alongside
 * each message.
 */
public interface MessageCallback {
    interface MessageHandler{
        <MessageInfo extends BaseMessage> void onMessage(int errorCode,MessageInfo info);
    }
    void init();
    void release();
    <MessageInfo extends BaseMessage> void dispatch(int errorCode,MessageInfo messageInfo);
    void cancel(int messageId);
    void clear();
    void setHandler(MessageHandler handler);
}
