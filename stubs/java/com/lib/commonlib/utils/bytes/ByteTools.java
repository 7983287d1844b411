// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.utils.bytes;

/**
 * Byte helpers.
 */
public class ByteTools {

    /** Lower-case hex of the bytes, two digits each; null for null. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
