/*
 * Records and plays voice files using a VoiceRecorder, a MusicPlayer, an HTTP downloader and a
 * FileCache. Before starting, recording fills in a default file id, path and ext1, then registers
 * the output path with the cache. Playing by URL maps the URL's last path segment into the cache
 * root and plays the local file if it is present; otherwise it downloads the file first. Every
 * PlayCallback event is posted to the main looper, so the callbacks run on the main thread.
 */
package com.quadatra.voice.lib.impl;

import android.Manifest;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadatra.voice.lib.callback.FileCache;
import com.quadatra.voice.lib.common.FileCacheImpl;
import com.quadatra.voice.lib.common.download.HttpDownloader;
import com.quadatra.voice.lib.common.download.SpeechApi;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.interfaces.VoiceFileService;
import com.quadatra.voice.lib.model.RecordParam;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.music.MusicDataCallback;
import com.norletix.audio.music.MusicPlayer;
import com.norletix.audio.music.MusicPlayerImpl;
import com.norletix.audio.music.PlayStatusListener;

import java.io.File;

public class VoiceManager implements VoiceFileService {

    private MusicPlayer player = new MusicPlayerImpl();
    private FileCache fileCache = new FileCacheImpl();
    private SpeechApi downloader = new HttpDownloader();
    private VoiceRecorder recorder = new VoiceRecorder();
    /**
     * Handler on the main looper through which each callback here is delivered.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached storage root; once getVoicePath sets it, it is never recomputed.
     */
    private String voicePath;

    /**
     * Resolves the storage root during construction, so the choice between external and internal
     * storage reflects mount state and permission at that moment, and the cache is initialised on
     * that root.
     */
    public VoiceManager() {
        fileCache.setRootDir(getVoicePath());
        fileCache.init();
    }

    @Override
    public boolean isRecording() {
        return recorder.isRecording();
    }

