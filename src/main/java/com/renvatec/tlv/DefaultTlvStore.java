/*
 * Caches what the TLV codec needs for each protocol class: the class for a (moduleId, msgCode)
 * pair, a tag-indexed table of body fields, and an ordered set of header fields. addTypeMetaCache
 * registers a class and builds its body table up front, so getTypeMeta can later find the class
 * for an incoming code. The two meta getters build their result on the first call for a class and
 * return the cached result after that.
 */
package com.renvatec.tlv;

import android.util.SparseArray;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvHeaderField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.meta.TlvHeaderFieldMeta;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the protocol classes by (moduleId, msgCode) from their TlvMsg, and the field metadata of
 * any class, read once from its annotations (superclass fields included).
 */
public class DefaultTlvStore implements TlvStore {

    private final Map<Long, Class> typeMetas = new ConcurrentHashMap<>();
    private final Map<Class, SparseArray<TlvFieldMeta>> fieldMetas = new ConcurrentHashMap<>();
    private final Map<Class, SortedSet<TlvHeaderFieldMeta>> headerFieldMetas =
            new ConcurrentHashMap<>();

    /**
     * Registers a protocol class; throws if it has no TlvMsg or a field of a type not supported.
     */
    public void addTypeMetaCache(Class clazz) {
        TlvMsg tlvMsg = (TlvMsg) clazz.getAnnotation(TlvMsg.class);
        if (tlvMsg == null) {
            throw new IllegalArgumentException("no TlvMsg on " + clazz);
        }
        // Runs before the put, so a class whose fields fail to build throws without ever becoming
        // findable.
        getTlvFieldMeta(clazz);
        // A later class with the same moduleId and msgCode replaces the earlier one.
        typeMetas.put(key(tlvMsg.moduleId(), tlvMsg.msgCode()), clazz);
    }

    @Override
    public Class getTypeMeta(int typeCode, int subCode) {
        // typeCode fills the moduleId slot of key and subCode the msgCode slot; returns null when
        // nothing is registered for the pair.
        return typeMetas.get(key(typeCode, subCode));
    }

    @Override
    public SparseArray<TlvFieldMeta> getTlvFieldMeta(Class clazz) {
        SparseArray<TlvFieldMeta> metas = fieldMetas.get(clazz);
        if (metas == null) {
            metas = new SparseArray<>();
            for (Field field : fields(clazz)) {
                TlvField tlvField = field.getAnnotation(TlvField.class);
                if (tlvField != null) {
                    // Fields are walked subclass first, so a superclass field that reuses a tag
                    // overwrites the subclass entry in the SparseArray.
                    metas.put(tlvField.tag(), new TlvFieldMeta(tlvField.tag(), field, tlvField.unsigned()));
                }
            }
            // The table is cached even when it is empty, so a class without tagged fields is not
            // walked again.
            fieldMetas.put(clazz, metas);
        }
        return metas;
    }

    @Override
    public SortedSet<TlvHeaderFieldMeta> getTlvHeaderFieldMeta(Class clazz) {
        SortedSet<TlvHeaderFieldMeta> metas = headerFieldMetas.get(clazz);
        if (metas == null) {
            // getDeclaredFields gives no fixed order, so the order comes from how
            // TlvHeaderFieldMeta compares. An entry that compares equal to one already present is
            // dropped, which keeps the subclass field.
            metas = new TreeSet<>();
            for (Field field : fields(clazz)) {
                TlvHeaderField headerField = field.getAnnotation(TlvHeaderField.class);
                if (headerField != null) {
                    metas.add(new TlvHeaderFieldMeta(headerField.index(), field, headerField.unsigned()));
                }
            }
            headerFieldMetas.put(clazz, metas);
        }
        return metas;
    }

    private static long key(int moduleId, int msgCode) {
        // Puts the module in the high 32 bits and the code in the low 32; the mask stops a
        // negative msgCode from sign-extending over the module bits. Example: key(2, 4104) =
        // 8589934592 + 4104 = 8589938696.
        return ((long) moduleId << 32) | (msgCode & 0xFFFFFFFFL);
    }

    private static List<Field> fields(Class clazz) {
        List<Field> fields = new ArrayList<>();
        // Stops at Object, or at null for an interface, and gathers private and static fields from
        // every level; only annotated fields are used later.
        for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                fields.add(field);
            }
        }
        return fields;
    }
}
