/*
 * Declares the operations AudioCodecImpl delegates to: one-time setup and teardown, AGC and VAD
 * queries, processing of capture and render frames, resampling, bw_run, and the Opus, AMR and
 * AMR-WB codecs. Each codec follows a create or open, run and close pattern around a long handle
 * that callers pass back unchanged.
 */
package com.norletix.audio.codec.interfaces;

public interface CodecJni {

    /**
     * AudioCodecImpl passes the sample rate, its render and render-mode flags, its VAD and AGC
     * flags, the noise and gain levels and the buffer limit, in that order.
     */
    void init(int sampleHz, int render, int render_mode, int vad, int agc, int ns, int gain, int buffer);

    void close();

    int AGCSetAnalogLevel(int gain);

    int AGCAnalogLevel();

    int VADActiveVoice();

    int VADActiveVoiceRun(short[] data, int sampleRate);

    /**
     * AudioCodecImpl copies data back after this call, so the result is expected in the array
     * itself.
     */
    int ProcessCaptureData(short[] data,  int timestamp, int delay_val, int is_voice);

    /**
     * AudioCodecImpl uses only this timestamped form, passing the slice offset as timestamp.
     */
    int ProcessRenderData(short[] farend_frame, int timestamp);

    int ProcessRenderData(short[] farend_frame);

    long OpusEncodeCreat(int SampleHz, int channelNum);

    void OpusEncodeInit(long opusEnc, int bitRate);

    int OpusEncodeRun(long opusDesc, short[] rawData, byte[] outputBuff);

    void OpusEncodeClose(long opusEnc);

    long OpusDecodeCreat(int SampleHz);

    int OpusDecodeRun(long opusDec, byte[] encodeData, short[] decodeData);

    void OpusDecodeClose(long opusDec);

    long AMREncodeCreate(int dtx);

    /**
     * AudioCodecImpl passes 7 as mode and its dtx flag, or 0, as dtx.
     */
    int AMREncodeRun(long amrDesc, short[] rawData, byte[] outputBuff, int mode, int dtx);

    void AMREncodeClose(long amrDesc);

    long AMRDecodeCreate();

    /**
     * AudioCodecImpl supplies a two-element params array and takes params[1] as the decode result.
     */
    void AMRDecodeRun(long dec, byte[] encodeData, short[] decodeData, int[] params);

    void AMRDecodeClose(long dec);

    long ResampleCreate(int SampleIn, int SampleOut);

    void ResampleClose(long resampleDesc);

    int ResampleRun(long resampleDesc, short[] nearend_frame, int length, short[] resampled_frame);

    void bw_run(short[] data_in, short[] data_out, int length);

    long AmrwbEncoder_open();

    int AmrwbEncoder_pcm2amr(long encoder, short[] pcmData, byte[] amrData, int mode, int dtx);

    void AmrwbEncoder_close(long encoder);

    long AmrwbDecoder_open();

    /**
     * As with AMRDecodeRun, AudioCodecImpl reads the result from info[1] and ignores the return
     * value.
     */
    int AmrwbDecoder_amr2pcm(long decoder, byte[] amrData, short[] pcmData, int[] info);

    void AmrwbDecoder_close(long decoder);
}
