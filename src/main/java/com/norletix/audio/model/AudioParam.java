/*
 * Mutable settings for audio capture, playback and encoding: sample rate, Android channel masks,
 * PCM encoding, stream type, AudioTrack mode, buffer sizing and codec choice. Defaults come from
 * the class constants and from Android's AudioFormat, AudioManager and AudioTrack constants.
 * Callers change them through the public fields or the matching setters, which store values
 * unchecked. The volatile fields let a change made on one thread be seen by other threads reading
 * the same instance.
 */
package com.norletix.audio.model;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioParam {
    public static final int SAMPLE_SIZE_IN_HZ_8000 = 8000;
    public static final int SAMPLE_SIZE_IN_HZ_16000 = 16000;
    /**
     * Byte codes for the codec choice, matching the byte type of audioCodeFormat.
     */
    public static final byte AUDIO_FORMAT_OPUS = 0;
    public static final byte AUDIO_FORMAT_AMR = 1;
    /**
     * Not final, unlike the 160 constant below. Its value is copied into framesPerBuffer when an
     * instance is created, so reassigning it affects only instances built afterwards.
     */
    public static int FRAMES_PER_BUFFER = 1 * 160;
    public static final int FRAMES_PER_BUFFER_160 = 1 * 160;
    public static final int CODE_NUM = 5;
    public static final int CACHE_AUDIO_DATA_TIME = 500;
    public volatile int sampleSizeInHz = SAMPLE_SIZE_IN_HZ_8000;
    public int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
    public int channelConfigRecord = AudioFormat.CHANNEL_IN_MONO;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int streamType = AudioManager.STREAM_MUSIC;
    public int mode = AudioTrack.MODE_STREAM;
    public int channels = 1;
    // 单位ms
    public volatile int callbackBufferSizeMs = 10;
    public int bufferSizeFactor = 2;
    public int bitsPerSample = 16;

    /**
     * 160 frames of 16-bit mono PCM is 320 bytes, which is 20 ms at 8000 Hz or 10 ms at 16000 Hz.
     */
    public volatile int framesPerBuffer = FRAMES_PER_BUFFER;
    public volatile int framesPerLittleBuffer = FRAMES_PER_BUFFER_160;

    /**
     * Integer forms of true (1) and false (0).
     */
    public static int C_TRUE = 1;
    public static int C_FALSE = 0;

    public volatile int aecLoopCount = 1;

    public int codeNum = CODE_NUM;
    /**
     * Defaults to AMR. This field is read and written directly as a public field.
     */
    public byte audioCodeFormat = AudioParam.AUDIO_FORMAT_AMR;

    public AudioParam() {
    }

    public int getSampleSizeInHz() {
        return sampleSizeInHz;
    }

    public void setSampleSizeInHz(int sampleSizeInHz) {
        this.sampleSizeInHz = sampleSizeInHz;
    }

    public int getChannelConfigPlay() {
        return channelConfigPlay;
    }

    public void setChannelConfigPlay(int channelConfigPlay) {
        this.channelConfigPlay = channelConfigPlay;
    }

    public int getChannelConfigRecord() {
        return channelConfigRecord;
    }

    public void setChannelConfigRecord(int channelConfigRecord) {
        this.channelConfigRecord = channelConfigRecord;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getCallbackBufferSizeMs() {
        return callbackBufferSizeMs;
    }

    public void setCallbackBufferSizeMs(int callbackBufferSizeMs) {
        this.callbackBufferSizeMs = callbackBufferSizeMs;
    }

    public int getBufferSizeFactor() {
        return bufferSizeFactor;
    }

    public void setBufferSizeFactor(int bufferSizeFactor) {
        this.bufferSizeFactor = bufferSizeFactor;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public int getFramesPerBuffer() {
        return framesPerBuffer;
    }

    public void setFramesPerBuffer(int framesPerBuffer) {
        this.framesPerBuffer = framesPerBuffer;
    }

    public int getFramesPerLittleBuffer() {
        return framesPerLittleBuffer;
    }

    public void setFramesPerLittleBuffer(int framesPerLittleBuffer) {
        this.framesPerLittleBuffer = framesPerLittleBuffer;
    }

    public int getCodeNum() {
        return codeNum;
    }

    public void setCodeNum(int codeNum) {
        this.codeNum = codeNum;
    }
}
