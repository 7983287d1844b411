/*
 * Drives AudioRecordImpl against a microphone that yields a known tone. It checks the PCM passed
 * both to the data callback and to AudioStrorageImpl, the order of the status callbacks, and the
 * error path when the storage file cannot be created.
 */
package com.norletix.audio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.constants.AudioErrorCode;
import com.norletix.audio.model.AudioParam;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.host.Microphone;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void microphoneSamplesReachTheDataCallbackAndTheStorage() throws Exception {
        Microphone.install();
        Microphone.playTone(500, 10000);
        // The callbacks may run off the test thread, so statuses go into a synchronized list and
        // frames into a blocking queue the test can wait on.
        List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
        LinkedBlockingQueue<short[]> frames = new LinkedBlockingQueue<short[]>();
        AudioStrorageImpl storage = new AudioStrorageImpl();
        File file = new File(tmp.getRoot(), "rec/pcm.raw");
        AudioRecordImpl recorder = new AudioRecordImpl();
        recorder.setParam(new AudioParam());
        recorder.setAudioStrorage(storage);
        recorder.setFilePath(file.getPath());
        recorder.setAudioStatusCallback((status, info, extra) -> statuses.add(status));
        recorder.setAudioDataCallback((type, data, level) -> {
            if (type == AudioConstants.TYPE_SHORT_ARRAY && level > 0) {
                // Only non-silent frames are kept, and each is cloned so that a later read into
                // the same array cannot change it.
                frames.add(((short[]) data).clone());
            }
        });

        recorder.start();
        short[] first = frames.poll(5, TimeUnit.SECONDS);
        short[] second = frames.poll(5, TimeUnit.SECONDS);
        recorder.stop();

        // The first two reads are the tone's first 320 samples: it runs on across reads.
        assertEquals(160, first.length);
        // Sample i of a 500 Hz tone at 8000 Hz is 10000 × sin(2π·500·i/8000), for example 10000 at
        // i = 4; the 1.5 tolerance covers rounding to short.
        for (int i = 0; i < 320; i++) {
            double expected = 10000 * Math.sin(2 * Math.PI * 500 * i / 8000);
            assertEquals(expected, i < 160 ? first[i] : second[i - 160], 1.5);
        }
        assertEquals(AudioConstants.STATUS_START, (int) statuses.get(0));
        assertEquals(AudioConstants.STATUS_FINISH, (int) statuses.get(statuses.size() - 1));
        // Each 160-sample read is 320 bytes of 16-bit PCM, so the file holds only whole reads, and
        // at least the two that were consumed.
        assertEquals(0, file.length() % 320);
        assertTrue(file.length() >= 2 * 320);
    }

    @Test
    public void storageThatCannotCreateItsFileReportsTheError() throws Exception {
        List<Integer> errors = new ArrayList<Integer>();
        AudioStrorageImpl storage = new AudioStrorageImpl();
        storage.setAudioErrorCallback((code, info) -> errors.add(code));
        // tmp.newFile makes a plain file, so a path beneath it cannot get its directories and the
        // storage must fail to create its file.
        storage.setFilePath(new File(tmp.newFile("plain"), "sub/pcm.raw").getPath());

        storage.open();
        storage.write(new byte[]{1, 2});

        // Exactly one error is reported: the write after the failed open must not report a second
        // one.
        assertEquals(Collections.singletonList(AudioErrorCode.ERROR_CREATE_AUDIO_FILE), errors);
        assertFalse(storage.isWorking());
    }
}
