// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.net.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * UDP transport on a socket connected to the server: each datagram is handed on whole.
 */
public class DefaultUdpClient extends SocketClient<DatagramSocket> {

    public DefaultUdpClient() {
        super("udp-client");
    }

    @Override
    DatagramSocket open(String host, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.connect(new InetSocketAddress(host, port));
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    int receive(DatagramSocket socket, byte[] buffer) throws IOException {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return packet.getLength();
    }

    @Override
    void write(DatagramSocket socket, byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length));
    }
}
