/*
 * Wraps a DefaultUdpClient for protocol v2. sendSignal prefixes each encoded signal with the
 * session id and records the datagram by identity, and the transport callback maps send results
 * back to signals and decodes each received datagram on its own. Unlike the TCP session, there is
 * no reframing buffer and no periodic heartbeat: a single heartbeat goes out each time the
 * transport reports state 0. setConfigParam must run before any send, because every datagram reads
 * the session id from it.
 */
package com.quadatra.voice.lib.tcp;

import com.lib.commonlib.net.client.DefaultUdpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The room's UDP link (protocol v2): one TLV signal per datagram over a DefaultUdpClient. Each
 * datagram sent starts with the session id of the ConnectionParam (one length byte, then its
 * UTF-8 bytes), so the server knows whose it is; datagrams received are a signal alone. On
 * connecting it sends a UDP heartbeat (header alone, message type 6) so the server learns where to
 * relay the room's voice.
 */
public class TlvConnection {

    private DefaultUdpClient transport;
    private IConnectCallBack connectCallBack;
    private ConnectionParam connectionParam;
    /** Signals sent and not yet reported, by their datagrams (arrays compare by identity). */
    private final Map<byte[], TlvSignal> sending = new ConcurrentHashMap<>();

    public void setTransport(DefaultUdpClient transport) {
        this.transport = transport;
        transport.setConnectCallBack(transportCallBack);
    }

    public void setConnectCallBack(IConnectCallBack connectCallBack) {
        this.connectCallBack = connectCallBack;
    }

    public void setConfigParam(ConnectionParam connectionParam) {
        this.connectionParam = connectionParam;
    }

    public void connect() {
        // Drops records from an earlier connection, so late results for them are not reported.
        sending.clear();
        transport.connect(connectionParam);
    }

    public void disConnect() {
        transport.disConnect();
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    public void sendSignal(TlvSignal signal) {
        byte[] data = datagram(signal);
        if (data == null) {
            // An encoding failure is reported as a failed send, and nothing is transmitted.
            if (connectCallBack != null) {
                connectCallBack.onSend(false, signal);
            }
            return;
        }
        // Keyed by the prefixed datagram, the same array handed to the transport, so onSend can
        // find it.
        sending.put(data, signal);
        transport.send(data);
    }

    /** The session id prefix followed by the encoded signal; null if it can't be encoded. */
    private byte[] datagram(TlvSignal signal) {
        byte[] body = TlvManager.getInstance().encodeData(signal);
        if (body == null) {
            return null;
        }
        String sessionId = connectionParam.getSessionId();
        // A null session id gives an empty prefix, so the datagram is a single 0 byte followed by
        // the signal.
        byte[] session = sessionId == null ? new byte[0] : sessionId.getBytes(StandardCharsets.UTF_8);
        // Layout example: session id "ab" with a 20-byte body gives 1 + 2 + 20 = 23 bytes, with
        // data[0] = 2.
        byte[] data = new byte[1 + session.length + body.length];
        data[0] = (byte) session.length;
        System.arraycopy(session, 0, data, 1, session.length);
        System.arraycopy(body, 0, data, 1 + session.length, body.length);
        return data;
    }

    private void sendHeartbeat() {
        TlvSignal heartbeat = new TlvSignal();
        // Reuses the TCP heartbeat code, but with the UDP heartbeat message type.
        TlvAccessHeader header = TlvManager.getInstance().buildHeader(SessionConnection.HEARTBEAT_CODE);
        header.setMsgType(TlvAccessHeader.TYPE_UDP_HEART_BEAT);
        heartbeat.setHeader(header);
        byte[] data = datagram(heartbeat);
        if (data != null) {
            // Sent outside sendSignal, so it is neither recorded nor reported through onSend.
            transport.send(data);
        }
    }

    private final IConnectCallBack transportCallBack = new IConnectCallBack() {
        @Override
        public void onConnectionStatus(ConnectionState state) {
            // State 0 triggers the heartbeat before the state is passed on; other states are only
            // forwarded.
            if (state.connectionState == 0) {
                sendHeartbeat();
            }
            if (connectCallBack != null) {
                connectCallBack.onConnectionStatus(state);
            }
        }

        @Override
        public void onSend(boolean success, Object message) {
            TlvSignal signal = sending.remove(message);
            if (signal != null && connectCallBack != null) {
                connectCallBack.onSend(success, signal);
            }
        }

        @Override
        public void onReceive(Object message) {
            // Each datagram is decoded whole, with no session prefix expected on the way in, and a
            // null decode is dropped.
            TlvSignal signal = TlvManager.getInstance().decode((byte[]) message);
            if (signal != null && connectCallBack != null) {
                connectCallBack.onReceive(signal);
            }
        }
    };
}
