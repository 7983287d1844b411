/*
 * Runs VoiceServiceImpl end to end under Robolectric, against a local HTTP register server, a TCP
 * room server, a CDN query server, and the Microphone and Speaker host classes. setUp starts the
 * servers, points ServerConfigManager at LocalConfig and installs a MessageDispatch listener that
 * copies every dispatched message and send result into shared lists, then calls init. Tests feed
 * app-side messages through service.sendMessage and wait with await, which idles the main looper
 * until the lists or the servers' records meet a condition. Timers on the back looper, such as the
 * register retry and the heartbeat, run only when a test advances that looper with idleFor. Peer
 * adds a second group member that holds its own connection to the room server.
 */
package com.quadatra.voice.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.quadatra.voice.lib.audio.AudioEngine;
import com.quadatra.voice.lib.common.UserProfile;
import com.quadatra.voice.lib.config.ServerConfig;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msgv1.LogoutRes;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.model.msgv1.ModeChangeNotify;
import com.quadatra.voice.lib.model.msgv1.ModeSettingReq;
import com.quadatra.voice.lib.tcp.LegacyTlvConnection;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.renvatec.tlv.v1.TlvSignal;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.host.Microphone;
import standin.host.Speaker;
import standin.server.CdnQueryServer;
import standin.server.V1RegisterServer;
import standin.server.V1TcpServer;

