/*
 * Buffers incoming byte frames per user id in AudioCacheImpl instances, and drains at most one
 * frame from each per getData call. addData routes a frame by its context to that user's cache
 * once init has run. Frames with null data, or for a user without a cache, are dropped. obtain and
 * cache recycle ByteAudioData objects through a queue, and setAudioDataTransform has no effect
 * here.
 */
package com.norletix.audio.buffer;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioBufferJavaImplNew implements IAudioBuffer<ByteAudioData,List<ByteAudioData>,ByteAudioData> {
    private boolean initialized = false;
    private Map<String, Byte> voiceEncodeTypes = new ConcurrentHashMap<>();
    private Map<String, AudioCache<ByteAudioData,ByteAudioData>> caches = new ConcurrentHashMap<>();

    private AudioStrorageImpl storage= new AudioStrorageImpl();

    /**
     * cache puts objects here and obtain reuses them, allocating a new ByteAudioData only when the
     * queue is empty.
     */
    private BlockingQueue<ByteAudioData> recycleQueue = new LinkedBlockingQueue<ByteAudioData>();


    /**
     * 初始化
     */
    public void init(){
        try {
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            initialized = false;
        }
    }
    /**
     * 反初始化
     */
    public void release(){
        MLog.d("jitter buffer release");
        if (initialized) {
            storage.close();
            caches.clear();
        }
    }
    @Override
    public ByteAudioData obtain() {
        ByteAudioData data = recycleQueue.poll();
        if(data == null){
            data = new ByteAudioData();
        }
        return data;
    }

    @Override
    public void cache(ByteAudioData result) {
        recycleQueue.offer(result);
    }

    @Override
    public void addData(ByteAudioData audioData) {
        // Before init every frame is ignored. After release the caches are gone, so frames are
        // dropped until addBuffer runs again for their user.
        if (initialized) {
            byte[] data = audioData.getData();
            // The encode type is stored per user before the null-data and missing-cache checks, so
            // it is updated even for frames that are dropped.
            voiceEncodeTypes.put(audioData.getContext(), audioData.getVoiceEncodeType());
            if (data != null) {
                AudioCache<ByteAudioData,ByteAudioData> cache = caches.get(audioData.getContext());
                if (cache != null) {
                	cache.add(audioData);
                }
            }
        }
    }
    /**
     * getData clears and refills this same list on each call, so the returned list is only valid
     * until the next call.
     */
    private ArrayList<ByteAudioData> mixedData = new ArrayList<ByteAudioData>();
    
    @Override
    public List<ByteAudioData> getData() {
        mixedData.clear();
		try {		
			String tag = "";
			// One frame is taken per user per call. A cache that is still filling returns null and
			// contributes nothing.
			for(String key:caches.keySet()){
				AudioCache<ByteAudioData,ByteAudioData> cache= caches.get(key);
				if(cache!=null){		
					ByteAudioData data = cache.get();
					if (data != null) {
	        			mixedData.add(data);
	        		}
				}
				
	        }
			
			for(ByteAudioData audioData : mixedData){
	        	tag+=": " + audioData.getContext();
	        }
	        
	        if(TextUtils.isEmpty(tag)==false){
	        }
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("mix data error " + e.getMessage());
			// Any exception makes the whole call return null.
			return null;
		}
        
        
        return mixedData;
        
    }

    @Override
    public void addBuffer(String userId) {
        if (!caches.containsKey(userId)) {
            MLog.i("add buffer : " + userId);
            // A user already present keeps its cache and any frames queued in it.
            caches.put(userId, new AudioCacheImpl());
        }
    }

    @Override
    public void removeBuffer(String userId) {
        if (caches.containsKey(userId)) {
            MLog.i("remove buffer : " + userId);
            caches.remove(userId);
        }
    }

    @Override
    public void setAudioDataTransform(AudioDataTransform audioDataTransform) {

    }


}
