/*
 * Callback that receives status changes with a text context, and data items tagged by type.
 */
package com.norletix.audio.interfaces;

public interface AudioCallback {
	public static final int STATUS_START = 0;
	public static final int STATUS_FINISH = 1;
	public static final int STATUS_START_ERROR = 2;

	/** 数据回调时的数据类型：byte数组 */
	public static final int TYPE_BYTE_ARRAY = 1;
	/** 数据回调时的数据类型： short数组 */
	public static final int TYPE_SHORT_ARRAY = 2;
	public static final int TYPE_AUDIO_PATH = 3;
	/** 数据回调时的数据类型：ByteAudioData */
	public static final int TYPE_BYTE_AUDIO_DATA = 4;

	public void onStatus(int status, String context);

	/**
	 * type is one of the TYPE_ constants and tells the receiver how to cast obj.
	 */
	public void onData(int type, Object obj);
}
