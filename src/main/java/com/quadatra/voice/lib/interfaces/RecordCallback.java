package com.quadatra.voice.lib.interfaces;

import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

/**
 * 录音模块具接口
 * 用于开始录音，录制完成回调；
 *
 */
public interface RecordCallback {


    void onStart(RecordParam recordParam);

    void onFinish(VoiceFileInfo voiceFileInfo);

    /**
     * Unlike onFinish, this gets the RecordParam back, so a failure can be matched to its request.
     */
    void onError(int code, String msg, RecordParam recordParam);

    /**
     * @param msg  0: 播放， 1：录制
     * @param level level
     */
    void onVolume(int msg, float level);
}
