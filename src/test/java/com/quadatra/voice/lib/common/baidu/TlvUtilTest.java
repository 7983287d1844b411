/*
 * Builds one byte stream holding three whole TlvUtil frames (parameter upload, data upload,
 * finish), followed by a fourth frame cut short by one byte. It checks that decode returns the
 * complete frames in order and silently drops the cut one.
 */
package com.quadatra.voice.lib.common.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TlvUtilTest {

    @Test
    public void framesDecodeInOrderAndAnIncompleteTailIsDropped() throws Exception {
        // Pins the Robolectric SDK level to 35, so the test fails when run under any other
        // emulated API level.
        assertEquals(35, Build.VERSION.SDK_INT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TlvUtil.paramUpload("{\"rate\":8000}"));
        // The test expects "ab" back, so only the first 2 of the 4 bytes end up in this frame.
        out.write(TlvUtil.dataUpload(new byte[]{'a', 'b', 'c', 'd'}, 2));
        out.write(TlvUtil.dataFinish());
        byte[] partial = TlvUtil.paramUpload("cut");
        // Writing all but the last byte leaves an incomplete tail, which decode must ignore rather
        // than return as a fourth result.
        out.write(partial, 0, partial.length - 1);

        List<TlvUtil.Result> results = TlvUtil.decode(out.toByteArray());

        assertEquals(3, results.size());
        assertEquals(TlvUtil.TYPE_UPLOAD_PARAM, results.get(0).type);
        assertEquals("{\"rate\":8000}", results.get(0).result);
        assertEquals("ab", results.get(1).result);
        assertEquals(TlvUtil.TYPE_UPLOAD_FINISH, results.get(2).type);
        assertNull(results.get(2).result);
    }
}
