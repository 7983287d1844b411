/*
 * Contract for a worker that handles queued audio items of type T on its own thread. start, pause,
 * resume and stop control it, addData feeds it, and results go to the AudioCallback set on it.
 */
package com.norletix.audio.interfaces;

import com.norletix.audio.model.AudioParam;

public interface IAudioHandler<T> {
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
     * 加入处理数据的音频列表中
     */
    public void addData(T data);
    /**
     * 设置音频处理的参数{@link AudioParam}
     * */
    public void setParam(AudioParam param);
    /**
     * Read counterpart of setParam.
     */
    public AudioParam getParam();
    /**
     * 设置音频处理后的回调接口
     */
    public void setAudioCallback(AudioCallback callback);
}
