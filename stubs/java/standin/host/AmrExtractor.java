package standin.host;

import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.cloud.audio.CloudCodecJni;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.constants.AudioConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/**
 * Robolectric host stand-in for the device's media stack when an AMR-NB file is played: as the
 * MediaExtractor shadow (a test names it in @Config(shadows = ...)) it gives a file that starts with
 * AudioConstants.AMR_HEAD as one audio/3gpp track (the frames after the header, 8000 Hz, mono,
 * 20 ms a frame, with seeking), and registers an audio/3gpp MediaCodec decoder that decodes those
 * frames to 16-bit little-endian PCM through the native codec stand-in (CloudCodecJni).
 */
@Implements(MediaExtractor.class)
public class AmrExtractor extends ShadowMediaExtractor {

    public static final String MIME = "audio/3gpp";
    /**
     * Bytes the extractor hands out per sample: ten 12.2 kbit/s frames.
     */
    private static final int SAMPLE_BYTES = 320;
    private byte[] frames = new byte[0];

    @Implementation
    @Override
    protected void setDataSource(String path) {
        frames = addAmrTrack(path);
        super.setDataSource(path);
    }

    /** Moves the track's read position to the frame that holds timeUs, 20 ms a frame. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode argument is ignored: the read position always lands on the frame that holds
        // timeUs, whereas MediaExtractor uses mode to pick the previous, next or closest sync
        // sample.
        int position = 0;
        for (long t = 20000; t <= timeUs && position < frames.length; t += 20000) {
            position += Pcm2AmrRateLevel.getEncodeAudioLen(frames, position);
        }
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        positions[0] = position;
    }

    /** Registers the file's current frames as its track, if it is an AMR-NB file; returns them. */
    private static byte[] addAmrTrack(String path) {
        byte[] file;
        try {
            file = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return new byte[0];
        }
        int head = AudioConstants.AMR_HEAD.length;
        if (file.length < head || !Arrays.equals(Arrays.copyOf(file, head), AudioConstants.AMR_HEAD)) {
            return new byte[0];
        }
        byte[] frames = Arrays.copyOfRange(file, head, file.length);
        int count = 0;
        for (int i = 0; i < frames.length; i += Pcm2AmrRateLevel.getEncodeAudioLen(frames, i)) {
            count++;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME, 8000, 1);
        format.setLong(MediaFormat.KEY_DURATION, count * 20000L);
        // The registry is static and keyed by path: drop what an earlier content of the file left.
        Map<DataSource, ?> tracks = ReflectionHelpers.getStaticField(ShadowMediaExtractor.class, "tracksMap");
        tracks.remove(DataSource.toDataSource(path));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, frames);
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(SAMPLE_BYTES, SAMPLE_BYTES * 320, new AmrDecoder()));
        return frames;
    }

    /**
     * Decodes whole frames; a frame cut at a sample's end is kept for the next sample. The empty
     * end-of-stream input frees the native decoder.
     */
    private static class AmrDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private CloudCodecJni jni;
        private long handle;
        private byte[] pending = new byte[0];
        private final short[] pcm = new short[160];
        private final int[] params = new int[2];

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            System.loadLibrary("quadatra");
            jni = new CloudCodecJni();
            jni.init(8000, 0, 0, 0, 0, 0, 0, 150);
            handle = jni.AMRDecodeCreate();
            pending = new byte[0];
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // The empty end-of-stream input frees the native decoder, so later input decodes to no
            // PCM until onConfigured runs again; a device MediaCodec can go on decoding after
            // flush() without a new configure.
            if (!in.hasRemaining()) {
                release();
                return;
            }
            byte[] data = Arrays.copyOf(pending, pending.length + in.remaining());
            in.get(data, pending.length, in.remaining());
            int i = 0;
            while (jni != null && i < data.length && i + Pcm2AmrRateLevel.getEncodeAudioLen(data, i) <= data.length) {
                int len = Pcm2AmrRateLevel.getEncodeAudioLen(data, i);
                jni.AMRDecodeRun(handle, Arrays.copyOfRange(data, i, i + len), pcm, params);
                for (int s = 0; s < params[1]; s++) {
                    out.putShort(pcm[s]);
                }
                i += len;
            }
            pending = Arrays.copyOfRange(data, i, data.length);
        }

        private void release() {
            if (jni != null) {
                jni.AMRDecodeClose(handle);
                jni.close();
                jni = null;
            }
        }
    }
}
