package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 解码缓存类
 */
public class DecodeAudioDataCache implements AudioCache<AudioData, AudioData> {
    // 延时时间 ms
    private int holdDurationMs = 300;
    private static int defaultThreshold = 3;

    // 默认数据阀值
    private volatile int threshold = defaultThreshold;
    private volatile int maxSize = 15;
    private volatile long holdUntilTime = 0L;

    // ShortAudioData 队列
    private BlockingQueue<AudioData> queue;

    // 缓存列表
    private List<AudioData> cache;

    private String context;

    public DecodeAudioDataCache () {
        queue = new LinkedBlockingQueue<AudioData>();
    }

    /**
     * Only ShortAudioData is taken, and it is queued for get. Every accepted item reopens the
     * hold window; other types only cause the list to be created.
     */
    @Override
    public void add(AudioData data) {
        if (cache == null) {
            cache = new ArrayList<AudioData>();
        }
        if (data instanceof ShortAudioData) {
            synchronized (this) {
                cache.add(data);
            }
            holdUntilTime = System.currentTimeMillis() + holdDurationMs;
        }
    }

    /**
     * 获取空闲的AudioData
     */
    public AudioData obtain() {
        AudioData a;
        a = queue.poll();
        if (a == null) {
            a = new ShortAudioData();
        }
        return a;
    }

    /**
     * Returns the oldest entry once the list reaches threshold or after the hold window has closed.
     * Otherwise it returns null, and always null before the first add.
     */
    @Override
    public AudioData get() {
        AudioData data = null;
        synchronized (this) {
            if (cache != null){
                MLog.d("context :" + context + " decodeCache size : " + cache.size());
                if (cache.size() >= threshold || System.currentTimeMillis() > holdUntilTime){
                    if (cache.size() > 0) {
                        data = cache.remove(0);
                    }
                }
            }
        }
        return data;
    }
}
