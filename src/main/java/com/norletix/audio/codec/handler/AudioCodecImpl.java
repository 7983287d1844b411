/*
 * Wraps a CodecJni with a lifecycle and a frame layout for 16-bit mono PCM. setParams derives the
 * sample rate and the slice count, init passes these settings once to the codec layer, and release
 * closes that layer and drops the reference. Callers create a long handle per codec type (AMR,
 * Opus, AMR-WB), use it with encoder or decode, and destroy it with the same type. Echo processing
 * cuts each capture or render buffer into aecLoopCount slices of 160 samples and handles them in
 * place, carrying the AGC level across calls in gain. Most operations return -1, null or nothing
 * once initialized is false.
 */
package com.norletix.audio.codec.handler;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.interfaces.ICodec;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.model.AudioParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioCodecImpl implements ICodec<short[], byte[]> {

    private CodecParam params;
    private int channels;
    private int bitsPerSample;
    private int sampleRate;
    private int frameDurationMs;   //音频帧时长 10ms一帧
    private int framesPerSecond;   //每秒钟有多少帧

    private int aecBlockMs;         //回音消除处理块 10ms一帧
    /**
     * Number of slices each echo buffer is cut into, read from params.aecLoopCount.
     */
    private int aecLoopCount;
    private int totalSamplesPerFrame;

    private CodecJni codecJni;
    /**
     * These defaults go to codecJni.init in declaration order; afterwards only echoCancellation
     * reads agcEnabled and vadEnabled, and setRenderData reads echoRenderFlag and echoRenderMode.
     */
    private int echoRenderFlag = 1; //回音渲染 开启
    private int echoRenderMode = 0; //回音渲染模式 关闭
    private int vadEnabled = 0;
    private int agcEnabled = 1;
    private int noiseLevel = 3;
    private int gainLevel = 3;
    private int bufferLimit = 150;

    private int bytesPerFrame;
    private int samplesPerBlock;
    /**
     * Set by init and cleared by release; most methods check it and return early when it is false.
     */
    private boolean initialized = false;

    private List<Long> pendingTimestamps = Collections.synchronizedList(new ArrayList<Long>());
    private List<Long> completedTimestamps = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * Scratch slice of 160 samples that echoCancellation reuses on every call; it is allocated on
     * first use.
     */
    private short[] echoBuffer;
    // AGC analog level, carried from one echoCancellation call to the next.
    private int gain = 200;
    /**
     * Scratch slice of 160 samples that setRenderData reuses, allocated on first use.
     */
    private short[] renderBuffer;

    public AudioCodecImpl(CodecJni codecJni) {
        this.codecJni = codecJni;
    }

    @Override
    public void setParams(CodecParam params) {
        this.params = params;
        applyParams();
    }

    @Override
    public CodecParam getParams() {
        return this.params;
    }

    /**
     * Fixes the layout at mono, 16-bit samples and 10 ms frames. For example, sampleSizeInHz 16000
     * gives framesPerSecond 100, totalSamplesPerFrame and samplesPerBlock 160, and bytesPerFrame 1
     * * 16 / 8 = 2; at 8000 Hz the two per-frame sample counts are 80.
     */
    private void applyParams() {
        channels = 1;
        bitsPerSample = 16;
        sampleRate = params.sampleSizeInHz; //音频采样率

        frameDurationMs = 10;
        framesPerSecond = 1000 / frameDurationMs;

        aecBlockMs = 10;//回音消除处理帧 换算 10ms采样数据
        aecLoopCount = params.aecLoopCount;
        MLog.i("aecLoopCount : " + aecLoopCount);

        totalSamplesPerFrame = channels * sampleRate / framesPerSecond;
        bytesPerFrame = channels * (bitsPerSample / 8);

        samplesPerBlock = sampleRate / framesPerSecond;
    }

    @Override
    public void setAgc(int level, int gain) {
        if (!initialized) {
            return;
        }
    }


    /**
     * setParams must come first, because sampleRate stays 0 until applyParams sets it. The flag is
     * set before the call, so an exception is only printed and the instance still counts as
     * initialized; later calls do nothing until release.
     */
    @Override
    public void init() {
        if (!initialized) {
            initialized = true;
            try {
                codecJni.init(sampleRate, echoRenderFlag, echoRenderMode, vadEnabled, agcEnabled, noiseLevel, gainLevel, bufferLimit);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Holds the lock on this so concurrent callers close the codec layer only once. Afterwards
     * codecJni is null and the flag is false, so the guarded methods return before touching it.
     */
    @Override
    public void release() {
        synchronized (this) {
            if (initialized) {
                MLog.i("opus codec release");
                initialized = false;
                if (codecJni != null) {
                    codecJni.close();
                }
                codecJni = null;
            }
        }

    }

    /**
     * Returns -1 before init or for an audioType outside the three cases. AMR is created with
     * CodecParam.DTX_ENABLE.
     */
    @Override
    public long createEncodeHandle(int audioType) {
        long ret = -1;
        if (!initialized) {
            return ret;
        }
        switch (audioType) {
            case CodecParam.AUDIO_FORMAT_AMR:
                ret = codecJni.AMREncodeCreate(CodecParam.DTX_ENABLE);
                MLog.i("create amr encode handle : " + ret);
                break;
            case CodecParam.AUDIO_FORMAT_OPUS:
                // The Opus encoder is mono at sampleRate and gets 24000 as its bitRate argument.
                ret = codecJni.OpusEncodeCreat(sampleRate, 1);
                codecJni.OpusEncodeInit(ret, 24000);
                MLog.i("create opus encode handle : " + ret);
                break;
            case CodecParam.AUDIO_FORMAT_AMR_WB:
                ret = codecJni.AmrwbEncoder_open();
                MLog.i("create amr wb encode handle : " + ret);
                break;
        }
        return ret;
    }

    /**
     * Same as the one-argument form except that AMR gets the caller's dtx; the Opus and AMR-WB
     * cases ignore it.
     */
    @Override
    public long createEncodeHandle(int audioType, int dtx) {
        long ret = -1;
        if (!initialized) {
            return ret;
        }
        switch (audioType) {
            case CodecParam.AUDIO_FORMAT_AMR:
                ret = codecJni.AMREncodeCreate(dtx);
                MLog.i("create amr encode handle : " + ret);
                break;
            case CodecParam.AUDIO_FORMAT_OPUS:
                ret = codecJni.OpusEncodeCreat(sampleRate, 1);
                codecJni.OpusEncodeInit(ret, 24000);
                MLog.i("create opus encode handle : " + ret);
                break;
            case CodecParam.AUDIO_FORMAT_AMR_WB:
                ret = codecJni.AmrwbEncoder_open();
                MLog.i("create amr wb encode handle : " + ret);
                break;
        }
        return ret;
    }

    /**
     * Opus decoders use the configured sampleRate; an unknown type or a call before init gives -1.
     */
    @Override
    public long createDecodeHandle(int audioType) {
        long ret = -1;
        if (!initialized) {
            return ret;
        }
        switch (audioType) {
            case CodecParam.AUDIO_FORMAT_AMR:
                ret = codecJni.AMRDecodeCreate();
                MLog.i("create amr decode : " + ret);
                break;
            case CodecParam.AUDIO_FORMAT_OPUS:
                ret = codecJni.OpusDecodeCreat(sampleRate);
                MLog.i("create opus decode : " + ret);
                break;
            case CodecParam.AUDIO_FORMAT_AMR_WB:
                ret = codecJni.AmrwbDecoder_open();
                MLog.i("create amr wb decode : " + ret);
                break;
        }
        return ret;
    }

    /**
     * The audioType alone picks which close call receives the handle, so it must match the type
     * used at creation.
     */
    @Override
    public void destroyEncodeHandle(long handle, int audioType) {
        if (!initialized) {
            return;
        }
        switch (audioType) {
            case CodecParam.AUDIO_FORMAT_AMR:
                codecJni.AMREncodeClose(handle);
                break;
            case CodecParam.AUDIO_FORMAT_OPUS:
                codecJni.OpusEncodeClose(handle);
                break;
            case CodecParam.AUDIO_FORMAT_AMR_WB:
                codecJni.AmrwbEncoder_close(handle);
                break;
        }
    }

    /**
     * Mirrors destroyEncodeHandle for decoders; handle and type must be paired the same way.
     */
    @Override
    public void destroyDecodeHandle(long handle, int audioType) {
        if (!initialized) {
            return;
        }
        switch (audioType) {
            case CodecParam.AUDIO_FORMAT_AMR:
                codecJni.AMRDecodeClose(handle);
                break;
            case CodecParam.AUDIO_FORMAT_OPUS:
                codecJni.OpusDecodeClose(handle);
                break;
            case CodecParam.AUDIO_FORMAT_AMR_WB:
                codecJni.AmrwbDecoder_close(handle);
                break;
        }
    }

    /**
     * Handles only AMR, with mode 7 and DTX off, and Opus; any other type, including AMR-WB,
     * returns -1 without encoding.
     */
    @Override
    public int encoder(long handle, int audioType, short[] rawData, byte[] encodeData) {
        int ret = -1;
        if (!initialized) {
            return ret;
        }
        switch (audioType) {
            case CodecParam.AUDIO_FORMAT_AMR:
                ret = codecJni.AMREncodeRun(handle, rawData, encodeData, 7, CodecParam.DTX_DISABLE);
                break;
            case CodecParam.AUDIO_FORMAT_OPUS:
                ret = codecJni.OpusEncodeRun(handle, rawData, encodeData);
                break;
        }
        return ret;
    }

    /**
     * Adds AMR-WB and takes DTX from isDtx for AMR and AMR-WB, while Opus ignores it. The AMR-WB
     * mode is Pcm2AmrRateLevel.amrWbMode[4], which holds 4.
     */
    @Override
    public int encoder(long handle, int audioType, short[] rawData, byte[] encodeData, int isDtx) {
        int ret = -1;
        if (!initialized) {
            return ret;
        }
        switch (audioType) {
            case CodecParam.AUDIO_FORMAT_AMR:
                ret = codecJni.AMREncodeRun(handle, rawData, encodeData, 7, isDtx);
                break;
            case CodecParam.AUDIO_FORMAT_OPUS:
                ret = codecJni.OpusEncodeRun(handle, rawData, encodeData);
                break;
            case CodecParam.AUDIO_FORMAT_AMR_WB:
                ret = codecJni.AmrwbEncoder_pcm2amr(handle, rawData, encodeData, Pcm2AmrRateLevel.amrWbMode[4], isDtx);
                break;
        }
        return ret;
    }

    /**
     * A null buffer on either side gives -1.
     */
    @Override
    public int decode(long handle, int audioType, byte[] encodeData, short[] rawData) {
        int ret = -1;
        if (!initialized) {
            return ret;
        }
        if (encodeData == null || rawData == null) {
            return ret;
        }
        // For AMR and AMR-WB the decoder's return value is not used; the result is paramInfo[1],
        // filled in by the call. Opus returns its result directly.
        int[] paramInfo = new int[2];
        switch (audioType) {
            case CodecParam.AUDIO_FORMAT_AMR:
                codecJni.AMRDecodeRun(handle, encodeData, rawData, paramInfo);
                ret = paramInfo[1];
                break;
            case CodecParam.AUDIO_FORMAT_OPUS:
                ret = codecJni.OpusDecodeRun(handle, encodeData, rawData);
                break;
            case CodecParam.AUDIO_FORMAT_AMR_WB:
                codecJni.AmrwbDecoder_amr2pcm(handle, encodeData, rawData, paramInfo);
                ret = paramInfo[1];
                break;
        }
        return ret;
    }

    /**
     * Works in place: data aliases rawData, so the caller's array is changed and that same array
     * is returned.
     */
    @Override
    public short[] echoCancellation(short[] rawData) {
        if (!initialized) {
            return null;
        }
        short[] data = rawData;

        if (echoBuffer == null) {
            echoBuffer = new short[160];
        }

        // Slice i starts at i * length / aecLoopCount; for example, 320 samples with aecLoopCount
        // 2 give offsets 0 and 160. Each slice copies 160 samples, so the length must reach index
        // + 160 for every slice, or System.arraycopy throws IndexOutOfBoundsException.
        for (int i = 0; i < aecLoopCount; i++) {
            int index = i * data.length / aecLoopCount;
            System.arraycopy(data, index, echoBuffer, 0, echoBuffer.length);

            // The level left by the previous slice or call is restored before processing and read
            // back afterwards, so AGC state passes through gain from one slice to the next.
            if (agcEnabled == AudioParam.C_TRUE) {
                codecJni.AGCSetAnalogLevel(gain);
            }

            // The slice offset goes in the timestamp argument, with 1 as delay_val and
            // params.voice as is_voice, so params must already be set.
            codecJni.ProcessCaptureData(echoBuffer, index, 1, params.voice);

            System.arraycopy(echoBuffer, 0, data, index, echoBuffer.length);

            if (agcEnabled == AudioParam.C_TRUE) {
                gain = codecJni.AGCAnalogLevel();
            }

            if(vadEnabled == AudioParam.C_TRUE) {
                if(codecJni.VADActiveVoice() == AudioParam.C_FALSE) {

                }
            }
        }
        return data;
    }

    /**
     * Returns -1 in every case; echo work goes through echoCancellation and setRenderData.
     */
    @Override
    public int echoCancellationIn(short[] rawData) {
        return -1;
    }

    @Override
    public int echoCancellationOut(short[] rawData) {
        return -1;
    }

    /**
     * Feeds far-end audio with the same slicing as echoCancellation but leaves renderRawData
     * unchanged; null input, or a call before init, does nothing.
     */
    @Override
    public void setRenderData(short[] renderRawData) {
        if (!initialized) {
            return;
        }
        if (null == renderRawData) {
            return;
        }
        if (renderBuffer == null) {
            renderBuffer = new short[160];
        }

        for (int i = 0; i < aecLoopCount; i++) {
            int index = i * renderRawData.length / aecLoopCount;

            System.arraycopy(renderRawData, index, renderBuffer, 0, renderBuffer.length);

            // Slices are copied every time but passed on only when echoRenderFlag or
            // echoRenderMode equals C_TRUE.
            if(echoRenderFlag == AudioParam.C_TRUE || echoRenderMode == AudioParam.C_TRUE) {
                codecJni.ProcessRenderData(renderBuffer, index);
            }
        }
    }

    /**
     * Returns -1 before init, a value that resampleRelease then skips.
     */
    @Override
    public long resampleInit(int inputSampleHz, int outputSampleHz) {
        if (!initialized) {
            return -1;
        }
        MLog.i("resampleInit");
        return codecJni.ResampleCreate(inputSampleHz, outputSampleHz);
    }

    @Override
    public void resampleRelease(long resampleDesc) {
        if (!initialized) {
            return;
        }
        if (resampleDesc != -1) {
            MLog.i("resampleRelease");
            codecJni.ResampleClose(resampleDesc);
        }
    }

    /**
     * Not gated on initialized; the whole length of nearend_frame is passed and the codec call's
     * result is returned.
     */
    @Override
    public int resample(long resampleDesc, short[] nearend_frame, short[] resampled_frame) {
        return codecJni.ResampleRun(resampleDesc, nearend_frame, nearend_frame.length, resampled_frame);
    }

    /**
     * Checks codecJni instead of initialized, so it returns -1 only after release or when
     * constructed with null.
     */
    @Override
    public int vadActiveVoiceRun(short[] data, int sampleRate) {
        if(null != codecJni) {
            return codecJni.VADActiveVoiceRun(data, sampleRate);
        }
        return -1;
    }

    /**
     * Uses the same codecJni check as vadActiveVoiceRun and passes samples_in.length as the count.
     */
    @Override
    public void bwRun(short[] samples_in, short[] samples_out) {
        if(null != codecJni) {
            codecJni.bw_run(samples_in, samples_out, samples_in.length);
        }
    }

}
