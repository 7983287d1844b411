package com.norletix.audio.base;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioRecordTask;
import com.norletix.audio.interfaces.IAudioRecord;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.utils.AudioDataUtils;

/**
 * Records from the microphone on its own thread. Each read of framesPerBuffer samples goes to the
 * data callback as onData(TYPE_SHORT_ARRAY, samples, level), and to the storage (16-bit
 * little-endian) when one is set. The status callback gets STATUS_START once recording runs,
 * STATUS_FINISH when it ends, or STATUS_START_ERROR when the microphone can't be opened. The
 * samples array is reused, so a callback must copy what it keeps.
 */
public class AudioRecordImpl extends AudioRecordTask<short[]> implements IAudioRecord<short[]> {

    private String filePath;
    private Thread thread;
    private volatile boolean paused = false;
    private final Object pauseLock = new Object();

    @Override
    public synchronized void start() {
        if (runFlag) {
            return;
        }
        if (audioParam == null) {
            audioParam = new AudioParam();
        }
        runFlag = true;
        paused = false;
        thread = new Thread(this::record, "AudioRecordImpl");
        thread.start();
    }

    /**
     * Waits for the recording thread to end, so STATUS_FINISH has been reported on return.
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

    /**
     * Samples come from the microphone; nothing is queued from outside.
     */
    @Override
    public void addData(short[] data) {
    }

    @Override
    public void setParam(AudioParam param) {
        setAudioParam(param);
    }

    @Override
    public AudioParam getParam() {
        return getAudioParam();
    }

    @Override
    public void setFilePath(String path) {
        this.filePath = path;
        if (audioStrorage != null) {
            audioStrorage.setFilePath(path);
        }
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void setAudioDataObtain(AudioDataObtain obtain) {
        this.audioDataObtain = obtain;
    }

    private void record() {
        AudioParam param = audioParam;
        int frames = param.framesPerBuffer;
        int minSize = AudioRecord.getMinBufferSize(param.sampleSizeInHz, param.channelConfigRecord, param.audioFormat);
        int bufferSize = Math.max(minSize, frames * 2 * param.bufferSizeFactor);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, param.sampleSizeInHz,
                    param.channelConfigRecord, param.audioFormat, bufferSize);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                record.startRecording();
            }
        } catch (RuntimeException e) {
            record = null;
        }
        if (record == null || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            runFlag = false;
            if (record != null) {
                record.release();
            }
            status(AudioConstants.STATUS_START_ERROR, "can't open the microphone");
            return;
        }
        if (audioStrorage != null) {
            audioStrorage.open();
        }
        status(AudioConstants.STATUS_START, "record start");
        short[] samples = new short[frames];
        byte[] bytes = new byte[frames * 2];
        while (runFlag) {
            waitWhilePaused();
            int read = record.read(samples, 0, frames);
            if (read != frames || !runFlag) {
                // A short read happens only when stopping or on an error; nothing whole to hand on.
                if (read < 0) {
                    break;
                }
                continue;
            }
            if (audioStrorage != null) {
                for (int i = 0; i < frames; i++) {
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                audioStrorage.write(bytes);
            }
            if (audioDataCallback != null) {
                audioDataCallback.onData(AudioConstants.TYPE_SHORT_ARRAY, samples, AudioDataUtils.computeLevel(samples));
            }
        }
        record.stop();
        record.release();
        if (audioStrorage != null) {
            audioStrorage.close();
        }
        runFlag = false;
        status(AudioConstants.STATUS_FINISH, "record finish");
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
