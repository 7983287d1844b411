/*
 * Leave-room request, msgCode 3, with the same roomId and userId tags as LoginRoomReq.
 * LogoutRoomResp, msgCode 4, pairs with it.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * 退出房间请求.
 */
@TlvMsg(msgCode = 3)
public class LogoutRoomReq extends TlvSignal {

    @TlvField(tag = 1)
    private String roomId;

    @TlvField(tag = 2)
    private String userId;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
