package com.renvatec.tlv.v1;

import com.renvatec.tlv.signal.BaseTlvSignal;

/**
 * Base of every v1 protocol message (14-byte header).
 */
public class TlvSignal extends BaseTlvSignal<TlvAccessHeader> {
}
