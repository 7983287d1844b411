/*
 * A process-wide singleton that turns TlvSignal objects into bytes and back, using TlvCodecUtil
 * with one shared DefaultTlvStore for type and field metadata. Message classes are registered once
 * through addTypeMetaCache before decoding can resolve them. buildHeader stamps each outgoing
 * header with a rolling message id. decode cuts a fixed-length header off the input, uses its
 * declared total length to cut out the body, and hands both to the codec. Failures are printed or
 * logged and come back as null rather than thrown.
 */
package com.renvatec.tlv;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;
import com.renvatec.tlv.util.TlvCodecUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TlvManager {

    /**
     * Set by the first addTypeMetaCache call, so any later call is ignored, even one with a
     * different class list.
     */
    private boolean addTypeFlag ;

    private DefaultTlvStore defaultTlvStore;
    private static volatile TlvManager instance = null;
    /**
     * Source of message ids for buildHeader; the ids run from 0 up to Integer.MAX_VALUE and then
     * wrap.
     */
    private AtomicLong messageId = new AtomicLong(0);

    /**
     * Lazily creates the one shared instance. The second null check stops two threads that both
     * saw null from each creating one; instance is volatile so no thread sees a half-built one.
     */
    public static TlvManager getInstance() {
        if (instance == null) {
            synchronized (TlvManager.class) {
                if (instance == null) {
                    instance = new TlvManager();
                }
            }
        }
        return instance;
    }

    private TlvManager() {
        addTypeFlag = false;
        try {
            defaultTlvStore = new DefaultTlvStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers each class in the store; an exception for one class is printed and the loop goes
     * on with the rest.
     */
    public void addTypeMetaCache(List<Class> typeClassList) {
        if(addTypeFlag){
            return;
        }
        addTypeFlag = true;
        for (Class typeClass : typeClassList) {
            try {
                defaultTlvStore.addTypeMetaCache(typeClass);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public TlvAccessHeader buildHeader(final int msgCode){
        long msgId;
        // The increment and the wrap check sit in one lock so that no two callers can read the id
        // while another is resetting it.
        synchronized(this){
            msgId = messageId.getAndIncrement();
            // When the id just taken is Integer.MAX_VALUE, the counter goes back to 0, so the next
            // header gets 0 instead of a value above the int range.
            if(msgId == Integer.MAX_VALUE){
                messageId.set(0L);
            }
        }

        return TlvCodecUtil.buildHeader(msgId, 0, msgCode);
    }

    /**
     * Returns null when encoding throws.
     */
    public byte[] encodeData(TlvSignal tlvSignal) {
        byte[] data = null;
        try {
            data = TlvCodecUtil.encodeSignal(tlvSignal, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public TlvSignal decode(byte[] data){
        /**
         * 解析
         */
        if (data == null || data.length < TlvAccessHeader.HEADER_LENGTH) {
            return null;
        }

        int readIdx = 0;

        // 12-byte header
        byte[] headerByte = new byte[TlvAccessHeader.HEADER_LENGTH];
        System.arraycopy(data, readIdx, headerByte, 0, headerByte.length);
        readIdx += headerByte.length;
        TlvAccessHeader tlvAccessHeader = null;
        try {
            tlvAccessHeader = TlvCodecUtil.decodeHeader(
                    TlvAccessHeader.class, headerByte, defaultTlvStore);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        }
        // The declared length counts the header itself, so a length of HEADER_LENGTH plus 8 leaves
        // an 8-byte body.
        int dataBodyLength = tlvAccessHeader.getLength() - TlvAccessHeader.HEADER_LENGTH;
        // Input shorter than the declared length is rejected, but bytes past the declared length
        // are ignored.
        if (data.length - headerByte.length < dataBodyLength) {
            MLog.e("error data head : " +DataJsonTranslation.objectToJson(tlvAccessHeader));
            MLog.e("error data : " + ByteTools.bytesToHexString(data));
            return null;
        }
        // A negative body length means the declared length is smaller than the header.
        if (dataBodyLength < 0) {
            return null;
        }
        byte[] dataBody = new byte[dataBodyLength];
        System.arraycopy(data, readIdx, dataBody, 0, dataBody.length);
        readIdx += dataBody.length;

        TlvSignal tlvSignal = null;
        try {
            // If decoding throws, or returns null so that setHeader fails, the exception is
            // printed and null is returned.
            tlvSignal = TlvCodecUtil.decodeTlvSignal(tlvAccessHeader, dataBody, defaultTlvStore);
            tlvSignal.setHeader(tlvAccessHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tlvSignal;
    }
}
