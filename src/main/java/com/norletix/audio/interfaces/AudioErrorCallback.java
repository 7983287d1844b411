/*
 * AudioStrorageImpl reports its file create, write and close failures here.
 */
package com.norletix.audio.interfaces;

/**
 * code is one of AudioErrorCode's values.
 */
public interface AudioErrorCallback {

    void onError(int code, String info);
}
