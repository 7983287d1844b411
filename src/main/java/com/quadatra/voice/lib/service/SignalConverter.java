/*
 * Maps each known v1 server signal onto the app-side message class, copying fields across and
 * filling gaps with fallbacks. It then stamps the message with the signal's header message id as
 * its serial number. Signals are matched by instanceof in a fixed chain, so the first match wins;
 * any other signal returns null before the serial-number step.
 */
package com.quadatra.voice.lib.service;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.LogoutRes;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.model.msgv1.ModeChangeNotify;
import com.quadatra.voice.lib.model.msgv1.TroopsChangeNotify;
import com.quadatra.voice.lib.model.msgv1.UserInfo;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicResp;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Turns the signals the v1 server sends into the app's messages; null for a signal the app is not
 * told about.
 */
public class SignalConverter {

    public BaseMessage convert(TlvSignal signal) {
        BaseMessage message;
        if (signal instanceof LoginResp) {
            LoginResp resp = (LoginResp) signal;
            LoginRes loginRes = new LoginRes();
            // A missing result becomes -1, so an incomplete answer reads as a failure; a missing
            // mode becomes 0.
            loginRes.setResult(intValue(resp.getResult(), -1));
            loginRes.setMsg(resp.getMsg());
            loginRes.setMode(intValue(resp.getMode(), 0));
            // Leader fields are boxed on both sides and pass through as they are, null included.
            loginRes.setLeaderMode(resp.getLeaderMode());
            loginRes.setLeaderId(resp.getLeaderId());
            message = loginRes;
        } else if (signal instanceof LogoutResp) {
            LogoutResp resp = (LogoutResp) signal;
            LogoutRes logoutRes = new LogoutRes();
            logoutRes.setResult(intValue(resp.getResult(), -1));
            logoutRes.setMsg(resp.getMsg());
            message = logoutRes;
        } else if (signal instanceof MicResp) {
            MicResp resp = (MicResp) signal;
            MicReqRes micReqRes = new MicReqRes();
            micReqRes.setMicType(resp.getMicType());
            micReqRes.setResult(intValue(resp.getResult(), -1));
            micReqRes.setMsg(resp.getMsg());
            message = micReqRes;
        } else if (signal instanceof com.quadatra.voice.lib.tlv.protocolv1.notify.ModeChangeNotify) {
            com.quadatra.voice.lib.tlv.protocolv1.notify.ModeChangeNotify notify =
                    (com.quadatra.voice.lib.tlv.protocolv1.notify.ModeChangeNotify) signal;
            ModeChangeNotify modeChangeNotify = new ModeChangeNotify();
            modeChangeNotify.setMode(intValue(notify.getMode(), 0));
            modeChangeNotify.setLeaderMode(notify.getLeaderMode());
            // Decimal text of the id, so 10086 becomes "10086". A missing id stays null rather
            // than becoming the text "null".
            modeChangeNotify.setUserId(notify.getYunvaId() == null ? null : String.valueOf(notify.getYunvaId()));
            message = modeChangeNotify;
        } else if (signal instanceof com.quadatra.voice.lib.tlv.protocolv1.notify.TroopsChangeNotify) {
            com.quadatra.voice.lib.tlv.protocolv1.notify.TroopsChangeNotify notify =
                    (com.quadatra.voice.lib.tlv.protocolv1.notify.TroopsChangeNotify) signal;
            TroopsChangeNotify troopsChangeNotify = new TroopsChangeNotify();
            troopsChangeNotify.setChangeType(notify.getChangeType());
            troopsChangeNotify.setTroopsId(notify.getTroopsId());
            // The user info arrives as JSON text and is parsed into UserInfo by
            // DataJsonTranslation.
            troopsChangeNotify.setUserInfo((UserInfo) DataJsonTranslation.jsonToObject(notify.getUserInfo(), UserInfo.class));
            message = troopsChangeNotify;
        } else {
            return null;
        }
        // Shared by every matched branch, so the app can relate each message to the signal header
        // it came from.
        message.setMessageSerialNum(signal.getHeader().getMessageId());
        return message;
    }

    /**
     * A field the server left out reads as the fallback: -1 for a result, never success.
     */
    private static int intValue(Integer value, int fallback) {
        // Unboxes the value: intValue(null, -1) is -1 and intValue(3, -1) is 3.
        return value == null ? fallback : value;
    }
}
