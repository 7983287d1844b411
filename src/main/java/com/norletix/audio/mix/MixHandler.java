/*
 * Mixes frames from several sources keyed by a context string. Each source has its own
 * AudioCacheData. getMixData takes at most one released frame per source and sums them with Mix.
 * Sources still buffering or empty are left out of that round, and if none yield a frame the
 * result is null. Sources stay until removeData or removeAllData.
 */
package com.norletix.audio.mix;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 将其他数据源放进来混音
 *
 * 缓存策略：写进来时检查map，不存在就new，把新的数据取出当前数据准备混音
 */
public class MixHandler {
    /**
     * ConcurrentHashMap lets adds, removals and the mix loop run on separate threads; its iterator
     * does not throw on concurrent changes.
     */
    private Map<String, AudioCacheData> cacheMap = new ConcurrentHashMap<String, AudioCacheData>();
    private AudioParam audioParam;

    public MixHandler(AudioParam param) {
        audioParam = param;
    }

    public void addData(ShortAudioData data) {
        try {
            // The first frame from a context creates that context's cache and queues the frame.
            if (cacheMap.get(data.getContext()) == null) {
                AudioCacheData audio = new AudioCacheData();
                audio.put(data.getData());
                cacheMap.put(data.getContext(), audio);
            } else {
                cacheMap.get(data.getContext()).put(data.getData());
            }
        } catch (Exception e) {
            // Failures, such as a null data object, are logged and the frame is dropped.
            MLog.e("error " + e);
            e.printStackTrace();
        }
    }

    /**
     * Reused and cleared on each call; the mixed result is a new array, so clearing does not
     * affect returned data.
     */
    ArrayList<short[]> mixList = new ArrayList<short[]>();

    public short[] getMixData() {
        mixList.clear();

        try {
            Iterator<String> it = cacheMap.keySet().iterator();
            while (it.hasNext()) {
                String context = it.next();
                // May be null if the context was removed after the iterator returned its key.
                AudioCacheData audio = cacheMap.get(context);
                if (audio != null) {
                    short[] data = audio.poll();
                    // 每个数据源取出一帧参与混音
                    if (data != null) {
                        mixList.add(data);
                    }
                }
            }
            if (mixList.size() <= 0) {
                return null;
            }
            // The result has the length of the first frame in the list. framesPerBuffer sets how
            // many samples are summed, so every frame needs at least that many.
            return Mix.mixAudio(mixList, audioParam.framesPerBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("混音异常：" + e);
        }

        return null;
    }

    public void removeData(String context) {
        MLog.i("移除混音用户数据：" + context);
        // Any frames still queued for this context are discarded with its cache.
        cacheMap.remove(context);
    }

    public void removeAllData() {
        cacheMap.clear();
    }
}
