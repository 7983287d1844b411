/*
 * Generic holder that pairs an audio payload of any type T with a context string and per-frame
 * attributes: level, timestamp, encode type, sample rate, count, average power and channel. Each
 * attribute is a plain field behind a getter and setter that store and return values with no
 * checks or conversion.
 */
package com.norletix.audio.model;

public class AudioData<T> {
	private T data;
	private String context;
	// /////////////////////////data attributes///////////////////////////
	private int level;//等级
	/**time stamp*/
	private long timeStamp;
	private byte voiceEncodeType;
	private int sampleRate;
	private int num;
	private float agvPower;
	private int channel;
	
	public AudioData(){
		
	}

	/**
	 * Only the payload and context are set here. The numeric attributes keep Java's default of 0
	 * until their setters are called.
	 */
	public AudioData(T data, String context){
		this.data = data;
		this.context = context;
	}

	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public T getData() {
		return data;
	}
	public void setData(T data) {
		this.data = data;
	}
	public String getContext() {
		return context;
	}
	public void setContext(String mContext) {
		this.context = mContext;
	}
	public long getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	public byte getVoiceEncodeType() {
		return voiceEncodeType;
	}
	public void setVoiceEncodeType(byte voiceEncodeType) {
		this.voiceEncodeType = voiceEncodeType;
	}
	public int getSampleRate() {
		return sampleRate;
	}
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public float getAgvPower() {
		return agvPower;
	}
	public void setAgvPower(float agvPower) {
		this.agvPower = agvPower;
	}
	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
}
