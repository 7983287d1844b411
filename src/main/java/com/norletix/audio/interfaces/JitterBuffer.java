package com.norletix.audio.interfaces;

/**
 * audio_buffer_init returns a long handle. Pass it to every other call, and release it once with
 * audio_buffer_destroy.
 */
public interface JitterBuffer {

	/**
	 * 初始化一个jitter buffer node
	 * 
	 * @param delay
	 * */
	public long audio_buffer_init(int delay);

	/**
	 * 用于销毁{@link #audio_buffer_init(int)} 生成的jitterbuffer node
	 * */
	public void audio_buffer_destroy(long state);

	/**
	 * 缓存音频包
	 * */
	public void audio_buffer_put(long state, JitterBufferPackage pack);

	/**
	 * 获取最接近当前时间节点的包
	 * */
	public int audio_buffer_get(long state, JitterBufferPackage pkt,
			int desired_span, int[] start_offset);

	/**
	 * 获取当前缓存区内的时间戳
	 * */
	public int audio_buffer_get_pointer_timestamp(long state);

	/**
	 * 滴答一下
	 * */
	public void audio_buffer_tick(long state);

	/**
	 * specialized function that perform special functions
	 * */
	public int audio_buffer_ctl(long state, int request, int[] ptr);

	/**
	 * 更新缓存区间隔
	 * */
	public int audio_buffer_update_delay(long state, JitterBufferPackage pkt,
			int[] start_offset);

	/**
	 * Per its field comments, len is the packet size in data, and the other fields are per-packet
	 * metadata.
	 */
	public class JitterBufferPackage {
		/** 数据的包 */
		public byte[] data;
		/** 数据包的大小 */
		public int len;
		public int timestamp;
		public int span;
		public short sequence;
		public int user_data;
	}
}
