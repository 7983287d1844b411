package standin.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric host stand-in for the device's audio output when PCM is written as short[]
 * (AudioTrack.write(short[], ...), as MusicPlayerImpl does): the AudioTrack shadow (named in
 * @Config(shadows = ...)) hands those samples on as 16-bit little-endian bytes to
 * ShadowAudioTrack's byte path, so its data listeners (Speaker) see them like byte writes.
 */
@Implements(AudioTrack.class)
public class ShortPcmAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            short s = audioData[offsetInShorts + i];
            bytes[2 * i] = (byte) s;
            bytes[2 * i + 1] = (byte) (s >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
