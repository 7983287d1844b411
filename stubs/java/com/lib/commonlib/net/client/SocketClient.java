// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.net.client;

import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared part of the TCP and UDP clients: connect and send run in order on the client's own
 * thread, a reader thread per connection hands on what arrives. States: 0 connected, 2 connect
 * failed, 5 connection lost, 8 send failed; nothing is reported for a connection after disConnect,
 * which closes it behind the sends already queued, so those are still written.
 */
abstract class SocketClient<S extends Closeable> {

    private static final int CONNECTED = 0;
    private static final int CONNECT_FAILED = 2;
    private static final int CONNECTION_LOST = 5;
    private static final int SEND_FAILED = 8;

    private final String name;
    private final ThreadPoolExecutor executor;
    private volatile IConnectCallBack callBack;
    /** The open connection, or null; guarded by this. */
    private S socket;
    /** The generation that opened socket; once generation moves past it, it reports nothing. */
    private int socketGeneration;
    /** Bumped by each connect and disConnect, so a connect that was overtaken stays silent. */
    private int generation;

    SocketClient(String name) {
        this.name = name;
        executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    abstract S open(String host, int port) throws IOException;

    /** Reads into buffer; the count read, or -1 at the end of the stream. */
    abstract int receive(S socket, byte[] buffer) throws IOException;

    abstract void write(S socket, byte[] data) throws IOException;

    public void setConnectCallBack(IConnectCallBack callBack) {
        this.callBack = callBack;
    }

    /** Returns at once; a connection already open is closed first. */
    public void connect(ConnectionParam param) {
        int gen;
        synchronized (this) {
            gen = ++generation;
            closeQuietly(socket);
            socket = null;
        }
        executor.execute(() -> connect(param, gen));
    }

    public void send(byte[] data) {
        executor.execute(() -> {
            S s;
            synchronized (this) {
                s = socket;
            }
            if (s == null) {
                sent(false, data);
                return;
            }
            try {
                write(s, data);
                sent(true, data);
            } catch (IOException e) {
                sent(false, data);
                lost(s, SEND_FAILED);
            }
        });
    }

    public void disConnect() {
        S s;
        synchronized (this) {
            generation++;
            s = socket;
        }
        executor.execute(() -> {
            synchronized (this) {
                if (socket == s) {
                    socket = null;
                }
            }
            closeQuietly(s);
        });
    }

    public synchronized boolean isConnected() {
        return socket != null && socketGeneration == generation;
    }

    private void connect(ConnectionParam param, int gen) {
        S s;
        try {
            s = open(param.getHost(), param.getPort());
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
            }
            report(CONNECT_FAILED);
            return;
        }
        synchronized (this) {
            if (gen != generation) {
                closeQuietly(s);
                return;
            }
            socket = s;
            socketGeneration = gen;
        }
        report(CONNECTED);
        Thread reader = new Thread(() -> read(s), name + "-read");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(S s) {
        byte[] buffer = new byte[65536];
        try {
            int count;
            while ((count = receive(s, buffer)) >= 0) {
                IConnectCallBack cb = callBack;
                if (cb != null && count > 0 && isCurrent(s)) {
                    cb.onReceive(Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException ignored) {
            // a read error loses the connection as the end of the stream does
        }
        lost(s, CONNECTION_LOST);
    }

    private synchronized boolean isCurrent(S s) {
        return socket == s && socketGeneration == generation;
    }

    private void lost(S s, int state) {
        boolean current;
        synchronized (this) {
            if (socket != s) {
                return;
            }
            current = socketGeneration == generation;
            socket = null;
        }
        closeQuietly(s);
        if (current) {
            report(state);
        }
    }

    private void sent(boolean success, byte[] data) {
        IConnectCallBack cb = callBack;
        if (cb != null) {
            cb.onSend(success, data);
        }
    }

    private void report(int state) {
        IConnectCallBack cb = callBack;
        if (cb != null) {
            cb.onConnectionStatus(new ConnectionState(state));
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