    @Override
    public void startVoiceRecord(final RecordParam param, final RecordCallback recordCallback) {
        // A null param is reported asynchronously on the main thread, and nothing is recorded.
        if (param == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordCallback != null) {
                        recordCallback.onError(VoiceConstant.ERROR_RECORD_ERROR, "param is null", null);
                    }
                }
            });
            return;
        }
        // Missing values are filled in on the caller's own param object.
        if (param.getFileId() == null) {
            param.setFileId(String.valueOf(System.currentTimeMillis()));
        }
        if (param.getFilePath() == null) {
            // At time 1000 ms the default is the root plus '/voice1000.amr'; this timestamp is
            // read separately from the file id's, so the two can differ.
            param.setFilePath(getVoicePath() + "/voice" + System.currentTimeMillis() +".amr");
        }
        if (param.getExt1() == null) {
            param.setExt1("");
        }
        recorder.startRecord(param, recordCallback);
        // The possibly defaulted path is registered with the cache once startRecord returns.
        fileCache.addFile(param.getFilePath());
    }

    private String getVoicePath() {
        if (voicePath != null) {
            return voicePath;
        }
        // Prefers the app's external files dir when storage is mounted and write permission is
        // granted, otherwise the internal files dir; the first result is kept for the life of this
        // object.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                && PermssionUtils.checkPermision(CommonLib.getInstance().getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MLog.i("had WRITE_EXTERNAL_STORAGE permission");
            voicePath = CommonLib.getInstance().getContext().getExternalFilesDir(null).getPath();
        } else {
            MLog.i("had not WRITE_EXTERNAL_STORAGE permission");
            voicePath = CommonLib.getInstance().getContext().getFilesDir().getPath();
        }
        MLog.i("voice path : " + voicePath);
        return voicePath;
    }

    @Override
    public void stopVoiceRecord() {
        recorder.stopRecord();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlay();
    }

    @Override
    public void startPlayVoice(String filePath, final PlayCallback playCallback) {
        if (TextUtils.isEmpty(filePath)) {
            notifyError(VoiceConstant.ERROR_PLAY_ERROR, "filePath is null", playCallback);
            return;
        }
        // Current playback is stopped first, so even a missing new file ends the previous
        // playback.
        if (player.isPlay()) {
            player.stop();
        }
        File file = new File(filePath);
        if (!file.exists()) {
            notifyError(VoiceConstant.ERROR_PLAY_ERROR, "file is not exist", playCallback);
            return;
        }
        player.setDataSource(filePath);
        // Only start, play-error and finish statuses are forwarded, and other statuses are
        // ignored; this listener replaces the one set by an earlier call.
        player.setStatusListener(new PlayStatusListener() {
            @Override
            public void onStatus(MusicPlayer musicPlayer, int status, String message) {
                switch (status) {
                    case PlayStatusListener.STATUS_START: // started
                        notifyStart(playCallback);
                        break;
                    case PlayStatusListener.STATUS_PLAY_ERROR: // error
                        notifyError(VoiceConstant.ERROR_PLAY_ERROR, message, playCallback);
                        break;
                    case PlayStatusListener.STATUS_FINISH: // finished
                        notifyFinish(playCallback);
                        break;
                }
            }
        });
        player.setMusicDataCallback(new MusicDataCallback() {
            @Override
            public void onData(int type, Object obj) {
                // Every data event is cast to ShortAudioData regardless of its type, and its level
                // and average power become onVolume.
                ShortAudioData data = (ShortAudioData) obj;
                notifyVolume(data.getLevel(), data.getAgvPower(), playCallback);
            }
        });
        player.start();
    }

    @Override
    public void startPlayVoiceByUrl(final String url, String fileMd5, final PlayCallback playCallback) {
        if (TextUtils.isEmpty(url)) {
            notifyError(VoiceConstant.ERROR_PLAY_ERROR, "url is null", playCallback);
            return;
        }
        // A URL without any slash is rejected, because the file name is taken from after the last
        // slash.
        if (! url.contains("/")) {
            notifyError(VoiceConstant.ERROR_PLAY_ERROR, "url is error 1", playCallback);
            return;
        }
        // The name keeps its leading slash, so 'a/b/c.amr' gives '/c.amr' and a path of the cache
        // root plus '/c.amr'.
        final String fileName = url.substring(url.lastIndexOf("/"));
        final String filePath = fileCache.getRootDir() + fileName;
        MLog.i("play voice file : " + filePath);
        File file = new File(filePath);
        // A file already at that path is played without downloading, so a cached file is reused by
        // name alone.
        if (file.exists()) {
            startPlayVoice(filePath, playCallback);
        } else {
            MLog.i("download voice file : " + filePath);
            // The download writes straight to the cache path, and playback starts once onResult
            // fires.
            downloader.downloadFile(url, filePath, new HttpRequestCallback() {
                @Override
                public void onError(Exception e) {
                    // A download failure goes to MessageDispatch and to playCallback.
                    MessageDispatch.getInstance().dispatchError(0, "download fail : " + url);
                    notifyError(VoiceConstant.ERROR_PLAY_ERROR, "download fail : " + url, playCallback);
                }

                // Ignores its argument and uses the precomputed filePath, registering it with the
                // cache before playing.
                public void onFileReady(String result) {
                    fileCache.addFile(filePath);
                    startPlayVoice(filePath, playCallback);
                }

                @Override
                public void onResult(Object result) {
                    onFileReady((String) result);
                }
            });
        }
    }

    /**
     * Listeners are detached before stop, so events raised by stopping have no listener from this
     * class to reach the previous PlayCallback.
     */
    @Override
    public void stopPlayVoice() {
        player.setStatusListener(null);
        player.setMusicDataCallback(null);
        player.stop();
    }

    /**
     * Posts onStart to the main thread; the null check happens inside the posted task, so callers
     * may pass a null callback. The other notify helpers follow the same pattern.
     */
    private void notifyStart(final PlayCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
            }
        });
    }

    private void notifyFinish(final PlayCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    private void notifyError(final int code, final String info, final PlayCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(code, info);
                }
            }
        });
    }

    private void notifyVolume(final int volume, final float power, final PlayCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onVolume(volume, power);
                }
            }
        });
    }
}
