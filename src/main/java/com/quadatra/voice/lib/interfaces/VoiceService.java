package com.quadatra.voice.lib.interfaces;

import android.content.Context;

import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.norletix.audio.interfaces.VolumeCallback;

/**
 * 用于语音推流拉流的模块
 * 无须传递文件，只需要音频参数即可。
 *
 */
public interface VoiceService {

    /**
     * 完成kfcp连接的初始化，注册广播操作
     *
     * @param context    上下文
     * @param appKey     appKey
     * @param voiceParam 语音参数
     */
    public void init(Context context, String appKey, VoiceParam voiceParam);

    /**
     * 释放与kfcp的连接
     */
    public void release();

    /**
     * 发送消息
     */
    <Msg extends BaseMessage> void sendMessage(Msg message);

    /**
     * 启动语音推流
     */
    public void startPush();

    /**
     * 停止语音推流
     */
    public void stopPush();

    /**
     * 启动语音拉流
     */
    public void startPull();

    /**
     * 停止语音拉流
     */
    public void stopPull();

    /**
     * 启动单个语音拉流
     */
    public void startPull(String yunvaId);

    /**
     * 停止单个语音拉流
     */
    public void stopPull(String yunvaId);

    /**
     * 设置音量回调
     */
    public void setVolumeCallback(VolumeCallback callback);
}
