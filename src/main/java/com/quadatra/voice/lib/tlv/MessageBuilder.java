/*
 * Central place for the v2 signal classes. builderMessageClassList names the types to register,
 * and the builder methods create requests and give them headers through withHeader. Every builder
 * call takes a new header from TlvManager, so each signal built gets its own message id.
 */
package com.quadatra.voice.lib.tlv;

import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicReq;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the protocol v2 signals, each with a fresh header (new message id) whose code and message
 * type come from the class's TlvMsg.
 */
public class MessageBuilder {

    /**
     * Every protocol v2 class, registered with TlvManager so that it can be encoded and decoded.
     */
    public static List<Class> builderMessageClassList() {
        List<Class> list = new ArrayList<>();
        list.add(LoginRoomReq.class);
        list.add(LoginRoomResp.class);
        list.add(LogoutRoomReq.class);
        list.add(LogoutRoomResp.class);
        list.add(OnMicReq.class);
        list.add(OnMicResp.class);
        list.add(SendMessageReq.class);
        list.add(LoginRoomNotify.class);
        list.add(LogoutRoomNotify.class);
        return list;
    }

    public static LoginRoomReq builderLoginRoomReq() {
        return withHeader(new LoginRoomReq());
    }

    public static LogoutRoomReq builderLogoutRoomReq() {
        return withHeader(new LogoutRoomReq());
    }

    public static OnMicReq builderMicReq(Byte micType) {
        // The header is set first, then the mic type; a null micType is stored as given.
        OnMicReq req = withHeader(new OnMicReq());
        req.setMicType(micType);
        return req;
    }

    public static SendMessageReq builderSendMessageReq() {
        return withHeader(new SendMessageReq());
    }

    /**
     * Gives the signal a header from TlvManager (next message id) with its class's code and
     * message type.
     */
    public static <T extends TlvSignal> T withHeader(T signal) {
        // Every class passed here must carry TlvMsg; otherwise tlvMsg is null and the next line
        // throws a NullPointerException.
        TlvMsg tlvMsg = signal.getClass().getAnnotation(TlvMsg.class);
        TlvAccessHeader header = TlvManager.getInstance().buildHeader(tlvMsg.msgCode());
        // msgType is narrowed to a byte, keeping only its low 8 bits.
        header.setMsgType((byte) tlvMsg.msgType());
        signal.setHeader(header);
        // Returns the same object, typed as given, so builders can go on calling setters on it.
        return signal;
    }
}
