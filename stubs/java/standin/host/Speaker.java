package standin.host;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the device speaker under Robolectric: install() listens to every AudioTrack write
 * (ShadowAudioTrack's data listener) and counts the 16-bit samples written and their energy.
 */
public final class Speaker {

    private static final ShadowAudioTrack.OnAudioDataWrittenListener LISTENER = Speaker::written;
    private static long samples;
    private static long energy;

    private Speaker() {
    }

    /**
     * Call again in each test: Robolectric drops the listeners between tests.
     */
    public static void install() {
        ShadowAudioTrack.removeAudioDataListener(LISTENER);
        ShadowAudioTrack.addAudioDataListener(LISTENER);
    }

    public static synchronized int samplesWritten() {
        return (int) samples;
    }

    /** Sum of |sample| over everything written. */
    public static synchronized long energy() {
        return energy;
    }

    public static synchronized void clear() {
        samples = 0;
        energy = 0;
    }

    private static synchronized void written(AudioTrack track, byte[] data, AudioFormat format) {
        // Writes in other encodings, such as 8-bit or float PCM, are not counted here, though a
        // device speaker would still play them.
        if (format.getEncoding() != AudioFormat.ENCODING_PCM_16BIT) {
            return;
        }
        for (int i = 0; i + 1 < data.length; i += 2) {
            energy += Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
            samples++;
        }
    }
}
