package com.quadatra.voice.lib.tlv.protocolv1;

import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * 登出请求: leaves the group; the header alone.
 */
@TlvMsg(msgCode = MessageId.MSG_LOOUT)
public class LogoutReq extends TlvSignal {
}
