/*
 * Reorders incoming byte audio packets by timestamp, decodes each in turn into fixed-size short
 * frames, and hands those frames out one per get. Under the object's lock, add retunes the
 * thresholds from the packet's sample rate and inserts the packet in timestamp order.
 * ShortAudioData passed to add is instead queued for reuse by obtain. get releases the oldest
 * packet once enough are queued or a hold window is open, splits it through the transformer into
 * decodeCache, and returns the byte packet to audioBuffer. It then releases one frame under a
 * second threshold and window of its own.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>Description:主要是数据是否需要缓存，以及编解码之后的数据重新分帧并进行排序缓存的类 </p>
 *
 */
public class AudioSortDecodeCache implements AudioCache<AudioData, AudioData> {
    /**
     * Length of the window that each accepted packet opens; during it, get releases packets even
     * below encodeThreshold. applySampleRateConfig retunes it per sample rate.
     */
    private int holdDurationMs = 300;   //持有缓存的时间
    private static int defaultThreshold = 3;

    /**
     * Queue length at which get releases packets without needing the hold window; it stays 3 until
     * an 8000 or 16000 Hz packet arrives.
     */
    private volatile int encodeThreshold = defaultThreshold; //数据阀值
    private volatile int decodeThreshold = defaultThreshold; //数据阀值
    /**
     * Above this many queued packets, get drops the whole queue instead of releasing one; at 8000
     * Hz, an 11th waiting packet clears all 11.
     */
    private volatile int maxEncodeSize = 15;
    private volatile int maxDecodeSize = 15;
    private volatile long holdUntilTime = 0L;

    /**
     * Timestamp of the last packet released by get; add keeps only packets newer than it and
     * resets it to 0 when it sees an older or equal one.
     */
    private long lastTimeStamp;
    private String currentContext;

    private List<AudioData> encodeCache;

    private List<AudioData> decodeCache;
    // 分帧后的数据
    private short[] frameBuffer;
    // 转化器
    private AudioDataTransform transformer;

    /**
     * Spent ShortAudioData handed to add, reused by obtain before any new ones are made.
     */
    private BlockingQueue<AudioData> shortQueue = new LinkedBlockingQueue<AudioData>();
    private IAudioBuffer audioBuffer;
    // 延时时间 ms
    private int decodeHoldDurationMs = 200;
    /**
     * Pushed forward on each decoded frame; while it lies in the future, get releases frames even
     * below decodeThreshold.
     */
    private volatile long decodeHoldUntilTime = 0L;

    public AudioSortDecodeCache (AudioDataTransform audioDataTransform, IAudioBuffer audioBuffer){
        this.transformer = audioDataTransform;
        this.audioBuffer = audioBuffer;
    }

    @Override
    public void add(AudioData data) {
        // The lists are made lazily, so get returns null until the first add.
        if (encodeCache == null) {
            encodeCache = new ArrayList<AudioData>();
        }
        if(decodeCache == null){
            decodeCache = new ArrayList<AudioData>();
        }
        if (data instanceof ByteAudioData) {
            synchronized (this) {
                currentContext = data.getContext();
                // Runs before the hold is computed, so this packet's own rate sets the window
                // length.
                applySampleRateConfig(data);
                // A packet not newer than the last one released is treated as a break: the queue
                // is discarded and lastTimeStamp drops to 0, so the next packet is accepted.
                if (data.getTimeStamp() > lastTimeStamp) {
                    holdUntilTime = System.currentTimeMillis() + holdDurationMs;
                    encodeCache.add(data);
                    // Sorting on each insert keeps the oldest timestamp at index 0, which get
                    // removes first.
                    Collections.sort(encodeCache, timeStampComparator);
                } else {
                    MLog.d( "context :" + data.getContext() + ",lastGotTimeStamp = " + lastTimeStamp + ", curTimeStamp : " + data.getTimeStamp());
                    lastTimeStamp = 0L;
                    encodeCache.clear();
                }
            }
        }else if (data instanceof ShortAudioData){
            shortQueue.offer(data);
        }
    }

