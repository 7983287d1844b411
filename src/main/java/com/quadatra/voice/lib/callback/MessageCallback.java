package com.quadatra.voice.lib.callback;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * Consumers supply one MessageHandler through setHandler, which receives the message id alongside
 * each message.
 */
public interface MessageCallback {
    interface MessageHandler{
        <MessageInfo extends BaseMessage> void onMessage(int messageId,MessageInfo info);
    }
    void init();
    void release();
    <MessageInfo extends BaseMessage> void dispatch(int messageId,MessageInfo messageInfo);
    void cancel(int messageId);
    void clear();
    void setHandler(MessageHandler handler);
}
