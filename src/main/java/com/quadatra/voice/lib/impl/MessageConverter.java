/*
 * Translates between app-level message models and TLV protocol signals for a voice room. encode
 * turns an outgoing Login, Logout, MicReq or MultiMessage into a request signal. It copies the
 * request header's msg id onto the message as its serial number and parks the message in a pending
 * map under that number. complete later removes a parked message by serial number and hands it to
 * MessageDispatch, while decode maps incoming signals by header msg code into response, notify or
 * room-message models. init must run before encode builds anything.
 */
package com.quadatra.voice.lib.impl;

import android.text.TextUtils;

import com.quadatra.voice.lib.common.UserProfile;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msg.LoginNotify;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msg.LogoutNotify;
import com.quadatra.voice.lib.model.msgv1.LogoutRes;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicReq;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.renvatec.tlv.signal.TlvSignal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageConverter {

    /**
     * Outgoing messages awaiting completion, keyed by the header msg id of the request built for
     * them. It stays null until init, and is a ConcurrentHashMap so puts and removes from
     * different threads need no outside locking.
     */
    private Map<Long, BaseMessage> pendingMessages;

    /**
     * Creates the map only once, so repeated calls keep the existing entries.
     */
    public void init() {
        if (pendingMessages == null) {
            pendingMessages = new ConcurrentHashMap<>();
        }
    }

    /**
     * Drops every pending entry but keeps the map, so encode still works afterwards; before init
     * this does nothing.
     */
    public void clear() {
        if (pendingMessages != null)
            pendingMessages.clear();
    }

    /**
     * Returns null before init or for a message id without a case. Each case casts without
     * checking, so the id must match the concrete class; for example, id 3 on a Login throws
     * ClassCastException.
     */
    public TlvSignal encode(BaseMessage message) {
        if (pendingMessages == null) {
            return null;
        }
        switch (message.getMessageId()) {
            case 1: // login
                Login login = (Login) message;
                // Login also records the app id, room id and user id on the UserProfile singleton
                // as a side effect, and the room id is what goes through setAccessToken.
                UserProfile.getInstance().setAppId(login.getAppId());
                UserProfile.getInstance().setAccessToken(login.getRoomId());
                UserProfile.getInstance().setYunvaId(login.getUserId());
                LoginRoomReq loginRoomReq = MessageBuilder.builderLoginRoomReq();
                loginRoomReq.setRoomId(login.getRoomId());
                loginRoomReq.setUserId(login.getUserId());
                // The request header's msg id becomes the message's serial number, which is the
                // key a later complete call must pass; each case below repeats this pattern.
                login.setMessageSerialNum(loginRoomReq.getHeader().getMsgId());
                pendingMessages.put(login.getMessageSerialNum(), login);
                return loginRoomReq;
            case 3: // logout
                Logout logout = (Logout) message;
                LogoutRoomReq logoutRoomReq = MessageBuilder.builderLogoutRoomReq();
                logoutRoomReq.setRoomId(logout.getRoomId());
                logoutRoomReq.setUserId(logout.getUserId());
                logout.setMessageSerialNum(logoutRoomReq.getHeader().getMsgId());
                pendingMessages.put(logout.getMessageSerialNum(), logout);
                return logoutRoomReq;
            case 5: // mic request
                MicReq micReq = (MicReq) message;
                // Only the mic type is carried into the request; no room or user id is set here.
                OnMicReq onMicReq = MessageBuilder.builderMicReq(micReq.getMicType());
                micReq.setMessageSerialNum(onMicReq.getHeader().getMsgId());
                pendingMessages.put(micReq.getMessageSerialNum(), micReq);
                return onMicReq;
            case 18: // room message
                MultiMessage multiMessage = (MultiMessage) message;
                SendMessageReq sendMessageReq = MessageBuilder.builderSendMessageReq();
                sendMessageReq.setMsgType(multiMessage.getMsgType());
                // Text longer than MAX_MESSAGE_TEXT_LEN is cut to its first MAX_MESSAGE_TEXT_LEN
                // characters; with a limit of 4, 'abcdef' becomes 'abcd'. Null or empty text
                // passes through untouched. The cut is written back onto the caller's
                // MultiMessage, so the parked copy holds the shortened text too.
                if (!TextUtils.isEmpty(multiMessage.getTextMsg()) && multiMessage.getTextMsg().length() > VoiceConstant.MAX_MESSAGE_TEXT_LEN) {
                    multiMessage.setTextMsg(multiMessage.getTextMsg().substring(0,VoiceConstant.MAX_MESSAGE_TEXT_LEN));
                }
                sendMessageReq.setTextMsg(multiMessage.getTextMsg());
                sendMessageReq.setMsgBody(multiMessage.getMsgBody());
                sendMessageReq.setVoiceUrl(multiMessage.getVoiceUrl());
                sendMessageReq.setExt1(multiMessage.getExt1());
                sendMessageReq.setExt2(multiMessage.getExt2());
                sendMessageReq.setExt3(multiMessage.getExt3());
                sendMessageReq.setVoiceDuration(multiMessage.getVoiceDuration());
                multiMessage.setMessageSerialNum(sendMessageReq.getHeader().getMsgId());
                pendingMessages.put(multiMessage.getMessageSerialNum(), multiMessage);
                return sendMessageReq;
            default:
                return null;

        }
    }

    /**
     * Removes the parked message, so each serial number dispatches at most once, and an unknown or
     * repeated serial number does nothing. resToUser goes straight to MessageDispatch along with
     * the message's own id.
     */
    public void complete(long serialNum, boolean resToUser) {
        BaseMessage baseMessage = pendingMessages.remove(serialNum);
        if (baseMessage != null) {
            MessageDispatch.getInstance().dispatchMessage(resToUser, baseMessage.getMessageId(), baseMessage);
        }
    }

    /**
     * Switches on the header msg code, which is numbered separately from the message ids used by
     * encode: code 5 is an incoming room message, while message id 5 is a mic request. Each case
     * casts the signal to the class for its code and copies the fields into a new model stamped
     * with the header msg id as serial number.
     */
    public BaseMessage decode(TlvSignal signal) {
        if (signal == null) {
            return null;
        }
        switch (signal.getHeader().getMsgCode()) {
            case 2: // login response
                LoginRoomResp loginRoomResp = (LoginRoomResp) signal;
                LoginRes loginRes = new LoginRes();
                loginRes.setMsg(loginRoomResp.getMsg());
                loginRes.setResult(loginRoomResp.getResult());
                loginRes.setMessageSerialNum(loginRoomResp.getHeader().getMsgId());
                return loginRes;
            case 7: // login notify
                LoginRoomNotify loginRoomNotify = (LoginRoomNotify) signal;
                LoginNotify loginNotify = new LoginNotify();
                loginNotify.setType(loginRoomNotify.getType());
                loginNotify.setAppId(loginRoomNotify.getAppId());
                loginNotify.setRoomId(loginRoomNotify.getRoomId());
                loginNotify.setUserId(loginRoomNotify.getUserId());
                loginNotify.setMessageSerialNum(loginRoomNotify.getHeader().getMsgId());
                return loginNotify;
            case 4: // logout response
                LogoutRoomResp logoutRoomResp = (LogoutRoomResp) signal;
                LogoutRes logoutRes = new LogoutRes();
                logoutRes.setResult(logoutRoomResp.getResult());
                logoutRes.setMsg(logoutRoomResp.getMsg());
                logoutRes.setMessageSerialNum(logoutRoomResp.getHeader().getMsgId());
                return logoutRes;
            case 9: // logout notify
                LogoutRoomNotify logoutRoomNotify = (LogoutRoomNotify) signal;
                LogoutNotify logoutNotify = new LogoutNotify();
                logoutNotify.setAppId(logoutRoomNotify.getAppId());
                logoutNotify.setRoomId(logoutRoomNotify.getRoomId());
                logoutNotify.setUserId(logoutRoomNotify.getUserId());
                logoutNotify.setMessageSerialNum(logoutRoomNotify.getHeader().getMsgId());
                return logoutNotify;
            // Code 153 has a case but produces no model; it leaves the switch and returns null.
            case 153:
                break;
            case 22: // mic response
                OnMicResp onMicResp = (OnMicResp) signal;
                MicReqRes micReqRes = new MicReqRes();
                micReqRes.setMicType(onMicResp.getMicType());
                micReqRes.setMsg(onMicResp.getMsg());
                micReqRes.setResult(onMicResp.getResult());
                micReqRes.setMessageSerialNum(onMicResp.getHeader().getMsgId());
                return micReqRes;
            // An incoming room message arrives as a SendMessageReq signal and is copied field by
            // field, including the sender's app, user and room ids, which encode never sets.
            case 5: // incoming room message
                SendMessageReq sendMessageReq = (SendMessageReq) signal;
                MultiMessage multiMessage = new MultiMessage();
                multiMessage.setAppId(sendMessageReq.getAppId());
                multiMessage.setUserId(sendMessageReq.getUserId());
                multiMessage.setRoomId(sendMessageReq.getRoomId());
                multiMessage.setMsgType(sendMessageReq.getMsgType());
                multiMessage.setMsgBody(sendMessageReq.getMsgBody());
                multiMessage.setTextMsg(sendMessageReq.getTextMsg());
                multiMessage.setVoiceUrl(sendMessageReq.getVoiceUrl());
                multiMessage.setExt1(sendMessageReq.getExt1());
                multiMessage.setExt2(sendMessageReq.getExt2());
                multiMessage.setExt3(sendMessageReq.getExt3());
                multiMessage.setVoiceDuration(sendMessageReq.getVoiceDuration());
                multiMessage.setMessageSerialNum(sendMessageReq.getHeader().getMsgId());
                return multiMessage;
        }
        // Any code without a case yields null.
        return null;
    }
}
