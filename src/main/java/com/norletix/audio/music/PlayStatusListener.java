package com.norletix.audio.music;

/**
 * MusicPlayerImpl sends START, PLAY_ERROR and FINISH; the other codes are not sent by it.
 */
public interface PlayStatusListener {

    /**
     * 开始播放
     */
    int STATUS_START = 0;
    /**
     * 播放完毕
     */
    int STATUS_FINISH = 1;
    /**
     * 启动播放出错
     */
    int STATUS_START_ERROR = 2;
    /**
     * 播放出错
     */
    int STATUS_PLAY_ERROR = 3;
    /**
     * 播放暂停
     */
    int STATUS_PLAY_PAUSE = 4;

    /**
     * 播放恢复
     */
    int STATUS_PLAY_RESUME = 5;

    /**
     * 当前播放状态
     *
     * @param status  状态
     * @param message 消息
     */
    void onStatus(MusicPlayer musicPlayer, int status, String message);

}
