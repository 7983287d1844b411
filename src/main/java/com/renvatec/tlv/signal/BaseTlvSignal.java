/*
 * Holds the version's header on a signal; subclasses declare the body fields, and the codec finds
 * them through reflection.
 */
package com.renvatec.tlv.signal;

import com.renvatec.tlv.Tlvable;

/**
 * What v2 and v1 signals share: the header of their version; the TlvField fields of the protocol
 * subclass are the body.
 */
public class BaseTlvSignal<H extends Tlvable> {

    private H header;

    public H getHeader() {
        return header;
    }

    public void setHeader(H header) {
        this.header = header;
    }
}
