package standin.server;

import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicReq;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the voice room server of protocol v2 (its TCP access and UDP voice relay), which
 * can't be had here. Started in-process on 127.0.0.1 (free ports), it speaks the SDK's own TLV
 * classes: answers LoginRoomReq with result 0, its UDP address and a new session id, and tells
 * the room's other members (LoginRoomNotify; LogoutRoomNotify on logout or a closed connection);
 * answers OnMicReq with the same mic type, LogoutRoomReq, and TCP heartbeats (echoed). A UDP
 * datagram is the sender's session id (length byte + UTF-8) and a signal: it tells the server the
 * member's UDP address, and a SendMessageReq is relayed, stamped with the sender's user and room
 * id, to the room's other members.
 */
public class RoomServer {

    private static final String HOST = "127.0.0.1";

    private ServerSocket tcp;
    private DatagramSocket udp;
    private final List<Member> members = new CopyOnWriteArrayList<>();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final AtomicLong sessions = new AtomicLong(1);

    private static class Member {
        final Socket socket;
        String roomId;
        String userId;
        String sessionId;
        volatile SocketAddress udpAddress;

        Member(Socket socket) {
            this.socket = socket;
        }
    }

    public void start() throws IOException {
        TlvManager.getInstance().addTypeMetaCache(MessageBuilder.builderMessageClassList());
        InetAddress loopback = InetAddress.getByName(HOST);
        tcp = new ServerSocket(0, 50, loopback);
        udp = new DatagramSocket(0, loopback);
        daemon(this::acceptLoop);
        daemon(this::udpLoop);
    }

    public void stop() {
        close(tcp);
        udp.close();
        for (Socket socket : connections) {
            close(socket);
        }
        members.clear();
    }

    public String getHost() {
        return HOST;
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = tcp.accept();
                connections.add(socket);
                daemon(() -> serve(new Member(socket)));
            }
        } catch (IOException e) {
            // stopped
        }
    }

    /** Reads one member's signals, framed by the length in each header, until the link closes. */
    private void serve(Member member) {
        try {
            DataInputStream in = new DataInputStream(member.socket.getInputStream());
            while (true) {
                byte[] head = new byte[TlvAccessHeader.HEADER_LENGTH];
                in.readFully(head);
                int length = ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
                if (length < head.length) {
                    break;
                }
                byte[] frame = new byte[length];
                System.arraycopy(head, 0, frame, 0, head.length);
                in.readFully(frame, head.length, length - head.length);
                if (head[0] == TlvAccessHeader.TYPE_TCP_HEART_BEAT) {
                    write(member, frame);
                } else {
                    handle(member, TlvManager.getInstance().decode(frame));
                }
            }
        } catch (IOException e) {
            // link closed
        } finally {
            leave(member);
            close(member.socket);
            connections.remove(member.socket);
        }
    }

    private void handle(Member member, TlvSignal signal) {
        if (signal instanceof LoginRoomReq) {
            LoginRoomReq req = (LoginRoomReq) signal;
            member.roomId = req.getRoomId();
            member.userId = req.getUserId();
            member.sessionId = String.valueOf(sessions.getAndIncrement());
            LoginRoomResp resp = answer(new LoginRoomResp(), signal);
            resp.setResult(0);
            resp.setMsg("login success");
            resp.setUdpHost(HOST);
            resp.setUdpPort(getUdpPort());
            resp.setSessionId(member.sessionId);
            // a member before its answer, so its first datagram finds it
            members.add(member);
            send(member, resp);
            for (Member other : others(member)) {
                LoginRoomNotify notify = MessageBuilder.withHeader(new LoginRoomNotify());
                notify.setType(VoiceConstant.LOGIN_NOTIFY);
                notify.setRoomId(member.roomId);
                notify.setUserId(member.userId);
                send(other, notify);
            }
        } else if (signal instanceof LogoutRoomReq) {
            LogoutRoomResp resp = answer(new LogoutRoomResp(), signal);
            resp.setResult(0);
            resp.setMsg("logout success");
            send(member, resp);
            leave(member);
        } else if (signal instanceof OnMicReq) {
            OnMicResp resp = answer(new OnMicResp(), signal);
            resp.setMicType(((OnMicReq) signal).getMicType());
            resp.setResult(0);
            resp.setMsg("mic success");
            send(member, resp);
        }
    }

    /** Takes the member out of its room and tells the others. */
    private void leave(Member member) {
        if (!members.remove(member)) {
            return;
        }
        for (Member other : others(member)) {
            LogoutRoomNotify notify = MessageBuilder.withHeader(new LogoutRoomNotify());
            notify.setRoomId(member.roomId);
            notify.setUserId(member.userId);
            send(other, notify);
        }
    }

    private void udpLoop() {
        byte[] buffer = new byte[65536];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                int sessionLength = buffer[0] & 0xFF;
                if (packet.getLength() < 1 + sessionLength + TlvAccessHeader.HEADER_LENGTH) {
                    continue;
                }
                Member sender = bySession(new String(buffer, 1, sessionLength, StandardCharsets.UTF_8));
                if (sender == null) {
                    continue;
                }
                sender.udpAddress = packet.getSocketAddress();
                if (buffer[1 + sessionLength] != TlvAccessHeader.TYPE_UDP_MESSAGE) {
                    continue;
                }
                byte[] frame = new byte[packet.getLength() - 1 - sessionLength];
                System.arraycopy(buffer, 1 + sessionLength, frame, 0, frame.length);
                TlvSignal signal = TlvManager.getInstance().decode(frame);
                if (signal instanceof SendMessageReq) {
                    relay(sender, (SendMessageReq) signal);
                }
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void relay(Member sender, SendMessageReq message) throws IOException {
        message.setUserId(sender.userId);
        message.setRoomId(sender.roomId);
        byte[] data = TlvManager.getInstance().encodeData(message);
        if (data == null) {
            return;
        }
        for (Member other : others(sender)) {
            SocketAddress address = other.udpAddress;
            if (address != null) {
                udp.send(new DatagramPacket(data, data.length, address));
            }
        }
    }

    private Member bySession(String sessionId) {
        for (Member member : members) {
            if (sessionId.equals(member.sessionId)) {
                return member;
            }
        }
        return null;
    }

    private List<Member> others(Member member) {
        List<Member> list = new ArrayList<>();
        for (Member other : members) {
            if (other != member && member.roomId != null && member.roomId.equals(other.roomId)) {
                list.add(other);
            }
        }
        return list;
    }

    /** An answer carries the request's message id. */
    private static <T extends TlvSignal> T answer(T response, TlvSignal request) {
        MessageBuilder.withHeader(response).getHeader().setMsgId(request.getHeader().getMsgId());
        return response;
    }

    private void send(Member member, TlvSignal signal) {
        byte[] data = TlvManager.getInstance().encodeData(signal);
        if (data != null) {
            write(member, data);
        }
    }

    private void write(Member member, byte[] data) {
        synchronized (member) {
            try {
                OutputStream out = member.socket.getOutputStream();
                out.write(data);
                out.flush();
            } catch (IOException e) {
                // the reader sees the closed link and lets the member leave
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "room-server");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
