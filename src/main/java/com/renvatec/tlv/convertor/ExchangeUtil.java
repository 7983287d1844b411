/*
 * Formats bytes as lowercase two-digit hex pairs separated by single spaces; null or empty input
 * gives null.
 */
package com.renvatec.tlv.convertor;

public class ExchangeUtil {

    /**
     * 字节数组转16进制字符串
     *
     * @param src byte[] 需要转换的字节数组
     * @return String 十六进制字符串
     */

    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length == 0) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer("");
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF keeps a negative byte positive, so -1 prints as "ff" rather than
            // "ffffffff".
            String hv = Integer.toHexString(src[i] & 0xFF);
            // Single-digit values are padded, so 0x0a prints as "0a".
            if (hv.length() < 2) {
                stringBuffer.append(0);
            }
            stringBuffer.append(hv);
            if (i < src.length - 1) {
                stringBuffer.append(" "); //空格分隔
            }
        }
        return stringBuffer.toString();
    }

}
