/*
 * Wraps a DefaultTcpClient for protocol v2 with its own transport callback. sendSignal encodes and
 * records each signal, onBytes reframes the incoming stream, and a self-rescheduling task on the
 * handler sends heartbeats. Leftover partial bytes live in received, locked on itself, and every
 * connect clears them along with the pending sends. The heartbeat stops on disConnect or whenever
 * the transport reports a state other than 0.
 */
package com.quadatra.voice.lib.tcp;

import android.os.Handler;

import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The room's TCP session (protocol v2): TLV signals over a DefaultTcpClient. Received bytes are
 * cut into signals by the length in each 12-byte header. The callback gets onReceive(TlvSignal)
 * for each signal TlvManager decodes, onSend(success, TlvSignal) for each signal sent with
 * sendSignal, and the client's connection states. Heartbeat answers (message type 1) are dropped.
 */
public class SessionConnection {

    /** Heartbeat: a header alone, message type 1, code 153 (the code the converter ignores). */
    public static final int HEARTBEAT_CODE = 153;
    /**
     * 20 seconds. Both heartbeat constants are public, and TlvConnection reuses HEARTBEAT_CODE for
     * its UDP heartbeat.
     */
    public static final long HEARTBEAT_INTERVAL = 20000L;

    private DefaultTcpClient transport;
    private IConnectCallBack connectCallBack;
    private Handler handler;
    private ConnectionParam connectionParam;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Signals sent and not yet reported, by their encoded bytes (arrays compare by identity). */
    private final Map<byte[], TlvSignal> sending = new ConcurrentHashMap<>();

    public void setTransport(DefaultTcpClient transport) {
        this.transport = transport;
        // The transport's events go to transportCallBack, which filters and reframes them before
        // connectCallBack sees them.
        transport.setConnectCallBack(transportCallBack);
    }

    public void setConnectCallBack(IConnectCallBack connectCallBack) {
        this.connectCallBack = connectCallBack;
    }

    /** The heartbeat runs on this handler. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setConfigParam(ConnectionParam connectionParam) {
        this.connectionParam = connectionParam;
    }

    public void connect() {
        synchronized (received) {
            received.reset();
        }
        // Forgets sends from an earlier connection, so a late onSend for one of them finds nothing
        // and is not reported.
        sending.clear();
        transport.connect(connectionParam);
    }

    public void disConnect() {
        stopHeartbeat();
        transport.disConnect();
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    public void sendSignal(TlvSignal signal) {
        byte[] data = TlvManager.getInstance().encodeData(signal);
        if (data == null) {
            // An encoding failure is reported at once as a failed send, without touching the
            // transport.
            report(false, signal);
            return;
        }
        sending.put(data, signal);
        transport.send(data);
    }

    /** Sends a heartbeat now and then every HEARTBEAT_INTERVAL ms until disconnected. */
    public void startHeartbeat() {
        // Cancels any running chain first, so repeated calls don't double the rate.
        stopHeartbeat();
        handler.post(heartbeatTask);
    }

    private void stopHeartbeat() {
        // Guards against a disConnect that comes before setHandler has run.
        if (handler != null) {
            handler.removeCallbacks(heartbeatTask);
        }
    }

    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            TlvSignal heartbeat = new TlvSignal();
            TlvAccessHeader header = TlvManager.getInstance().buildHeader(HEARTBEAT_CODE);
            header.setMsgType(TlvAccessHeader.TYPE_TCP_HEART_BEAT);
            heartbeat.setHeader(header);
            byte[] data = TlvManager.getInstance().encodeData(heartbeat);
            // While disconnected, a beat is skipped but the task still reschedules; only
            // stopHeartbeat ends the chain.
            if (data != null && transport.isConnected()) {
                // Sent straight to the transport, not through sendSignal, so heartbeats are never
                // added to sending or reported through onSend.
                transport.send(data);
            }
            handler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    private void report(boolean success, TlvSignal signal) {
        if (connectCallBack != null) {
            connectCallBack.onSend(success, signal);
        }
    }

    /** Appends a chunk and hands on every whole signal it completes. */
    private void onBytes(byte[] chunk) {
        synchronized (received) {
            received.write(chunk, 0, chunk.length);
            // Works on a copy of everything held, with offset marking how far whole frames have
            // been consumed.
            byte[] all = received.toByteArray();
            int offset = 0;
            while (all.length - offset >= TlvAccessHeader.HEADER_LENGTH) {
                // Big-endian 16-bit frame length from header bytes 6 and 7, counting the header;
                // for example, 0x00 0x20 means a 32-byte frame.
                int length = ((all[offset + 6] & 0xFF) << 8) | (all[offset + 7] & 0xFF);
                if (length < TlvAccessHeader.HEADER_LENGTH) {
                    // not a header: nothing after it can be framed
                    offset = all.length;
                    break;
                }
                // Partial frame: stop and keep it, starting at offset, until the next chunk
                // arrives.
                if (all.length - offset < length) {
                    break;
                }
                byte[] frame = new byte[length];
                System.arraycopy(all, offset, frame, 0, length);
                offset += length;
                // The first byte is compared with the heartbeat message type, and such frames are
                // skipped without decoding.
                if (frame[0] == TlvAccessHeader.TYPE_TCP_HEART_BEAT) {
                    continue;
                }
                TlvSignal signal = TlvManager.getInstance().decode(frame);
                if (signal != null && connectCallBack != null) {
                    connectCallBack.onReceive(signal);
                }
            }
            // Rewrites the buffer with only the unconsumed tail; for example, 50 bytes held with
            // 32 consumed leave 18.
            received.reset();
            received.write(all, offset, all.length - offset);
        }
    }

    private final IConnectCallBack transportCallBack = new IConnectCallBack() {
        @Override
        public void onConnectionStatus(ConnectionState state) {
            // Any state other than 0 stops the heartbeat. Nothing here restarts it, so
            // startHeartbeat must be called again after reconnecting.
            if (state.connectionState != 0) {
                stopHeartbeat();
            }
            if (connectCallBack != null) {
                connectCallBack.onConnectionStatus(state);
            }
        }

        @Override
        public void onSend(boolean success, Object message) {
            // Sends not in the map, such as heartbeats, are dropped here.
            TlvSignal signal = sending.remove(message);
            if (signal != null) {
                report(success, signal);
            }
        }

        @Override
        public void onReceive(Object message) {
            onBytes((byte[]) message);
        }
    };
}
