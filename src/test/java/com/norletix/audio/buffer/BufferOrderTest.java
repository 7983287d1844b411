/*
 * Feeds packets to each buffer implementation out of order, then drains them with repeated getData
 * calls and checks that the timestamps come out ascending. Further checks cover a three-packet
 * stream below the minimum size, both while it is fresh and after bufferMs has passed, and the
 * order of the decode cache.
 */
package com.norletix.audio.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloud.audio.CloudJitterBuffer;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Packets put in out of order come back in timestamp order; a stream's short tail still leaves. */
@RunWith(RobolectricTestRunner.class)
public class BufferOrderTest {

    /**
     * Arrival order rather than send order; each timestamp is used exactly once.
     */
    private static final long[] ARRIVAL = {3, 1, 2, 5, 4};

    private static ByteAudioData packet(long timeStamp, int size) {
        ByteAudioData data = new ByteAudioData();
        byte[] bytes = new byte[size];
        // Every byte equals the timestamp, so the first byte of a returned packet tells which
        // packet it is.
        Arrays.fill(bytes, (byte) timeStamp);
        data.setData(bytes);
        data.setContext("alice");
        data.setTimeStamp(timeStamp);
        return data;
    }

    @Test
    public void nativeJitterBufferHandsBackFramesInTimestampOrder() {
        // The app loads the native library through CodecManager.init before any buffer is used.
        System.loadLibrary("quadatra");
        AudioJitterBufferImpl buffer = new AudioJitterBufferImpl(new CloudJitterBuffer());
        buffer.init();
        buffer.addBuffer("alice");
        for (long ts : ARRIVAL) {
            // Packets are 320 bytes, the size the assertions expect back unchanged.
            buffer.addData(packet(ts, 320));
        }
        List<Integer> got = new ArrayList<Integer>();
        // Ten calls are more than the five packets need, so the extra calls must return empty
        // lists rather than repeats.
        for (int i = 0; i < 10; i++) {
            for (ByteAudioData data : buffer.getData()) {
                assertEquals("alice", data.getContext());
                assertEquals(320, data.getData().length);
                got.add((int) data.getData()[0]);
            }
        }
        buffer.release();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), got);
    }

    @Test
    public void javaBufferDecodesThroughItsTransformInTimestampOrder() {
        AudioBufferJavaImpl buffer = new AudioBufferJavaImpl();
        // Stands for a decoder: every packet becomes one 160-sample frame of its first byte.
        buffer.setAudioDataTransform(new AudioDataTransform<ByteAudioData, short[]>() {
            @Override
            public int transform(ByteAudioData input, short[] output) {
                // Fills the whole 160-sample output with the packet's marker byte, so sample 159
                // equals the timestamp.
                Arrays.fill(output, 0, 160, input.getData()[0]);
                return 160;
            }
        });
        buffer.init();
        buffer.addBuffer("alice");
        for (long ts : ARRIVAL) {
            buffer.addData(packet(ts, 20));
        }
        List<Long> got = new ArrayList<Long>();
        for (int i = 0; i < 10; i++) {
            for (AudioData data : buffer.getData()) {
                short[] pcm = ((ShortAudioData) data).getData();
                assertEquals(160, pcm.length);
                assertEquals(data.getTimeStamp(), pcm[159]);
                got.add(data.getTimeStamp());
                // Each frame is passed back to the buffer through cache once it has been checked,
                // before the next call.
                buffer.cache(data);
            }
        }
        buffer.release();
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), got);
    }

    @Test
    public void shortStreamWaitsForMinSizeWhileLiveAndItsTailLeavesOnceQuiet() throws Exception {
        // AudioEngine's default buffer, and the v1 service's: 8 kHz frames (minSize 5, bufferMs 500)
        AudioJitterBufferJavaImpl sorted = new AudioJitterBufferJavaImpl();
        AudioBufferJavaImplNew fifo = new AudioBufferJavaImplNew();
        for (IAudioBuffer<ByteAudioData, List<ByteAudioData>, ByteAudioData> buffer : Arrays.asList(sorted, fifo)) {
            buffer.init();
            buffer.addBuffer("alice");
            for (long ts = 1; ts <= 3; ts++) {
                ByteAudioData data = packet(ts, 20);
                data.setSampleRate(8000);
                buffer.addData(data);
            }
        }
        // Three packets are below minSize 5, so while the stream is still fresh neither buffer
        // releases anything.
        assertTrue(sorted.getData().isEmpty());
        assertTrue(fifo.getData().isEmpty());
        // 600 ms is past the 500 ms bufferMs, after which the short tail may leave.
        Thread.sleep(600);
        for (IAudioBuffer<ByteAudioData, List<ByteAudioData>, ByteAudioData> buffer : Arrays.asList(sorted, fifo)) {
            List<Long> got = new ArrayList<Long>();
            // Five passes over three packets: any duplicate or lost packet would change the list.
            for (int i = 0; i < 5; i++) {
                for (ByteAudioData data : buffer.getData()) {
                    got.add(data.getTimeStamp());
                }
            }
            assertEquals(Arrays.asList(1L, 2L, 3L), got);
        }
    }

    @Test
    public void decodedFramesAddedToTheDecodeCacheComeBackInOrder() {
        DecodeAudioDataCache cache = new DecodeAudioDataCache();
        for (long ts = 1; ts <= 3; ts++) {
            ShortAudioData data = new ShortAudioData();
            data.setTimeStamp(ts);
            cache.add(data);
        }
        // Frames added as 1, 2, 3 give timestamp 1 first.
        assertEquals(1L, cache.get().getTimeStamp());
    }
}
