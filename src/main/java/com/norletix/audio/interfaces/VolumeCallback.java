/*
 * It has a single abstract method, so callers may supply a lambda.
 */
package com.norletix.audio.interfaces;

/**
 * Reports the volume level (0 to 100) of the audio of one context (user).
 */
public interface VolumeCallback {

    void onVolumeLevel(String context, int level);
}
