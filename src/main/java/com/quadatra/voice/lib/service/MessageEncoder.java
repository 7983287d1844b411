/*
 * Converts three kinds of outgoing v1 message into signals and remembers each one under the
 * message id in the signal's header. When the transport later reports that send, handleSendResult
 * looks the id up, removes the entry and dispatches the original message with the success flag
 * through MessageDispatch. init must run before either method, because the map is created there;
 * release only empties the map.
 */
package com.quadatra.voice.lib.service;

import com.lib.commonlib.dispatch.MessageDispatch;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.ModeSettingReq;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the app's v1 messages into signals and keeps each one until its send result comes back,
 * which is then dispatched to the app with the message.
 */
public class MessageEncoder {

    /**
     * Keyed by header message id and null until init. An entry leaves only when its result arrives
     * or release runs, so a send with no result stays in the map.
     */
    private Map<Long, BaseMessage> sentMessages;

    public void init() {
        sentMessages = new ConcurrentHashMap<>();
    }

    public void release() {
        sentMessages.clear();
    }

    /**
     * The signal for a mic request, mode setting or logout; null for any other message.
     */
    public TlvSignal encode(BaseMessage message) {
        TlvSignal signal;
        switch (message.getMessageId()) {
            case MessageId.MSG_MIC_REQ:
                MicReq micReq = (MicReq) message;
                com.quadatra.voice.lib.tlv.protocolv1.MicReq micSignal =
                        MessageBuilderV1.build(com.quadatra.voice.lib.tlv.protocolv1.MicReq.class);
                micSignal.setMicType(micReq.getMicType());
                micSignal.setLimitTime(micReq.getLimitTime());
                signal = micSignal;
                break;
            case MessageId.MSG_MIC_MODE_SETTING:
                ModeSettingReq modeSettingReq = (ModeSettingReq) message;
                com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq modeSignal =
                        MessageBuilderV1.build(com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq.class);
                modeSignal.setMicMode(modeSettingReq.getMicMode());
                modeSignal.setLeaderMode(modeSettingReq.getLeaderMode());
                signal = modeSignal;
                break;
            case MessageId.MSG_LOOUT:
                signal = MessageBuilderV1.build(LogoutReq.class);
                break;
            default:
                return null;
        }
        // Only reached for the three known ids, because default returns first, so unrecognised
        // messages are never tracked. A repeated header id would replace the earlier entry.
        sentMessages.put(signal.getHeader().getMessageId(), message);
        return signal;
    }

    /**
     * Dispatches the send result of a message encoded here; results of other signals are ignored.
     */
    public void handleSendResult(Long messageId, boolean success) {
        // Uses remove rather than get, so a second result for the same id dispatches nothing.
        BaseMessage message = sentMessages.remove(messageId);
        if (message != null) {
            MessageDispatch.getInstance().dispatchMessage(success, message.getMessageId(), message);
        }
    }
}
