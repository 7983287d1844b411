package com.renvatec.tlv.v1;

/**
 * The v1 store: the same as v2's, keyed by (moduleId, msgCode).
 */
public class DefaultTlvStore extends com.renvatec.tlv.DefaultTlvStore {
}
