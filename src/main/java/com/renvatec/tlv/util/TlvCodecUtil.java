/*
 * Serialises signals through reflected field metadata from a TlvStore. encodeSignal builds the
 * body first, stamps its size into the header, then has encodeFrame write the header fields and
 * append the body. Decoding runs in two calls: decodeHeader fills a header from the leading bytes,
 * then decodeBody looks up the class for the message code, instantiates it and assigns each
 * tag-matched value. Both directions rely on ValueConvertor for the byte layout of every value.
 */
package com.renvatec.tlv.util;

import android.util.SparseArray;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.convertor.Unsigned;
import com.renvatec.tlv.convertor.ValueConvertor;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.meta.TlvHeaderFieldMeta;
import com.renvatec.tlv.signal.TlvSignal;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;

/**
 * Encodes signals to bytes and back. Header: its TlvHeaderField fields in index order, each at its
 * width, big-endian. Body: each non-null TlvField field in tag order as tag (UINT16), value length
 * (UINT16), value. Fields of unknown tags are skipped when decoding. The v1 codec shares all but
 * the header.
 */
public class TlvCodecUtil {

    /**
     * One shared convertor for the 2-byte tag and length prefixes; Integer keeps the decoded range
     * 0..65535 positive.
     */
    private static final ValueConvertor UINT16 = new ValueConvertor(Integer.class);
    /**
     * The largest value length that the 2-byte length prefix can hold.
     */
    private static final int MAX_VALUE_LENGTH = 0xFFFF;

    /**
     * A business-type header (msgType 0) with the given code and id; the length counts the header
     * alone until encodeSignal sets it. v2 headers carry no module id.
     */
    public static TlvAccessHeader buildHeader(long msgId, int moduleId, int msgCode) {
        TlvAccessHeader header = new TlvAccessHeader();
        header.setMsgType(TlvAccessHeader.TYPE_BUSSINESS);
        header.setServiceId(TlvAccessHeader.SERVICE_ID);
        header.setMsgCode(msgCode);
        header.setVersion(TlvAccessHeader.VERSION_VALUE);
        header.setEncrypted(TlvAccessHeader.ENCRYPT_FLAG);
        header.setLength(TlvAccessHeader.HEADER_LENGTH);
        header.setMsgId(msgId);
        return header;
    }

    /**
     * Header with the total length set on it, then the body.
     */
    public static byte[] encodeSignal(TlvSignal signal, TlvStore store) throws Exception {
        // The body goes first because the header's length needs its size: a 10-byte body under the
        // 12-byte v2 header gives 22.
        byte[] body = encodeBody(signal, store.getTlvFieldMeta(signal.getClass()));
        signal.getHeader().setLength(TlvAccessHeader.HEADER_LENGTH + body.length);
        return encodeFrame(signal.getHeader(), body, store);
    }

    /**
     * The header's fields followed by the body.
     */
    public static byte[] encodeFrame(Object header, byte[] body, TlvStore store)
            throws IllegalAccessException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header's own fields are written back to back, with no tags, in the order the store
        // lists them.
        for (TlvHeaderFieldMeta meta : store.getTlvHeaderFieldMeta(header.getClass())) {
            byte[] value = meta.read(header);
            if (value == null) {
                // A null header field still takes its full width as zero bytes, so the later
                // fields keep their offsets.
                value = new byte[meta.getLength()];
            }
            out.write(value, 0, value.length);
        }
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    public static byte[] encodeBody(Object signal, SparseArray<TlvFieldMeta> fieldMeta)
            throws IllegalAccessException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SparseArray iterates in ascending key order, so entries come out sorted by tag whatever
        // the order of the field declarations.
        for (int i = 0; i < fieldMeta.size(); i++) {
            TlvFieldMeta meta = fieldMeta.valueAt(i);
            byte[] value = meta.read(signal);
            if (value == null) {
                continue;
            }
            if (value.length > MAX_VALUE_LENGTH) {
                throw new IllegalArgumentException("value of tag " + meta.getTag() + " too long");
            }
            // Each entry is tag, length, value: tag 3 with a 5-byte value writes 00 03 00 05
            // followed by the 5 bytes.
            out.write(UINT16.encode(meta.getTag(), Unsigned.UINT16), 0, 2);
            out.write(UINT16.encode(value.length, Unsigned.UINT16), 0, 2);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("deprecation")
    public static <T> T decodeHeader(Class<T> clazz, byte[] data, TlvStore store)
            throws IllegalAccessException, InstantiationException {
        // Needs an accessible no-argument constructor on the header class.
        T header = clazz.newInstance();
        int index = 0;
        for (TlvHeaderFieldMeta meta : store.getTlvHeaderFieldMeta(clazz)) {
            // Each field takes getLength bytes from the running offset; bytes past the last field
            // are ignored, and too few bytes throw from slice.
            meta.write(header, slice(data, index, meta.getLength()));
            index += meta.getLength();
        }
        return header;
    }

    public static TlvSignal decodeTlvSignal(TlvAccessHeader header, byte[] body, TlvStore store)
            throws Exception {
        // v2 headers carry no module, so every v2 class is looked up under MODULEID_ALL.
        return (TlvSignal) decodeBody(TlvAccessHeader.MODULEID_ALL, header.getMsgCode(), body, store);
    }

    /**
     * A new instance of the class registered for (moduleId, msgCode) with the body's fields set;
     * throws for an unregistered code or a field running past the body.
     */
    public static Object decodeBody(int moduleId, int msgCode, byte[] body, TlvStore store)
            throws Exception {
        Class clazz = store.getTypeMeta(moduleId, msgCode);
        if (clazz == null) {
            throw new IllegalArgumentException("no type for module " + moduleId + " code " + msgCode);
        }
        // getDeclaredConstructor with setAccessible also accepts a private no-argument
        // constructor; a class without one throws.
        Constructor constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object signal = constructor.newInstance();
        SparseArray<TlvFieldMeta> fieldMeta = store.getTlvFieldMeta(clazz);
        int index = 0;
        // Fields the body does not contain keep whatever value the constructor gave them.
        while (index < body.length) {
            int tag = (Integer) UINT16.decode(slice(body, index, 2));
            int length = (Integer) UINT16.decode(slice(body, index + 2, 2));
            byte[] value = slice(body, index + 4, length);
            // The offset moves past the entry even when its tag is unknown, so skipping stays
            // aligned: 00 07 00 02 AA BB with no tag 7 moves index from 0 to 6 and sets nothing.
            index += 4 + length;
            TlvFieldMeta meta = fieldMeta.get(tag);
            if (meta != null) {
                meta.write(signal, value);
            }
        }
        return signal;
    }

    private static byte[] slice(byte[] data, int from, int length) {
        // A prefix or value that would run past the array, such as a 3-byte tail, throws instead
        // of being read short.
        if (from + length > data.length) {
            throw new IllegalArgumentException("field past the end of " + data.length + " bytes");
        }
        byte[] part = new byte[length];
        System.arraycopy(data, from, part, 0, length);
        return part;
    }
}
