/*
 * Binds one reflected field to its tag and width, and moves its value between an object and wire
 * bytes through a ValueConvertor built for the field's class.
 */
package com.renvatec.tlv.meta;

import com.renvatec.tlv.convertor.Unsigned;
import com.renvatec.tlv.convertor.ValueConvertor;

import java.lang.reflect.Field;

/**
 * One annotated field: its tag (a body field's tag, a header field's index), width and the
 * convertor for its type.
 */
public class TlvFieldMeta {

    private final int tag;
    private final Field field;
    private final Unsigned unsigned;
    private final ValueConvertor convertor;

    public TlvFieldMeta(int tag, Field field, Unsigned unsigned) {
        this.tag = tag;
        this.field = field;
        this.unsigned = unsigned;
        // Built eagerly, so a field of an unsupported class fails when its metadata is created
        // rather than at its first encode.
        this.convertor = new ValueConvertor(field.getType());
        // Lets read and write reach private fields.
        field.setAccessible(true);
    }

    public int getTag() {
        return tag;
    }

    /**
     * Wire width of a number field.
     */
    public int getLength() {
        return Unsigned.length(unsigned, field.getType());
    }

    /**
     * The field's value of owner as wire bytes, or null when the field is null.
     */
    public byte[] read(Object owner) throws IllegalAccessException {
        // A null field comes back as null; encodeBody skips such fields and encodeFrame writes
        // getLength zero bytes in their place.
        Object value = field.get(owner);
        return value == null ? null : convertor.encode(value, unsigned);
    }

    /**
     * Sets the field of owner from wire bytes.
     */
    public void write(Object owner, byte[] data) throws IllegalAccessException {
        field.set(owner, convertor.decode(data));
    }
}
