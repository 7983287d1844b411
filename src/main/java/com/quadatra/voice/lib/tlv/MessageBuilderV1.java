/*
 * Creates outgoing v1 signals with their headers already set, and names every v1 signal class in
 * one list. build makes the instance by reflection, reads its @TlvMsg and asks the TlvManagerV1
 * instance for a header built from msgCode and moduleId. Callers then fill the body through the
 * setters. The type bound is the v1 TlvSignal, so the classes under protocol, which extend a
 * different TlvSignal, cannot go through build.
 */
package com.quadatra.voice.lib.tlv;

import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicReq;
import com.quadatra.voice.lib.tlv.protocolv1.MicResp;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.notify.ModeChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.notify.TroopsChangeNotify;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds protocol v1 signals, each with a fresh header (its own message id) for its @TlvMsg code.
 */
public class MessageBuilderV1 {

    /**
     * Every v1 signal, both directions, for TlvManagerV1's type table.
     */
    public static List<Class> builderMessageClassList() {
        // A new list is built on every call, so a caller may add to it or reorder it without
        // affecting later calls.
        List<Class> list = new ArrayList<>();
        list.add(LoginReq.class);
        list.add(LoginResp.class);
        list.add(LogoutReq.class);
        list.add(LogoutResp.class);
        list.add(MicReq.class);
        list.add(MicResp.class);
        list.add(ModeSettingReq.class);
        list.add(ModeChangeNotify.class);
        list.add(TroopsChangeNotify.class);
        list.add(VoiceMessageReq.class);
        list.add(VoiceMessageNotify.class);
        list.add(HeartbeatReq.class);
        return list;
    }

    public static LoginReq buildLoginReq() {
        return build(LoginReq.class);
    }

    public static VoiceMessageReq buildVoiceMessageReq() {
        return build(VoiceMessageReq.class);
    }

    /**
     * A new signal of the given class with a header from TlvManagerV1.buildHeader.
     */
    public static <T extends TlvSignal> T build(Class<T> clazz) {
        try {
            // Needs a no-argument constructor the caller can reach; if it is missing or
            // inaccessible, the catch below turns the failure into an IllegalArgumentException.
            T signal = clazz.getDeclaredConstructor().newInstance();
            // The class must carry @TlvMsg, because the next line reads the annotation without a
            // null check.
            TlvMsg tlvMsg = clazz.getAnnotation(TlvMsg.class);
            signal.setHeader(TlvManagerV1.getInstance().buildHeader(tlvMsg.msgCode(), tlvMsg.moduleId()));
            return signal;
        } catch (ReflectiveOperationException e) {
            // Also covers an exception thrown inside the constructor itself, since reflection
            // wraps that in a ReflectiveOperationException subtype.
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }
}
