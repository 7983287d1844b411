/*
 * Binds AudioData's type parameter to short[]; the two-argument constructor passes data and
 * context straight to AudioData.
 */
package com.norletix.audio.model;

/**
 * 16-bit PCM samples with their attributes.
 */
public class ShortAudioData extends AudioData<short[]> {

    public ShortAudioData() {
    }

    public ShortAudioData(short[] data, String context) {
        super(data, context);
    }
}
