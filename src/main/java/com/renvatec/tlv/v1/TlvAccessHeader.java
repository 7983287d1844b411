/*
 * Wire layout of the v1 header as reflected fields; the index on each TlvHeaderField sets its
 * position, and the codec walks the fields in that order to write or read them.
 */
package com.renvatec.tlv.v1;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.annotation.TlvHeaderField;
import com.renvatec.tlv.convertor.Unsigned;

/**
 * The v1 access header, big-endian: length 4, moduleId 2, msgCode 2, messageId 4, version 1,
 * encrypted 1 = 14 bytes.
 */
public class TlvAccessHeader implements Tlvable {

    /**
     * The sum of the field widths, 4 + 2 + 2 + 4 + 1 + 1; encodeSignal adds the body size to it.
     */
    public static final int HEADER_LENGTH = 14;
    public static final byte VERSION_VALUE = 1;
    public static final byte ENCRYPT_FLAG = 0;

    /**
     * Total length, header included.
     */
    @TlvHeaderField(index = 1, unsigned = Unsigned.UINT32)
    private Integer length;

    /**
     * Only v1 headers carry a module; decodeTlvSignal uses it together with msgCode to find the
     * class.
     */
    @TlvHeaderField(index = 2, unsigned = Unsigned.UINT16)
    private Integer moduleId;

    @TlvHeaderField(index = 3, unsigned = Unsigned.UINT16)
    private Integer msgCode;

    /**
     * Long, so a UINT32 id above the int range still decodes as a positive number, since
     * ValueConvertor zero-extends.
     */
    @TlvHeaderField(index = 4, unsigned = Unsigned.UINT32)
    private Long messageId;

    @TlvHeaderField(index = 5, unsigned = Unsigned.UINT8)
    private Byte version;

    @TlvHeaderField(index = 6, unsigned = Unsigned.UINT8)
    private Byte encrypted;

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getModuleId() {
        return moduleId;
    }

    public void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }

    public Integer getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(Integer msgCode) {
        this.msgCode = msgCode;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public void setVersion(Byte version) {
        this.version = version;
    }

    public void setEncrypted(Byte encrypted) {
        this.encrypted = encrypted;
    }
}
