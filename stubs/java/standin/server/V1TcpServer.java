// Stands in for the protocol v1 voice room server (TCP), which can't be had here.
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicReq;
import com.quadatra.voice.lib.tlv.protocolv1.MicResp;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.notify.ModeChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.notify.TroopsChangeNotify;
import com.renvatec.tlv.v1.TlvAccessHeader;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Protocol v1 room server on 127.0.0.1: a member logs in with a token from issueToken (the register
 * stand-in hands them out), asks for the mic (refused in leader mode unless it is the leader), sets
 * the group's mode (every member gets a ModeChangeNotify), and while holding the mic its voice
 * frames are relayed to the other members as VoiceMessageNotify. Joins and leaves are told to the
 * others as TroopsChangeNotify; heartbeats (4104) are echoed. Every signal received is kept.
 */
public class V1TcpServer {

    private static class Member {
        final long yunvaId;
        final String troopsId;

        Member(long yunvaId, String troopsId) {
            this.yunvaId = yunvaId;
            this.troopsId = troopsId;
        }
    }

    private static class Troop {
        int mode;
        byte leaderMode;
        Long leaderId;
        final List<Session> sessions = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<Long> speakers = new CopyOnWriteArrayList<>();
    }

    private final Map<String, Member> tokens = new ConcurrentHashMap<>();
    private final Map<String, Troop> troops = new ConcurrentHashMap<>();
    private final List<TlvSignal> received = new CopyOnWriteArrayList<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;

