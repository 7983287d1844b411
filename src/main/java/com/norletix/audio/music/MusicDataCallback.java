/*
 * Callback that delivers audio as an Object, with the type code naming its form so the receiver
 * can cast it.
 */
package com.norletix.audio.music;

/**
 * 音频数据回调接口
 */

public interface MusicDataCallback {
    int TYPE_BYTE_ARRAY = 0x01;
    int TYPE_SHORT_ARRAY = 0x02;
    int TYPE_AUDIO_PATH = 0x03;
    int TYPE_BYTE_AUDIO_DATA = 0x04;
    void onData(int type, Object data);

}
