/*
 * Keeps one AudioCache per user id and hands out at most one frame from each of them per getData
 * call. Frames enter through addData and are routed by the frame's context, but only after init
 * has set the initialized flag. addBuffer and removeBuffer create and drop the per-user caches.
 * obtain and cache recycle ByteAudioData objects through a queue, while a ShortAudioData passed to
 * cache goes back into its user's cache instead.
 */
package com.norletix.audio.buffer;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioBufferJavaImpl implements IAudioBuffer<AudioData,List<AudioData>,AudioData> {
    private boolean initialized = false;
    private Map<String, Byte> voiceEncodeTypes = new ConcurrentHashMap<>();
    private Map<String, AudioCache<AudioData,AudioData>> caches = new ConcurrentHashMap<>();

    private AudioStrorageImpl storage= new AudioStrorageImpl();

    /**
     * ByteAudioData objects returned through cache wait here; obtain takes from this queue first
     * and allocates only when it is empty.
     */
    private BlockingQueue<AudioData> recycleQueue = new LinkedBlockingQueue<AudioData>();
    private AudioDataTransform transform;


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
    public AudioData obtain() {
        AudioData data = recycleQueue.poll();
        if(data == null){
            data = new ByteAudioData();
        }
        return data;
    }

    @Override
    public void cache(AudioData result) {
        // Only ByteAudioData is recycled. A ShortAudioData is appended to the cache of the user
        // named by its context, and is dropped if that user has no cache.
        if(result instanceof  ByteAudioData){
            recycleQueue.offer(result);
        }else if(result instanceof ShortAudioData){
            AudioCache<AudioData,AudioData> cache = caches.get(result.getContext());
            if(cache!=null){
                cache.add(result);
            }
        }

    }

    @Override
    public void addData(AudioData audioData) {
        if (initialized) {
            Object data = audioData.getData();
            // The encode type is recorded for the user even when the frame has no data or the user
            // has no cache.
            voiceEncodeTypes.put(audioData.getContext(), audioData.getVoiceEncodeType());
            if (data != null) {
                AudioCache<AudioData,AudioData> cache = caches.get(audioData.getContext());
                if (cache != null) {
                	cache.add(audioData);
                }
            }
        }
    }
    /**
     * getData clears and refills this one list on every call, so a caller must finish with the
     * returned list before calling again.
     */
    private ArrayList<AudioData> mixedData = new ArrayList<AudioData>();
    
    @Override
    public List<AudioData> getData() {
        mixedData.clear();
		try {		
			String tag = "";
			// Each user's cache is asked for one frame per call. A cache that returns null adds
			// nothing.
			for(String key:caches.keySet()){
				AudioCache<AudioData,AudioData> cache= caches.get(key);
				if(cache!=null){		
					AudioData data = cache.get();
					if (data != null) {
	        			mixedData.add(data);
	        		}
				}
				
	        }
			
			for(AudioData audioData : mixedData){
	        	tag+=": " + audioData.getContext();
	        }
	        
	        if(TextUtils.isEmpty(tag)==false){
	        }
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("mix data error " + e.getMessage());
			// On any exception the caller gets null, not a partial list.
			return null;
		}
        
        
        return mixedData;
        
    }

    @Override
    public void addBuffer(String userId) {
        if (!caches.containsKey(userId)) {
            MLog.i("add buffer : " + userId);
            // The transform is handed over when the cache is built, so setAudioDataTransform must
            // run before addBuffer for that user's cache to receive it. A repeated addBuffer keeps
            // the existing cache.
            caches.put(userId, new AudioSortDecodeCache(transform,this));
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
        transform = audioDataTransform;
    }


}
