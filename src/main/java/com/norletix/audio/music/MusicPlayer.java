/*
 * Contract for a file-based player. A data source is set first, then the player is started,
 * paused, resumed, seeked and stopped. Listeners and callbacks receive status, progress and the
 * audio data itself.
 */
package com.norletix.audio.music;

/**
 * 播放器 接口
 */

public interface MusicPlayer {
    void setDataSource(String filePath);

    void start();

    void stop();

    boolean isPlay();
    boolean isPause();
    void pause();
    void resume();

    /**
     * reset the player
     */
    void reset();

    void setStatusListener(PlayStatusListener listener);
    void setListener(PlayStatusListener listener);
    void setMusicDataCallback(MusicDataCallback callback);
    void seekTo(long timeUs);

    long getDuration();
    long getPlayedDuration();
    long getRemainDuration();

    void setPlayProgressCallback(PlayProgressCallback playProgressCallback);
}
