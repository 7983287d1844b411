/*
 * Exercises VoiceManager end to end under Robolectric. Recording reads a microphone that plays a
 * tone and writes AMR files in three modes: file only, upload, and upload with recognition.
 * Playback sends files and URLs to a speaker that counts samples, and one test seeks a
 * MusicPlayerImpl. The AmrExtractor and ShortPcmAudioTrack shadows replace the platform classes,
 * and setUp wires the local SpeechHttpServer into ServerConfigManager before the manager is built.
 * Callbacks arrive on other threads or on the main looper, so waitFor alternates short sleeps with
 * draining the main looper until a condition holds.
 */
package com.quadatra.voice.lib.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.music.MusicPlayerImpl;
import com.norletix.audio.utils.AudioDataUtils;
import com.quadatra.voice.lib.common.SdkInitializer;
import com.quadatra.voice.lib.common.UserProfile;
import com.quadatra.voice.lib.config.ServerConfig;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.host.AmrExtractor;
import standin.host.Microphone;
import standin.host.ShortPcmAudioTrack;
import standin.host.Speaker;
import standin.server.SpeechHttpServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AmrExtractor.class, ShortPcmAudioTrack.class})
public class VoiceManagerTest {

    private final SpeechHttpServer server = new SpeechHttpServer();
    private VoiceManager manager;

    @Before
    public void setUp() throws Exception {
        SdkInitializer.init(RuntimeEnvironment.getApplication(), "1001");
        UserProfile.getInstance().setYunvaId("u1");
        server.start();
        ServerConfigManager.getInstance().setServerConfig(config(server));
        Microphone.install();
        // This 440 Hz tone is what dominantHz later expects to find in the played PCM.
        Microphone.playTone(440, 8000);
        Speaker.install();
        // Clearing the speaker makes sample counts start from zero in each test.
        Speaker.clear();
        manager = new VoiceManager();
    }

    @After
    public void tearDown() {
        // Stops any playback a test left running before the server goes away.
        manager.stopPlayVoice();
        server.stop();
    }

    @Test
    public void recordOnlyWritesAmrFileAndReportsIt() throws Exception {
        Recorded rec = record(VoiceConstant.RECORD_MODE_DEFAULT);

        assertTrue(rec.started);
        assertTrue(rec.volumes > 0);
        byte[] file = Files.readAllBytes(new File(rec.info.getFilePath()).toPath());
        assertArrayEquals(AudioConstants.AMR_HEAD, Arrays.copyOf(file, AudioConstants.AMR_HEAD.length));
        // 12.2 kbit/s frames of 32 bytes, 20 ms each
        assertEquals((file.length - AudioConstants.AMR_HEAD.length) / 32 * 20, rec.info.getDuration());
        assertTrue(rec.info.getDuration() >= 1000);
        // the microphone is read 20 ms a frame for as long as the recording runs
        assertEquals(rec.recordedMs, rec.info.getDuration(), 20);
        assertEquals("note", rec.info.getExt1());
        // In default mode nothing is uploaded, so no URL is set.
        assertNull(rec.info.getUrl());
        assertFalse(manager.isRecording());
    }

    @Test
    public void uploadModeGivesUrlOfTheSameBytes() throws Exception {
        Recorded rec = record(VoiceConstant.RECORD_MODE_UPLOAD);

        byte[] file = Files.readAllBytes(new File(rec.info.getFilePath()).toPath());
        // The upload URL must serve exactly the bytes that were written locally.
        try (InputStream in = new URL(rec.info.getUrl()).openStream()) {
            assertArrayEquals(file, in.readAllBytes());
        }
        assertNull(rec.info.getText());
    }

    @Test
    public void discernModeGivesRecognisedText() throws Exception {
        Recorded rec = record(VoiceConstant.RECORD_MODE_UPLOAD_DISCERN);

        assertNotNull(rec.info.getUrl());
        // The server's recognised text echoes a duration, which must equal the duration the
        // manager reported.
        assertEquals("voice of " + rec.info.getDuration() + " ms", rec.info.getText());
    }

    @Test
    public void nullParamGivesOnError() {
        Recorded rec = new Recorded();
        // A null param must end in onError with ERROR_RECORD_ERROR, with no onStart call and no
        // file info.
        manager.startVoiceRecord(null, rec);
        // Draining the main looper delivers the callbacks posted there.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(VoiceConstant.ERROR_RECORD_ERROR), rec.errorCode);
        assertFalse(rec.started);
        assertNull(rec.info);
    }

