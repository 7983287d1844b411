/*
 * Runtime-visible class annotation read through reflection: msgCode must always be given, while
 * msgType and moduleId fall back to 0 when left out.
 */
package com.renvatec.tlv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a protocol class: the message code (and module, v1) it is decoded by, and the header
 * message type its builder sets.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TlvMsg {
    int msgCode();

    int msgType() default 0;

    int moduleId() default 0;
}
