/*
 * Checks that each getMixData call sums one frame from every source, clips the result to the short
 * range and leaves out removed sources.
 */
package com.norletix.audio.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ShortAudioData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MixHandlerTest {

    @Test
    public void framesOfEachSourceAreSummedClippedAndARemovedSourceIsLeftOut() {
        AudioParam param = new AudioParam();
        param.framesPerBuffer = 160;
        MixHandler mixer = new MixHandler(param);
        // ten frames each: a full buffer plays at once, without the warm-up delay
        for (int i = 0; i < 10; i++) {
            mixer.addData(new ShortAudioData(frame(20000), "alice"));
            mixer.addData(new ShortAudioData(frame(i == 0 ? -5000 : 20000), "bob"));
        }

        // The first call mixes the first frames: 20000 + (-5000) = 15000.
        assertEquals(15000, mixer.getMixData()[159]);
        // The second frames give 20000 + 20000 = 40000, clipped to 32767.
        assertEquals(32767, mixer.getMixData()[0]);
        mixer.removeData("bob");
        // With bob removed, only alice's third frame remains: 20000.
        assertEquals(20000, mixer.getMixData()[0]);
        mixer.removeAllData();
        // With no sources left the result is null, not a silent frame.
        assertNull(mixer.getMixData());
    }

    private static short[] frame(int value) {
        short[] frame = new short[160];
        Arrays.fill(frame, (short) value);
        return frame;
    }
}
