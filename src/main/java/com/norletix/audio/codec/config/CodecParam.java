/*
 * Codec configuration: constant codes for version, audio format, scene and DTX, plus the
 * per-instance settings that CodecManager hands to the codec at init.
 */
package com.norletix.audio.codec.config;

public class CodecParam {

    public static final int Y_VERSION = 1;
    public static final int C_VERSION = 2;
    public static final int S_VERSION = 3;  // dsp版本
    /**
     * Static and writable, so one value is shared by every instance.
     */
    public static int version = Y_VERSION;
    public static final int AUDIO_FORMAT_AMR = 0; // amr 格式
    public static final int AUDIO_FORMAT_OPUS = 1; // opus 格式
    public static final int AUDIO_FORMAT_AMR_NB = 2; // nb 格式
    public static final int AUDIO_FORMAT_AAC = 3; // aac 格式
    public static final int AUDIO_FORMAT_AMR_WB = 4; // amr wb 格式
    public static final int C_TRUE = 1;
    public static final int C_FALSE = 0;

    public int sampleSizeInHz = 8000; //采样率
    public int channels = 1;
    public int callbackBufferSizeMs = 10;

    public int bufferSizeFactor = 2;

    public int bitsPerSample = 16;
    public volatile int aecLoopCount = 1; //回音抵消时，内部循环次数
    public volatile int framesPerBuffer = 160;
    /**
     * Overwritten by CodecManager.init from level.
     */
    public volatile int amrPerBuffer = 30;
    public int framesPerLittleBuffer = 160;
    public int level = 7;
    /**
     * Defaults to 1, which CodecManager's open methods map to AMR (0) handles.
     */
    public byte audioCodeFormat = AUDIO_FORMAT_OPUS;
    // 场景模式
    public static final int SELECT_REAL_TIME_AUDIO  = 0;   // 实时音频
    public static final int SELECT_RECORD_AUDIO     = 1;   // 录音/实时视频
    public volatile int voice = SELECT_RECORD_AUDIO;
    public static final int DTX_DISABLE = 0; // 禁止舒适噪音
    public static final int DTX_ENABLE  = 1; // 使能舒适噪音
}
