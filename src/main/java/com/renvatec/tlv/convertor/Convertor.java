/*
 * Two-way conversion between a value and its encoded form; encode also takes the unsigned width.
 */
package com.renvatec.tlv.convertor;

public interface Convertor<SRC, TARGET> {
    /**
     * 编码
     */
    TARGET encode(SRC data, Unsigned unsigned);

    /**
     * 解码
     */
    SRC decode(TARGET data);
}
