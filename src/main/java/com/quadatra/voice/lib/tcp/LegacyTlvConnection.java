/*
 * Wraps a DefaultTcpClient for protocol v1. sendSignal encodes a signal and remembers it by its
 * byte array, and the transport's callbacks come back through TransportCallback, which maps sent
 * arrays back to signals and reassembles received chunks into frames. Received bytes collect in
 * pending, guarded by its own lock, until nextFrame can cut a whole frame off the front. The
 * transport, handler and parameter setters must all run before connect, startHeartbeat or
 * disConnect uses them.
 */
package com.quadatra.voice.lib.tcp;

import android.os.Handler;

import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.MLog;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.renvatec.tlv.v1.TlvAccessHeader;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Protocol v1 over TCP: signals are encoded with TlvManagerV1 and the byte stream is cut into
 * frames by the length at the start of each 14-byte header. The callback gets TlvSignal objects:
 * onReceive for each frame read, onSend for each signal sent. The heartbeat (code 4104) is sent on
 * the handler every HEARTBEAT_INTERVAL ms once started, until disConnect.
 */
public class LegacyTlvConnection {

    /**
     * 30 seconds between beats. The first beat goes out one interval after startHeartbeat, not at
     * once.
     */
    private static final long HEARTBEAT_INTERVAL = 30000L;

    private DefaultTcpClient transport;
    private IConnectCallBack connectCallBack;
    private Handler handler;
    private ConnectionParam connectionParam;
    /**
     * Holds the bytes of a frame that is not yet complete. connect clears it, so leftovers from an
     * earlier connection never join the new stream.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Identity map: the key is the exact array passed to the transport, so onSend must receive
     * that same array to find the signal.
     */
    private final Map<byte[], TlvSignal> sending = Collections.synchronizedMap(new IdentityHashMap<byte[], TlvSignal>());

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            // Checks the link before each beat. Once the link reads as disconnected, the task
            // stops rescheduling itself and needs startHeartbeat again.
            if (isConnected()) {
                sendSignal(MessageBuilderV1.build(HeartbeatReq.class));
                handler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        }
    };

    public void setTransport(DefaultTcpClient transport) {
        this.transport = transport;
        // Installs this class's own callback on the transport, so every transport event passes
        // through TransportCallback first.
        transport.setConnectCallBack(new TransportCallback());
    }

    public void setConnectCallBack(IConnectCallBack connectCallBack) {
        this.connectCallBack = connectCallBack;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setConfigParam(ConnectionParam connectionParam) {
        this.connectionParam = connectionParam;
    }

    public ConnectionParam getConnectionParam() {
        return connectionParam;
    }

    public void connect() {
        synchronized (pending) {
            pending.reset();
        }
        transport.connect(connectionParam);
    }

    public void disConnect() {
        // Cancels the heartbeat before closing, and drops unreported sends so their arrays are no
        // longer held.
        handler.removeCallbacks(heartbeat);
        transport.disConnect();
        sending.clear();
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    public void startHeartbeat() {
        // Removing the task first keeps a single heartbeat chain even if this is called twice.
        handler.removeCallbacks(heartbeat);
        handler.postDelayed(heartbeat, HEARTBEAT_INTERVAL);
    }

    /**
     * A null signal, or one that does not encode, is not sent.
     */
    public void sendSignal(TlvSignal signal) {
        if (signal == null) {
            return;
        }
        byte[] data = TlvManagerV1.getInstance().encodeData(signal);
        if (data == null) {
            MLog.e("encode error : " + signal.getClass().getSimpleName());
            return;
        }
        // Registered before the send, so an onSend that arrives at once still finds it.
        sending.put(data, signal);
        transport.send(data);
    }

    private class TransportCallback implements IConnectCallBack {

        @Override
        public void onConnectionStatus(ConnectionState state) {
            if (connectCallBack != null) {
                connectCallBack.onConnectionStatus(state);
            }
        }

        @Override
        public void onSend(boolean success, Object message) {
            // An array not found in the map is decoded again from its bytes, so the callback still
            // gets a signal object.
            TlvSignal signal = sending.remove(message);
            if (signal == null && message instanceof byte[]) {
                signal = TlvManagerV1.getInstance().decode((byte[]) message);
            }
            if (connectCallBack != null) {
                connectCallBack.onSend(success, signal);
            }
        }

        @Override
        public void onReceive(Object message) {
            byte[] frame;
            synchronized (pending) {
                byte[] chunk = (byte[]) message;
                pending.write(chunk, 0, chunk.length);
            }
            // One chunk can hold several frames or only part of one. The loop drains every
            // complete frame and leaves the rest in pending.
            while ((frame = nextFrame()) != null) {
                TlvSignal signal = TlvManagerV1.getInstance().decode(frame);
                if (connectCallBack != null) {
                    connectCallBack.onReceive(signal);
                }
            }
        }

        /**
         * The next whole frame, or null until enough bytes have arrived. A length shorter than the
         * header can't be framed: the bytes held are dropped.
         */
        private byte[] nextFrame() {
            synchronized (pending) {
                byte[] data = pending.toByteArray();
                if (data.length < 4) {
                    return null;
                }
                // Big-endian unsigned 32-bit length from the first four bytes, counting the whole
                // frame. For example, bytes 00 00 00 1E give 30, so 30 bytes must be held before a
                // frame is cut.
                long length = ((data[0] & 0xFFL) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                if (length < TlvAccessHeader.HEADER_LENGTH) {
                    MLog.e("bad frame length : " + length);
                    pending.reset();
                    return null;
                }
                if (data.length < length) {
                    return null;
                }
                // Keeps only the bytes after this frame: with 40 bytes held and a length of 30,
                // the last 10 stay in pending for the next call.
                pending.reset();
                pending.write(data, (int) length, data.length - (int) length);
                byte[] frame = new byte[(int) length];
                System.arraycopy(data, 0, frame, 0, frame.length);
                return frame;
            }
        }
    }
}
