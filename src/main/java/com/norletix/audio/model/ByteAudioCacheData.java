/*
 * Byte-array version of the short-array PCM cache, with the same put, poll, get and clear flow
 * over a FIFO capped at 100 entries. Its thresholds are larger: the deadline is 600 ms after the
 * last put, and poll withholds data once that deadline passes unless at least 6 chunks are queued.
 * get ignores both thresholds, and both read paths trim the head of a full queue before polling.
 */
package com.norletix.audio.model;

import com.lib.commonlib.utils.MLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ByteAudioCacheData {

    private static int TIME_OUT = 20 * 30;// 600ms
    private static int CAN_RETURN_DATA_NUM = 2 * 3;// 至少6个数据才返回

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
     * put uses offer, so a chunk is dropped rather than blocking when all 100 slots are taken.
     */
    private BlockingQueue<byte[]> audioDataQueue = new LinkedBlockingQueue<byte[]>(100);
    private AtomicBoolean  canMixFlag = new AtomicBoolean(false);

    public void put(byte[] data) {
        addDataTime = System.currentTimeMillis();
        audioDataQueue.offer(data);
        dataCount ++;
        mTimeout = System.currentTimeMillis() + TIME_OUT;
    }
    public byte[] poll(){
        // Example: 4 chunks are queued and the last put was 700 ms ago, so 4 < 6 and the deadline
        // has passed, and null is returned. At 300 ms after the last put, the oldest chunk would
        // still be returned.
        if (audioDataQueue.size() < canReturnDataNum && System.currentTimeMillis() > mTimeout) {
            return null;
        }
        if(audioDataQueue.remainingCapacity() == 0){
            MLog.d("缓存大小："+audioDataQueue.size());
            for (int i = 0; i < audioDataQueue.size() - canReturnDataNum; i++) {
                audioDataQueue.remove();
            }
        }
        byte []data = audioDataQueue.poll();
        // When the queue is empty, dataCount is reset to 0.
        if (data == null) {
            dataCount = 0;
        }

        return data;
    }

    /**
     * Trims a full queue like poll does, but skips the deadline and minimum-count check.
     */
    public byte[] get() {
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
