/*
 * Generic codec contract with T as the PCM buffer type and V as the encoded type. setParams comes
 * before init, handles are created and destroyed per audio type, and encoder and decode move data
 * between caller-supplied T and V buffers. AudioCodecImpl binds T to short[] and V to byte[].
 */
package com.norletix.audio.codec.interfaces;

import com.norletix.audio.codec.config.CodecParam;

public interface ICodec<T, V> {

    void setParams(CodecParam param);
    CodecParam getParams();

    void init();

    void release();

    /**
     * 设置AGC
     */
    void setAgc(int noiseLevel, int gainLevel);

    long createDecodeHandle(int audioType);

    long createEncodeHandle(int audioType);

    long createEncodeHandle(int audioType, int dtx);

    void destroyDecodeHandle(long handle, int audioType);

    void destroyEncodeHandle(long handle, int audioType);

    int encoder(long handle, int audioType, T rawData, V encodeData);

    int encoder(long handle, int audioType, T rawData, V encodeData, int isDtx);

    int decode(long handle, int audioType, V encodeData, T rawData);

    /**
     * 音频回音消除
     */
    T echoCancellation(T rawData);

    /**
     * 音频回音消除，IN的pcm数据
     */
    int echoCancellationIn(T rawData);

    /**
     * 音频回音消除，OUT的pcm数据
     */
    int echoCancellationOut(T rawData);

    void setRenderData(T renderRawData);

    long resampleInit(int inputSampleHz, int outputSampleHz);

    void resampleRelease(long resampleDesc);

    /**
     * Takes short[] directly rather than T, so it stays tied to 16-bit samples whatever T is.
     */
    int resample(long resampleDesc, short[] nearend_frame, short[] resampled_frame);

    /**
     * 检测当前数据帧是否有人声
     */
    int vadActiveVoiceRun(short[] data, int sampleRate);

    /**
     * 频带扩展算法
     */
    void bwRun(short[] data_in, short[] data_out);

}
