/*
 * An outgoing logout with no fields of its own, which MessageEncoder turns into a LogoutReq
 * signal.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 登出请求
 */
public class Logout extends BaseSendMessage {

    public Logout() {
        super(MessageId.MSG_LOOUT);
    }
}
