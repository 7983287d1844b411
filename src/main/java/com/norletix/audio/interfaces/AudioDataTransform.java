/*
 * It has one abstract method, so a lambda can serve as a transform.
 */
package com.norletix.audio.interfaces;

/**
 * Turns input into output (for example encoded bytes into PCM) and returns the count written.
 */
public interface AudioDataTransform<T, V> {

    int transform(T input, V output);
}
