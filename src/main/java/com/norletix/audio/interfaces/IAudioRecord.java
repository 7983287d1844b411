/*
 * Contract for a recorder that captures audio on its own thread. Data can pass through an optional
 * transform, goes to a data callback, and can be saved through an IAudioStrorage at a file path.
 * Its setters match the fields and setters of AudioRecordTask, so a task subclass can implement
 * this interface.
 */
package com.norletix.audio.interfaces;

import com.norletix.audio.model.AudioParam;

public interface IAudioRecord<T> {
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
     * 将处理好的数据加入到处理列表中
     * */
    public void addData(T data);
    /**
     * 设置从硬件采集到的音频参数<br>
     * {@link AudioParam}<br>
     * */
    public void setParam(AudioParam param);
    /**
     * Read counterpart of setParam.
     */
    public AudioParam getParam();
    /**
     * 设置文件的保存地址
     * */
    public void setFilePath(String path);
    /**
     * 返回文件的保存地址
     * */
    public String getFilePath();
    /**
     * 取数据回调接口
     * */
    public void setAudioDataObtain(AudioDataObtain obtain);
    /**
     * 将采集到的数据进行处理，回调到外部的接口
     * */
    public void setAudioDataCallback(AudioDataCallback callback);
    /**
     * 错误回调
     * */
    public void setAudioErrorCallback(AudioErrorCallback callback);
    /**
     * 状态回调
     * */
    public void setAudioStatusCallback(AudioStatusCallback callback);
    /**
     * 对采集到的数据进行再次处理，比如变速、变调
     * */
    public void setAudioDataTransform(AudioDataTransform transform);
    /**
     * 设置音频存储
     * */
    public void setAudioStrorage(IAudioStrorage storage);
}
