/*
 * Gives each user id its own jitter buffer handle, feeds incoming frames into it, and drains
 * decoded frames through a per-user output cache. addBuffer creates a handle and removeBuffer
 * destroys it. putData, pollFrame and release use that handle only under the shared lock and only
 * while the map still holds it, so a removed user's handle is not used after it is destroyed.
 * getData pulls one frame per user into the output caches, then hands out one frame per cache. The
 * returned objects and byte arrays are pooled and reused on the next call.
 */
package com.norletix.audio.buffer;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.interfaces.JitterBuffer;
import com.norletix.audio.model.ByteAudioCacheData;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioJitterBufferImpl implements IAudioBuffer<ByteAudioData,List<ByteAudioData>,ByteAudioData> {
    private JitterBuffer jitterBuffer;
    /**
     * Maps user id to the handle returned by audio_buffer_init; an entry is present exactly while
     * its handle has not been destroyed.
     */
    private Map<String, Long> handles = new ConcurrentHashMap<String, Long>();
    /**
     * Every call on a handle, and every removal of one, is made while holding this object's
     * monitor.
     */
    private volatile String lock = "lock";
    private boolean initialized = false;
    
    private int frameSize;

    private Map<String, Byte> voiceEncodeTypes = new ConcurrentHashMap<>();
    private Map<String, Integer> dataLengths = new ConcurrentHashMap<>();
    //缓存已经处理好的数据集合
    private Map<String, ByteAudioCacheData> outputCaches = new ConcurrentHashMap<>();
    private AudioStrorageImpl storage= new AudioStrorageImpl();

    private  volatile int lastDataLength = 0;

    public AudioJitterBufferImpl(JitterBuffer jitterBuffer) {
        this.jitterBuffer = jitterBuffer;
    }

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
            synchronized (lock) {
                for (Map.Entry<String, Long> entry : handles.entrySet()) {
                    jitterBuffer.audio_buffer_destroy(entry.getValue());

                }
                handles.clear();
            }
            outputCaches.clear();
        }
    }
    @Override
    public ByteAudioData obtain() {
        // Every call allocates a new object; nothing is pooled here, and cache ignores what it is
        // given.
        return new ByteAudioData();
    }

    @Override
    public void cache(ByteAudioData result) {

    }

    private void destroyBuffer(String userId) {
        // Removing an unknown user does nothing. The handle is destroyed under the lock, so no
        // put, get or tick is using it then, and later ones find it gone.
        synchronized (lock) {
            Long handle = handles.remove(userId);
            if (handle != null) {
                jitterBuffer.audio_buffer_destroy(handle);
                voiceEncodeTypes.remove(userId);
                dataLengths.remove(userId);
            }
        }
    }

    @Override
    public void addData(ByteAudioData audioData) {
        // Frames for a user with no handle, or any frame before init, are dropped.
        if (initialized) {
            Long handle = handles.get(audioData.getContext());
            if (handle != null) {
                putData(handle, audioData);
            }
        }
    }
    
    
    int counter = 0;

    /**
     * This one package is reused for every putData call, and its fields are overwritten before
     * each put.
     */
    private JitterBuffer.JitterBufferPackage putPackage;
    private void putData(long handle, ByteAudioData data) {
    	if(putPackage == null)
    		putPackage = new JitterBuffer.JitterBufferPackage();
    	putPackage.data = data.getData();
    	putPackage.len = putPackage.data.length;
        lastDataLength = putPackage.data.length;
    	// For a 320-byte frame with timestamp 100 the value is (320 + 100) * 320 = 134400. len and
    	// span are both the frame's byte length.
    	putPackage.timestamp = (int) (data.getData().length + data.getTimeStamp()) * putPackage.len;
    	putPackage.span = putPackage.len;
    	
    	
        voiceEncodeTypes.put(data.getContext(), data.getVoiceEncodeType());
        dataLengths.put(data.getContext(), putPackage.data.length);
        // The put goes ahead only if this handle is still the one registered for the user, since
        // removeBuffer may have destroyed it after addData read it.
        synchronized (lock) {
        	if (Long.valueOf(handle).equals(handles.get(data.getContext()))) {
        		jitterBuffer.audio_buffer_put(handle, putPackage);
        	}
        }
    }

    /**
     * Reused for every poll, with a 320-byte buffer allocated on first use.
     */
    JitterBuffer.JitterBufferPackage getPackage;


    private byte[] pollFrame(long handle, String userId) {
        // 从jitterbuffer里去除处理好的一帧
        if (getPackage == null) {
            getPackage = new JitterBuffer.JitterBufferPackage();
            getPackage.data= new byte[320];
        }
        byte[] data = null;

        // The code reads len after the get as the length of the returned frame, so it is reset to
        // the full buffer capacity before each call.
        getPackage.len = getPackage.data.length;
        synchronized (lock) {
            // The user may have been removed since getData read the handle.
            if (!Long.valueOf(handle).equals(handles.get(userId))) {
                return null;
            }
            int state = jitterBuffer.audio_buffer_get(handle, getPackage, getPackage.len, null);
            // A frame is copied out only when state is 0 and len is positive. The copy comes from
            // the size-keyed pool, so it has exactly len bytes.
            if (state == 0 && getPackage.len > 0) {
                data = obtainBytes(getPackage.len);
                System.arraycopy(getPackage.data, 0, data, 0, data.length);
            }
            // The delay update runs on every poll, whether or not a frame came out.
            jitterBuffer.audio_buffer_update_delay(handle, null, null);
        }

        // The tick is made in a second locked block, so the user may be removed in between. That
        // is why the handle is checked again here.
        synchronized (lock) {
        	if (Long.valueOf(handle).equals(handles.get(userId))) {
        		jitterBuffer.audio_buffer_tick(handle);
        	}
        }
        return data;
    }

    /**
     * Returns an array of exactly size bytes, reusing one from that size's pool when any is left
     * and creating the pool list on first use.
     */
    private byte[] obtainBytes(int size){
        ArrayList<byte[]> list = bytePools.get(size);
        if(list==null){
            list = new ArrayList<>();
            bytePools.put(size, list);
        }
        byte[] data;
        if(list.size() > 0){
           data = list.remove(0);
        }else{
            data = new byte[size];
        }
        return data;
    }
    /**
     * Gives an array back to the pool for its length; obtainBytes hands it out again.
     */
    private void recycleBytes(int size,byte[] data){
        ArrayList<byte[]> list = bytePools.get(size);
        if(list==null){
            list = new ArrayList<>();
            bytePools.put(size, list);
        }
        list.add(data);
    }
    private Map<Integer,ArrayList<byte[]>> bytePools = new HashMap<>();

    /**
     * getData clears and refills this list on each call, and it is the list returned to the
     * caller.
     */
    private ArrayList<ByteAudioData> outputData = new ArrayList<>();
    /**
     * Holds ByteAudioData objects from earlier calls; the second pass of getData takes from here
     * before allocating.
     */
    private ArrayList<ByteAudioData> recycledData  = new ArrayList<>();
    @Override
    public List<ByteAudioData> getData() {
        outputData.clear();
        try {
            String tag = "";
            // First pass: each registered user yields at most one frame, which is appended to that
            // user's output cache. The cache is created the first time it is needed.
            for (Map.Entry<String, Long> entry : handles.entrySet()) {
                byte[] data = pollFrame(entry.getValue(), entry.getKey());
                if (data != null) {
                    ByteAudioCacheData cache = outputCaches.get(entry.getKey());
                    if(cache == null){
                        cache = new ByteAudioCacheData();
                        outputCaches.put(entry.getKey(),cache);
                    }
                    cache.put(data);
                }
            }
            // Second pass: each output cache yields at most one frame. The frame is wrapped in a
            // reused ByteAudioData and tagged with the user id and that user's latest encode type.
            for (String outKey : outputCaches.keySet()) {
                ByteAudioCacheData cache  = outputCaches.get(outKey);
                if(cache != null){
                    byte[] data = cache.poll();
                    if(data!=null){
                        ByteAudioData audioData = null;
                        if(recycledData.size() > 0){
                            audioData = recycledData.remove(0);
                        }else{
                            audioData = new ByteAudioData();
                        }
                        audioData.setData(data);
                        audioData.setContext(outKey);
                        audioData.setVoiceEncodeType(voiceEncodeTypes.get(outKey));
                        outputData.add(audioData);
                    }
                }
            }
            // Before returning, each output object goes back into recycledData and its array back
            // into the byte pool. Both are handed out again by the next getData, so a caller must
            // be done with them before then.
            for(ByteAudioData data : outputData){
                recycledData.add(data);
                recycleBytes(data.getData().length,data.getData());
                tag += ": " + data.getContext();
            }


            if (!TextUtils.isEmpty(tag)) {
                MLog.d("users " + tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("mix data error " + e.getMessage());
            // On any exception the caller gets null, not a partial list.
            return null;
        }
        return outputData;
    }


    @Override
    public void addBuffer(String userId) {
        // frameSize is 320 bytes for every user. The new handle is given control option 0 with the
        // value 10 * 320 = 3200. A user who already has a handle keeps it.
        if (handles.get(userId) == null) {
            frameSize = 320;
            MLog.d("initJitterWithId : " + userId + " ,frameSize : " + frameSize);
            long handle = jitterBuffer.audio_buffer_init(frameSize);
            jitterBuffer.audio_buffer_ctl(handle, 0, new int[]{10 * frameSize});
            handles.put(userId, handle);
        }

    }

    @Override
    public void removeBuffer(String userId) {
        destroyBuffer(userId);
    }

    @Override
    public void setAudioDataTransform(AudioDataTransform audioDataTransform) {

    }


}
