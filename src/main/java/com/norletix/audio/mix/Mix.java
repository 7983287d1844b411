/*
 * Sums several 16-bit PCM buffers sample by sample and clips each sum to the short range. Fixed
 * overloads mix two to six buffers into a new array of mixlen. The list overloads mix any number
 * of buffers, either into a new array or into one the caller passes. Sums are taken in int, which
 * cannot overflow: six buffers at most reach 6 × 32768 = 196608. Every input must hold at least
 * mixlen samples, or indexing throws ArrayIndexOutOfBoundsException.
 */
package com.norletix.audio.mix;

import java.util.ArrayList;

public class Mix {
    /**
     * 双路混音，mixlen 必须小于等于所有数据长度的最小值
     * */
    public static short[] mixAudio(short[] buf1, short[] buf2, int mixlen) {
        short[] sum = new short[mixlen];

        // m and n are the short limits; the int sum may pass them before it is clamped.
        short m = 32767;
        short n = -32768;

        for (int i = 0; i < mixlen; i++) {
            // 叠加，溢出处理
            int value = buf1[i] + buf2[i];
            // E.g. 20000 + 15000 = 35000 clamps to 32767, and -32768 + -32768 = -65536 clamps to
            // -32768.
            if (value > m) {
                value = m;
            }
            if (value < n) {
                value = n;
            }
            sum[i] = (short) value;
        }
        return sum;
    }

    /* 3路混音 */
    public static short[] mixAudio(short[] buf1, short[] buf2, short[] buf3,
                                   int mixlen) {
        // Same clip-and-sum as the two-way mix, with three inputs.
        short[] sum = new short[mixlen];

        short m = 32767;
        short n = -32768;

        for (int i = 0; i < mixlen; i++) {
            // 叠加，溢出处理
            int value = buf1[i] + buf2[i] + buf3[i];

            if (value > m) {
                value = m;
            }
            if (value < n) {
                value = n;
            }
            sum[i] = (short) value;
        }
        return sum;
    }

    /* 4路混音 */
    public static short[] mixAudio(short[] buf1, short[] buf2, short[] buf3,
                                   short[] buf4, int mixlen) {
        short m = 32767;
        short n = -32768;

        // Four inputs; each sample is clamped the same way.
        short[] sum = new short[mixlen];
        for (int i = 0; i < mixlen; i++) {
            int value = buf1[i] + buf2[i] + buf3[i] + buf4[i];
            if (value > m) {
                value = m;
            }
            if (value < n) {
                value = n;
            }
            sum[i] = (short) value;
        }
        return sum;
    }

    /**
     * Five-way mix; the worst-case sum of 163840 still fits in int.
     */
    public static short[] mixAudio(short[] buf1, short[] buf2, short[] buf3,
                                   short[] buf4, short[] buf5, int mixlen) {
        short m = 32767;
        short n = -32768;

        short[] sum = new short[mixlen];
        for (int i = 0; i < mixlen; i++) {
            int value = buf1[i] + buf2[i] + buf3[i] + buf4[i] + buf5[i];
            if (value > m) {
                value = m;
            }
            if (value < n) {
                value = n;
            }
            sum[i] = (short) value;
        }
        return sum;
    }

    /**
     * Six-way mix with the same int sum and clamp.
     */
    public static short[] mixAudio(short[] buf1, short[] buf2, short[] buf3,
                                   short[] buf4, short[] buf5, short[] buf6, int mixlen) {
        short m = 32767;
        short n = -32768;

        short[] sum = new short[mixlen];
        for (int i = 0; i < mixlen; i++) {
            int value = buf1[i] + buf2[i] + buf3[i] + buf4[i] + buf5[i] + buf6[i];
            if (value > m) {
                value = m;
            }
            if (value < n) {
                value = n;
            }
            sum[i] = (short) value;
        }
        return sum;
    }

    /**
     * 将 mList 中的各路数据叠加混音，溢出时截断；mList 为空时返回 null
     *
     * @param mList
     * @return
     */
    public static short[] mixAudio(ArrayList<short[]> mList, int mixlen) {
        // A null or empty list yields null, not an empty array.
        if (null == mList || mList.size() == 0)
            return null;
        int sum = 0;
        // The result takes the first buffer's length, not mixlen. Slots from mixlen onward stay 0,
        // and a mixlen above that length throws.
        short[] result = new short[mList.get(0).length];
        short maxValue = 32767;
        short minValue = -32768;
        for (int i = 0; i < mixlen; i++) {
            for (int j = 0; j < mList.size(); j++) {
                // Adds the i-th sample of every source; each source must have more than i samples.
                sum += mList.get(j)[i];
            }
            if (sum > maxValue) {
                sum = maxValue;
            }
            if (sum < minValue) {
                sum = minValue;
            }
            result[i] = (short) sum;
            // Reset before the next sample, so one position's sum does not carry into the next.
            sum = 0;
        }
        return result;
    }

    /**
     * 将 mList 中的各路数据叠加混音并写入 result，溢出时截断
     *
     * @param mList
     * @param result
     * @return
     */
    public static short[] mixAudio(ArrayList<short[]> mList, int mixlen, short[] result) {
        // No null or empty check here. An empty list writes zeros to the first mixlen slots of
        // result.
        int sum = 0;
        short maxValue = 32767;
        short minValue = -32768;
        for (int i = 0; i < mixlen; i++) {
            for (int j = 0; j < mList.size(); j++) {
                sum += mList.get(j)[i];
            }
            if (sum > maxValue) {
                sum = maxValue;
            }
            if (sum < minValue) {
                sum = minValue;
            }
            // Writes into the caller's array, which must hold at least mixlen entries; the same
            // array is returned.
            result[i] = (short) sum;
            sum = 0;
        }
        return result;
    }
}
