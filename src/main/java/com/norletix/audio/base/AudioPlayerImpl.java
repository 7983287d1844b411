package com.norletix.audio.base;

import android.media.AudioTrack;

import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.interfaces.IAudioPlayer;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.utils.AudioDataUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays 16-bit PCM on its own thread through an AudioTrack built from the AudioParam. Each turn it
 * plays what addData queued, else what its AudioDataObtain gives; with neither it waits
 * callbackBufferSizeMs. Every played buffer goes to the data callback as
 * onData(TYPE_SHORT_ARRAY, pcm, level) before the next one is fetched. STATUS_START,
 * STATUS_FINISH and STATUS_START_ERROR go to the status callback.
 */
public class AudioPlayerImpl implements IAudioPlayer<short[]> {

    private AudioParam param;
    private AudioDataObtain<short[]> audioDataObtain;
    private AudioDataCallback audioDataCallback;
    private AudioStatusCallback audioStatusCallback;
    private AudioErrorCallback audioErrorCallback;
    private final BlockingQueue<short[]> queue = new LinkedBlockingQueue<short[]>();
    private volatile boolean runFlag = false;
    private volatile boolean paused = false;
    private final Object pauseLock = new Object();
    private boolean trumpetEnable = true;
    private Thread thread;

    @Override
    public synchronized void start() {
        if (runFlag) {
            return;
        }
        if (param == null) {
            param = new AudioParam();
        }
        runFlag = true;
        paused = false;
        thread = new Thread(this::play, "AudioPlayerImpl");
        thread.start();
    }

    /**
     * Waits for the playing thread to end, so STATUS_FINISH has been reported on return.
     */
    @Override
    public void stop() {
        Thread t;
        synchronized (this) {
            runFlag = false;
            t = thread;
            thread = null;
        }
        resume();
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        queue.clear();
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    @Override
    public boolean isWorking() {
        return runFlag && !paused;
    }

    @Override
    public void addData(short[] data) {
        if (data != null) {
            queue.offer(data);
        }
    }

    @Override
    public void setParam(AudioParam param) {
        this.param = param;
    }

    @Override
    public AudioParam getParam() {
        return param;
    }

    /**
     * Not supported: this player plays PCM from addData and its AudioDataObtain only.
     */
    @Override
    public void setDataSource(String path) {
    }

    @Override
    public boolean isTrumpetEnable() {
        return trumpetEnable;
    }

    /**
     * Only kept for isTrumpetEnable; AudioEngine routes the sound itself.
     */
    @Override
    public void setTrumpetEnable(boolean enable) {
        this.trumpetEnable = enable;
    }

    @Override
    public void setAudioDataObtain(AudioDataObtain obtain) {
        this.audioDataObtain = obtain;
    }

    @Override
    public void setAudioDataCallback(AudioDataCallback callback) {
        this.audioDataCallback = callback;
    }

    @Override
    public void setAudioStatusCallback(AudioStatusCallback callback) {
        this.audioStatusCallback = callback;
    }

    @Override
    public void setAudioErrorCallback(AudioErrorCallback callback) {
        this.audioErrorCallback = callback;
    }

    private void play() {
        AudioParam p = param;
        int minSize = AudioTrack.getMinBufferSize(p.sampleSizeInHz, p.channelConfigPlay, p.audioFormat);
        int bufferSize = Math.max(minSize, p.framesPerBuffer * 2 * p.bufferSizeFactor);
        AudioTrack track = null;
        try {
            track = new AudioTrack(p.streamType, p.sampleSizeInHz, p.channelConfigPlay, p.audioFormat,
                    bufferSize, p.mode);
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.play();
            }
        } catch (RuntimeException e) {
            track = null;
        }
        if (track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            runFlag = false;
            if (track != null) {
                track.release();
            }
            status(AudioConstants.STATUS_START_ERROR, "can't open the audio track");
            return;
        }
        status(AudioConstants.STATUS_START, "play start");
        byte[] bytes = new byte[0];
        while (runFlag) {
            waitWhilePaused();
            short[] pcm = queue.poll();
            if (pcm == null && audioDataObtain != null) {
                pcm = audioDataObtain.getData();
            }
            if (pcm == null) {
                try {
                    Thread.sleep(p.callbackBufferSizeMs);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            // Written as 16-bit little-endian bytes, the byte order of ENCODING_PCM_16BIT.
            if (bytes.length != pcm.length * 2) {
                bytes = new byte[pcm.length * 2];
            }
            for (int i = 0; i < pcm.length; i++) {
                bytes[2 * i] = (byte) pcm[i];
                bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
            }
            track.write(bytes, 0, bytes.length);
            if (audioDataCallback != null) {
                audioDataCallback.onData(AudioConstants.TYPE_SHORT_ARRAY, pcm, AudioDataUtils.computeLevel(pcm));
            }
        }
        track.stop();
        track.release();
        runFlag = false;
        status(AudioConstants.STATUS_FINISH, "play finish");
    }

    private void waitWhilePaused() {
        synchronized (pauseLock) {
            while (paused && runFlag) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void status(int status, String info) {
        if (audioStatusCallback != null) {
            audioStatusCallback.onStatus(status, info, null);
        }
    }
}
