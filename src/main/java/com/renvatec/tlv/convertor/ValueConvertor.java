/*
 * Turns one field value into wire bytes and back, choosing the path from the field's declared
 * class; numbers pass through a long in both directions.
 */
package com.renvatec.tlv.convertor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Converts a value of one field type to its wire bytes and back: numbers big-endian at the width
 * Unsigned.length gives, String as UTF-8, byte[] as it is. Numbers read back zero-extended, then
 * narrowed to the field type.
 */
public class ValueConvertor implements Convertor<Object, byte[]> {

    /**
     * These are exact class matches, so a field declared as primitive int or long is refused by
     * the constructor; fields must use the boxed types.
     */
    private static final List<Class> TYPES = Arrays.asList(
            Byte.class, Short.class, Integer.class, Long.class, String.class, byte[].class);

    private final Class type;

    public ValueConvertor(Class type) {
        if (!TYPES.contains(type)) {
            throw new IllegalArgumentException("not support type:" + type);
        }
        this.type = type;
    }

    @Override
    public byte[] encode(Object data, Unsigned unsigned) {
        if (type == String.class) {
            return ((String) data).getBytes(StandardCharsets.UTF_8);
        }
        if (type == byte[].class) {
            return (byte[]) data;
        }
        // The lowest byte goes last and the value shifts right on each step: 0x1234 at width 2
        // gives 12 34, and bytes above the width are dropped.
        long value = ((Number) data).longValue();
        byte[] bytes = new byte[Unsigned.length(unsigned, type)];
        for (int i = bytes.length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    @Override
    public Object decode(byte[] data) {
        if (type == String.class) {
            return new String(data, StandardCharsets.UTF_8);
        }
        if (type == byte[].class) {
            return data;
        }
        // Each byte is masked to 0..255 before it is shifted in, so 01 02 reads as 258 and an
        // empty array reads as 0.
        long value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        if (type == Byte.class) {
            return (byte) value;
        }
        if (type == Short.class) {
            return (short) value;
        }
        if (type == Integer.class) {
            return (int) value;
        }
        return value;
    }
}
