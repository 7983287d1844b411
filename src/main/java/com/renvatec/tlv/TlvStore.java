/*
 * Metadata lookup used by the codec: resolves a type and sub code to a class, field metadata keyed
 * by int, and header field metadata in sorted order.
 */
package com.renvatec.tlv;

import android.util.SparseArray;

import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.meta.TlvHeaderFieldMeta;

import java.util.SortedSet;

public interface TlvStore {
    /**
     * 类型的Meta
     */
    Class getTypeMeta(int typeCode, int subCode);

    /**
     * 获取字段的Meta
     */
    SparseArray<TlvFieldMeta> getTlvFieldMeta(Class clazz);

    /**
     * 有顺序的
     */
    SortedSet<TlvHeaderFieldMeta> getTlvHeaderFieldMeta(Class clazz);
}
