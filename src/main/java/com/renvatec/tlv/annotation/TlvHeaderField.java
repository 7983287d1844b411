/*
 * DefaultTlvStore reads this annotation to gather a class's header fields into an ordered set.
 */
package com.renvatec.tlv.annotation;

import com.renvatec.tlv.convertor.Unsigned;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A header field: its place among the header fields (ascending index) and its wire width.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TlvHeaderField {
    int index();

    /**
     * Has no default, unlike TlvField, so every header field must state its width.
     */
    Unsigned unsigned();
}