    @Test
    public void playingRecordedFileReachesTheSpeaker() throws Exception {
        Recorded rec = record(VoiceConstant.RECORD_MODE_DEFAULT);
        Played played = new Played();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Collects every PCM buffer written to an AudioTrack so the tone's frequency can be
        // measured.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));

        manager.startPlayVoice(rec.info.getFilePath(), played);
        waitFor(() -> played.finished || played.error != null);

        assertTrue(played.started);
        assertTrue(played.volumes > 0);
        assertNull(played.error);
        // A 20 ms frame gives 160 samples, or 8 per millisecond, so a 1000 ms recording must give
        // 8000 samples; this shows every frame was played.
        assertEquals(rec.info.getDuration() * 8, Speaker.samplesWritten());
        // Allows 2 Hz either side of 440 for coding error.
        assertEquals(440, dominantHz(pcm.toByteArray()), 2);

        // the same path rewritten with its first ten frames plays those
        Path path = new File(rec.info.getFilePath()).toPath();
        // The path stays the same but the content is shorter: the header plus ten 32-byte frames.
        // The count of 1600 samples shows that the second playback reads what is on disk now.
        Files.write(path, Arrays.copyOf(Files.readAllBytes(path), AudioConstants.AMR_HEAD.length + 10 * 32));
        Speaker.clear();
        Played again = new Played();
        manager.startPlayVoice(rec.info.getFilePath(), again);
        waitFor(() -> again.finished || again.error != null);
        assertEquals(10 * 160, Speaker.samplesWritten());
    }

