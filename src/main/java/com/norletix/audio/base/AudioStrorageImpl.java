/*
 * Keeps at most one open FileOutputStream, guarded by the object's lock so that open, write, close
 * and isWorking don't interleave. enabled is a separate volatile switch: turning it off drops
 * writes silently while the file stays open. A write before open, or after a failed open, is
 * ignored, because isWorking needs a stream.
 */
package com.norletix.audio.base;

import com.norletix.audio.constants.AudioErrorCode;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.IAudioStrorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes audio bytes to the file at its path. open() creates the file (and its folder) and
 * starts writing; close() ends it. Failures go to the AudioErrorCallback with an AudioErrorCode.
 */
public class AudioStrorageImpl implements IAudioStrorage {

    private String filePath;
    private OutputStream out;
    private volatile boolean enabled = true;
    private AudioErrorCallback errorCallback;

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public synchronized boolean isWorking() {
        return enabled && out != null;
    }

    @Override
    public void enable(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public synchronized void open() {
        // A second open while a stream exists keeps the current file and doesn't reopen it.
        if (out != null) {
            return;
        }
        File file = filePath == null ? null : new File(filePath);
        try {
            // Checks in order: no path; a missing folder that mkdirs can't create; a missing file
            // that createNewFile can't create. Any one of them reports ERROR_CREATE_AUDIO_FILE and
            // leaves out null.
            if (file == null || (file.getParentFile() != null && !file.getParentFile().exists()
                    && !file.getParentFile().mkdirs()) || (!file.exists() && !file.createNewFile())) {
                error(AudioErrorCode.ERROR_CREATE_AUDIO_FILE, "can't create " + filePath);
                return;
            }
        } catch (IOException e) {
            error(AudioErrorCode.ERROR_CREATE_AUDIO_FILE, e.toString());
            return;
        }
        try {
            // A FileOutputStream opened this way starts the file empty, so an existing file at the
            // path is overwritten, not appended to.
            out = new FileOutputStream(file);
        } catch (IOException e) {
            error(AudioErrorCode.ERROR_CREATE_AUDIO_OUTSTREAM, e.toString());
        }
    }

    /**
     * Does nothing when nothing is open.
     */
    @Override
    public synchronized void close() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            error(AudioErrorCode.ERROR_CLOSE_OUTSTREAM, e.toString());
        }
        // Cleared even when close failed, so the next open builds a new stream.
        out = null;
    }

    /**
     * Writes only while open and enabled; a failed write counts as an output stream failure.
     */
    @Override
    public synchronized void write(byte[] data) {
        if (!isWorking() || data == null) {
            return;
        }
        try {
            out.write(data);
        } catch (IOException e) {
            error(AudioErrorCode.ERROR_CREATE_AUDIO_OUTSTREAM, e.toString());
        }
    }

    /**
     * Writes the buffer's remaining bytes.
     */
    @Override
    public void write(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        // Advances the buffer's position to its limit; the copy then goes through the locked
        // write.
        buffer.get(data);
        write(data);
    }

    @Override
    public void setAudioErrorCallback(AudioErrorCallback callback) {
        this.errorCallback = callback;
    }

    private void error(int code, String info) {
        if (errorCallback != null) {
            errorCallback.onError(code, info);
        }
    }
}
