/*
 * Runs AudioEngine end to end with the test speaker and microphone installed: packets of
 * Opus-encoded tone are pushed in for playback, and a recorded tone is captured as encoded
 * packets. Playback is judged by the exact number of samples written and by energy against the
 * tones that went in, since decoded waveforms differ from their input. setUp configures
 * CodecManager before it creates the engine, and tearDown stops the engine before releasing the
 * codec.
 */
package com.quadatra.voice.lib.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.lib.commonlib.CommonLib;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.CodecManagerTest;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.host.Microphone;
import standin.host.Speaker;

/** AudioEngine set up as impl.VoiceServiceImpl does: Opus (format 0) at 8 kHz, 160 frames. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

    private AudioEngine engine;
    private AudioParam param;

    @Before
    public void setUp() {
        // CommonLib is initialised with the application first, and Speaker.clear runs before every
        // test so that the exact sample counts below refer to this test alone.
        CommonLib.getInstance().init(RuntimeEnvironment.getApplication());
        Speaker.install();
        Speaker.clear();
        Microphone.install();
        // The codec singleton is set up before the engine is created and started.
        CodecManagerTest.initCodec(8000, AudioParam.AUDIO_FORMAT_OPUS, 160, 1);
        param = new AudioParam();
        param.audioCodeFormat = AudioParam.AUDIO_FORMAT_OPUS;
        param.sampleSizeInHz = 8000;
        param.aecLoopCount = 1;
        param.framesPerBuffer = 160;
        engine = AudioEngine.create().setParam(param);
        engine.start();
    }

    @After
    public void tearDown() {
        engine.stop();
        CodecManager.getInstance().release();
    }

    /** One packet of codeNum Opus frames of a tone, as the sending side's AudioEngine builds it. */
    private ByteAudioData packet(String context, long timeStamp, int hz, int amplitude, long[] energy) {
        return packet(context, timeStamp, param.codeNum, hz, amplitude, energy);
    }

    private ByteAudioData packet(String context, long timeStamp, int frames, int hz, int amplitude, long[] energy) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each sender encodes under its own handle name, send-context, apart from the engine's
        // handles.
        CodecManager.getInstance().openEncodeHandler("send-" + context, CodecParam.AUDIO_FORMAT_OPUS, CodecParam.DTX_DISABLE);
        for (int f = 0; f < frames; f++) {
            // The frame start (timeStamp·5 + f)·160 assumes five frames per packet, so timestamp 2
            // starts at sample 1600 and the tone runs on across packets.
            short[] pcm = CodecManagerTest.tone(hz, amplitude, 8000, (int) (timeStamp * 5 + f) * 160, 160);
            // The tone's input energy is added to energy[0], the caller's running total.
            energy[0] += CodecManagerTest.energy(pcm);
            byte[] frame = new byte[160];
            // Only the encoded length of each frame is appended; the length byte at the head of
            // each Opus frame lets the receiver split the packet.
            out.write(frame, 0, CodecManager.getInstance().encode("send-" + context, pcm, frame, 0));
        }
        ByteAudioData data = new ByteAudioData();
        data.setContext(context);
        data.setData(out.toByteArray());
        data.setTimeStamp(timeStamp);
        data.setSampleRate(8000);
        data.setVoiceEncodeType(AudioParam.AUDIO_FORMAT_OPUS);
        return data;
    }

    @Test
    public void pushedPacketsOfAnEnabledContextArePlayedMixedAndADisabledContextsAreDropped() throws Exception {
        long[] alice = new long[1];
        long[] bob = new long[1];
        // bob is disabled before any of its packets arrive, and its tone is louder and higher than
        // alice's.
        engine.disableContext("bob");
        engine.getPlayer().start();
        for (long ts = 1; ts <= 6; ts++) {
            engine.pushData(packet("bob", ts, 1000, 12000, bob));
            engine.pushData(packet("alice", ts, 400, 4000, alice));
        }
        long deadline = System.currentTimeMillis() + 5000;
        // Six packets of five 160-sample frames are 6 × 800 = 4800 samples; the wait ends there or
        // after five seconds.
        while (Speaker.samplesWritten() < 6 * 800 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        engine.getPlayer().stop();

        assertEquals(6 * 800, Speaker.samplesWritten());
        // Played energy within 30% of alice's input alone shows that bob's 12000-amplitude tone
        // was dropped.
        long played = Speaker.energy();
        assertTrue("alice " + alice[0] + " played " + played, played > alice[0] * 0.7 && played < alice[0] * 1.3);
    }

    @Test
    public void eachPassIsMixedAtItsLongestPacketAndAnUnknownEncodeTypeAddsNothing() throws Exception {
        long[] alice = new long[1];
        for (long ts = 1; ts <= 6; ts++) {
            // alice's first packet holds one frame, the others codeNum; erin's type is not decoded
            engine.pushData(packet("alice", ts, ts == 1 ? 1 : param.codeNum, 400, 4000, alice));
            ByteAudioData unknown = packet("erin", ts, 1, 700, 8000, new long[1]);
            // For the final energy check to match alice alone, erin's 8000-amplitude packets must
            // add no sound.
            unknown.setVoiceEncodeType((byte) 2);
            engine.pushData(unknown);
        }
        // once bufferMs has passed, every sender's buffer hands out one packet a pass
        Thread.sleep(600);
        engine.getPlayer().start();
        long deadline = System.currentTimeMillis() + 5000;
        // The expected total is 160 samples from the one-frame first pass plus five passes of 800,
        // which is 4160.
        while (Speaker.samplesWritten() < 160 + 5 * 800 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        engine.getPlayer().stop();

        assertEquals(160 + 5 * 800, Speaker.samplesWritten());
        long played = Speaker.energy();
        assertTrue("alice " + alice[0] + " played " + played, played > alice[0] * 0.7 && played < alice[0] * 1.3);
    }

    @Test
    public void recordingWithBluetoothAudioUsesCommunicationModeAndStopReleasesSco() throws Exception {
        AudioManager manager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // With A2DP on, recording is expected to switch to Bluetooth SCO and communication mode.
        manager.setBluetoothA2dpOn(true);
        engine.getRecorder().start();
        long deadline = System.currentTimeMillis() + 5000;
        // SCO may turn on after start returns, so the test polls for up to five seconds.
        while (!manager.isBluetoothScoOn() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(manager.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());

        engine.getRecorder().stop();
        // Checked right after stop, so stop must turn SCO off and restore normal mode before it
        // returns.
        assertFalse(manager.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
    }

    @Test
    public void recordedToneLeavesAsEncodedPacketsThatDecodeBackToIt() throws Exception {
        LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();
        engine.setDataCallback((type, data, level) -> {
            // Only non-silent byte packets are kept, cloned so that later reuse of the array
            // cannot alter them.
            if (type == AudioConstants.TYPE_BYTE_AUDIO_DATA && level > 0) {
                packets.add(((ByteAudioData) data).getData().clone());
            }
        });
        Microphone.playTone(400, 6000);
        engine.getRecorder().start();
        byte[][] got = new byte[3][];
        for (int i = 0; i < got.length; i++) {
            got[i] = packets.poll(5, TimeUnit.SECONDS);
        }
        engine.getRecorder().stop();

        CodecManager.getInstance().openDecodeHandler("check", CodecParam.AUDIO_FORMAT_OPUS);
        long decoded = 0;
        for (byte[] p : got) {
            // Each frame's first byte is its length, so pos jumps from frame to frame: a 40-byte
            // frame at 0 puts the next one at 40.
            for (int pos = 0; pos < p.length; pos += p[pos]) {
                byte[] frame = new byte[p[pos]];
                System.arraycopy(p, pos, frame, 0, frame.length);
                short[] pcm = new short[160];
                // Every frame must decode to a full 160 samples.
                assertEquals(160, CodecManager.getInstance().decode("check", frame, pcm));
                decoded += CodecManagerTest.energy(pcm);
            }
        }
        // A 6000 tone averages about 3820 per sample; echo cancellation, noise suppression and AGC
        // reshape a steady tone, so this checks that the tone, not silence, came through.
        long perSample = decoded / (got.length * param.codeNum * 160);
        // 3820 is 2/π × 6000, the mean absolute value of a sine; the divisor assumes each packet
        // holds codeNum frames of 160 samples.
        assertTrue("mean " + perSample, perSample > 1000);
    }
}
