/*
 * Called by AudioRecordImpl and AudioPlayerImpl on their work threads, once for every buffer they
 * handle.
 */
package com.norletix.audio.interfaces;

/**
 * Receives audio data. type is one of AudioConstants.TYPE_* and tells what data holds: 2 a short[]
 * of PCM, 4 a ByteAudioData packet. level is the data's volume level (0 to 100).
 */
public interface AudioDataCallback {

    void onData(int type, Object data, int level);
}
