package com.norletix.audio.music;

/**
 * MusicPlayerImpl posts this on the main thread, values in microseconds.
 */
public interface PlayProgressCallback {

    /**
     * 进度发生变化回调
     *
     * @param totalDuration 总时长
     * @param playedDuration 已播放的时长
     */
    void onProgress(MusicPlayer musicPlayer, long totalDuration, long playedDuration, long remainDuration);
}
