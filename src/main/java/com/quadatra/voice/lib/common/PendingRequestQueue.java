/*
 * Tracks request timeouts. dispatch posts a delayed Handler message keyed by the message id on the
 * shared background looper. If cancel does not remove it within timeoutMillis, handleMessage
 * passes the id and message to the listener. init must run first, because before it dispatch,
 * cancel and clear do nothing.
 */
package com.quadatra.voice.lib.common;

import android.os.Handler;
import android.os.Message;

import com.quadatra.voice.lib.callback.MessageCallback;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.lib.commonlib.CommonLib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PendingRequestQueue implements Handler.Callback, MessageCallback {

    /**
     * Used as a set of outstanding ids, so clear knows which scheduled messages to remove.
     */
    private Map<Integer, Integer> pendingMessages;
    private Handler handler;
    private MessageCallback.MessageHandler listener;
    private int timeoutMillis = 10000;

    public PendingRequestQueue() {
        pendingMessages = new ConcurrentHashMap<>();
    }

    @Override
    public void init() {
        if (handler == null) {
            handler = new Handler(CommonLib.getInstance().getBackLooper(), this);
        }
    }

    @Override
    public void release() {
        clear();
    }

    @Override
    public <Msg extends BaseMessage> void dispatch(int msgId, Msg message) {
        if (handler != null) {
            pendingMessages.put(msgId, msgId);
            // Message fields are what and arg1 = msgId, arg2 = the message's own id, and obj = the
            // message. removeMessages(msgId) matches on what.
            Message timeoutMessage = handler.obtainMessage(msgId, msgId, message.getMessageId(), message);
            handler.sendMessageDelayed(timeoutMessage, timeoutMillis);
        }
    }

    @Override
    public void cancel(int msgId) {
        if (handler != null) {
            pendingMessages.remove(msgId);
            handler.removeMessages(msgId);
        }
    }

    @Override
    public void clear() {
        if (handler != null) {
            for (Map.Entry<Integer, Integer> entry : pendingMessages.entrySet()) {
                handler.removeMessages(entry.getKey());
            }
            pendingMessages.clear();
        }
    }

    @Override
    public void setHandler(MessageCallback.MessageHandler listener) {
        this.listener = listener;
    }


    @Override
    public boolean handleMessage(Message msg) {
        if (listener != null) {
            listener.onMessage(msg.what, (BaseMessage) msg.obj);
        }
        return true;
    }
}
