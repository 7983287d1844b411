/*
 * Integer error codes 0, 1 and 2 for audio file creation, output-stream setup and stream closing.
 */
package com.norletix.audio.constants;

public class AudioErrorCode {
    /**
     * 音频文件创建失败
     */
    public static final int ERROR_CREATE_AUDIO_FILE = 0;
    /**
     * 音频输出流初始化失败
     */
    public static final int ERROR_CREATE_AUDIO_OUTSTREAM = 1;
    /**
     * 音频输出流关闭失败
     */
    public static final int ERROR_CLOSE_OUTSTREAM = 2;
}
