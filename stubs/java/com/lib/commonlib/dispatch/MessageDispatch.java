// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.dispatch;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands what the SDK dispatches to the one listener an app registers, on the main looper.
 */
public class MessageDispatch {

    /** What an app receives from the SDK. */
    public interface Listener {
        void onMessage(int messageId, Object message);

        void onSendResult(boolean success, int messageId, Object message);

        void onStatus(int status, String info);

        void onError(int code, String info);
    }

    private static final MessageDispatch INSTANCE = new MessageDispatch();

    private volatile Listener listener;

    public static MessageDispatch getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void dispatchMessage(int messageId, Object message) {
        post(l -> l.onMessage(messageId, message));
    }

    public void dispatchMessage(boolean resToUser, int messageId, Object message) {
        post(l -> l.onSendResult(resToUser, messageId, message));
    }

    public void dispatchStatus(int status, String info) {
        post(l -> l.onStatus(status, info));
    }

    public void dispatchError(int code, String info) {
        post(l -> l.onError(code, info));
    }

    private interface Delivery {
        void deliver(Listener listener);
    }

    private void post(Delivery delivery) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Listener l = listener;
            if (l != null) {
                delivery.deliver(l);
            }
        });
    }
}
