package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain FIFO per user: frames leave in arrival order, with no timestamp check.
 */
public class AudioCacheImpl implements AudioCache<ByteAudioData,ByteAudioData> {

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
            // Each frame pushes the deadline to now + bufferMs. While frames keep coming, get
            // waits for minSize of them; once the stream has been quiet that long, it releases
            // the rest.
            deadline = System.currentTimeMillis() + bufferMs;
            frames.add(input);
        }
    }


    @Override
    public ByteAudioData get() {
        ByteAudioData rs = null;
        synchronized (this){
            // Below minSize, frames are released only after the deadline that add sets.
            if(frames!=null && ( frames.size()>=minSize || System.currentTimeMillis()>deadline)){
                // Above maxSize the whole backlog is discarded instead of trimmed, so the added
                // latency is reset in one step.
                if(frames.size() > maxSize){
                    MLog.d("clear  user :" + lastUser + ", cache size："  + frames.size());
                    frames.clear();
                }else if(frames.size() > 0){
                    rs = frames.remove(0);

                }
            }
        }
        return rs;

    }


    private void applySampleRate(ByteAudioData audioData){
        // 8000 Hz gives minSize (500/5)/20 = 5 and maxSize 10; 16000 Hz gives (500/5)/10 = 10 and
        // 20. Other rates keep the last values, which start at 3 and 15.
        switch (audioData.getSampleRate()){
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
