/*
 * Drives HttpDownloader against a SpeechHttpServer started on the local machine for each test. The
 * tests cover fetching an app's recognition parameters, uploading AMR pieces and then recognising
 * the returned URL, and streaming pieces for recognition. setUp initialises the SDK and user id
 * and starts the server, then registers the server's URLs with ServerConfigManager. Every request
 * reports through an Answer callback, whose latch lets the test thread block until a result or an
 * error arrives.
 */
package com.quadatra.voice.lib.common.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lib.commonlib.http.HttpRequestCallback;
import com.norletix.audio.constants.AudioConstants;
import com.quadatra.voice.lib.common.SdkInitializer;
import com.quadatra.voice.lib.common.UserProfile;
import com.quadatra.voice.lib.common.baidu.AsrResult;
import com.quadatra.voice.lib.common.baidu.Config;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.http.model.Recparam;
import com.quadatra.voice.lib.http.model.SpeechRecognitionResp;
import com.quadatra.voice.lib.http.model.TransmitPiece;
import com.quadatra.voice.lib.http.model.UploadResp;
import com.quadatra.voice.lib.impl.VoiceManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.SpeechHttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {

    private final SpeechHttpServer server = new SpeechHttpServer();
    private final HttpDownloader downloader = new HttpDownloader();

    @Before
    public void setUp() throws Exception {
        SdkInitializer.init(RuntimeEnvironment.getApplication(), "1001");
        UserProfile.getInstance().setYunvaId("u1");
        server.start();
        // VoiceManagerTest.config maps the upload, discern, app info and ASR URLs onto this server
        // and leaves every other URL null.
        ServerConfigManager.getInstance().setServerConfig(VoiceManagerTest.config(server));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestRecparamGetsTheAppsAccount() throws Exception {
        Answer<Recparam> answer = new Answer<>();
        downloader.requestRecparam("1001", "uuid-1", answer);

        Recparam recparam = answer.await();
        assertEquals(0, recparam.getResult());
        assertEquals(1001, recparam.getBAppId());
        // Only the lengths of the key and secret are checked, so any content of those sizes
        // passes.
        assertEquals(24, recparam.getBAppKey().length());
        assertEquals(32, recparam.getBAppSecret().length());
    }

    @Test
    public void uploadedPiecesAreRecognisedByUrl() throws Exception {
        // two pieces of three frames: 120 ms of voice
        Answer<UploadResp> first = new Answer<>();
        // The first piece must succeed before the end piece is sent, and the URL is read only from
        // the end piece's response.
        downloader.uploadPiece(piece(0, TransmitPiece.NOT_END_PIECE, frames(3)), AudioConstants.AMR_HEAD, first);
        assertEquals(0, first.await().getResult());
        Answer<UploadResp> last = new Answer<>();
        downloader.uploadPiece(piece(1, TransmitPiece.END_PIECE, frames(3)), AudioConstants.AMR_HEAD, last);
        String url = last.await().getUrl();
        assertNotNull(url);

        Answer<SpeechRecognitionResp> recognised = new Answer<>();
        downloader.recognizeSpeech(url, recognised);

        // The server's text reports the duration it measured, so a lost piece or a wrong frame
        // count changes this string.
        assertEquals("voice of 120 ms", recognised.await().getText());
    }

    @Test
    public void streamRecognizeAnswersOnTheLastPiece() throws Exception {
        Config config = new Config();
        config.setApikey("key");
        config.setSecretkey("secret");
        // Both streamRecognize calls share this id, and the final result counts the bytes of both
        // pieces.
        String id = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        Answer<AsrResult> early = new Answer<>();
        // 1500 bytes go out as 640-byte frames: the first piece also carries the AMR-WB header
        downloader.streamRecognize(piece(0, TransmitPiece.NOT_END_PIECE, new byte[1500]), id, config, early);
        // A latch count still at 1 means the non-final piece has not produced a callback.
        assertEquals(1, early.latch.getCount());
        Answer<AsrResult> answer = new Answer<>();
        downloader.streamRecognize(piece(1, TransmitPiece.END_PIECE, new byte[700]), id, config, answer);

        AsrResult result = answer.await();
        assertEquals(0, result.getErrNo());
        // 2200 is 1500 plus 700, so the expected text counts the raw bytes of both pieces.
        assertEquals("audio of 2200 bytes", result.getResult());
    }

    /**
     * count 12.2 kbit/s AMR frames: ToC 0x3C and 31 bytes each.
     */
    private static byte[] frames(int count) {
        // Each frame is 32 bytes: the ToC byte at its start and zeros after it. For count 3 the
        // array is 96 bytes, with 0x3C at offsets 0, 32 and 64.
        byte[] data = new byte[count * 32];
        for (int i = 0; i < data.length; i += 32) {
            data[i] = 0x3C;
        }
        return data;
    }

    /**
     * In these tests the total argument receives 0 for the first piece and 1 for the end piece,
     * while isEnd takes NOT_END_PIECE or END_PIECE.
     */
    private static TransmitPiece piece(int total, int isEnd, byte[] data) {
        TransmitPiece piece = new TransmitPiece();
        piece.setFileId("f1");
        piece.setPiece(data);
        piece.setTotal(total);
        piece.setIsEnd(isEnd);
        return piece;
    }

    /**
     * Keeps one callback's outcome. The first call releases the latch, and any later call only
     * overwrites the fields. The volatile fields let the test thread see values written on the
     * callback thread.
     */
    private static class Answer<T> implements HttpRequestCallback<T> {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile T result;
        volatile Exception error;

        public void onResult(T result) {
            this.result = result;
            latch.countDown();
        }

        public void onError(Exception e) {
            error = e;
            latch.countDown();
        }

        T await() throws Exception {
            // Fails after 10 seconds without a callback. A reported error is rethrown so the test
            // shows its cause instead of a null result.
            assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
            if (error != null) {
                throw error;
            }
            return result;
        }
    }
}
