/*
 * Per-source frame cache: put queues frames, and poll holds output back while fewer than minBuffer
 * frames are queued and the deadline set by put has not passed.
 */
package com.norletix.audio.mix;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 单个数据源的音频缓存，积攒到最小缓冲帧数后再开始输出
 */
public class AudioCacheData {
    private static int delayMillis = 200;
    private static int DEFAULT_MIN_BUFFER = 10;
    private long lastPutTime;
    private long nextPollTime = 0;
    private int minBuffer = DEFAULT_MIN_BUFFER;
    private long frameCount = 1;
    private int spareCount = 0;
    /**
     * Bounded at 100 frames; when the queue is full, offer in put drops the frame with no error.
     */
    private BlockingQueue<short[]> dataQueue = new LinkedBlockingQueue<short[]>(
            100);
    private AtomicBoolean spareFlag = new AtomicBoolean(false);

    public void put(short[] data) {
        lastPutTime = System.currentTimeMillis();
        dataQueue.offer(data);
        frameCount++;
        // Only the early puts after a start or a drain push the deadline 200 ms ahead. From
        // frameCount 1, the puts that reach 2 through 9 do; later puts don't.
        if (frameCount < minBuffer) {
            nextPollTime = System.currentTimeMillis() + delayMillis;
        }
    }

    public short[] poll() {
        // 缓冲不足且仍在等待期内时不输出数据
        if (dataQueue.size() < minBuffer
                && System.currentTimeMillis() < nextPollTime) {
            return null;
        } else {
            // Once output is released, the deadline moves to now, so later polls pass the wait
            // check.
            nextPollTime = System.currentTimeMillis();
        }

        short[] value = dataQueue.poll();
        if (value != null) {
            return value;
        } else {
            // Reset on empty, so the next run of puts arms the buffering wait again.
            frameCount = 0;
            return null;
        }
    }
}
