// Stands in for the protocol v1 register service (HTTP), which can't be had here.
package standin.server;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Register endpoint on 127.0.0.1 (POST JSON GetTroopsInfoReq): a request without a user id makes a
 * new user (numbered from 10001) with the password given; a known user id with its password is
 * accepted; either way the answer is the group's TCP server with a token from it. An unknown user
 * or a wrong password is answered result 1, a missing group result 2. Every request is kept.
 */
public class V1RegisterServer {

    private final V1TcpServer tcpServer;
    private final Map<Long, String> passwords = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(10001);
    private final List<GetTroopsInfoReq> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public V1RegisterServer(V1TcpServer tcpServer) {
        this.tcpServer = tcpServer;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/register";
    }

    public List<GetTroopsInfoReq> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        GetTroopsInfoReq req = (GetTroopsInfoReq) DataJsonTranslation.jsonToObject(body, GetTroopsInfoReq.class);
        if (req == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        requests.add(req);
        GetTroopsInfoResp resp = new GetTroopsInfoResp();
        Long yunvaId;
        if (req.getTroopsId() == null || req.getTroopsId().isEmpty()) {
            resp.setResult(2);
            resp.setMsg("no troops id");
        } else if ((yunvaId = userOf(req)) == null) {
            resp.setResult(1);
            resp.setMsg("wrong user id or password");
        } else {
            resp.setYunvaId(yunvaId);
            resp.setTroopsId(req.getTroopsId());
            resp.setHost(tcpServer.getHost());
            resp.setPort(tcpServer.getPort());
            resp.setToken(tcpServer.issueToken(yunvaId, req.getTroopsId()));
        }
        byte[] out = DataJsonTranslation.objectToJson(resp).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The user the request names (a new one when it names none), or null when refused.
     */
    private Long userOf(GetTroopsInfoReq req) {
        if (req.getYunvaId() == null || req.getYunvaId().isEmpty()) {
            long id = nextId.getAndIncrement();
            passwords.put(id, Objects.toString(req.getPassword(), ""));
            return id;
        }
        try {
            long id = Long.parseLong(req.getYunvaId());
            return Objects.toString(req.getPassword(), "").equals(passwords.get(id)) ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
