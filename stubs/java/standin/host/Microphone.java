package standin.host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the device microphone under Robolectric: install() makes every
 * android.media.AudioRecord read from here (ShadowAudioRecord's source). It gives a sine tone
 * (playTone), continuous across reads and at each AudioRecord's own sample rate, or silence.
 * Blocking reads return in real time, as a device's do: n samples take n / sampleRate seconds.
 */
public final class Microphone {

    /** Robolectric asks for the source on every read: one Source per AudioRecord. */
    private static final Map<AudioRecord, Source> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile int toneHz;
    private static volatile int toneAmplitude;

    private Microphone() {
    }

    /**
     * Call again in each test: Robolectric clears the source between tests.
     */
    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> SOURCES.computeIfAbsent(record, r -> new Source(r.getSampleRate())));
    }

    public static void playTone(int hz, int amplitude) {
        toneAmplitude = amplitude;
        toneHz = hz;
    }

    public static void silence() {
        toneAmplitude = 0;
    }

    /** One AudioRecord's source: keeps the tone's phase between reads. */
    private static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;
        private double phase;
        private long startNanos;
        private long samplesRead;

        Source(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        private synchronized short next() {
            double step = 2 * Math.PI * toneHz / sampleRate;
            short s = (short) Math.round(toneAmplitude * Math.sin(phase));
            phase = (phase + step) % (2 * Math.PI);
            return s;
        }

        /** Waits until the samples read so far, with these, have had time to be spoken. */
        private void pace(int samples, boolean isBlocking) {
            if (samplesRead == 0) {
                startNanos = System.nanoTime();
            }
            samplesRead += samples;
            long due = startNanos + samplesRead * 1_000_000_000L / sampleRate;
            long wait;
            while (isBlocking && (wait = due - System.nanoTime()) > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            // A non-blocking read still returns every requested sample at once, with no wait; a
            // device AudioRecord read with READ_NON_BLOCKING returns only the samples already
            // captured, which can be fewer or none.
            pace(sizeInShorts, isBlocking);
            for (int i = 0; i < sizeInShorts; i++) {
                audioData[offsetInShorts + i] = next();
            }
            return sizeInShorts;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            int samples = sizeInBytes / 2;
            pace(samples, isBlocking);
            for (int i = 0; i < samples; i++) {
                short s = next();
                audioData[offsetInBytes + 2 * i] = (byte) s;
                audioData[offsetInBytes + 2 * i + 1] = (byte) (s >> 8);
            }
            return samples * 2;
        }
    }
}
