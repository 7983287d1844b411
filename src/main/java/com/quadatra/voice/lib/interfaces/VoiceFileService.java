package com.quadatra.voice.lib.interfaces;

import com.quadatra.voice.lib.model.RecordParam;

/**
 * 用于操作语音文件的模块
 * 如大文件的传输
 * 断点续传
 * 操作输入播放文件流
 */
public interface VoiceFileService {

    /**
     * 是否处于录制中
     */
    boolean isRecording();

    /**
     * 启动一个录音操作，录音完成后，回调callback；
     * <p>
     * 根据业务进行处理；
     */
    void startVoiceRecord(RecordParam recordParam, RecordCallback callback);

    /**
     * 停止录音
     * 不需要保存录音文件
     */
    void stopVoiceRecord();


    /**
     * 是否处于播放中
     */
    boolean isPlaying();

    /**
     * 启动一个播放操作
     * 根据业务进行处理；
     */
    public void startPlayVoice(String fileTag, PlayCallback playCallback);

    /**
     * 启动一个播放操作
     * 根据业务进行处理；
     */
    public void startPlayVoiceByUrl(String url, String fileMd5, PlayCallback playCallback);

    /**
     * 停止播放
     */
    void stopPlayVoice();
}
