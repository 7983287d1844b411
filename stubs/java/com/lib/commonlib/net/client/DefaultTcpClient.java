// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.net.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP transport: hands on each chunk as it is read (framing is the caller's).
 */
public class DefaultTcpClient extends SocketClient<Socket> {

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    public DefaultTcpClient() {
        super("tcp-client");
    }

    @Override
    Socket open(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            socket.setTcpNoDelay(true);
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    int receive(Socket socket, byte[] buffer) throws IOException {
        return socket.getInputStream().read(buffer);
    }

    @Override
    void write(Socket socket, byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }
}
