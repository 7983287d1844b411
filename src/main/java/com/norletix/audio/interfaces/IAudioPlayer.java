/*
 * Contract for a player thread that is fed either by addData items of type T or by a source path.
 * It has lifecycle control, a loudspeaker switch, and hooks for obtaining data, processed data,
 * status and errors. setAudioDataObtain takes a raw AudioDataObtain, so that element type is not
 * tied to T.
 */
package com.norletix.audio.interfaces;

import com.norletix.audio.model.AudioParam;

public interface IAudioPlayer<T>  {
    /**
     * 触发线程开始工作
     */
    public void start();
    /**
     * 触发线程的停止并等待处理数据并结束
     */
    public void stop();
    /**
     * 使线程的任务暂停
     */
    public void pause();
    /**
     * 使线程从暂停中恢复工作
     */
    public void resume();
    /**
     * @return 是否正在工作
     * */
    public boolean isWorking();
    /**
     * 添加要播放的数据
     * */
    public void addData(T data);
    /**
     * 设置音频对的参数{@link AudioParam}
     * */
    public void setParam(AudioParam param);
    /**
     * Read counterpart of setParam.
     */
    public AudioParam getParam();
    /**
     * 设置播放源
     * */
    public void setDataSource (String path);
    /**
     * 是否开启喇叭功能
     **/
    public boolean isTrumpetEnable();
    /**
     * 设置是否开启喇叭功能
     **/
    public void setTrumpetEnable(boolean enable);
    /**
     * 取数据回调接口
     * */
    public void setAudioDataObtain(AudioDataObtain obtain);
    /**
     * 处理好需要播放的数据，回调到外部的接口
     * */
    public void setAudioDataCallback(AudioDataCallback callback);
    /**
     * 播放状态回调
     * */
    public void setAudioStatusCallback(AudioStatusCallback callback);
    /**
     * 错误回调
     * */
    public void setAudioErrorCallback(AudioErrorCallback callback);
}
