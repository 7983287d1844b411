/*
 * Exercises the CodecManager singleton through its JNI codec: AMR narrow-band, AMR wide-band and
 * Opus round trips, the result for a missing handle, echo cancellation and voice activity.
 * initCodec must run before any handle is opened, and tearDown releases the singleton so each test
 * starts from its own settings. tone and energy are shared with AudioEngineTest.
 */
package com.norletix.audio.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cloud.audio.CloudCodecJni;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.model.AudioParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecManagerTest {

    /** Sets CodecManager up as impl.VoiceServiceImpl.initComponents does. */
    public static void initCodec(int sampleHz, byte format, int framesPerBuffer, int aecLoopCount) {
        // Edits the singleton's own CodecParam and sets it back, then names the native library and
        // the JNI before init.
        CodecParam codecParam = CodecManager.getInstance().getCodecParam();
        codecParam.sampleSizeInHz = sampleHz;
        codecParam.audioCodeFormat = format;
        codecParam.framesPerBuffer = framesPerBuffer;
        codecParam.aecLoopCount = aecLoopCount;
        CodecManager.getInstance().setCodecParam(codecParam);
        CodecManager.getInstance().setJniSoName("quadatra");
        CodecManager.getInstance().setCodecJni(new CloudCodecJni());
        CodecManager.getInstance().init();
    }

    public static short[] tone(int hz, int amplitude, int sampleHz, int from, int count) {
        short[] pcm = new short[count];
        for (int i = 0; i < count; i++) {
            // from carries the phase across calls: frame f of n samples starts at f·n, so
            // consecutive frames join into one unbroken tone. At 2000 Hz and 8000 Hz, i = 1 gives
            // the full amplitude.
            pcm[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * (from + i) / sampleHz));
        }
        return pcm;
    }

    public static long energy(short[] pcm) {
        long sum = 0;
        for (short s : pcm) {
            // The sum of absolute sample values; {3, -4} gives 7.
            sum += Math.abs(s);
        }
        return sum;
    }

    @After
    public void tearDown() {
        CodecManager.getInstance().release();
    }

    /** Encodes and decodes 30 frames; the decoded tone (after the codec's start-up) keeps its energy. */
    private void roundTrip(int sampleHz, int type, int frames, int frameBytes) {
        CodecManager codec = CodecManager.getInstance();
        codec.openEncodeHandler("me", type, CodecParam.DTX_DISABLE);
        codec.openDecodeHandler("peer", type);
        long in = 0;
        long out = 0;
        for (int f = 0; f < 30; f++) {
            short[] pcm = tone(440, 8000, sampleHz, f * frames, frames);
            byte[] packet = new byte[frames];
            int len = codec.encode("me", pcm.clone(), packet, 0);
            assertTrue("encoded " + len, len > 1);
            if (frameBytes > 0) {
                // The ToC byte gives the frame size that AudioEngine's wide-band path reads.
                assertEquals(frameBytes, len);
                assertEquals(len, type == CodecParam.AUDIO_FORMAT_AMR_WB
                        ? Pcm2AmrRateLevel.getEncodeAudioAmrwbLen(packet, 0) : Pcm2AmrRateLevel.getEncodeAudioLen(packet, 0));
            } else {
                // Opus frames carry their own length in the first byte, which AudioEngineTest
                // relies on to split packets.
                assertEquals(len, packet[0]);
            }
            byte[] frame = new byte[len];
            System.arraycopy(packet, 0, frame, 0, len);
            short[] decoded = new short[frames];
            assertEquals(frames, codec.decode("peer", frame, decoded));
            // The first five frames are left out of both sums so the codec's start-up does not
            // count; the rest must agree within 30%.
            if (f >= 5) {
                in += energy(pcm);
                out += energy(decoded);
            }
        }
        assertTrue("energy in " + in + " out " + out, out > in * 0.7 && out < in * 1.3);
    }

    @Test
    public void amrNarrowBandAt8kRoundTripsAToneInFramesOfPcm2AmrRateLevelSize() {
        initCodec(8000, AudioParam.AUDIO_FORMAT_AMR, 160, 1);
        // The expected AMR frame size is what Pcm2AmrRateLevel reports for the byte given here; it
        // is checked against both the encoder's returned length and each packet's own first byte.
        roundTrip(8000, CodecParam.AUDIO_FORMAT_AMR, 160, Pcm2AmrRateLevel.getEncodeAudioLen(new byte[]{0x3C}, 0));
    }

    @Test
    public void amrWideBandAt16kRoundTripsATone() {
        // The settings use AudioParam's AMR format, while the round trip opens AUDIO_FORMAT_AMR_WB
        // handles at 16 kHz with 320-sample frames.
        initCodec(16000, AudioParam.AUDIO_FORMAT_AMR, 320, 2);
        roundTrip(16000, CodecParam.AUDIO_FORMAT_AMR_WB, 320, Pcm2AmrRateLevel.getEncodeAudioAmrwbLen(new byte[]{0x24}, 0));
    }

    @Test
    public void opusRoundTripsAToneInFramesLedByTheirLength() {
        initCodec(8000, AudioParam.AUDIO_FORMAT_OPUS, 160, 1);
        roundTrip(8000, CodecParam.AUDIO_FORMAT_OPUS, 160, 0);
    }

    @Test
    public void decodingWithoutAnOpenHandleGivesMinusOne() {
        initCodec(8000, AudioParam.AUDIO_FORMAT_OPUS, 160, 1);
        // Neither handle name was opened, so decode and encode both answer -1 instead of a sample
        // or byte count.
        assertEquals(-1, CodecManager.getInstance().decode("nobody", new byte[]{2, 0}, new short[160]));
        assertEquals(-1, CodecManager.getInstance().encode("nobody", new short[160], new byte[160]));
    }

    @Test
    public void echoCancellationWithRenderDataReturnsTheFrameInPlace() {
        initCodec(16000, AudioParam.AUDIO_FORMAT_AMR, 320, 2);
        CodecManager codec = CodecManager.getInstance();
        short[] far = tone(500, 6000, 16000, 0, 320);
        for (int f = 0; f < 20; f++) {
            // The far-end frame is set before each near-end frame is processed, twenty times over,
            // so cancellation always runs with render data present.
            codec.setRenderData(far);
            short[] near = tone(500, 3000, 16000, f * 320, 320);
            short[] out = codec.echoCancellation(near);
            // The result is the very input array, changed in place rather than copied.
            assertSame(near, out);
            assertEquals(320, out.length);
        }
    }

    @Test
    public void voiceActivityTellsAToneFromSilence() {
        initCodec(8000, AudioParam.AUDIO_FORMAT_OPUS, 160, 1);
        assertEquals(1, CodecManager.getInstance().vadActiveVoiceRun(tone(300, 4000, 8000, 0, 160), 8000));
        // A 300 Hz tone gives 1 and all-zero samples give 0.
        assertEquals(0, CodecManager.getInstance().vadActiveVoiceRun(new short[160], 8000));
    }
}
