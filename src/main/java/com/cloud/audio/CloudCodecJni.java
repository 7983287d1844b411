/*
 * Adapts the CodecJni interface onto a single Apm instance, forwarding every call and returning
 * Apm's result unchanged. init must run before any other method, because apm stays null until
 * then; close releases the instance. The create and open methods return long values that this
 * class does not interpret. Each is handed back as the first argument of the matching run and
 * close calls: OpusEncodeCreat to OpusEncodeInit, OpusEncodeRun and OpusEncodeClose, and likewise
 * for the Opus decoder, AMR, AMR-WB and the resampler.
 */
package com.cloud.audio;

import com.norletix.audio.codec.interfaces.CodecJni;

/**
 * CodecJni over one Apm: init creates it with init's arguments in order, close() closes it, and
 * every other method calls the Apm method of the same meaning.
 */
public class CloudCodecJni implements CodecJni {

    /**
     * Set only by init; every other method dereferences it.
     */
    private Apm apm;

    /**
     * Apm's constructor throws when the native instance can't be created; AudioCodecImpl.init
     * catches it.
     */
    @Override
    public void init(int sampleHz, int render, int render_mode, int vad, int agc, int ns, int gain, int buffer) {
        try {
            // The arguments go to Apm in init's order. Any Exception, checked or not, is rethrown
            // as IllegalStateException with the original as its cause.
            apm = new Apm(sampleHz, render, render_mode, vad, agc, ns, gain, buffer);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        // Closes the one Apm; only init creates a new one.
        apm.close();
    }

    @Override
    public int AGCSetAnalogLevel(int gain) {
        return apm.AGCSetAnalogLevel(gain);
    }

    @Override
    public int AGCAnalogLevel() {
        return apm.AGCAnalogLevel();
    }

    @Override
    public int VADActiveVoice() {
        return apm.VADActiveVoice();
    }

    @Override
    public int VADActiveVoiceRun(short[] data, int sampleRate) {
        return apm.VADActiveVoiceRun(data, sampleRate);
    }

    @Override
    public int ProcessCaptureData(short[] data, int timestamp, int delay_val, int is_voice) {
        return apm.ProcessCaptureData(data, timestamp, delay_val, is_voice);
    }

    @Override
    public int ProcessRenderData(short[] farend_frame, int timestamp) {
        return apm.ProcessRenderData(farend_frame, timestamp);
    }

    @Override
    public int ProcessRenderData(short[] farend_frame) {
        return apm.ProcessRenderData(farend_frame);
    }

    @Override
    public long OpusEncodeCreat(int SampleHz, int channelNum) {
        // The returned long is what callers pass back as opusEnc or opusDesc below; this class
        // neither checks nor stores it.
        return apm.OpusEncodeCreat(SampleHz, channelNum);
    }

    @Override
    public void OpusEncodeInit(long opusEnc, int bitRate) {
        apm.OpusEncodeInit(opusEnc, bitRate);
    }

    @Override
    public int OpusEncodeRun(long opusDesc, short[] rawData, byte[] outputBuff) {
        return apm.OpusEncodeRun(opusDesc, rawData, outputBuff);
    }

    @Override
    public void OpusEncodeClose(long opusEnc) {
        apm.OpusEncodeClose(opusEnc);
    }

    @Override
    public long OpusDecodeCreat(int SampleHz) {
        // The returned long is the opusDec later given to OpusDecodeRun and OpusDecodeClose.
        return apm.OpusDecodeCreat(SampleHz);
    }

    @Override
    public int OpusDecodeRun(long opusDec, byte[] encodeData, short[] decodeData) {
        return apm.OpusDecodeRun(opusDec, encodeData, decodeData);
    }

    @Override
    public void OpusDecodeClose(long opusDec) {
        apm.OpusDecodeClose(opusDec);
    }

    @Override
    public long AMREncodeCreate(int dtx) {
        return apm.AMREncodeCreate(dtx);
    }

    @Override
    public int AMREncodeRun(long amrDesc, short[] rawData, byte[] outputBuff, int mode, int dtx) {
        return apm.AMREncodeRun(amrDesc, rawData, outputBuff, mode, dtx);
    }

    @Override
    public void AMREncodeClose(long amrDesc) {
        apm.AMREncodeClose(amrDesc);
    }

    @Override
    public long AMRDecodeCreate() {
        return apm.AMRDecodeCreate();
    }

    @Override
    public void AMRDecodeRun(long dec, byte[] encodeData, short[] decodeData, int[] params) {
        // Returns void, so the caller reads any result only from the arrays it passed in.
        apm.AMRDecodeRun(dec, encodeData, decodeData, params);
    }

    @Override
    public void AMRDecodeClose(long dec) {
        apm.AMRDecodeClose(dec);
    }

    @Override
    public long ResampleCreate(int SampleIn, int SampleOut) {
        // The returned long is the resampleDesc taken by ResampleRun and ResampleClose.
        return apm.ResampleCreate(SampleIn, SampleOut);
    }

    @Override
    public void ResampleClose(long resampleDesc) {
        apm.ResampleClose(resampleDesc);
    }

    @Override
    public int ResampleRun(long resampleDesc, short[] nearend_frame, int length, short[] resampled_frame) {
        return apm.ResampleRun(resampleDesc, nearend_frame, length, resampled_frame);
    }

    @Override
    public void bw_run(short[] data_in, short[] data_out, int length) {
        apm.bw_run(data_in, data_out, length);
    }

    @Override
    public long AmrwbEncoder_open() {
        // The returned long is the encoder handle taken by AmrwbEncoder_pcm2amr and
        // AmrwbEncoder_close.
        return apm.AmrwbEncoder_open();
    }

    @Override
    public int AmrwbEncoder_pcm2amr(long encoder, short[] pcmData, byte[] amrData, int mode, int dtx) {
        return apm.AmrwbEncoder_pcm2amr(encoder, pcmData, amrData, mode, dtx);
    }

    @Override
    public void AmrwbEncoder_close(long encoder) {
        apm.AmrwbEncoder_close(encoder);
    }

    @Override
    public long AmrwbDecoder_open() {
        return apm.AmrwbDecoder_open();
    }

    @Override
    public int AmrwbDecoder_amr2pcm(long decoder, byte[] amrData, short[] pcmData, int[] info) {
        return apm.AmrwbDecoder_amr2pcm(decoder, amrData, pcmData, info);
    }

    @Override
    public void AmrwbDecoder_close(long decoder) {
        apm.AmrwbDecoder_close(decoder);
    }
}