    /**
     * 音频数据的拆分及进入转化器
     */
    private void splitIntoFrames(ByteAudioData data) {
        // The buffer holds up to five frames of decoded samples, and only whole frames are copied
        // out; if transform returns 2.5 frames' worth, two frames are emitted and the rest are
        // not.
        if (frameBuffer == null) {
            frameBuffer = new short[AudioParam.FRAMES_PER_BUFFER * 5];
        }
        int transformedCount = transformer.transform(data, frameBuffer);
        for (int i = 0; i < transformedCount / AudioParam.FRAMES_PER_BUFFER; i++) {
            // Reuses a recycled frame object, and its array, when one is queued.
            ShortAudioData shortAudioData = (ShortAudioData) obtain();
            short[] audioDatas = shortAudioData.getData();

            if (audioDatas == null) {
                audioDatas = new short[AudioParam.FRAMES_PER_BUFFER];
            }
            System.arraycopy(frameBuffer, i * audioDatas.length, audioDatas, 0, audioDatas.length);
            shortAudioData.setData(audioDatas);
            shortAudioData.setContext(data.getContext());
            shortAudioData.setLevel(data.getLevel());
            shortAudioData.setAgvPower(data.getAgvPower());
            shortAudioData.setNum(data.getNum());
            shortAudioData.setSampleRate(data.getSampleRate());
            shortAudioData.setVoiceEncodeType(data.getVoiceEncodeType());
            shortAudioData.setTimeStamp(data.getTimeStamp());
            decodeCache.add(shortAudioData);
            decodeHoldUntilTime =  System.currentTimeMillis() + decodeHoldDurationMs;
        }
    }
    /**
     * 获取空闲的AudioData
     */
    public AudioData obtain(){
        AudioData a;
        a = shortQueue.poll();
        if (a==null){
            a = new ShortAudioData();
        }
        return a;
    }

    @Override
    public AudioData get() {
        AudioData data = null;
        synchronized (this) {
            if (encodeCache == null) {
                return null;
            }
            // Both stages run only when the packet queue meets its threshold or its hold window is
            // still open; otherwise get returns null even if decoded frames are waiting.
            if (encodeCache.size() >= encodeThreshold || System.currentTimeMillis() <= holdUntilTime) {
                if (encodeCache.size() > maxEncodeSize) {
                    MLog.i("context :" + currentContext + ", encodeCache size："+ encodeCache.size());
                    encodeCache.clear();
                }else {
                    if (encodeCache.size() > 0) {
                        data = encodeCache.remove(0);
                        lastTimeStamp = data.getTimeStamp();

                        if (this.transformer!= null){
                            // With a transformer, the packet is decoded and recycled to
                            // audioBuffer, and the caller never receives it; without one, the byte
                            // packet itself is returned.
                            splitIntoFrames((ByteAudioData) data);
                            // 回收
                            audioBuffer.cache(data);
                            data = null;
                        }
                    }
                }
                if (this.transformer!= null)  {
                    MLog.d("decodeCache size : " + decodeCache.size());
                    if (decodeCache.size()>= decodeThreshold || System.currentTimeMillis() <= decodeHoldUntilTime){
                        if (decodeCache.size() > 0) {
                            data = decodeCache.remove(0);
                            MLog.d("audioData : " + data);
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     * Raw type so it can sort the List<AudioData>; it casts each element, which holds because add
     * queues only ByteAudioData here.
     */
    private Comparator timeStampComparator = new Comparator<ByteAudioData>() {
        @Override
        public int compare(ByteAudioData o1, ByteAudioData o2) {
            return Long.valueOf(o1.getTimeStamp()).compareTo(Long.valueOf(o2.getTimeStamp()));
        }
    };

    /**
     * Rates other than 8000 and 16000 leave the current settings, so the defaults persist until
     * one of these two rates arrives.
     */
    private  void applySampleRateConfig(AudioData data) {
        switch (data.getSampleRate()) {
            case 8000:
                holdDurationMs = 500;
                encodeThreshold = 5;
                maxEncodeSize = 10;
                // decode
                decodeHoldDurationMs = 400;
                decodeThreshold = 20;
                maxDecodeSize = 50;
                break;
            case 16000:
                holdDurationMs = 400;
                encodeThreshold = 8;
                maxEncodeSize = 20;
                // decode
                decodeHoldDurationMs = 200;
                decodeThreshold = 20;
                maxDecodeSize = 100;
                break;

        }
    }
}
