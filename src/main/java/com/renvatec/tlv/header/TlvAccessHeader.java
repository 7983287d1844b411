/*
 * Holds the fixed header of a TLV message as nullable wrapper fields, each tagged with
 * @TlvHeaderField, whose index (1 to 7) gives the field's position and whose unsigned setting
 * gives its wire width. The constants hold default values and the codes for msgType.
 */
package com.renvatec.tlv.header;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.annotation.TlvHeaderField;
import com.renvatec.tlv.convertor.Unsigned;

import java.io.Serializable;

public class TlvAccessHeader implements Tlvable, Serializable {

    /**
     * The declared widths of the seven header fields add up to this value: four UINT8 fields (4
     * bytes), two UINT16 fields (4 bytes) and one UINT32 field (4 bytes) make 12.
     */
    public static final int HEADER_LENGTH = 12;
    public static final int HEADER_LENGTH_INDEX = 2;
    public static final int MODULEID_ALL = 0;

    public static final byte VERSION_VALUE = 1;
    public static final byte SERVICE_ID = 1;
    public static final byte COMPRESS_FLAG = 0;
    public static final byte ENCRYPT_FLAG = 0;

    //messageType字段值
    /**
     * 消息业务
     */
    public static final byte TYPE_BUSSINESS = 0x00;

    /**
     * Tcp心跳
     */
    public static final byte TYPE_TCP_HEART_BEAT = 0x01;

    /**
     * Udp数据
     */
    public static final byte TYPE_UDP_MESSAGE = 0x05;

    /**
     * Udp心跳
     */
    public static final byte TYPE_UDP_HEART_BEAT = 0x06;

    /**
     * Java byte is signed, so a UINT8 value above 127 is held here as a negative Byte; for
     * example, 0xFF reads back as -1.
     */
    @TlvHeaderField(index = 1, unsigned = Unsigned.UINT8)
    private Byte msgType;


    @TlvHeaderField(index = 2, unsigned = Unsigned.UINT8)
    private Byte serviceId;

    /**
     * Integer covers the full UINT16 range of 0 to 65535, so these values do not wrap to negative
     * the way the Byte fields do.
     */
    @TlvHeaderField(index = 3, unsigned = Unsigned.UINT16)
    private Integer msgCode;


    @TlvHeaderField(index = 4, unsigned = Unsigned.UINT8)
    private Byte version;


    @TlvHeaderField(index = 5, unsigned = Unsigned.UINT8)
    private Byte encrypted;

    @TlvHeaderField(index = 6, unsigned = Unsigned.UINT16)
    private Integer length;

    /**
     * UINT32 needs Long because values up to 4294967295 go past the range of Integer.
     */
    @TlvHeaderField(index = 7, unsigned = Unsigned.UINT32)
    private Long msgId;

    public Byte getMsgType() {
        return msgType;
    }

    public void setMsgType(Byte msgType) {
        this.msgType = msgType;
    }

    public Byte getServiceId() {
        return serviceId;
    }

    public void setServiceId(Byte serviceId) {
        this.serviceId = serviceId;
    }

    public Integer getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(Integer msgCode) {
        this.msgCode = msgCode;
    }

    public Byte getVersion() {
        return version;
    }

    public void setVersion(Byte version) {
        this.version = version;
    }

    public Byte getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(Byte encrypted) {
        this.encrypted = encrypted;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();

        return strBuilder.toString();
    }


}
