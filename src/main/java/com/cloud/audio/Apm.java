/*
 * Exposes native audio routines (capture and render processing, gain and voice-activity queries,
 * Opus and AMR coding, resampling and a jitter buffer) through thin public wrappers that pass
 * their arguments straight through. The constructor creates and initializes one native processing
 * instance, close() releases it at most once, and finalize() calls close() as a fallback. The
 * codec, resampler and jitter-buffer routines work differently: a create, open or init call
 * returns a long handle, which the caller passes to the matching run calls and finally to the
 * matching close or destroy call. This class never stores those handles, so the caller owns them.
 */
package com.cloud.audio;

public class Apm {
	/**
	 * Set only after both native creation and initialization succeed; close() checks it, so
	 * FreeApmInstance runs at most once per successful construction.
	 */
	private boolean _init = false;
    private long objData;
    /**
     * The constructor treats only a return of 1 as success; any other value throws before
     * InitApmInstance is reached.
     */
    private native int CreateApmInstance(int sampleRate);
    private native void FreeApmInstance();
    private native void InitApmInstance(int aec_enable, int aecm_enable,
            int vad_enable, int agc_enable, int level, int gain, int delay);
    /**
     * The enable and voice flags are passed as ints, and offset gives the starting index into
     * nearEnd.
     */
    private native int ProcessData(short[] nearEnd, int offset, int enable,
            int voice);
    /**
     * The overload without an offset is reached through the one-argument ProcessRenderData.
     */
    private native int ProcessReverseData(short[] farEnd, int offset);
    private native int ProcessReverseData(short[] farEnd);

    private native int agc_set_analog_level(int level);
    private native int agc_analog_level();

    private native int vad_active_voice();
    private native int vad_active_voice_run(short[] pcm, int sampleHz);

    private native long opus_encode_create(int sampleRate, int channel);
    private native void opus_encode_init(long enc, int bitRate);
    private native int opus_encode_run(long enc, short[] inBuf, byte[] outBuf);
    private native void opus_encode_close(long enc);

    private native long opus_decode_create(int sampleHz);
    private native int opus_decode_run(long dec, byte[] inBuf, short[] outBuf);
    private native void opus_decode_close(long dec);

    private native long AmrEncoder_open(int dtx);
    private native int AmrEncoder_pcm2amr(long handle, short[] s16InBuf,
            byte[] s8OutBuf, int modeidx, int imSelect);
    private native void AmrEncoder_close(long handle);
    
    private native long AmrDecoder_open();
    /**
     * Returns void, so the int array argument is the only channel besides the output buffer
     * through which the native call can hand values back.
     */
    private native void AmrDecoder_amr2pcm(long handle, byte[] s8InAmrBuf,
            short[] s16OutPcmBuf, int[] consumeAndOutBuf);
    private native void AmrDecoder_close(long handle);

    /**
     * Unlike the AMR-NB natives above, the AMR-WB, jitter-buffer, resampler and bw_run natives are
     * public, so callers can invoke them directly as well as through the wrappers below.
     */
    public native long AmrwbEncoder_open();
    public native int AmrwbEncoder_pcm2amr(long handle, short[] s16InBuf,
            byte[] s8OutBuf, int modeidx, int imSelect);
    public native void AmrwbEncoder_close(long handle);
    public native long AmrwbDecoder_open();
    public native int AmrwbDecoder_amr2pcm(long handle, byte[] s8InAmrBuf,
            short[] s16OutPcmBuf, int[] consumeAndOutBuf);
    public native void AmrwbDecoder_close(long handle);

    public native long audio_buffer_init(int step_size);
    public native void audio_buffer_destroy(long jitter);
    public native void audio_buffer_put(long jitter, JitterBufferPacket packet);
    public native int audio_buffer_get(long jitter, JitterBufferPacket packet,
            int desired_span, int[] current_timestamp);
    public native int audio_buffer_get_pointer_timestamp(long jitter);
    public native void audio_buffer_tick(long jitter);
    public native int audio_buffer_ctl(long jitter, int request, int[] ptr);
    public native int audio_buffer_update_delay(long jitter, JitterBufferPacket packet, int[]start_offset);

    public native long audio_resampler_init(int in_rate, int out_rate);
    public native void audio_resampler_close(long handle);
    public native int audio_resampler_run(long handle, short[] in, int in_len, short[] out);
    public native void bw_run(short[] inBuf, short[] outBuf, int len);

    /**
     * Has the same fields as Jitter.JitterBufferPacket but is a separate type, so the two cannot
     * be passed for one another.
     */
    public static class JitterBufferPacket{
        public byte[] data; /**< Data bytes contained in the packet */
        public int len; /**< Length of the packet in bytes */
        public int timestamp; /**< Timestamp for the packet */
        public int span; /**< Time covered by the packet (timestamp units) */
        public short sequence; /**< RTP Sequence number if available (0 otherwise) */
        public int user_data; /**< Put whatever data you like here (it's ignored) */
    }

    /**
     * Order matters: the instance must exist before InitApmInstance applies the flags, level, gain
     * and delay. If creation fails, the exception leaves _init false, so a later finalize() frees
     * nothing.
     */
    public Apm(int sample_rate, int aec_enable, int aecm_enable, int vad_enable,
            int agc_enable, int level, int gain, int delay) throws Exception {
        if (CreateApmInstance(sample_rate) != 1) {
            throw new Exception("create apm failed!");
        }
        InitApmInstance(aec_enable, aecm_enable, vad_enable, agc_enable, level,
                gain, delay);
        _init = true;
    }

