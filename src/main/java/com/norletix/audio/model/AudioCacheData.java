/*
 * Buffers 16-bit PCM frames for one data source in a bounded FIFO. Producers call put, which also
 * sets a deadline 200 ms ahead. Consumers call poll, which honours that deadline, or get, which
 * ignores it. Both trim the head of a full queue and then take the oldest frame.
 */
package com.norletix.audio.model;

import com.lib.commonlib.utils.MLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioCacheData {

    private static int TIME_OUT = 200;// 200ms
    private static int CAN_RETURN_DATA_NUM = 2;// 至少2个数据才返回

    private volatile long addDataTime;
    private volatile long mTimeout = 0;
    /**
     * 能返回数据的最小数据数
     */
    private volatile int canReturnDataNum = CAN_RETURN_DATA_NUM;

    private volatile long dataCount = 1;
    private int mCount;
    private int mCountTmp = 0;
    /**
     * 数据对应数据源的ID
     */
    private String dataId;
    /**
     * Holds at most 100 frames. put uses offer, so a frame that arrives while the queue is full is
     * dropped rather than blocking the producer.
     */
    private BlockingQueue<short[]> audioDataQueue = new LinkedBlockingQueue<short[]>(100);
    private AtomicBoolean  canMixFlag = new AtomicBoolean(false);

    public void put(short[] data) {
        addDataTime = System.currentTimeMillis();
        audioDataQueue.offer(data);
        dataCount ++;
        mTimeout = System.currentTimeMillis() + TIME_OUT;
    }
    public short[] poll(){
        // Null is returned only when both conditions hold. Example: 1 frame is queued, the minimum
        // is 2, and the last put was 250 ms ago, so null is returned; had the last put been 100 ms
        // ago, the frame would be handed out.
        if (audioDataQueue.size() < canReturnDataNum && System.currentTimeMillis() > mTimeout) {
            return null;
        }
        if(audioDataQueue.remainingCapacity() == 0){
            MLog.d("缓存大小："+audioDataQueue.size());
            for (int i = 0; i < audioDataQueue.size() - canReturnDataNum; i++) {
                audioDataQueue.remove();
            }
        }
        short []data = audioDataQueue.poll();
        // An empty queue resets dataCount to 0.
        if (data == null) {
            dataCount = 0;
        }

        return data;
    }

    /**
     * Same head trimming as poll, but with no deadline or minimum-count check, so it returns
     * whatever is oldest, or null when the queue is empty.
     */
    public short[] get() {
        //TODO 缓存还是清理?
        if(audioDataQueue.remainingCapacity() == 0){
            MLog.d("缓存大小："+audioDataQueue.size());
            for (int i = 0; i < audioDataQueue.size() - canReturnDataNum; i++) {
                audioDataQueue.remove();
            }
        }
        return audioDataQueue.poll();
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void clear(){
        audioDataQueue.clear();
    }
}
