package com.quadatra.voice.lib.interfaces;

/**
 * 语音播放回调
 */
public interface PlayCallback {
    void onStart();

    void onFinish();

    /**
     * The code and message are the only failure details passed back.
     */
    void onError(int code, String msg);

    /**
     * @param msg  0: 播放， 1：录制
     * @param level level
     */
    void onVolume(int msg, float level);

}