    /**
     * A second call, or a call after a failed constructor, does nothing because _init is already
     * false.
     */
    public void close() {
        if (_init) {
            FreeApmInstance();
            _init = false;
        }
    }

    public int AGCSetAnalogLevel(int level) {
        return agc_set_analog_level(level);
    }

    public int AGCAnalogLevel() {
        return agc_analog_level();
    }
    
    public int VADActiveVoice() {
        return vad_active_voice();
    }
    
    public int VADActiveVoiceRun(short[] pcm, int sampleHz) {
        return vad_active_voice_run(pcm, sampleHz);
    }

    /**
     * Near-end (capture) samples go through ProcessData, while far-end (render) samples go through
     * ProcessReverseData below.
     */
    public int ProcessCaptureData(short[] nearEnd, int offset, int enable,
            int voice) {
        return ProcessData(nearEnd, offset, enable, voice);
    }

    public int ProcessRenderData(short[] farEnd, int offset) {
        return ProcessReverseData(farEnd, offset);
    }

    public int ProcessRenderData(short[] farEnd) {
        return ProcessReverseData(farEnd);
    }

    /**
     * The returned handle is passed to OpusEncodeInit for the bit rate, then to OpusEncodeRun for
     * each frame, and finally to OpusEncodeClose.
     */
    public long OpusEncodeCreat(int sampleRate, int channel) {
        return opus_encode_create(sampleRate, channel);
    }

    public void OpusEncodeInit(long enc, int bitRate) {
        opus_encode_init(enc, bitRate);
    }

    public int OpusEncodeRun(long enc, short[] inBuf, byte[] outBuf) {
        return opus_encode_run(enc, inBuf, outBuf);
    }

    public void OpusEncodeClose(long enc) {
        opus_encode_close(enc);
    }

    /**
     * The decoder handle follows the same pattern, without an init step: run calls, then
     * OpusDecodeClose.
     */
    public long OpusDecodeCreat(int sampleRate) {
        return opus_decode_create(sampleRate);
    }

    public int OpusDecodeRun(long dec, byte[] inBuf, short[] outBuf) {
        return opus_decode_run(dec, inBuf, outBuf);
    }

    public void OpusDecodeClose(long dec) {
        opus_decode_close(dec);
    }
    
    /**
     * The returned AMR-NB encoder handle must be the one later given to AMREncodeRun and
     * AMREncodeClose; no handle is checked in Java.
     */
    public long AMREncodeCreate(int dtx) {
        return AmrEncoder_open(dtx);
    }
    
    public int AMREncodeRun(long AMR_NB_Coder_Handle, short[] s16InBuf,
            byte[] s8OutBuf, int modeidx, int imSelect) {

        return AmrEncoder_pcm2amr(AMR_NB_Coder_Handle, s16InBuf, s8OutBuf,
                modeidx, imSelect);
    }
    
    public void AMREncodeClose(long AMR_NB_Coder_Handle) {
        AmrEncoder_close(AMR_NB_Coder_Handle);
    }
    
    public long AMRDecodeCreate() {
        return AmrDecoder_open();
    }
    
    public void AMRDecodeRun(long AMR_NB_Decoder_Handle, byte[] s8InAmrBuf,
            short[] s16OutPcmBuf, int[] consumeAndOutBuf) {
        AmrDecoder_amr2pcm(AMR_NB_Decoder_Handle, s8InAmrBuf, s16OutPcmBuf,
                consumeAndOutBuf);
    }
    
    public void AMRDecodeClose(long AMR_NB_Decoder_Handle) {
        AmrDecoder_close(AMR_NB_Decoder_Handle);
    }
    
    /**
     * Each handle is tied to one input/output rate pair, so a rate change needs a new handle from
     * this method.
     */
    public long ResampleCreate(int in_rate, int out_rate) {
        return audio_resampler_init(in_rate, out_rate);
    }
    
    public void ResampleClose(long handle) {
        audio_resampler_close(handle);
    }
    
    public int ResampleRun(long handle, short[] in, int in_len, short[] out) {
        return audio_resampler_run(handle, in, in_len, out);
    }
    
    /**
     * The returned handle identifies the native buffer for every Jitter* call below until
     * JitterClose destroys it.
     */
    public long JitterInit(int step_size) {
        return audio_buffer_init(step_size);
    }
    
    public void JitterClose(long jitter) {
        audio_buffer_destroy(jitter);
    }
    
    public void JitterPut(long jitter, JitterBufferPacket packet) {
        audio_buffer_put(jitter, packet);
    }
    
    /**
     * current_timestamp is an array so the native call can write a value back into it.
     */
    public int JitterGet(long jitter, JitterBufferPacket packet,
            int desired_span, int[] current_timestamp) {
        return audio_buffer_get(jitter, packet, desired_span,
                current_timestamp);
    }
    
    public int JitterGetPointerTimestamp(long jitter) {
        return audio_buffer_get_pointer_timestamp(jitter);
    }
    
    public void JitterTick(long jitter) {
        audio_buffer_tick(jitter);
    }
    
    public int JitterCtl(long jitter, int request, int[] ptr) {
        return audio_buffer_ctl(jitter, request, ptr);
    }
    
    public int JitterUpdateDelay(long jitter, JitterBufferPacket packet,
            int[]start_offset) {
        return audio_buffer_update_delay(jitter, packet, start_offset);
    }

    /**
     * super.finalize() runs first, then close() frees the native instance if it was never closed
     * explicitly; release then waits on the garbage collector.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }
}