    @Test
    public void seekToTheStartFromThePlayThreadPlaysTheFileAgain() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "seek.amr");
        // The header is followed by 20 zeroed 32-byte frames, each starting with the same ToC byte
        // used by frames in HttpDownloaderTest.
        byte[] amr = Arrays.copyOf(AudioConstants.AMR_HEAD, AudioConstants.AMR_HEAD.length + 20 * 32);
        for (int f = 0; f < 20; f++) {
            amr[AudioConstants.AMR_HEAD.length + f * 32] = 0x3C;
        }
        Files.write(file.toPath(), amr);
        MusicPlayerImpl player = new MusicPlayerImpl();
        player.setDataSource(file.getPath());
        AtomicInteger buffers = new AtomicInteger();
        // a sample holds ten frames; the first comes out after the second went in (the decoder's
        // first output is its format), so 20 frames are fed before the seek, then all 20 again
        player.setMusicDataCallback((type, data) -> {
            // Only the first data callback seeks, so the file is replayed once rather than in a
            // loop.
            if (buffers.getAndIncrement() == 0) {
                player.seekTo(0);
            }
        });
        player.start();
        waitFor(() -> !player.isPlay());
        // 40 * 160 = 6400 samples; if the seek were ignored, only 20 * 160 = 3200 samples would be
        // written.
        assertEquals(40 * 160, Speaker.samplesWritten());
    }

    /** The whole frequency from 100 to 1000 Hz with the most power in a second of 8 kHz 16-bit PCM. */
    private static int dominantHz(byte[] pcm) {
        // One second at 8 kHz is 8000 samples, and toShortBigArray fills them from the PCM bytes.
        short[] samples = new short[8000];
        AudioDataUtils.toShortBigArray(pcm, samples);
        int best = 0;
        double bestPower = -1;
        // For each whole hertz, the loop correlates the samples with a cosine and a sine over one
        // second. re² + im² is the power at that frequency, and the largest power wins.
        for (int hz = 100; hz <= 1000; hz++) {
            double re = 0;
            double im = 0;
            for (int i = 0; i < samples.length; i++) {
                re += samples[i] * Math.cos(2 * Math.PI * hz * i / 8000);
                im += samples[i] * Math.sin(2 * Math.PI * hz * i / 8000);
            }
            // The strict comparison keeps the lowest frequency on ties. Because bestPower starts
            // at -1, 100 Hz is returned even when every power is zero.
            if (re * re + im * im > bestPower) {
                bestPower = re * re + im * im;
                best = hz;
            }
        }
        return best;
    }

    @Test
    public void emptyOrMissingPathGivesOnError() {
        Played empty = new Played();
        Played missing = new Played();

        // An empty path and a path to no file each produce their own error message.
        manager.startPlayVoice("", empty);
        manager.startPlayVoice(RuntimeEnvironment.getApplication().getFilesDir() + "/none.amr", missing);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("filePath is null", empty.error);
        assertEquals("file is not exist", missing.error);
        assertFalse(missing.started);
    }

    @Test
    public void playByUrlDownloadsIntoCacheThenPlaysCachedFile() throws Exception {
        Recorded rec = record(VoiceConstant.RECORD_MODE_UPLOAD);
        String url = rec.info.getUrl();
        // The cached file is expected beside the recorded file, named after the part of the URL
        // after its last slash.
        File cached = new File(new File(rec.info.getFilePath()).getParent(), url.substring(url.lastIndexOf('/') + 1));
        Played first = new Played();

        manager.startPlayVoiceByUrl(url, null, first);
        waitFor(() -> first.finished || first.error != null);

        assertTrue(first.started && first.finished);
        // The cached copy must hold the same bytes as the recording.
        assertArrayEquals(Files.readAllBytes(new File(rec.info.getFilePath()).toPath()), Files.readAllBytes(cached.toPath()));
        int samples = Speaker.samplesWritten();
        assertEquals(rec.info.getDuration() * 8, samples);

        // With the server gone only the cached file can be played.
        server.stop();
        Played second = new Played();
        manager.startPlayVoiceByUrl(url, null, second);
        waitFor(() -> second.finished || second.error != null);
        assertTrue(second.finished);
        // The count doubles because the second play added a full run from the cache and the
        // speaker was not cleared in between.
        assertEquals(2 * samples, Speaker.samplesWritten());
        // and a file that is not cached can't be downloaded: the caller hears of it
        Played gone = new Played();
        // Same server path, but with a file name the cache has never held.
        String missing = url.substring(0, url.lastIndexOf('/')) + "/missing.amr";
        manager.startPlayVoiceByUrl(missing, null, gone);
        waitFor(() -> gone.error != null);
        // The error text names the URL that failed to download.
        assertEquals("download fail : " + missing, gone.error);
        assertFalse(gone.started);

        Played noSlash = new Played();
        // A URL without any slash fails with this message after only draining the main looper,
        // with no waitFor.
        manager.startPlayVoiceByUrl("voice.amr", null, noSlash);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("url is error 1", noSlash.error);
    }

    /**
     * Records the tone for at least a second (50 frames) in the given mode and waits for the
     * outcome.
     */
    private Recorded record(int mode) throws Exception {
        Recorded rec = new Recorded();
        // The ext1 value "note" must come back unchanged in the finished file info.
        RecordParam param = RecordParam.create().setMode(mode).setExt1("note").builder();
        manager.startVoiceRecord(param, rec);
        File file = new File(param.getFilePath());
        // The length is read while recording goes on, and stopping only after the header plus 50
        // frames are on disk keeps the duration at 1000 ms or more.
        waitFor(() -> file.length() > AudioConstants.AMR_HEAD.length + 50 * 32);
        assertTrue(manager.isRecording());
        // This wall time runs from onStart up to the stop call, and the caller compares it with
        // the file's duration.
        rec.recordedMs = (System.nanoTime() - rec.startNanos) / 1_000_000;
        manager.stopVoiceRecord();
        waitFor(() -> rec.info != null || rec.errorCode != null);
        // Fails with the callback's message if onError fired instead of onFinish.
        assertNull(rec.errorMsg, rec.errorCode);
        // The reported file id must match the one held by the param.
        assertEquals(param.getFileId(), rec.info.getFileId());
        return rec;
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A condition that never holds fails through the final assert after 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    // HttpDownloaderTest uses this too. The TCP host, TCP port, register URL and CDN URL are left
    // unset, since only HTTP paths are used here.
    public static ServerConfig config(final SpeechHttpServer server) {
        return new ServerConfig() {
            public String getTcpHost() { return null; }
            public int getTcpPort() { return 0; }
            public String getRegisterUrl() { return null; }
            public String getCdnUrl() { return null; }
            public String getUploadUrl() { return server.getUploadUrl(); }
            public String getSpeechDiscernUrl() { return server.getSpeechDiscernUrl(); }
            public String getAppInfoUrl() { return server.getAppInfoUrl(); }
            public String getAsrUrl() { return server.getAsrUrl(); }
        };
    }

    // onError writes errorMsg before errorCode, and record() waits on errorCode, so the message is
    // already set when that wait ends. recordedMs is written and read only by the test thread.
    private static class Recorded implements RecordCallback {
        volatile boolean started;
        volatile int volumes;
        volatile VoiceFileInfo info;
        volatile Integer errorCode;
        volatile String errorMsg;
        volatile long startNanos;
        long recordedMs;

        public void onStart(RecordParam recordParam) { startNanos = System.nanoTime(); started = true; }
        public void onFinish(VoiceFileInfo voiceFileInfo) { info = voiceFileInfo; }
        public void onError(int code, String msg, RecordParam recordParam) { errorMsg = msg; errorCode = code; }
        /**
         * Only volume messages with code 1 are counted.
         */
        public void onVolume(int msg, float level) { if (msg == 1) volumes++; }
    }

    // error keeps only the message text; waits end on finished or on a non-null error.
    private static class Played implements PlayCallback {
        volatile boolean started;
        volatile boolean finished;
        volatile int volumes;
        volatile String error;

        public void onStart() { started = true; }
        public void onFinish() { finished = true; }
        public void onError(int code, String msg) { error = msg; }
        public void onVolume(int msg, float level) { volumes++; }
    }
}
