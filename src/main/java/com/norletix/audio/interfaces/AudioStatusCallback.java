/*
 * AudioRecordImpl and AudioPlayerImpl call it from their work threads and always pass null as
 * extra.
 */
package com.norletix.audio.interfaces;

/**
 * status is one of AudioConstants.STATUS_*: 0 started, 1 finished, 2 failed to start.
 */
public interface AudioStatusCallback {

    void onStatus(int status, String statusInfo, String extra);
}
