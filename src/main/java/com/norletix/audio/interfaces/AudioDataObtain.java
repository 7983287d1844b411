/*
 * AudioPlayerImpl polls it on each turn once its addData queue is empty.
 */
package com.norletix.audio.interfaces;

/**
 * Source of data pulled by a player; getData returns null when nothing is ready.
 */
public interface AudioDataObtain<T> {

    T getData();
}
