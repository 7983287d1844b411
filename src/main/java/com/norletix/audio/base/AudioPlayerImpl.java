/*
 * Owns a playback thread run through AudioWorker: start() launches play(), which opens an
 * AudioTrack and then loops writing PCM until stop() clears the run flag. Data comes from two
 * sources in a fixed priority, the addData queue first and the AudioDataObtain second, and both
 * are read only on the playing thread. param is read once when play() begins, so setParam takes
 * effect at the next start. Callbacks run on the playing thread, so a slow data callback delays
 * the next write.
 */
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
    /**
     * Unbounded, and filled from any thread by addData; play() polls it without blocking, so an
     * empty queue falls through to audioDataObtain.
     */
    private final BlockingQueue<short[]> queue = new LinkedBlockingQueue<short[]>();
    private final AudioWorker worker = new AudioWorker();
    private boolean trumpetEnable = true;

    @Override
    public synchronized void start() {
        // A second start while the thread runs is ignored; running is cleared only by stop() or
        // when play() ends by itself.
        if (worker.running) {
            return;
        }
        if (param == null) {
            param = new AudioParam();
        }
        worker.start(this::play, "AudioPlayerImpl");
    }

    /**
     * Waits for the playing thread to end, so STATUS_FINISH has been reported on return.
     */
    @Override
    public void stop() {
        worker.stop();
        // Cleared after the thread has joined, so buffers queued but not yet played are dropped
        // rather than played on the next start.
        queue.clear();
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
        // Size in bytes, two per 16-bit sample. For example, framesPerBuffer 320 and
        // bufferSizeFactor 2 give 1280 bytes unless getMinBufferSize asks for more; a negative
        // error code from getMinBufferSize loses to the computed size.
        int bufferSize = Math.max(minSize, p.framesPerBuffer * 2 * p.bufferSizeFactor);
        AudioTrack track = null;
        try {
            track = new AudioTrack(p.streamType, p.sampleSizeInHz, p.channelConfigPlay, p.audioFormat,
                    bufferSize, p.mode);
            // A track that isn't initialized is never played, so it stays out of PLAYSTATE_PLAYING
            // and takes the failure path below.
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.play();
            }
        } catch (RuntimeException e) {
            track = null;
        }
        if (track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            // Clearing running lets a later start() try again; the track is released before
            // STATUS_START_ERROR is reported.
            worker.running = false;
            if (track != null) {
                track.release();
            }
            status(AudioConstants.STATUS_START_ERROR, "can't open the audio track");
            return;
        }
        status(AudioConstants.STATUS_START, "play start");
        byte[] bytes = new byte[0];
        while (worker.running) {
            worker.waitWhilePaused();
            short[] pcm = queue.poll();
            // Queued data wins; the source is asked only when the queue is empty.
            if (pcm == null && audioDataObtain != null) {
                pcm = audioDataObtain.getData();
            }
            if (pcm == null) {
                try {
                    // With no data, the thread sleeps callbackBufferSizeMs instead of spinning; an
                    // interrupt ends the loop and still runs the cleanup below.
                    Thread.sleep(p.callbackBufferSizeMs);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            // Written as 16-bit little-endian bytes, the byte order of ENCODING_PCM_16BIT.
            if (bytes.length != pcm.length * 2) {
                // Reallocated only when the buffer length changes, so buffers of equal size reuse
                // one array.
                bytes = new byte[pcm.length * 2];
            }
            AudioDataUtils.toByteArray(pcm, bytes);
            track.write(bytes, 0, bytes.length);
            if (audioDataCallback != null) {
                // pcm is the array taken from the queue or the source, not a copy; its level is
                // computed per buffer, for example 0 for silence.
                audioDataCallback.onData(AudioConstants.TYPE_SHORT_ARRAY, pcm, AudioDataUtils.computeLevel(pcm));
            }
        }
        track.stop();
        track.release();
        // Set here as well so that a loop ended by an interrupt also reads as not running.
        worker.running = false;
        status(AudioConstants.STATUS_FINISH, "play finish");
    }

    private void status(int status, String info) {
        if (audioStatusCallback != null) {
            audioStatusCallback.onStatus(status, info, null);
        }
    }
}
