package com.norletix.audio.interfaces;

/**
 * T为送入的数据类型，D数据处理后转换成的数据类型,V为D的列表类型
 */
public interface IAudioBuffer<T ,V, D> {

	/**
	 * obtain and cache form an object pool. An object handed to cache can come back from obtain,
	 * so callers should not keep using it.
	 */
	void init();

	void release();
	/**
	 * 从对象池中获取对象
	 * 
	 * @return
	 */
	public D obtain();

	/**
	 * 讲对象放入对象池中
	 * 
	 * @param obj
	 */
	public void cache(D obj);

	/**
	 * 向缓冲区中添加数据
	 * 
	 * @param data
	 */
	public void addData(T data);

	/**
	 * 获取一帧缓冲区数据
	 * 
	 * @return
	 */
	public V getData();

	public void addBuffer(String context);

	public void removeBuffer(String context);
	
	//数据处理回调
	public void setAudioDataTransform(AudioDataTransform transform);
}
