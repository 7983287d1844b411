/*
 * Drives one recording at a time. startRecord opens the file, writes the AMR header, opens the
 * encoder and starts AudioRecordImpl, and the data callback then encodes each PCM buffer into a
 * frame that it appends to the file under fileLock. stopRecord stops the microphone, closes the
 * file and the encoder, and hands finish to the single-thread executor, which in the upload modes
 * reads the file back and sends it piece by piece before reporting onFinish or onError. The
 * recording flag, fileOut and frameCount are shared between callers and the audio callbacks.
 */
package com.quadatra.voice.lib.impl;

import android.os.Handler;
import android.os.Looper;

import com.cloud.audio.CloudCodecJni;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioRecordImpl;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;
import com.quadatra.voice.lib.common.download.HttpDownloader;
import com.quadatra.voice.lib.common.download.SpeechApi;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.http.model.TransmitPiece;
import com.quadatra.voice.lib.http.model.UploadResp;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the microphone at 8000 Hz into an AMR-NB file (AMR_HEAD, then one frame per 20 ms),
 * and for the upload modes sends the frames to the server in pieces. Every RecordCallback call is
 * posted to the main looper.
 */
public class VoiceRecorder {

    /**
     * Key of this recorder's encode handler in the shared CodecManager; opening, encoding and
     * closing must all use the same key.
     */
    private static final String RECORD_ID = "voiceFileRecordId";
    /**
     * Samples per AMR-NB frame at 8000 Hz (20 ms).
     */
    private static final int FRAME_SAMPLES = 160;
    /**
     * Frames per uploaded piece: 50 frames are one second.
     */
    private static final int PIECE_FRAMES = 50;

    private AudioRecordImpl audioRecord;
    private SpeechApi speechApi = new HttpDownloader();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Closing, uploading and reporting a finished file run here, off the caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile because the audio callbacks read and clear it as well as the callers; it blocks a
     * second start and makes a stop without a start return at once.
     */
    private volatile boolean recording = false;

    /**
     * Guards fileOut and frameCount, so a buffer being written cannot overlap the close done by
     * stopRecord or by the start-error path.
     */
    private final Object fileLock = new Object();
    private FileOutputStream fileOut;
    /**
     * Reused for every buffer; only the first len bytes that encode reports are written.
     */
    private byte[] frame = new byte[64];
    private int frameCount;
    /**
     * Read by the callbacks without the lock; a new startRecord replaces them.
     */
    private RecordParam recordParam;
    private RecordCallback recordCallback;

    public boolean isRecording() {
        return recording;
    }

    /**
     * param's fileId, filePath and ext1 are expected to be set (VoiceManager defaults them).
     */
    public void startRecord(final RecordParam param, final RecordCallback callback) {
        // The error goes to the callback passed in now, while the running recording keeps its own
        // param and callback.
        if (recording) {
            notifyError(VoiceConstant.ERROR_RECORD_ERROR, "is recording", param, callback);
            return;
        }
        try {
            // Opened first so that a bad path fails before the encoder or microphone is touched;
            // FileOutputStream truncates an existing file.
            fileOut = new FileOutputStream(param.getFilePath());
            fileOut.write(AudioConstants.AMR_HEAD);
        } catch (IOException e) {
            MLog.e("open voice file fail", e);
            // Does nothing if the constructor threw, but closes the stream if only the header
            // write failed.
            closeFile();
            notifyError(VoiceConstant.ERROR_RECORD_ERROR, "open file fail : " + param.getFilePath(), param, callback);
            return;
        }
        openEncoder();
        // Param, callback and count are set before recording turns true and the microphone starts,
        // so the first status and data callbacks already see this session's values.
        recordParam = param;
        recordCallback = callback;
        frameCount = 0;
        recording = true;

        AudioParam audioParam = new AudioParam();
        audioParam.sampleSizeInHz = AudioParam.SAMPLE_SIZE_IN_HZ_8000;
        audioParam.framesPerBuffer = FRAME_SAMPLES;
        audioRecord = new AudioRecordImpl();
        audioRecord.setParam(audioParam);
        audioRecord.setAudioStatusCallback(statusCallback);
        audioRecord.setAudioDataCallback(dataCallback);
        audioRecord.start();
    }

