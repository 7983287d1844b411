/*
 * Contract for writing audio to a file in this order: set the path, open, write byte arrays or
 * ByteBuffers, close. enable switches storage on or off; isWorking reports whether it is active.
 */
package com.norletix.audio.interfaces;

import java.nio.ByteBuffer;

public interface IAudioStrorage {
    /**
     * 设置音频文件的路径地址
     */
    public void setFilePath(String filePath);

    /**
     * 获取音频文件的路径
     */
    public String getFilePath();

    /**
     * @return
     * 音频的存储是否正常开启 <br>
     * */
    public boolean isWorking();

    /**
     * @param enable
     * 手动设置音频存储是否开启
     */
    public void enable(boolean enable);

    /**
     * 开启一个音频文件输出流
     */
    public void open();

    /**
     * 将音频文件输出流关闭
     */
    public void close();

    /**
     * 讲一段数据写入到音频文件中
     */
    public void write(byte[] data);

    /**
     * ByteBuffer variant of write(byte[]).
     */
    public void write(ByteBuffer buffer);

    /**
     * 音频流打开或关闭过程中遇到的错误回调
     * */
    public void setAudioErrorCallback(AudioErrorCallback callback);
}
