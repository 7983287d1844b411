/*
 * Shared integer codes for callback statuses, callback data types and two sample rates, plus two
 * header byte arrays declared as public fields. Statuses 0 to 2 and types 1 to 4 equal the
 * constants declared on AudioCallback.
 */
package com.norletix.audio.constants;

public class AudioConstants {
    /**
     * amr音频头部数据
     */
    public static final byte[] AMR_HEAD = { 0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A };
    /**
     * AMR_WB音频头部数据
     */
    public static final byte[] AMR_HEAD_WB = { 0x23, 0x21, 0x41, 0x4D, 0x52, 0x2D,
            0x57, 0x42, 0x0A };

    /**
     * Statuses and data types are separate numberings, so a status and a type tag can hold the
     * same value.
     */
    public static final int STATUS_START = 0;
    public static final int STATUS_FINISH = 1;
    public static final int STATUS_START_ERROR = 2;

    /** 数据回调时的数据类型：byte数组 */
    public static final int TYPE_BYTE_ARRAY = 1;
    /** 数据回调时的数据类型： short数组 */
    public static final int TYPE_SHORT_ARRAY = 2;
    public static final int TYPE_AUDIO_PATH = 3;
    /** 数据回调时的数据类型：ByteAudioData */
    public static final int TYPE_BYTE_AUDIO_DATA = 4;
    /** 数据回调时的数据类型：ByteBuffer类型的byte数组 */
    public static final int TYPE_BYTE_BUFFER_AUDIO_DATA = 5;
    /** 数据回调时的数据类型：ShortAudioData */
    public static final int TYPE_SHORT_AUDIO_DATA = 6;

    /**
     * 8000采样率
     */
    public static final int SAMPLE_SIZE_8000 = 8000;
    /**
     * 16000采样率
     */
    public static final int SAMPLE_SIZE_16000 = 16000;
}
