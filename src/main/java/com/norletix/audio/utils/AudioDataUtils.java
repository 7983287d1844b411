/*
 * Static PCM helpers that the recorder and player use for byte conversion, downmix, gain and
 * level.
 */
package com.norletix.audio.utils;

/**
 * Helpers for 16-bit PCM.
 */
public class AudioDataUtils {

    /**
     * Reads in as 16-bit little-endian samples (Android's PCM byte order) into out, which holds
     * in.length / 2 samples.
     */
    public static void toShortBigArray(byte[] in, short[] out) {
        int count = Math.min(out.length, in.length / 2);
        for (int i = 0; i < count; i++) {
            // The low byte is masked to 0..255 while the high byte keeps its sign, so the bytes
            // 0xFE, 0xFF give -2. An odd trailing byte is ignored.
            out[i] = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
        }
    }

    /**
     * Writes the samples of in into out as 16-bit little-endian bytes; out holds in.length * 2.
     */
    public static void toByteArray(short[] in, byte[] out) {
        for (int i = 0; i < in.length; i++) {
            out[2 * i] = (byte) in[i];
            // Low byte first: the sample 0x1234 becomes 0x34, then 0x12.
            out[2 * i + 1] = (byte) (in[i] >> 8);
        }
    }

    /**
     * Averages each left/right pair of interleaved stereo into one mono sample.
     */
    public static void twoChannelToOne(short[] stereo, short[] mono) {
        int count = Math.min(mono.length, stereo.length / 2);
        for (int i = 0; i < count; i++) {
            // The sum is an int, so it can't overflow; (100 + 201) / 2 gives 150, rounding toward
            // zero.
            mono[i] = (short) ((stereo[2 * i] + stereo[2 * i + 1]) / 2);
        }
    }

    /**
     * Scales every sample by factor, clipped to the 16-bit range; in and out may be the same array.
     */
    public static void adjustVolume(short[] in, short[] out, float factor) {
        int count = Math.min(in.length, out.length);
        for (int i = 0; i < count; i++) {
            int value = Math.round(in[i] * factor);
            // For example, 20000 at factor 2 is 40000, which is clipped to 32767.
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        }
    }

    /**
     * Volume level 0 to 100: the mean absolute sample as a share of full scale.
     */
    public static int computeLevel(short[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return 0;
        }
        long sum = 0;
        for (short s : pcm) {
            sum += Math.abs(s);
        }
        // Math.abs of -32768 is 32768 as an int, so full scale gives 100, and samples all at 16384
        // give 50.
        return (int) (sum * 100 / ((long) pcm.length * 32768));
    }
}
