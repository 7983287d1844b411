/*
 * Converts one field both ways between a source value and its encoded form, using the field's
 * metadata and a TlvStore.
 */
package com.renvatec.tlv.transform;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.meta.TlvFieldMeta;

public interface Transformer<SRC,TARGET> {

    TARGET encode(SRC source, TlvFieldMeta fieldMeta, TlvStore tlvStore)throws Exception;

    SRC decode(TARGET encodeValue, TlvFieldMeta fieldMeta, TlvStore tlvStore)throws Exception;
}
