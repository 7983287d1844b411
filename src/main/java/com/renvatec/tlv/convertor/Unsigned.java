/*
 * Gives the encoded byte width of a field: an explicit unsigned width takes precedence over the
 * width of its Java type.
 */
package com.renvatec.tlv.convertor;

public enum Unsigned {
    NONE, UINT8, UINT16, UINT32;

    public static int length(Unsigned unsigned, Class type) {
        if (unsigned.equals(UINT8)) {
            return 1;
        }
        if (unsigned.equals(UINT16)) {
            return 2;
        }
        if (unsigned.equals(UINT32)) {
            return 4;
        }
        // Only NONE reaches the type checks; for example, NONE on an int field gives 4 bytes,
        // while UINT16 on the same field gives 2, and any other type throws.
        if (Byte.class.isAssignableFrom(type) || type.equals(byte.class)) {
            return 1;
        }
        if (Short.class.isAssignableFrom(type) || type.equals(short.class)) {
            return Short.SIZE /Byte.SIZE;
        }
        if (Integer.class.isAssignableFrom(type) || type.equals(int.class)) {
            return Integer.SIZE /Byte.SIZE;
        }
        if (Long.class.isAssignableFrom(type) || type.equals(long.class)) {
            return Long.SIZE /Byte.SIZE;
        }
        throw new RuntimeException("not support type:" + type);
    }
}
