/*
 * Adds no members of its own; it binds AudioData's type parameter to byte[].
 */
package com.norletix.audio.model;

/**
 * Encoded audio: one packet of bytes with its attributes.
 */
public class ByteAudioData extends AudioData<byte[]> {

    public ByteAudioData() {
    }
}
