/*
 * Tests VoiceServiceImpl's room session over TCP and UDP: login, peer presence notices, voice in
 * both directions, text and logout, plus the retry and timeout paths. Every message the service
 * dispatches, and the id of every message it reports as sent, goes into the shared messages list
 * through the MessageDispatch listener. await polls that list while draining the main looper, and
 * removes what it returns so each expected message is consumed once. Some tests use RoomServer
 * with a Peer as the second member. Others answer, or withhold answers, through a plain
 * ServerSocket and DatagramSocket, and advance the background looper's clock to fire timeouts.
 */
package com.quadatra.voice.lib.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.quadatra.voice.lib.config.ServerConfig;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.LoginNotify;
import com.quadatra.voice.lib.model.msg.LogoutNotify;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.tcp.SessionConnection;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicReq;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.host.Microphone;
import standin.host.Speaker;
import standin.server.RoomServer;

/**
 * The SDK's voice room (protocol v2) against the stand-in room server, with a second room
 * member played by the test through the protocol classes.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceImplTest {

    /**
     * Bound in milliseconds for every socket read and every await loop.
     */
    private static final long WAIT_MS = 5000;

    /**
     * Copy-on-write lets the listener append from other threads while await iterates and removes.
     */
    private final List<Object> messages = new CopyOnWriteArrayList<>();
    private VoiceServiceImpl service;
    private RoomServer server;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants RECORD_AUDIO before any service starts recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.install();
        Speaker.install();
        MessageDispatch.getInstance().setListener(new MessageDispatch.Listener() {
            @Override
            public void onMessage(int messageId, Object message) {
                messages.add(message);
            }

            @Override
            public void onSendResult(boolean success, int messageId, Object message) {
                // Only successful sends are recorded, as their Integer message ids; this is how
                // await(Integer.class, ...) sees the logout go out.
                if (success) {
                    messages.add(messageId);
                }
            }

            @Override
            public void onStatus(int status, String info) {
            }

            @Override
            public void onError(int code, String info) {
            }
        });
    }

    @After
    public void tearDown() {
        // release runs even after a failed assertion, so the service's threads and links are shut
        // before the next test.
        if (service != null) {
            service.release();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void roomLoginVoiceBothWaysTextAndLogout() throws Exception {
        server = new RoomServer();
        server.start();
        startService(server.getTcpPort());
        List<String> volumes = new CopyOnWriteArrayList<>();
        service.setVolumeCallback((context, level) -> volumes.add(context));

        // A login with an empty user id gets result -1, and the login with user id sdk that
        // follows succeeds.
        service.sendMessage(login(""));
        assertEquals(-1, await(LoginRes.class, r -> true).getResult());
        service.sendMessage(login("sdk"));
        assertEquals(0, await(LoginRes.class, r -> r.getResult() == 0).getResult());

        // The guest logs in and closes at once, so the SDK must see both its login notice and its
        // logout notice for this room.
        new Peer("guest").close();
        assertEquals("room", await(LoginNotify.class, n -> "guest".equals(n.getUserId())).getRoomId());
        assertEquals("room", await(LogoutNotify.class, n -> "guest".equals(n.getUserId())).getRoomId());
        Peer peer = new Peer("peer");
        await(LoginNotify.class, n -> "peer".equals(n.getUserId()));

        // mic up: recorded tone -> encoded SendMessageReq frames at the peer
        Microphone.playTone(440, 8000);
        MicReq micReq = new MicReq();
        micReq.setMicType(VoiceConstant.MIC_TYPE_UP);
        service.sendMessage(micReq);
        MicReqRes micRes = await(MicReqRes.class, r -> true);
        assertEquals(0, micRes.getResult());
        assertEquals(VoiceConstant.MIC_TYPE_UP, micRes.getMicType().byteValue());
        List<SendMessageReq> frames = new ArrayList<>();
        // Collects 25 voice frames that the SDK sent over UDP, each carrying the SDK's user id.
        while (frames.size() < 25) {
            SendMessageReq frame = peer.nextUdp(f -> f.getMsgType() == VoiceConstant.MSG_TYPE_VOICE);
            assertEquals("sdk", frame.getUserId());
            assertTrue(frame.getMsgBody().length > 0);
            frames.add(frame);
        }

        // the peer's voice (the same frames, as its own) is decoded, mixed and played
        Speaker.clear();
        long deadline = System.currentTimeMillis() + WAIT_MS;
        // The peer replays the captured frames as its own, one every 20 ms with a rising
        // timestamp. It stops once the speaker has non-zero energy or WAIT_MS has passed.
        for (int i = 0; Speaker.energy() == 0 && System.currentTimeMillis() < deadline; i++) {
            SendMessageReq voice = frames.get(i % frames.size());
            voice.setTimestemp((long) i);
            peer.sendUdp(voice);
            Thread.sleep(20);
        }
        assertTrue(Speaker.samplesWritten() > 0 && Speaker.energy() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The volume callback names the speaking member, peer, as its context, and it arrives on
        // the main looper.
        assertTrue(volumes.contains("peer"));

        MultiMessage text = new MultiMessage();
        text.setMsgType(VoiceConstant.MSG_TYPE_TEXT);
        // The text is 1500 'a' characters, and the peer must receive it cut to
        // MAX_MESSAGE_TEXT_LEN.
        text.setTextMsg(new String(new char[1500]).replace('\0', 'a'));
        service.sendMessage(text);
        assertEquals(VoiceConstant.MAX_MESSAGE_TEXT_LEN, peer.nextUdp(f -> f.getMsgType() == VoiceConstant.MSG_TYPE_TEXT).getTextMsg().length());

        service.sendMessage(new Logout());
        // The peer learns over TCP that sdk left the room.
        assertEquals("sdk", peer.nextTcp(LogoutRoomNotify.class).getUserId());
        // the SDK reports the logout written: it went out before the links closed
        await(Integer.class, id -> id == MessageId.MSG_LOOUT);
        service.release();
        service = null;
        // After release, no thread named AudioRecordImpl or AudioPlayerImpl may remain.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().matches("AudioRecordImpl|AudioPlayerImpl"));
        }
        peer.close();
    }

    @Test
    public void unansweredLoginTimesOutAndIsSentAgain() throws Exception {
        // This server accepts the link but never answers, so the login gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            silent.setSoTimeout((int) WAIT_MS);
            startService(silent.getLocalPort());
            service.sendMessage(login("sdk"));
            Socket socket = silent.accept();
            socket.setSoTimeout((int) WAIT_MS);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The first frame carries code 1, the same code checked again for the resend below.
            assertEquals(1, readFrame(in).getHeader().getMsgCode().intValue());

            Looper back = CommonLib.getInstance().getBackLooper();
            // Runs the pending background tasks, then advances that looper's clock by 10 seconds
            // so the login timer fires without real waiting.
            shadowOf(back).idle();
            shadowOf(back).idleFor(10, TimeUnit.SECONDS);
            // The timeout is dispatched as a LoginRes with -1, and the login frame is written to
            // the same link again.
            assertEquals(-1, await(LoginRes.class, r -> true).getResult());
            assertEquals(1, readFrame(in).getHeader().getMsgCode().intValue());
            socket.close();
        }
    }

    @Test
    public void droppedConnectionIsReopenedAndTheCachedLoginSentAgain() throws Exception {
        // A backlog of 2 leaves room for the reconnect that is accepted below.
        try (ServerSocket tcp = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Closing the accepted link after login makes the service reconnect, and the first
            // frame on the new link must be the cached login for sdk.
            loggedIn(tcp, udp).close();
            Socket again = tcp.accept();
            again.setSoTimeout((int) WAIT_MS);
            TlvSignal login = readFrame(new DataInputStream(again.getInputStream()));
            assertEquals("sdk", ((LoginRoomReq) login).getUserId());
        }
    }

    @Test
    public void unansweredMicRequestIsAnsweredMinusOneAfterTenSeconds() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            DataInputStream in = new DataInputStream(loggedIn(tcp, udp).getInputStream());
            MicReq micReq = new MicReq();
            micReq.setMicType(VoiceConstant.MIC_TYPE_UP);
            service.sendMessage(micReq);
            assertTrue(readFrame(in) instanceof OnMicReq);
            Looper back = CommonLib.getInstance().getBackLooper();
            shadowOf(back).idle();
            // Just under ten seconds passes with no MicReqRes; the one extra millisecond below
            // brings the answer of -1, so the timeout is exactly ten seconds.
            shadowOf(back).idleFor(9999, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(messages.stream().anyMatch(m -> m instanceof MicReqRes));
            shadowOf(back).idleFor(1, TimeUnit.MILLISECONDS);
            assertEquals(-1, await(MicReqRes.class, r -> true).getResult());
        }
    }

    /** Starts the service on a test-side server, which answers its login; returns the link. */
    private Socket loggedIn(ServerSocket tcp, DatagramSocket udp) throws Exception {
        tcp.setSoTimeout((int) WAIT_MS);
        startService(tcp.getLocalPort());
        service.sendMessage(login("sdk"));
        Socket socket = tcp.accept();
        socket.setSoTimeout((int) WAIT_MS);
        TlvSignal req = readFrame(new DataInputStream(socket.getInputStream()));
        LoginRoomResp resp = MessageBuilder.withHeader(new LoginRoomResp());
        // Copying the request's message id marks this frame as the reply to that login.
        resp.getHeader().setMsgId(req.getHeader().getMsgId());
        resp.setResult(0);
        // Points the service's UDP traffic at the test's DatagramSocket.
        resp.setUdpHost("127.0.0.1");
        resp.setUdpPort(udp.getLocalPort());
        resp.setSessionId("1");
        // Written as raw encoded bytes, which the service must turn into a LoginRes with result 0.
        socket.getOutputStream().write(TlvManager.getInstance().encodeData(resp));
        assertEquals(0, await(LoginRes.class, r -> true).getResult());
        return socket;
    }

    private void startService(int tcpPort) {
        // The config is set before the service is built, so the new service connects to the given
        // port.
        ServerConfigManager.getInstance().setServerConfig(new LocalConfig(tcpPort));
        service = new VoiceServiceImpl();
        service.init(RuntimeEnvironment.getApplication(), "app",
                VoiceParam.create().setEnv(2).builder());
    }

    private static Login login(String userId) {
        Login login = new Login();
        login.setAppId("app");
        login.setRoomId("room");
        login.setUserId(userId);
        return login;
    }

    /** Waits (draining the main looper) for a dispatched message of the type that matches. */
    private <T> T await(Class<T> type, Predicate<T> match) throws InterruptedException {
        // Each pass scans every buffered message, so messages of other types stay queued for later
        // awaits. A match is removed so it cannot be returned twice.
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object message : messages) {
                if (type.isInstance(message) && match.test(type.cast(message))) {
                    messages.remove(message);
                    return type.cast(message);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Reads one TLV frame, framed by the length in its header; heartbeats are skipped. */
    private static TlvSignal readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[TlvAccessHeader.HEADER_LENGTH];
        in.readFully(head);
        // Header bytes 6 and 7 give the whole frame length, big-endian and header included. For
        // example, 0x01 0x2C means 300 bytes, so 300 minus HEADER_LENGTH more bytes are read.
        byte[] frame = new byte[((head[6] & 0xFF) << 8) | (head[7] & 0xFF)];
        System.arraycopy(head, 0, frame, 0, head.length);
        in.readFully(frame, head.length, frame.length - head.length);
        // A heartbeat is read in full before the recursion, which keeps the stream aligned on the
        // next frame.
        if (head[0] == TlvAccessHeader.TYPE_TCP_HEART_BEAT) {
            return readFrame(in);
        }
        TlvSignal signal = TlvManager.getInstance().decode(frame);
        // An undecodable frame becomes an empty TlvSignal rather than null, so callers' instanceof
        // checks simply come out false.
        if (signal == null) {
            signal = new TlvSignal();
        }
        return signal;
    }

    /** The other room member: a plain TCP + UDP client speaking the protocol classes. */
    private class Peer {
        final Socket tcp;
        final DataInputStream in;
        final DatagramSocket udp = new DatagramSocket();
        final String sessionId;
        final LoginRoomResp resp;

        /**
         * Logs in over TCP to RoomServer, then keeps the returned session id and UDP address for
         * voice.
         */
        Peer(String userId) throws Exception {
            tcp = new Socket(server.getHost(), server.getTcpPort());
            tcp.setSoTimeout((int) WAIT_MS);
            udp.setSoTimeout((int) WAIT_MS);
            in = new DataInputStream(tcp.getInputStream());
            LoginRoomReq req = MessageBuilder.builderLoginRoomReq();
            req.setRoomId("room");
            req.setUserId(userId);
            tcp.getOutputStream().write(TlvManager.getInstance().encodeData(req));
            // nextTcp skips any other frames that arrive before the LoginRoomResp.
            resp = nextTcp(LoginRoomResp.class);
            assertEquals(0, resp.getResult().intValue());
            sessionId = resp.getSessionId();
            // a first datagram (a UDP heartbeat) tells the server where this member's voice goes
            TlvSignal hello = new TlvSignal();
            hello.setHeader(TlvManager.getInstance().buildHeader(SessionConnection.HEARTBEAT_CODE));
            hello.getHeader().setMsgType(TlvAccessHeader.TYPE_UDP_HEART_BEAT);
            sendUdp(hello);
        }

        <T> T nextTcp(Class<T> type) throws IOException {
            while (true) {
                TlvSignal signal = readFrame(in);
                if (type.isInstance(signal)) {
                    return type.cast(signal);
                }
            }
        }

        /**
         * Skips datagrams that do not decode to a SendMessageReq matching the predicate. Each
         * receive gives up after WAIT_MS.
         */
        SendMessageReq nextUdp(Predicate<SendMessageReq> match) throws IOException {
            while (true) {
                // A 65536-byte buffer holds any UDP payload.
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                udp.receive(packet);
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), 0, data, 0, data.length);
                TlvSignal signal = TlvManager.getInstance().decode(data);
                if (signal instanceof SendMessageReq && match.test((SendMessageReq) signal)) {
                    return (SendMessageReq) signal;
                }
            }
        }

        void sendUdp(TlvSignal signal) throws IOException {
            // The datagram is one byte holding the session id's length, then the UTF-8 session id,
            // then the encoded TLV. For session "1" it starts 0x01, '1' and then the body. The
            // single length byte limits the id to 255 bytes.
            byte[] session = sessionId.getBytes(StandardCharsets.UTF_8);
            byte[] body = TlvManager.getInstance().encodeData(signal);
            byte[] data = new byte[1 + session.length + body.length];
            data[0] = (byte) session.length;
            System.arraycopy(session, 0, data, 1, session.length);
            System.arraycopy(body, 0, data, 1 + session.length, body.length);
            udp.send(new DatagramPacket(data, data.length,
                    InetAddress.getByName(resp.getUdpHost()), resp.getUdpPort()));
        }

        void close() throws IOException {
            tcp.close();
            udp.close();
        }
    }

    /**
     * Gives only the loopback TCP host and the chosen port; every URL is null.
     */
    private static class LocalConfig implements ServerConfig {
        private final int tcpPort;

        LocalConfig(int tcpPort) {
            this.tcpPort = tcpPort;
        }

        @Override
        public String getTcpHost() {
            return "127.0.0.1";
        }

        @Override
        public int getTcpPort() {
            return tcpPort;
        }

        @Override
        public String getRegisterUrl() {
            return null;
        }

        @Override
        public String getCdnUrl() {
            return null;
        }

        @Override
        public String getUploadUrl() {
            return null;
        }

        @Override
        public String getSpeechDiscernUrl() {
            return null;
        }

        @Override
        public String getAppInfoUrl() {
            return null;
        }

        @Override
        public String getAsrUrl() {
            return null;
        }
    }
}