    /**
     * Stops the microphone and closes the file; modes 2 and 3 then upload it before onFinish.
     */
    public void stopRecord() {
        if (!recording) {
            return;
        }
        // Cleared first, so a start error arriving from now on is ignored and a repeated stop
        // returns early.
        recording = false;
        audioRecord.stop();
        final int frames;
        // The count is taken and the file closed under the lock, so no frame can be written after
        // the count is read and the count matches the file.
        synchronized (fileLock) {
            frames = frameCount;
            closeFile();
        }
        CodecManager.getInstance().closeEncodeHandler(RECORD_ID);
        // Copied to locals so that a startRecord made before finish runs does not change what this
        // recording reports.
        final RecordParam param = recordParam;
        final RecordCallback callback = recordCallback;
        // finish can read the whole file and block on uploads, so it runs on the executor; because
        // that executor has one thread, finishes run one at a time in the order the stops
        // happened.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                finish(param, callback, frames);
            }
        });
    }

    private AudioStatusCallback statusCallback = new AudioStatusCallback() {
        @Override
        public void onStatus(int status, String statusInfo, String extra) {
            final RecordParam param = recordParam;
            final RecordCallback callback = recordCallback;
            // STATUS_START only posts onStart; a start error is handled only while recording is
            // true, so one that arrives after stopRecord is ignored.
            if (status == AudioConstants.STATUS_START) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onStart(param);
                        }
                    }
                });
            } else if (status == AudioConstants.STATUS_START_ERROR && recording) {
                // The microphone could not be opened: nothing more is recorded.
                recording = false;
                // No finish is scheduled on this path, so onError is the only report the caller
                // gets for this session.
                closeFile();
                CodecManager.getInstance().closeEncodeHandler(RECORD_ID);
                notifyError(VoiceConstant.ERROR_RECORD_ERROR, "record start error : " + statusInfo, param, callback);
            }
        }
    };

    private AudioDataCallback dataCallback = new AudioDataCallback() {
        @Override
        public void onData(int type, Object data, final int level) {
            // Only short PCM buffers are encoded; other data types are dropped and also produce no
            // onVolume.
            if (type != AudioConstants.TYPE_SHORT_ARRAY) {
                return;
            }
            synchronized (fileLock) {
                // Null after a stop or a start error, so buffers the microphone still delivers are
                // discarded.
                if (fileOut == null) {
                    return;
                }
                int len = CodecManager.getInstance().encode(RECORD_ID, (short[]) data, frame);
                // A buffer the encoder turned into no bytes neither counts as a frame nor reports
                // a volume.
                if (len <= 0) {
                    return;
                }
                try {
                    fileOut.write(frame, 0, len);
                    frameCount++;
                } catch (IOException e) {
                    MLog.e("write voice file fail", e);
                }
            }
            final RecordCallback callback = recordCallback;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onVolume(1, level);
                    }
                }
            });
        }
    };

    private void finish(RecordParam param, RecordCallback callback, int frames) {
        final VoiceFileInfo info = new VoiceFileInfo();
        info.setFileId(param.getFileId());
        info.setFilePath(param.getFilePath());
        info.setExt1(param.getExt1());
        // The per-frame time is cast to int before the multiply; with 20 ms frames, 150 frames
        // give 3000 ms.
        info.setDuration(frames * (int) Pcm2AmrRateLevel.getPerFrameTime(AudioParam.SAMPLE_SIZE_IN_HZ_8000));
        if (param.getMode() == VoiceConstant.RECORD_MODE_UPLOAD
                || param.getMode() == VoiceConstant.RECORD_MODE_UPLOAD_DISCERN) {
            UploadResp resp;
            try {
                resp = upload(param);
            } catch (Exception e) {
                MLog.e("upload voice file fail", e);
                notifyError(VoiceConstant.ERROR_RECORD_ERROR, "upload fail : " + e.getMessage(), param, callback);
                return;
            }
            // A null answer, a non-zero result or a missing url all count as failure, and onFinish
            // is then never sent.
            if (resp == null || resp.getResult() != 0 || resp.getUrl() == null) {
                notifyError(VoiceConstant.ERROR_RECORD_ERROR, "upload fail : " + (resp == null ? null : resp.getMsg()), param, callback);
                return;
            }
            info.setUrl(resp.getUrl());
            info.setText(resp.getText());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish(info);
                }
            }
        });
    }

    /**
     * Sends the file's frames (without the header, which uploadPiece puts in front of piece 0)
     * in pieces of PIECE_FRAMES frames; the last piece has isEnd 1. Returns the last answer.
     */
    private UploadResp upload(RecordParam param) throws Exception {
        // The whole file is held in memory; starting offset after AMR_HEAD skips the header bytes.
        byte[] amr = readFile(param.getFilePath());
        int offset = AudioConstants.AMR_HEAD.length;
        int index = 0;
        final UploadResp[] answer = new UploadResp[1];
        final Exception[] error = new Exception[1];
        do {
            int end = offset;
            // Advances end by the length getEncodeAudioLen gives for the frame at end, up to
            // PIECE_FRAMES frames, stopping early at the file end; with 32-byte frames, 50 frames
            // move end by 1600.
            for (int i = 0; i < PIECE_FRAMES && end < amr.length; i++) {
                end += Pcm2AmrRateLevel.getEncodeAudioLen(amr, end);
            }
            // Clamps a last frame whose stated length runs past the file, so the copy never reads
            // beyond amr.
            end = Math.min(end, amr.length);
            byte[] data = new byte[end - offset];
            System.arraycopy(amr, offset, data, 0, data.length);
            TransmitPiece piece = new TransmitPiece();
            piece.setFileId(param.getFileId());
            piece.setPiece(data);
            piece.setLength(data.length);
            // tag and total both carry the piece index, which starts at 0.
            piece.setTag(index);
            piece.setTotal(index);
            piece.setIsDiscern(param.getMode() == VoiceConstant.RECORD_MODE_UPLOAD_DISCERN ? 1 : 0);
            // The piece that reaches the end of the file is marked final; a file holding only the
            // header still sends one empty final piece.
            piece.setIsEnd(end >= amr.length ? TransmitPiece.END_PIECE : TransmitPiece.NOT_END_PIECE);
            // Cleared so that an answer left over from the previous piece is not taken as this
            // piece's answer.
            answer[0] = null;
            // uploadPiece answers on this thread before it returns.
            speechApi.uploadPiece(piece, AudioConstants.AMR_HEAD, new HttpRequestCallback<UploadResp>() {
                @Override
                public void onResult(UploadResp result) {
                    answer[0] = result;
                }

                @Override
                public void onError(Exception e) {
                    error[0] = e;
                }
            });
            // An error callback aborts the whole upload, and finish reports it through onError.
            if (error[0] != null) {
                throw error[0];
            }
            // A missing or rejected answer stops the upload at this piece; finish then sees the
            // failure and reports onError.
            if (answer[0] == null || answer[0].getResult() != 0) {
                return answer[0];
            }
            offset = end;
            index++;
        } while (offset < amr.length);
        return answer[0];
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(new File(path));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * fileOut is set to null even when close throws, so later calls and late buffers see the file
     * as closed.
     */
    private void closeFile() {
        synchronized (fileLock) {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    MLog.e("close voice file fail", e);
                }
                fileOut = null;
            }
        }
    }

    /**
     * Opens the AMR encoder. When no service has initialised CodecManager (or one has released
     * it), it is initialised here the way the services do.
     */
    private void openEncoder() {
        CodecManager manager = CodecManager.getInstance();
        // Initialised only once; a manager that some other part of the SDK already set up is used
        // as it is, with its own parameters.
        if (!manager.isInitialized()) {
            MLog.i("codec manager is not initialised");
            CodecParam codecParam = manager.getCodecParam();
            codecParam.sampleSizeInHz = AudioParam.SAMPLE_SIZE_IN_HZ_8000;
            codecParam.framesPerBuffer = FRAME_SAMPLES;
            manager.setCodecParam(codecParam);
            manager.setJniSoName("quadatra");
            manager.setCodecJni(new CloudCodecJni());
            manager.init();
        }
        // Opened for every recording under the same RECORD_ID, and closed again by stopRecord or
        // by the start-error path.
        manager.openEncodeHandler(RECORD_ID, CodecParam.AUDIO_FORMAT_AMR, CodecParam.DTX_DISABLE);
    }

    private void notifyError(final int code, final String msg, final RecordParam param, final RecordCallback callback) {
        // Posted so that onError reaches the callback on the main thread like every other
        // callback; a null callback is skipped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(code, msg, param);
                }
            }
        });
    }
}
