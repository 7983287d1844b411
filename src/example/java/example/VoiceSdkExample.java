/*
 * Drives the SDK end to end in one JUnit test under Robolectric. It starts a RoomServer and a
 * SpeechHttpServer, points ServerConfigManager at them through LocalConfig, grants RECORD_AUDIO
 * and installs Microphone and Speaker, then runs voiceRoom and voiceFile in that order. Both steps
 * block on await and waitFor, which idle the main looper while polling, so callbacks posted there
 * run on the test thread. Messages from the room listener collect in received, which await
 * consumes by type. The servers are stopped in a finally block, so they close even when a step
 * fails its ten-second wait.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lib.commonlib.dispatch.MessageDispatch;
import com.quadatra.voice.lib.config.ServerConfig;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.impl.VoiceManager;
import com.quadatra.voice.lib.impl.VoiceServiceImpl;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.host.AmrExtractor;
import standin.host.Microphone;
import standin.host.ShortPcmAudioTrack;
import standin.host.Speaker;
import standin.server.RoomServer;
import standin.server.SpeechHttpServer;

/**
 * What an app does with the SDK, run under Robolectric against the stand-in servers on 127.0.0.1:
 * a voice room (protocol v2), then a voice file recorded and played back. Each callback is printed;
 * a step that gets no answer fails the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AmrExtractor.class, ShortPcmAudioTrack.class})
public class VoiceSdkExample {

    // Shared between the MessageDispatch listener, which appends, and await, which scans and
    // removes. A copy-on-write list lets the scan run while callbacks add, without a
    // ConcurrentModificationException.
    private final List<Object> received = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        RoomServer roomServer = new RoomServer();
        SpeechHttpServer speechServer = new SpeechHttpServer();
        roomServer.start();
        speechServer.start();
        // LocalConfig reads host, port and URLs from the servers on every call rather than copying
        // them here, and it is installed before service.init reads the config.
        ServerConfigManager.getInstance().setServerConfig(new LocalConfig(roomServer, speechServer));
        Application app = RuntimeEnvironment.getApplication();
        // Granted before anything opens the microphone, both for the mic-up step and for the
        // recording in voiceFile.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.install();
        Speaker.install();
        try {
            voiceRoom(app);
            voiceFile();
        } finally {
            roomServer.stop();
            speechServer.stop();
        }
        System.out.println("example: done");
    }

    private void voiceRoom(Application app) throws Exception {
        // Status and error are only printed, so a refused step surfaces as waitFor's "no answer"
        // failure after ten seconds rather than at once.
        MessageDispatch.getInstance().setListener(new MessageDispatch.Listener() {
            @Override
            public void onMessage(int messageId, Object message) {
                System.out.println("room: message " + messageId + " " + message.getClass().getSimpleName());
                received.add(message);
            }

            @Override
            public void onSendResult(boolean success, int messageId, Object message) {
                System.out.println("room: sent message " + messageId + ", success " + success);
                received.add(message);
            }

            @Override
            public void onStatus(int status, String info) {
                System.out.println("room: status " + status + " (" + info + ")");
            }

            @Override
            public void onError(int code, String info) {
                System.out.println("room: error " + code + " (" + info + ")");
            }
        });
        VoiceServiceImpl service = new VoiceServiceImpl();
        List<String> speakers = new CopyOnWriteArrayList<>();
        // Only the context is kept, not the level, so any volume report for user-1, even one of
        // level 0, satisfies the check after mic-up.
        service.setVolumeCallback((context, level) -> speakers.add(context));
        service.init(app, "example-app", VoiceParam.create().setEnv(2).builder());

        Login login = new Login();
        login.setAppId("example-app");
        login.setRoomId("room-1");
        login.setUserId("user-1");
        service.sendMessage(login);
        // await returns the first LoginRes received, whatever its result; the result is printed,
        // not checked.
        LoginRes loginRes = await("login", LoginRes.class);
        System.out.println("room: login result " + loginRes.getResult());

        Microphone.playTone(440, 8000);
        MicReq micReq = new MicReq();
        micReq.setMicType(VoiceConstant.MIC_TYPE_UP);
        service.sendMessage(micReq);
        MicReqRes micRes = await("mic up", MicReqRes.class);
        System.out.println("room: mic up result " + micRes.getResult());
        Thread.sleep(400);
        waitFor("own volume", () -> speakers.contains("user-1"));
        System.out.println("room: microphone volume reported for user-1");

        MultiMessage text = new MultiMessage();
        text.setMsgType(VoiceConstant.MSG_TYPE_TEXT);
        text.setTextMsg("hello room");
        service.sendMessage(text);
        // onSendResult also adds the message it reports, so this wait ends on either that send
        // result or an incoming MultiMessage, whichever is received first.
        await("text message", MultiMessage.class);

        // The SDK sends the logout and closes its links at once, without waiting for an answer.
        service.sendMessage(new Logout());
        System.out.println("room: logout sent");
        service.release();
        System.out.println("room: released");
    }

    private void voiceFile() throws Exception {
        VoiceManager manager = new VoiceManager();
        // One-element arrays let the anonymous callbacks set results that the test thread then
        // polls, since captured locals must be effectively final.
        final VoiceFileInfo[] recorded = new VoiceFileInfo[1];
        final boolean[] played = new boolean[1];
        RecordParam param = RecordParam.create().setMode(VoiceConstant.RECORD_MODE_DEFAULT).builder();
        // onError only prints, so a failed recording ends as the "recorded file" wait timing out
        // after ten seconds.
        manager.startVoiceRecord(param, new RecordCallback() {
            public void onStart(RecordParam recordParam) {
                System.out.println("record: started " + recordParam.getFilePath());
            }

            public void onFinish(VoiceFileInfo voiceFileInfo) {
                System.out.println("record: finished, " + voiceFileInfo.getDuration() + " ms");
                recorded[0] = voiceFileInfo;
            }

            public void onError(int code, String msg, RecordParam recordParam) {
                System.out.println("record: error " + code + " (" + msg + ")");
            }

            public void onVolume(int msg, float level) {
            }
        });
        Thread.sleep(600);
        // About 600 ms is recorded before the stop; the waitFor below covers an onFinish that
        // arrives after stopVoiceRecord returns.
        manager.stopVoiceRecord();
        waitFor("recorded file", () -> recorded[0] != null);

        // recorded[0] is non-null here because waitFor returned only once onFinish had set it.
        manager.startPlayVoice(recorded[0].getFilePath(), new PlayCallback() {
            public void onStart() {
                System.out.println("play: started");
            }

            public void onFinish() {
                System.out.println("play: finished, " + Speaker.samplesWritten() + " samples played");
                played[0] = true;
            }

            public void onError(int code, String msg) {
                System.out.println("play: error " + code + " (" + msg + ")");
            }

            public void onVolume(int msg, float level) {
            }
        });
        waitFor("playback", () -> played[0]);
    }

    // Waits until some message of the type is in received, then removes and returns the first one
    // in list order, so each reply is consumed once and a later await of the same type needs a new
    // message.
    private <T> T await(String step, Class<T> type) throws InterruptedException {
        waitFor(step, () -> received.stream().anyMatch(type::isInstance));
        for (Object message : received) {
            if (type.isInstance(message)) {
                received.remove(message);
                return type.cast(message);
            }
        }
        throw new AssertionError(step);
    }

    /**
     * Runs the main looper until the condition holds; ten seconds without it is a step with no
     * answer.
     */
    private static void waitFor(String step, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before the deadline and before any idling, so a condition that
        // is already true returns at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer: " + step);
            }
            Thread.sleep(10);
            // Robolectric runs tasks posted to the main looper only when it is idled, so without
            // this the SDK's main-thread callbacks would never fire during the wait.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Hands the SDK the local servers' addresses; each getter asks its server at call time.
    private static class LocalConfig implements ServerConfig {
        private final RoomServer room;
        private final SpeechHttpServer speech;

        LocalConfig(RoomServer room, SpeechHttpServer speech) {
            this.room = room;
            this.speech = speech;
        }

        public String getTcpHost() {
            return room.getHost();
        }

        public int getTcpPort() {
            return room.getTcpPort();
        }

        /**
         * No register or CDN server is run here, so these two getters give null.
         */
        public String getRegisterUrl() {
            return null;
        }

        public String getCdnUrl() {
            return null;
        }

        public String getUploadUrl() {
            return speech.getUploadUrl();
        }

        public String getSpeechDiscernUrl() {
            return speech.getSpeechDiscernUrl();
        }

        public String getAppInfoUrl() {
            return speech.getAppInfoUrl();
        }

        public String getAsrUrl() {
            return speech.getAsrUrl();
        }
    }
}
