/*
 * Keeps one user's frames sorted by timestamp and releases them one at a time. It holds them back
 * until enough have arrived or the stream has gone quiet. add and get share the frame list and
 * lastTimeStamp under the instance lock: get records the timestamp of each frame it hands out, and
 * add uses it to reject late frames.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioSortCache implements AudioCache<ByteAudioData,ByteAudioData> {

    private List<ByteAudioData> frames;

    private final static int defaultMinSize = 3;
    private  int bufferMs = 300;
    private volatile long deadline = 0;
    private volatile int minSize = defaultMinSize;
    private volatile int maxSize = 15;

    private String lastUser;


    @Override
    public void add(ByteAudioData input) {
        synchronized (this){
            if(frames == null){
                frames = new ArrayList<ByteAudioData>();
            }
            lastUser = input.getContext();
            applySampleRate(input);
            // Only frames newer than the last one released are kept. An older or equal frame,
            // including any frame with timestamp 0 while lastTimeStamp is 0, clears every queued
            // frame and resets lastTimeStamp to 0.
            if(input.getTimeStamp() > lastTimeStamp){

                // Each accepted frame pushes the deadline to now + bufferMs. While frames keep
                // coming, get waits for minSize of them; once the stream has been quiet that long,
                // it releases the rest.
                deadline = System.currentTimeMillis() + bufferMs;

                frames.add(input);
                Collections.sort(frames,timeStampComparator);
            }else{
            	MLog.d("pass user :" + input.getContext() + ",lastGotTimeStamp = " + lastTimeStamp + ", curTimeStamp : " + input.getTimeStamp());
                lastTimeStamp = 0;
                frames.clear();
            }
        }
    }


    private long lastTimeStamp;
    private long lastGotTime;

    @Override
    public ByteAudioData get() {
        ByteAudioData rs = null;
        synchronized (this){
            if(frames!=null && ( frames.size()>=minSize || System.currentTimeMillis()>deadline)){
                // Once a release is due, holding more than maxSize frames drops them all and
                // returns null.
                if(frames.size() > maxSize){
                    MLog.d("clear  user :" + lastUser + ", cache size："  + frames.size());
                    frames.clear();
                }else if(frames.size() > 0){
                    rs = frames.remove(0);
                    lastTimeStamp = rs.getTimeStamp();
                    lastGotTime = System.currentTimeMillis();

                }
            }
        }
        return rs;

    }


    private Comparator timeStampComparator = new Comparator<ByteAudioData>() {


        @Override
        public int compare(ByteAudioData o1, ByteAudioData o2) {
            return Long.valueOf(o1.getTimeStamp()).compareTo(o2.getTimeStamp());
        }
    };


    private void applySampleRate(ByteAudioData audioData){
        switch (audioData.getSampleRate()){
            // At 8000 Hz minSize is (500 / 5) / 20 = 5 and maxSize is 10. At 16000 Hz minSize is
            // 10 and maxSize is 20. Other rates keep the values already set.
            case 8000:
                bufferMs = 500;
                minSize  = (bufferMs / 5)/20;
                maxSize = 2* minSize;
                break;
            case 16000:
                bufferMs = 500;
                minSize  = (bufferMs / 5)/10;
                maxSize = 2* minSize;
                break;
        }
    }
}
