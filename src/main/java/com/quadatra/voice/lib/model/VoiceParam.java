/*
 * Holds audio settings for the voice service (Android stream type, environment, sample size, audio
 * format and protocol version) created through a Builder whose defaults match the field
 * initializers. builder() passes the Builder to the public constructor, which copies all five
 * values, and setters allow later changes.
 */
package com.quadatra.voice.lib.model;

import android.media.AudioManager;

/**
 * voice param
 */

public class VoiceParam {
    private VoiceParam(){}

    public static final int ENV_TEST = 0;
    public static final int ENV_PRODUCT_INLAND = 1;

    /**
     * Format codes are bytes to match the byte audioFormat field; AMR is 1 and is the default.
     */
    public  static final byte AUDIO_FORMAT_OPUS = 0;
    public  static final byte AUDIO_FORMAT_AMR = 1;

    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;

    /**
     * These initializers are overwritten by the Builder constructor, so the values an unset
     * Builder yields come from the Builder's own fields below.
     */
    private int streamType = AudioManager.STREAM_MUSIC;
    private int env = ENV_PRODUCT_INLAND;
    private int sampleSize = 16000;
    private byte audioFormat = AUDIO_FORMAT_AMR;
    private int version = VERSION_2;

    public int getSampleSize() {
        return sampleSize;
    }

    public byte getAudioFormat() {
        return audioFormat;
    }

    /**
     * Unlike the private no-arg constructor, this is public and takes any Builder, copying every
     * field, even those left at their defaults.
     */
    public VoiceParam(Builder builder) {
        streamType = builder.streamType;
        env = builder.env;
        audioFormat = builder.audioFormat;
        sampleSize = builder.sampleSize;
        version = builder.version;
    }

    public int getVersion() {
        return version;
    }

    public int getStreamType() {
        return streamType;
    }
    public int getEnv() {
        return env;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setEnv(int env) {
        this.env = env;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setAudioFormat(byte audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public static Builder create(){
        return new Builder();
    }
    public static class Builder {
        private int streamType = AudioManager.STREAM_MUSIC;
        private int env = VoiceParam.ENV_PRODUCT_INLAND;
        private int sampleSize = 16000;
        private byte audioFormat = AUDIO_FORMAT_AMR;
        private int version = VERSION_2;

        public Builder setStreamType(int streamType){
            this.streamType = streamType;
            return this;
        }

        public Builder setEnv(int env){
            this.env = env;
            return this;
        }
        /**
         * No range check: the value is stored as given, and 16000 is kept when this is never
         * called.
         */
        public Builder setSampleSize(int size) {
            this.sampleSize = size;
            return this;
        }

        public Builder setAudioFormat(byte format){
            this.audioFormat = format;
            return this;
        }

        public Builder setVersion(int version){
            this.version = version;
            return this;
        }

        public VoiceParam builder(){
            return new VoiceParam(this);
        }
    }
}
