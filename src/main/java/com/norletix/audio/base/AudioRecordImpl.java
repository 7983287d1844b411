/*
 * Owns a recording thread run through AudioWorker. start() launches record(), which opens an
 * AudioRecord on the voice communication source and then reads fixed-size buffers until stop()
 * clears the run flag. audioParam, audioStrorage and the callbacks are inherited fields, and
 * audioParam is read once when record() begins. The storage is opened only after the microphone is
 * recording and closed after it is released, so a failure to start leaves no file open. Callbacks
 * run on the recording thread.
 */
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
    private final AudioWorker worker = new AudioWorker();

    @Override
    public synchronized void start() {
        // A repeat start while recording runs is ignored.
        if (worker.running) {
            return;
        }
        if (audioParam == null) {
            audioParam = new AudioParam();
        }
        worker.start(this::record, "AudioRecordImpl");
    }

    /**
     * Waits for the recording thread to end, so STATUS_FINISH has been reported on return.
     */
    @Override
    public void stop() {
        worker.stop();
    }

    @Override
    public void pause() {
        worker.pause();
    }

    @Override
    public void resume() {
        worker.resume();
    }

    @Override
    public boolean isWorking() {
        return worker.isWorking();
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
        // Forwarded so that a storage set earlier also gets the new path.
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
        // Size in bytes, two per sample. For example, framesPerBuffer 160 with bufferSizeFactor 4
        // gives 1280, unless the platform minimum is larger.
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
            // Cleared so a later start() can retry; the storage hasn't been opened yet, so there
            // is nothing to close.
            worker.running = false;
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
        // Both arrays are allocated once and refilled on each read, which is why callbacks must
        // copy; bytes holds the little-endian form for the storage.
        byte[] bytes = new byte[frames * 2];
        while (worker.running) {
            worker.waitWhilePaused();
            int read = record.read(samples, 0, frames);
            // The running check after the blocking read drops a buffer that completed after stop()
            // began, so nothing is delivered once stopping starts.
            if (read != frames || !worker.running) {
                // A short read happens only when stopping or on an error; nothing whole to hand on.
                if (read < 0) {
                    // A negative read is an AudioRecord error code; it ends the loop, and the
                    // cleanup below still runs.
                    break;
                }
                continue;
            }
            if (audioStrorage != null) {
                // Storage gets the bytes before the callback sees the samples, so a callback that
                // changes samples in place doesn't alter what was stored.
                AudioDataUtils.toByteArray(samples, bytes);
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
        // Cleared here for a loop ended by a read error, which stop() didn't end.
        worker.running = false;
        status(AudioConstants.STATUS_FINISH, "record finish");
    }

    private void status(int status, String info) {
        if (audioStatusCallback != null) {
            audioStatusCallback.onStatus(status, info, null);
        }
    }
}
