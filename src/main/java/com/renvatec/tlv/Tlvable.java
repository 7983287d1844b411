package com.renvatec.tlv;

/**
 * Marks a header class whose fields the codec reads and writes through their TlvHeaderField
 * annotations.
 */
public interface Tlvable {
}
