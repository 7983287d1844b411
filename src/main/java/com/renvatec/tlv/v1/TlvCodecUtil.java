/*
 * v1 entry points that build the 14-byte header and hand framing and body coding to
 * util.TlvCodecUtil, passing the v1 store wherever the shared code expects a TlvStore.
 */
package com.renvatec.tlv.v1;

import android.util.SparseArray;

import com.renvatec.tlv.meta.TlvFieldMeta;

/**
 * The v2 codec (util.TlvCodecUtil) with the 14-byte v1 header; bodies are the same.
 */
public class TlvCodecUtil {

    /**
     * A header with the given module, code and id; the length counts the header alone until
     * encodeSignal sets it.
     */
    public static TlvAccessHeader buildHeader(long msgId, int moduleId, int msgCode) {
        TlvAccessHeader header = new TlvAccessHeader();
        header.setLength(TlvAccessHeader.HEADER_LENGTH);
        header.setModuleId(moduleId);
        header.setMsgCode(msgCode);
        header.setMessageId(msgId);
        header.setVersion(TlvAccessHeader.VERSION_VALUE);
        header.setEncrypted(TlvAccessHeader.ENCRYPT_FLAG);
        return header;
    }

    /**
     * Header with the total length set on it, then the body.
     */
    public static byte[] encodeSignal(TlvSignal signal, DefaultTlvStore store) throws Exception {
        // The body is built first, so its size is known when the header length is set before
        // framing: a 6-byte body gives 20.
        byte[] body = encodeTlvSignal(signal, store.getTlvFieldMeta(signal.getClass()), store);
        signal.getHeader().setLength(TlvAccessHeader.HEADER_LENGTH + body.length);
        // encodeFrame reads the header's fields through the store, so the six v1 fields come out
        // in index order.
        return com.renvatec.tlv.util.TlvCodecUtil.encodeFrame(signal.getHeader(), body, store);
    }

    /**
     * The body alone.
     */
    public static byte[] encodeTlvSignal(TlvSignal signal, SparseArray<TlvFieldMeta> fieldMeta,
            DefaultTlvStore store) throws Exception {
        return com.renvatec.tlv.util.TlvCodecUtil.encodeBody(signal, fieldMeta);
    }

    public static <T> T decodeHeader(Class<T> clazz, byte[] data, DefaultTlvStore store)
            throws IllegalAccessException, InstantiationException {
        // Reads HEADER_LENGTH bytes from the front of data; any longer data leaves the rest
        // untouched.
        return com.renvatec.tlv.util.TlvCodecUtil.decodeHeader(clazz, data, store);
    }

    public static TlvSignal decodeTlvSignal(TlvAccessHeader header, byte[] body,
            DefaultTlvStore store) throws Exception {
        // Unlike v2, the lookup key includes the header's module id, so the same msgCode can map
        // to a different class for each module.
        return decodeTlvSignal(header.getModuleId(), header.getMsgCode(), body, store);
    }

    public static TlvSignal decodeTlvSignal(int moduleId, int msgCode, byte[] body,
            DefaultTlvStore store) throws Exception {
        // The cast throws ClassCastException if the registered class is not a v1 TlvSignal.
        return (TlvSignal) com.renvatec.tlv.util.TlvCodecUtil.decodeBody(moduleId, msgCode, body, store);
    }
}
