/*
 * Static lookups for AMR output: byte counts per level, frame lengths read from a frame's first
 * byte, and frame duration by sample rate.
 */
package com.norletix.audio.codec.utils;

public class Pcm2AmrRateLevel {
    
    public static final float LEVEL_7 = 12.2f;
    public static final float LEVEL_6 = 10.2f;
    public static final float LEVEL_5 = 7.95f;
    public static final float LEVEL_4 = 7.4f;
    public static final float LEVEL_3 = 6.7f;
    public static final float LEVEL_2 = 5.9f;
    public static final float LEVEL_1 = 5.15f;
    public static final float LEVEL_0 = 4.75f;

    /**
     * Levels 0 to 7 map to fixed counts; any other level returns -1.
     */
    public static int getBytesPer100Ms(int level) {
        if(level == 7) return 32;
        if(level == 6) return 27;
        if(level == 5) return 21;
        if(level == 4) return 20;
        if(level == 3) return 18;
        if(level == 2) return 16;
        if(level == 1) return 14;
        if(level == 0) return 13;

        return -1;
    }

    /**
     * Indexed by bits 3 to 6 of a frame's first byte; callers add 1 to the entry.
     */
    private static int amrFrameSizes[] = {12,13,15,17,19,20,26,31,5,0,0,0,0,0,0,0};
    public static byte[] getEncodeAudio(byte[] encodeBuffer, int index) {
        byte[] data = null;

        // The >> operator binds tighter than &, so the index is (b >> 3) & 0x0f, always 0 to 15;
        // byte 0x3C gives 7, amrFrameSizes[7] is 31 and len is 32. No entry is negative, so len is
        // at least 1 and data is always allocated; encodeBuffer must hold len bytes from index.
        int len = amrFrameSizes[(encodeBuffer[index]>> 3&0x0f)]+1;
        if(len>0) {
            data = new byte[len];
            System.arraycopy(encodeBuffer, index, data, 0, data.length);
        }

        return data;
    }

    public static int getEncodeAudioLen(byte[] encodeBuffer, int index) {
        return amrFrameSizes[(encodeBuffer[index]>> 3&0x0f)]+1;
    }

    /**
     * A rate of 16000 gives 10; 8000 and every other rate give 20.
     */
    public static long getPerFrameTime(int frameRate) {
        if(frameRate == 8000) {
            return 20;
        } else if(frameRate == 16000) {
            return 10;
        }

        return 20;
    }

    public static int[] amrWbMode = {0,1,2,3,4,5,6,7,8};
    /**
     * Read with the same index rule as amrFrameSizes; entries 10 to 15 are -1, so those first
     * bytes give a length of 0.
     */
    private static int amrWbFrameSizes[] = {17,23,32,36,40,46,50,58,60,5,-1,-1,-1,-1,-1,-1,0};
    public static int getEncodeAudioAmrwbLen(byte[] encodeBuffer, int index) {

        return  amrWbFrameSizes[(encodeBuffer[index]>> 3&0x0f)]+1;
    }
}
