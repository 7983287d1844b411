/*
 * Header-only heartbeat signal with no tagged fields; its code comes from the class's own
 * constant, not from MessageId.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * 心跳: sent by the client while logged in and echoed by the server.
 */
@TlvMsg(msgCode = HeartbeatReq.MSG_CODE)
public class HeartbeatReq extends TlvSignal {

    public static final int MSG_CODE = 4104;
}