/** The v1 service as an app runs it, against the register, room and CDN stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceImplTest {

    /**
     * Every message passed to onMessage, in arrival order. last scans the whole list, so a test
     * clears it before a repeat request; otherwise awaitMessage would return the earlier answer at
     * once. A copy-on-write list lets the listener add while the test thread iterates, without a
     * ConcurrentModificationException.
     */
    private final List<Object> messages = new CopyOnWriteArrayList<>();
    /**
     * Messages reported through onSendResult, whatever the success flag; tests check only that a
     * given message object is present.
     */
    private final List<Object> sendResults = new CopyOnWriteArrayList<>();
    private V1TcpServer tcpServer;
    private V1RegisterServer registerServer;
    private CdnQueryServer cdnServer;
    private VoiceServiceImpl service;

    @Before
    public void setUp() throws Exception {
        // The register server is built with the TCP server, so the TCP server has to be started
        // first.
        tcpServer = new V1TcpServer();
        tcpServer.start();
        registerServer = new V1RegisterServer(tcpServer);
        registerServer.start();
        cdnServer = new CdnQueryServer();
        cdnServer.start();
        // The CDN answers voiceudp_access with the room server's host:port, so the client learns
        // the TCP address from the CDN answer; LocalConfig returns a null host and port 0.
        cdnServer.setService("voiceudp_access", tcpServer.getHost() + ":" + tcpServer.getPort());
        // Installed before init so the service reads these URLs from the start.
        ServerConfigManager.getInstance().setServerConfig(new LocalConfig());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.install();
        // Gives the microphone a tone to read, so recorded frames carry sound; the echo check in
        // voiceFramesGoBothWaysAndLogoutStopsRecording relies on this to see Speaker.energy() rise
        // above 0.
        Microphone.playTone(400, 6000);
        Speaker.install();
        // Resets the speaker so energy measured in one test does not carry over into the next.
        Speaker.clear();
        // The listener is set before init, so messages dispatched while init runs are also
        // collected.
        MessageDispatch.getInstance().setListener(new MessageDispatch.Listener() {
            public void onMessage(int id, Object message) {
                messages.add(message);
            }

            public void onSendResult(boolean success, int id, Object message) {
                sendResults.add(message);
            }

            public void onStatus(int status, String info) {
            }

            public void onError(int code, String info) {
            }
        });
        service = new VoiceServiceImpl();
        // The app id "app-7" comes back as the cpid of each CDN query in
        // initQueriesTheCdnForVoiceAndDnsAccess.
        service.init(RuntimeEnvironment.getApplication(), "app-7", VoiceParam.create().setEnv(2).builder());
    }

    @After
    public void tearDown() throws Exception {
        // The service is released before the servers stop, so it does not act on connections that
        // close beneath it.
        service.release();
        tcpServer.stop();
        registerServer.stop();
        cdnServer.stop();
    }

    @Test
    public void initQueriesTheCdnForVoiceAndDnsAccess() throws Exception {
        // init makes two CDN queries, one per service, each handled on the server's own thread,
        // hence the wait.
        await(() -> cdnServer.getQueries().size() == 2);
        for (JsonObject query : cdnServer.getQueries()) {
            assertEquals("app-7", query.get("cpid").getAsString());
            // The key picks the expected service: the query keyed "100090" has to list only
            // voiceudp_access, and the other one only dns_access.
            String serviceName = query.get("key").getAsString().equals("100090") ? "voiceudp_access" : "dns_access";
            assertEquals("[\"" + serviceName + "\"]", query.get("services").toString());
        }
        // The two queries must carry different keys, which rules out the same query being sent
        // twice.
        assertFalse(cdnServer.getQueries().get(0).get("key").equals(cdnServer.getQueries().get(1).get("key")));
        // and the client decrypts the answer and parses it into a CdnResponse
        String voice = "{\"result\":0,\"key\":\"100090\",\"services\":{\"voiceudp_access\":[\""
                + tcpServer.getHost() + ":" + tcpServer.getPort() + "\"]}}";
        // Both log lines have to hold exactly the JSON the CDN served, so the decrypted text and
        // the parsed CdnResponse match it byte for byte.
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("cdn res : " + voice)));
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("CdnResp res : " + voice)));
    }

    @Test
    public void loginTakesModeAndLeaderFromTheServerAndStartsPlayback() throws Exception {
        // The leader logs in with id 777 before the service does, so the room already has a leader
        // when the service's login is answered.
        Peer leader = new Peer(777, "troop-a");
        com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq setting =
                MessageBuilderV1.build(com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq.class);
        setting.setMicMode(2);
        setting.setLeaderMode(VoiceConstant.MIC_HAVE_LEADER);
        leader.send(setting);
        // Waiting for the ModeChangeNotify ensures the server has applied mode 2 with a leader
        // before the service logs in.
        await(() -> !leader.received(com.quadatra.voice.lib.tlv.protocolv1.notify.ModeChangeNotify.class).isEmpty());

        // The LoginRes must carry the server's current state: mode 2, the leader flag and leader
        // id 777.
        LoginRes res = login("troop-a");

        assertEquals(2, res.getMode());
        assertEquals(Byte.valueOf(VoiceConstant.MIC_HAVE_LEADER), res.getLeaderMode());
        assertEquals(Long.valueOf(777), res.getLeaderId());
        assertTrue(engine().getPlayer().isWorking());
        // in leader mode the server refuses the mic to others: recording stays off
        service.sendMessage(new MicReq());
        // A result of 2 is the refusal: with a leader set, a non-leader's mic request is denied
        // and the recorder is never started.
        assertEquals(2, awaitMessage(MicReqRes.class).getResult());
        assertFalse(engine().getRecorder().isWorking());
        leader.close();
    }

    @Test
    public void failedRegisterIsDispatchedAndRetriedAfterFourSecondsAsANewUser() throws Exception {
        // User id "42" with password "secret" makes the first register attempt fail, and the
        // service dispatches a LoginRes with result 1.
        Login login = new Login();
        login.setRoomId("troop-b");
        login.setUserId("42");
        login.setPassword("secret");
        service.sendMessage(login);
        assertEquals(1, awaitMessage(LoginRes.class).getResult());
        // Cleared so the next awaitMessage waits for the retry's LoginRes and does not return the
        // failed one.
        messages.clear();

        // Advancing 3999 ms and then 1 ms pins the retry to exactly 4000 ms after the failure: one
        // request before that point, two after it.
        shadowOf(CommonLib.getInstance().getBackLooper()).idleFor(3999, TimeUnit.MILLISECONDS);
        assertEquals(1, registerServer.getRequests().size());
        shadowOf(CommonLib.getInstance().getBackLooper()).idleFor(1, TimeUnit.MILLISECONDS);

        assertEquals(0, awaitMessage(LoginRes.class).getResult());
        // The retry registers as a new user: no yunva id and no password are sent.
        GetTroopsInfoReq retry = registerServer.getRequests().get(1);
        assertNull(retry.getYunvaId());
        assertNull(retry.getPassword());
        // The service clears the user id on the caller's own Login object.
        assertNull(login.getUserId());
        // The yunva id the register server assigned on the retry is stored in UserProfile.
        assertEquals("10001", UserProfile.getInstance().getYunvaId());
    }

    @Test
    public void unreadableRegisterAnswerIsAFailedLoginAndRetried() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The body is cut off mid-object, so the service cannot parse it as JSON.
            byte[] body = "{\"result\": ".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        // Only the register URL is overridden; the replacement is installed after init, so the
        // test relies on the URL being read when the Login is handled.
        ServerConfigManager.getInstance().setServerConfig(new LocalConfig() {
            public String getRegisterUrl() {
                return "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
            }
        });
        Login login = new Login();
        login.setRoomId("troop-f");
        service.sendMessage(login);
        // Result -1 marks the unparsable answer, which is distinct from the result 1 of a register
        // that failed.
        assertEquals(-1, awaitMessage(LoginRes.class).getResult());
        // Four seconds on the back looper triggers the retry; the second hit reaches the server on
        // its own thread, hence the await.
        shadowOf(CommonLib.getInstance().getBackLooper()).idleFor(4, TimeUnit.SECONDS);
        await(() -> requests.get() == 2);
        bad.stop(0);
    }

    @Test
    public void heartbeatGoesEveryThirtySecondsOnceLoggedIn() throws Exception {
        login("troop-e");
        Looper back = CommonLib.getInstance().getBackLooper();
        // 29999 ms after login no heartbeat has gone out; one more millisecond sends the first,
        // and 30 s after that the second, so the interval is measured from login.
        shadowOf(back).idleFor(29999, TimeUnit.MILLISECONDS);
        assertTrue(tcpServer.received(HeartbeatReq.class).isEmpty());
        shadowOf(back).idleFor(1, TimeUnit.MILLISECONDS);
        await(() -> tcpServer.received(HeartbeatReq.class).size() == 1);
        shadowOf(back).idleFor(30, TimeUnit.SECONDS);
        await(() -> tcpServer.received(HeartbeatReq.class).size() == 2);
    }

    @Test
    public void micAndModeSettingAnswersUpdateRecordingAndMode() throws Exception {
        login("troop-c");
        MicReq up = new MicReq();
        service.sendMessage(up);
        // A MicReq left at its defaults asks for the mic; the room server records it with type
        // MIC_TYPE_UP.
        assertEquals(0, awaitMessage(MicReqRes.class).getResult());
        await(() -> engine().getRecorder().isWorking());
        assertEquals(Byte.valueOf(VoiceConstant.MIC_TYPE_UP), tcpServer.received(com.quadatra.voice.lib.tlv.protocolv1.MicReq.class).get(0).getMicType());
        // The request object itself must come back through onSendResult once it has been written.
        await(() -> sendResults.contains(up));

        ModeSettingReq setting = new ModeSettingReq();
        setting.setMicMode(3);
        setting.setLeaderMode(VoiceConstant.MIC_HAVE_LEADER);
        service.sendMessage(setting);
        assertEquals(3, awaitMessage(ModeChangeNotify.class).getMode());
        // Mode, leader mode and leader id live in private fields of the service, read here by
        // reflection; after the setting, the service's own user is the leader.
        assertEquals(Integer.valueOf(3), ReflectionHelpers.getField(service, "mode"));
        assertEquals(Byte.valueOf(VoiceConstant.MIC_HAVE_LEADER), ReflectionHelpers.getField(service, "leaderMode"));
        assertEquals(UserProfile.getInstance().getYunvaId(), ReflectionHelpers.getField(service, "leaderId"));

        MicReq down = new MicReq();
        down.setMicType(VoiceConstant.MIC_TYPE_DOWN);
        // Cleared so awaitMessage returns the answer to the down request and not the earlier up
        // answer.
        messages.clear();
        service.sendMessage(down);
        assertEquals(0, awaitMessage(MicReqRes.class).getResult());
        await(() -> !engine().getRecorder().isWorking());
    }

    @Test
    public void voiceFramesGoBothWaysAndLogoutStopsRecording() throws Exception {
        Peer peer = new Peer(888, "troop-d");
        com.quadatra.voice.lib.tlv.protocolv1.MicReq micUp =
                MessageBuilderV1.build(com.quadatra.voice.lib.tlv.protocolv1.MicReq.class);
        micUp.setMicType(VoiceConstant.MIC_TYPE_UP);
        peer.send(micUp);
        login("troop-d");
        service.sendMessage(new MicReq());
        // Ten or more frames reaching the peer shows the recorder is sending while the service
        // holds the mic.
        await(() -> peer.received(VoiceMessageNotify.class).size() >= 10);
        VoiceMessageReq sent = tcpServer.received(VoiceMessageReq.class).get(0);
        // Each outgoing frame carries the service's yunva id and its troop id.
        assertEquals(Long.valueOf(UserProfile.getInstance().getYunvaId()), sent.getYunvaId());
        assertEquals("troop-d", sent.getTroopsId());

        // 8 frames: at 8 kHz the receive buffer plays from 5 and drops a backlog of more than 10
        for (VoiceMessageNotify frame : peer.received(VoiceMessageNotify.class).subList(0, 8)) {
            VoiceMessageReq back = MessageBuilderV1.buildVoiceMessageReq();
            back.setMsg(frame.getMsg());
            peer.send(back);
        }
        // The echoed frames reach the Speaker; energy above 0 shows they were decoded and played.
        await(() -> Speaker.energy() > 0);

        Logout logout = new Logout();
        service.sendMessage(logout);
        assertEquals(0, awaitMessage(LogoutRes.class).getResult());
        // Logging out stops the recorder, and exactly one LogoutReq reaches the room server.
        assertFalse(engine().getRecorder().isWorking());
        assertEquals(1, tcpServer.received(LogoutReq.class).size());
        await(() -> sendResults.contains(logout));
        peer.close();

        // the network goes down and up again: a logged-out user is not registered and logged in
        NetworkStatusReceiver.NetStatusCallback network =
                ReflectionHelpers.getField(ReflectionHelpers.getField(service, "netStatusReceiver"), "netStatusCallback");
        int logins = tcpServer.received(LoginReq.class).size();
        network.onStatus(0);
        network.onStatus(1);
        // The sleeps and the back-looper idle give any re-register or re-login a chance to run
        // before the counts are checked.
        Thread.sleep(500);
        shadowOf(CommonLib.getInstance().getBackLooper()).idle();
        Thread.sleep(500);
        // Only the first login's register request exists and no LoginReq was added, so a
        // logged-out user stays logged out after the network comes back.
        assertEquals(1, registerServer.getRequests().size());
        assertEquals(logins, tcpServer.received(LoginReq.class).size());
    }

    /**
     * Logs the service into the given troop, fails the test unless the result is 0, and returns
     * the latest LoginRes.
     */
    private LoginRes login(String troopsId) throws Exception {
        Login login = new Login();
        login.setRoomId(troopsId);
        service.sendMessage(login);
        LoginRes res = awaitMessage(LoginRes.class);
        assertEquals(0, res.getResult());
        return res;
    }

    private AudioEngine engine() {
        return ReflectionHelpers.getField(service, "audioEngine");
    }

    /**
     * Returns the most recent collected message of the class, or null if none has arrived.
     */
    private <T> T last(Class<T> clazz) {
        T found = null;
        for (Object message : messages) {
            if (clazz.isInstance(message)) {
                found = clazz.cast(message);
            }
        }
        return found;
    }

    /**
     * Waits until a message of the class has arrived; if the list was not cleared, it can return
     * one from earlier in the test.
     */
    private <T> T awaitMessage(Class<T> clazz) throws InterruptedException {
        await(() -> last(clazz) != null);
        return last(clazz);
    }

    /** Waits up to 10 s, running what was dispatched to the main looper. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass runs what is queued on the main looper, where dispatch callbacks are
        // delivered, checks the condition and fails with "timed out" after 10000 ms; it polls
        // every 10 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Another member of the group, logged in with a token straight from the room server. */
    private class Peer implements IConnectCallBack {
        private final List<TlvSignal> received = new CopyOnWriteArrayList<>();
        /**
         * The peer's own connection, separate from the service's, with callbacks delivered on the
         * back looper.
         */
        private final LegacyTlvConnection connection = new LegacyTlvConnection();
        /**
         * Written from the connection callback and read by await on the test thread, so it is
         * volatile.
         */
        private volatile boolean connected;

        Peer(long yunvaId, String troopsId) throws Exception {
            connection.setTransport(new DefaultTcpClient());
            connection.setConnectCallBack(this);
            connection.setHandler(new Handler(CommonLib.getInstance().getBackLooper()));
            connection.setConfigParam(ConnectionParam.create()
                    .setAddress(tcpServer.getHost(), tcpServer.getPort()).setType("TCP").build());
            connection.connect();
            // The login is sent only once the connection reports state 0.
            await(() -> connected);
            LoginReq loginReq = MessageBuilderV1.buildLoginReq();
            loginReq.setTroopsId(troopsId);
            // The token is issued by the room server itself, so the peer bypasses the register
            // server.
            loginReq.setToken(tcpServer.issueToken(yunvaId, troopsId));
            send(loginReq);
            // The constructor returns only after the LoginResp has arrived, so the peer is in the
            // troop before the test continues.
            await(() -> !received(LoginResp.class).isEmpty());
        }

        void send(TlvSignal signal) {
            connection.sendSignal(signal);
        }

        <T> List<T> received(Class<T> clazz) {
            // Returns a snapshot, so later arrivals do not change a list the test already holds.
            List<T> list = new CopyOnWriteArrayList<>();
            for (TlvSignal signal : received) {
                if (clazz.isInstance(signal)) {
                    list.add(clazz.cast(signal));
                }
            }
            return list;
        }

        void close() {
            connection.disConnect();
        }

        public void onConnectionStatus(ConnectionState state) {
            // State 0 counts as connected; any other state marks the peer disconnected.
            connected = state.connectionState == 0;
        }

        public void onSend(boolean success, Object message) {
        }

        public void onReceive(Object message) {
            // Every incoming message is expected to be a TlvSignal; any other type would fail the
            // cast.
            received.add((TlvSignal) message);
        }
    }

    /**
     * Supplies the live register and CDN URLs at each call; the other addresses are null or 0
     * because the tests obtain them in other ways.
     */
    private class LocalConfig implements ServerConfig {
        public String getTcpHost() {
            return null;
        }

        public int getTcpPort() {
            return 0;
        }

        public String getRegisterUrl() {
            return registerServer.getUrl();
        }

        public String getCdnUrl() {
            return cdnServer.getUrl();
        }

        public String getUploadUrl() {
            return null;
        }

        public String getSpeechDiscernUrl() {
            return null;
        }

        public String getAppInfoUrl() {
            return null;
        }

        public String getAsrUrl() {
            return null;
        }
    }
}
