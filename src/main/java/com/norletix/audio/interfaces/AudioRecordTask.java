/*
 * Abstract BaseTask that holds an audio recording job's parameters and its collaborators: status,
 * error and data callbacks, a source of raw data typed by T, a transform and a storage. Subclasses
 * read these protected fields; each setter only stores the reference, with no null check and no
 * copy.
 */
package com.norletix.audio.interfaces;

import com.lib.commonlib.task.BaseTask;
import com.norletix.audio.model.AudioParam;

/**
 *
 * 抽象类 AudioRecordTask
 *
 *
 *
 *@param <T> 音频采集类返回类型说明
 *包含音频处理基本接口，参考接口IAudioRecord
 *
 */
public abstract class AudioRecordTask<T> extends BaseTask {
	protected AudioParam audioParam;
	protected AudioStatusCallback audioStatusCallback;					// 音频的状态回调接口
	protected AudioErrorCallback audioErrorCallback;					// 音频出现错误时的回调接口
	protected AudioDataCallback audioDataCallback;						// 音频数据回调接口
	protected AudioDataObtain<T> audioDataObtain;						// 音频源数据回调接口
	protected AudioDataTransform audioDataTransform;					// 音频数据处理
	protected IAudioStrorage audioStrorage;

	/**
	 * volatile, so a value written on one thread is seen by a task thread that reads it.
	 */
	protected volatile boolean runFlag = false;

	public void setAudioParam(AudioParam param){
		this.audioParam = param;
	}

	public AudioParam getAudioParam(){
		return audioParam;
	}

	public void setAudioStatusCallback(AudioStatusCallback callback){
		this.audioStatusCallback = callback;
	}

	public void setAudioErrorCallback(AudioErrorCallback callback){
		this.audioErrorCallback = callback;
	}

	public void setAudioDataCallback(AudioDataCallback callback){
		this.audioDataCallback = callback;
	}

	public void setAudioDataObtain(AudioDataObtain<T> obtain){
		this.audioDataObtain = obtain;
	}

	public void setAudioDataTransform(AudioDataTransform transform){
		this.audioDataTransform = transform;
	}

	public void setAudioStrorage(IAudioStrorage strorage){
		this.audioStrorage = strorage;
	}

}
