/*
 * Header-field metadata ordered by its index, so sorting puts the fields in the sequence they
 * occupy in the header bytes.
 */
package com.renvatec.tlv.meta;

import com.renvatec.tlv.convertor.Unsigned;

import java.lang.reflect.Field;

/**
 * One header field, ordered by its index.
 */
public class TlvHeaderFieldMeta extends TlvFieldMeta implements Comparable<TlvHeaderFieldMeta> {

    public TlvHeaderFieldMeta(int index, Field field, Unsigned unsigned) {
        super(index, field, unsigned);
    }

    @Override
    public int compareTo(TlvHeaderFieldMeta other) {
        return Integer.compare(getTag(), other.getTag());
    }
}