    public void start() throws IOException {
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "v1-tcp-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Session session : sessions) {
            session.close();
        }
    }

    public String getHost() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * A token that logs the user into the group.
     */
    public String issueToken(long yunvaId, String troopsId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Member(yunvaId, troopsId));
        return token;
    }

    /**
     * The signals of this class received so far, in order.
     */
    public <T extends TlvSignal> List<T> received(Class<T> clazz) {
        List<T> list = new ArrayList<>();
        for (TlvSignal signal : received) {
            if (clazz.isInstance(signal)) {
                list.add(clazz.cast(signal));
            }
        }
        return list;
    }

    private void accept() {
        try {
            while (true) {
                Session session = new Session(serverSocket.accept());
                sessions.add(session);
                Thread reader = new Thread(session::read, "v1-tcp-session");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private class Session {
        private final Socket socket;
        private Member member;

        Session(Socket socket) {
            this.socket = socket;
        }

        void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    if (length < TlvAccessHeader.HEADER_LENGTH) {
                        break;
                    }
                    byte[] frame = ByteBuffer.allocate(length).putInt(length).array();
                    in.readFully(frame, 4, length - 4);
                    TlvSignal signal = TlvManagerV1.getInstance().decode(frame);
                    if (signal != null) {
                        received.add(signal);
                        handle(signal);
                    }
                }
            } catch (IOException e) {
                // the peer closed or the server stopped
            }
            leave();
            close();
        }

        synchronized void send(TlvSignal signal) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(TlvManagerV1.getInstance().encodeData(signal));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void handle(TlvSignal signal) {
            if (signal instanceof LoginReq) {
                login((LoginReq) signal);
            } else if (signal instanceof HeartbeatReq) {
                send(MessageBuilderV1.build(HeartbeatReq.class));
            } else if (member == null) {
                return;
            } else if (signal instanceof LogoutReq) {
                LogoutResp resp = MessageBuilderV1.build(LogoutResp.class);
                resp.setResult(0);
                resp.setMsg("ok");
                send(resp);
                leave();
            } else if (signal instanceof MicReq) {
                mic((MicReq) signal);
            } else if (signal instanceof ModeSettingReq) {
                modeSetting((ModeSettingReq) signal);
            } else if (signal instanceof VoiceMessageReq) {
                Troop troop = troops.get(member.troopsId);
                if (troop.speakers.contains(member.yunvaId)) {
                    for (Session other : troop.sessions) {
                        if (other != this) {
                            VoiceMessageNotify notify = MessageBuilderV1.build(VoiceMessageNotify.class);
                            notify.setYunvaId(member.yunvaId);
                            notify.setMsg(((VoiceMessageReq) signal).getMsg());
                            other.send(notify);
                        }
                    }
                }
            }
        }

        private void login(LoginReq req) {
            Member found = req.getToken() == null ? null : tokens.get(req.getToken());
            LoginResp resp = MessageBuilderV1.build(LoginResp.class);
            if (found == null || !found.troopsId.equals(req.getTroopsId())) {
                resp.setResult(1);
                resp.setMsg("invalid token");
                send(resp);
                return;
            }
            leave();
            member = found;
            Troop troop = troops.computeIfAbsent(member.troopsId, id -> new Troop());
            resp.setResult(0);
            resp.setMsg("ok");
            resp.setMode(troop.mode);
            resp.setLeaderMode(troop.leaderMode);
            resp.setLeaderId(troop.leaderId);
            send(resp);
            troop.sessions.add(this);
            JsonObject userInfo = req.getUserInfo() == null ? new JsonObject()
                    : JsonParser.parseString(req.getUserInfo()).getAsJsonObject();
            userInfo.addProperty("yunvaId", member.yunvaId);
            tellOthers(troop, 1, userInfo.toString());
        }

        private void mic(MicReq req) {
            Troop troop = troops.get(member.troopsId);
            MicResp resp = MessageBuilderV1.build(MicResp.class);
            resp.setMicType(req.getMicType());
            if (req.getMicType() != null && req.getMicType() == VoiceConstant.MIC_TYPE_UP) {
                if (troop.leaderMode == VoiceConstant.MIC_HAVE_LEADER && !Long.valueOf(member.yunvaId).equals(troop.leaderId)) {
                    resp.setResult(2);
                    resp.setMsg("leader mode: only the leader speaks");
                } else {
                    troop.speakers.addIfAbsent(member.yunvaId);
                    resp.setResult(0);
                    resp.setMsg("ok");
                }
            } else {
                troop.speakers.remove(member.yunvaId);
                resp.setResult(0);
                resp.setMsg("ok");
            }
            send(resp);
        }

        private void modeSetting(ModeSettingReq req) {
            Troop troop = troops.get(member.troopsId);
            troop.mode = req.getMicMode() == null ? 0 : req.getMicMode();
            troop.leaderMode = req.getLeaderMode() == null ? 0 : req.getLeaderMode();
            troop.leaderId = troop.leaderMode == VoiceConstant.MIC_HAVE_LEADER ? member.yunvaId : null;
            for (Session session : troop.sessions) {
                ModeChangeNotify notify = MessageBuilderV1.build(ModeChangeNotify.class);
                notify.setMode(troop.mode);
                notify.setLeaderMode(troop.leaderMode);
                notify.setYunvaId(member.yunvaId);
                session.send(notify);
            }
        }

        /**
         * Takes this member out of its group (and off the mic); the others are told.
         */
        private void leave() {
            if (member == null) {
                return;
            }
            Troop troop = troops.get(member.troopsId);
            troop.sessions.remove(this);
            troop.speakers.remove(member.yunvaId);
            JsonObject userInfo = new JsonObject();
            userInfo.addProperty("yunvaId", member.yunvaId);
            tellOthers(troop, 2, userInfo.toString());
            member = null;
        }

        private void tellOthers(Troop troop, int changeType, String userInfo) {
            for (Session other : troop.sessions) {
                if (other != this) {
                    TroopsChangeNotify notify = MessageBuilderV1.build(TroopsChangeNotify.class);
                    notify.setChangeType(changeType);
                    notify.setTroopsId(member.troopsId);
                    notify.setUserInfo(userInfo);
                    other.send(notify);
                }
            }
        }
    }
}
