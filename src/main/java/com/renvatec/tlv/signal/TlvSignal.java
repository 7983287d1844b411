package com.renvatec.tlv.signal;

import com.renvatec.tlv.header.TlvAccessHeader;

/**
 * Base of every v2 protocol message (12-byte header).
 */
public class TlvSignal extends BaseTlvSignal<TlvAccessHeader> {
}
