/*
 * Round-trips an annotated message through TlvManager, the v2 codec, and through TlvManagerV1,
 * covering every field type at its limits. Each test first registers the same two message classes,
 * then encodes, checks the length in the header and decodes again. Malformed or unregistered input
 * must decode to null rather than throw. Header message ids must grow by one per buildHeader call.
 */
package com.renvatec.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.convertor.Unsigned;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;
import com.renvatec.tlv.v1.TlvManagerV1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TlvManagerTest {

    /**
     * The v2 message: code 200 with the UDP message type and one field per supported type; tag 8
     * is never set, so decoding must keep it null.
     */
    @TlvMsg(msgCode = 200, msgType = TlvAccessHeader.TYPE_UDP_MESSAGE)
    public static class V2Msg extends TlvSignal {
        @TlvField(tag = 1) private Byte b;
        @TlvField(tag = 2) private Short s;
        /**
         * An unsigned 16-bit value held in an Integer, so 65535 round-trips unchanged.
         */
        @TlvField(tag = 3, unsigned = Unsigned.UINT16) private Integer u16;
        @TlvField(tag = 4) private Integer i;
        @TlvField(tag = 5) private Long l;
        @TlvField(tag = 6) private String text;
        @TlvField(tag = 7) private byte[] data;
        @TlvField(tag = 8) private String unset;
    }

    @TlvMsg(moduleId = 3, msgCode = 300)
    public static class V1Msg extends com.renvatec.tlv.v1.TlvSignal {
        @TlvField(tag = 1) private Byte b;
        @TlvField(tag = 2) private Short s;
        /**
         * An unsigned 32-bit value held in a Long, so 4294967295 round-trips unchanged.
         */
        @TlvField(tag = 3, unsigned = Unsigned.UINT32) private Long u32;
        @TlvField(tag = 4) private Integer i;
        @TlvField(tag = 5) private Long l;
        @TlvField(tag = 6) private String text;
        @TlvField(tag = 7) private byte[] data;
    }

    /** Both managers register only on their first call: every test registers this one list. */
    private static final List<Class> TYPES = Arrays.asList(V2Msg.class, V1Msg.class);

    private final TlvManager v2 = TlvManager.getInstance();
    private final TlvManagerV1 v1 = TlvManagerV1.getInstance();

    @Before
    public void register() {
        v2.addTypeMetaCache(TYPES);
        v1.addTypeMetaCache(TYPES);
    }

    @Test
    public void v2RoundTripsEveryFieldType() {
        V2Msg msg = new V2Msg();
        msg.setHeader(v2.buildHeader(200));
        // Sets the UDP type on the header as well, so the decoded header's type can be checked.
        msg.getHeader().setMsgType(TlvAccessHeader.TYPE_UDP_MESSAGE);
        msg.b = -7;
        msg.s = -30000;
        msg.u16 = 65535;
        msg.i = Integer.MIN_VALUE;
        msg.l = Long.MAX_VALUE;
        // Multi-byte characters check that the string length is counted in encoded bytes, not
        // chars.
        msg.text = "h\u00e9llo \u4e16\u754c";
        msg.data = new byte[] {0, -1, 127, -128};

        byte[] bytes = v2.encodeData(msg);
        // The length covers the whole encoding, header included, and is stored big-endian in bytes
        // 6 and 7: a 300-byte message has 0x01 and 0x2C there.
        assertEquals(bytes.length, (int) msg.getHeader().getLength());
        assertEquals(bytes.length, ((bytes[6] & 0xFF) << 8) | (bytes[7] & 0xFF));

        V2Msg back = (V2Msg) v2.decode(bytes);
        assertEquals(200, (int) back.getHeader().getMsgCode());
        assertEquals(msg.getHeader().getMsgId(), back.getHeader().getMsgId());
        assertEquals(TlvAccessHeader.TYPE_UDP_MESSAGE, (byte) back.getHeader().getMsgType());
        assertEquals(msg.b, back.b);
        assertEquals(msg.s, back.s);
        assertEquals(msg.u16, back.u16);
        assertEquals(msg.i, back.i);
        assertEquals(msg.l, back.l);
        assertEquals(msg.text, back.text);
        assertArrayEquals(msg.data, back.data);
        // A field that was never set is left out of the encoding, so it stays null after decoding.
        assertNull(back.unset);
    }

    @Test
    public void v1RoundTripsEveryFieldTypeWithAndWithoutHeader() {
        V1Msg msg = new V1Msg();
        msg.setHeader(v1.buildHeader(300, 3));
        msg.b = Byte.MIN_VALUE;
        msg.s = Short.MAX_VALUE;
        msg.u32 = 4294967295L;
        msg.i = -1;
        msg.l = Long.MIN_VALUE;
        // An empty string must come back as "", not null.
        msg.text = "";
        // A 300-byte array is longer than 255, and its last byte is set to 9 so a truncated copy
        // would fail the check.
        msg.data = new byte[300];
        msg.data[299] = 9;

        byte[] bytes = v1.encodeData(msg);
        assertEquals(bytes.length, (int) msg.getHeader().getLength());
        // Bytes 0 and 1 are both 0, because their OR is 0, and the length sits big-endian in bytes
        // 2 and 3.
        assertEquals(0, bytes[0] | bytes[1]);
        assertEquals(bytes.length, ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF));

        V1Msg back = (V1Msg) v1.decode(bytes);
        assertEquals(300, (int) back.getHeader().getMsgCode());
        assertEquals(msg.getHeader().getMessageId(), back.getHeader().getMessageId());
        // Decodes from the module id, the message code and the bare body, with no header, and must
        // yield the same fields.
        V1Msg bodyOnly = (V1Msg) v1.decode(3, 300, v1.encodeTlvSignalBody(msg));
        for (V1Msg m : new V1Msg[] {back, bodyOnly}) {
            assertEquals(msg.b, m.b);
            assertEquals(msg.s, m.s);
            assertEquals(msg.u32, m.u32);
            assertEquals(msg.i, m.i);
            assertEquals(msg.l, m.l);
            assertEquals(msg.text, m.text);
            assertArrayEquals(msg.data, m.data);
        }
    }

    @Test
    public void v2DecodeRejectsBadInput() {
        V2Msg msg = new V2Msg();
        msg.setHeader(v2.buildHeader(200));
        msg.text = "abc";
        byte[] good = v2.encodeData(msg);

        // Rejected: the message cut to 11 bytes, the message one byte short, and a header length
        // of 11 that disagrees with the real size.
        assertNull(v2.decode(Arrays.copyOf(good, 11)));
        assertNull(v2.decode(Arrays.copyOf(good, good.length - 1)));
        byte[] shortLength = good.clone();
        shortLength[7] = 11;
        assertNull(v2.decode(shortLength));
        byte[] fieldPastBody = good.clone();
        // Byte 15 set to 4 makes a field's length run past the end of the body.
        fieldPastBody[15] = 4;
        assertNull(v2.decode(fieldPastBody));
        // Code 201 is not registered, so the decoder has no class for it.
        msg.setHeader(v2.buildHeader(201));
        assertNull(v2.decode(v2.encodeData(msg)));
    }

    @Test
    public void v1DecodeRejectsBadInput() {
        V1Msg msg = new V1Msg();
        msg.setHeader(v1.buildHeader(300, 3));
        msg.text = "abc";
        byte[] good = v1.encodeData(msg);

        // The same checks for v1: 13 bytes only, one byte short, and a header length of 13.
        assertNull(v1.decode(Arrays.copyOf(good, 13)));
        assertNull(v1.decode(Arrays.copyOf(good, good.length - 1)));
        byte[] shortLength = good.clone();
        shortLength[3] = 13;
        assertNull(v1.decode(shortLength));
        // Module 4 with code 300 is not a registered pair, and neither is module 3 with code 301,
        // even with an empty body.
        msg.setHeader(v1.buildHeader(300, 4));
        assertNull(v1.decode(v1.encodeData(msg)));
        assertNull(v1.decode(3, 301, new byte[0]));
    }

    @Test
    public void buildHeaderNumbersMessagesOneAfterAnother() {
        // Consecutive headers from either manager get message ids exactly one apart.
        TlvAccessHeader first = v2.buildHeader(1);
        assertEquals(first.getMsgId() + 1, (long) v2.buildHeader(1).getMsgId());
        com.renvatec.tlv.v1.TlvAccessHeader firstV1 = v1.buildHeader(1, 2);
        assertEquals(firstV1.getMessageId() + 1, (long) v1.buildHeader(1, 2).getMessageId());
    }
}
