/*
 * DefaultTlvStore reads this annotation at runtime to map a body field to its tag, and the RUNTIME
 * retention is what lets getAnnotation see it.
 */
package com.renvatec.tlv.annotation;

import com.renvatec.tlv.convertor.Unsigned;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A body field of a protocol class: its tag, and for numbers the wire width (NONE: the type's own
 * size). Types: Byte, Short, Integer, Long, String (UTF-8), byte[].
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TlvField {
    /**
     * Keep tags unique across a class and its superclasses, because the store keys body fields by
     * tag.
     */
    int tag();

    Unsigned unsigned() default Unsigned.NONE;
}
