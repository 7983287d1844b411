package com.lib.commonlib.net.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    /** Records every callback: Integer states, Boolean send results, byte[] received data. */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final IConnectCallBack callBack = new IConnectCallBack() {
        @Override
        public void onConnectionStatus(ConnectionState state) {
            events.add(state.connectionState);
        }

        @Override
        public void onSend(boolean success, Object message) {
            events.add(success);
        }

        @Override
        public void onReceive(Object message) {
            events.add(message);
        }
    };

    private Object next() throws InterruptedException {
        Object event = events.poll(5, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no callback within 5 s");
        }
        return event;
    }

    private static ConnectionParam param(String type, int port) {
        return ConnectionParam.create().setAddress("127.0.0.1", port).setType(type).setSessionId("s1").build();
    }

    @Test
    public void tcpClientExchangesBytesThenReportsLostWhenTheServerCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            DefaultTcpClient client = new DefaultTcpClient();
            client.setConnectCallBack(callBack);
            client.connect(param("TCP", server.getLocalPort()));
            Socket peer = server.accept();
            assertEquals(0, next());
            assertTrue(client.isConnected());

            client.send(new byte[]{1, 2, 3});
            assertEquals(true, next());
            byte[] got = new byte[3];
            new DataInputStream(peer.getInputStream()).readFully(got);
            assertArrayEquals(new byte[]{1, 2, 3}, got);

            peer.getOutputStream().write(new byte[]{4, 5, 6, 7});
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            while (in.size() < 4) {
                in.write((byte[]) next());
            }
            assertArrayEquals(new byte[]{4, 5, 6, 7}, in.toByteArray());

            peer.close();
            assertEquals(5, next());
            assertFalse(client.isConnected());
        }
    }

    @Test
    public void tcpConnectToAClosedPortFailsAndSendIsRefused() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        DefaultTcpClient client = new DefaultTcpClient();
        client.setConnectCallBack(callBack);
        client.connect(param("TCP", port));
        assertEquals(2, next());

        client.send(new byte[]{1});
        assertEquals(false, next());
    }

    @Test
    public void udpClientSendsAndReceivesOneDatagram() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            DefaultUdpClient client = new DefaultUdpClient();
            client.setConnectCallBack(callBack);
            client.connect(param("UDP", server.getLocalPort()));
            assertEquals(0, next());

            client.send(new byte[]{9, 8, 7});
            server.setSoTimeout(5000);
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            server.receive(packet);
            assertEquals(true, next());
            assertEquals(3, packet.getLength());

            server.send(new DatagramPacket(new byte[]{6, 5}, 2, packet.getSocketAddress()));
            assertArrayEquals(new byte[]{6, 5}, (byte[]) next());
            client.disConnect();
            assertFalse(client.isConnected());
        }
    }
}
