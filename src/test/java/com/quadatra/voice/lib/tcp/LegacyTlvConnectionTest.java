/*
 * Checks that LegacyTlvConnection reassembles TLV frames from a real loopback socket however the
 * bytes are split. A LoginResp and a 300-byte VoiceMessageNotify are encoded into one stream and
 * written in two parts, the first ending inside the second frame; both must reach onReceive whole
 * and in order. The test then checks that sendSignal reports the very signal it was given through
 * onSend. Callbacks push into blocking queues, which the test polls with a 5 s limit.
 */
package com.quadatra.voice.lib.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Handler;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.renvatec.tlv.v1.TlvManagerV1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LegacyTlvConnectionTest {

    private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Object> sent = new LinkedBlockingQueue<>();

    @Test
    public void framesCutOrJoinedOnTheWireArriveWholeAndSendsReportTheirSignal() throws Exception {
        // The message classes are registered so the decoder can map incoming codes to LoginResp
        // and VoiceMessageNotify.
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());
        // Port 0 takes any free port on the loopback address, with a backlog of 1 connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            LegacyTlvConnection connection = new LegacyTlvConnection();
            connection.setTransport(new DefaultTcpClient());
            connection.setHandler(new Handler(CommonLib.getInstance().getBackLooper()));
            connection.setConnectCallBack(new IConnectCallBack() {
                public void onConnectionStatus(ConnectionState state) {
                }

                public void onSend(boolean success, Object message) {
                    sent.add(message);
                }

                public void onReceive(Object message) {
                    received.add(message);
                }
            });
            connection.setConfigParam(ConnectionParam.create()
                    .setAddress("127.0.0.1", server.getLocalPort()).setType("TCP").build());
            // connect is called before accept, which blocks until the connection arrives.
            connection.connect();
            try (Socket socket = server.accept()) {
                LoginResp login = MessageBuilderV1.build(LoginResp.class);
                login.setMsg("ok");
                VoiceMessageNotify voice = MessageBuilderV1.build(VoiceMessageNotify.class);
                voice.setMsg(new byte[300]);
                ByteArrayOutputStream wire = new ByteArrayOutputStream();
                wire.write(TlvManagerV1.getInstance().encodeData(login));
                // The first write ends 5 bytes into the voice frame, so it holds a whole LoginResp
                // joined to the start of the next frame, and the second write completes it.
                int cut = wire.size() + 5;
                wire.write(TlvManagerV1.getInstance().encodeData(voice));
                OutputStream out = socket.getOutputStream();
                out.write(wire.toByteArray(), 0, cut);
                out.flush();
                // The pause makes it likely that the two parts arrive as separate reads.
                Thread.sleep(50);
                out.write(wire.toByteArray(), cut, wire.size() - cut);
                out.flush();

                assertEquals("ok", ((LoginResp) received.poll(5, TimeUnit.SECONDS)).getMsg());
                assertArrayEquals(new byte[300], ((VoiceMessageNotify) received.poll(5, TimeUnit.SECONDS)).getMsg());
                LogoutReq logout = MessageBuilderV1.build(LogoutReq.class);
                connection.sendSignal(logout);
                // assertSame requires the identical object, not an equal copy.
                assertSame(logout, sent.poll(5, TimeUnit.SECONDS));
            }
            connection.disConnect();
        }
    }
}
