// Stands in for the CDN access query service (HTTP), which can't be had here.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadatra.voice.lib.cdn.codec.AesCipher;
import com.quadatra.voice.lib.cdn.codec.HexCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CDN query endpoint on 127.0.0.1: the body is the hex of the AES-encrypted JSON query (cpid, key,
 * services); the answer, encrypted and hex-encoded the same way, lists for each requested service
 * the addresses set with setService (none for others). A body that does not decrypt gets 400.
 * Every decrypted query is kept.
 */
public class CdnQueryServer {

    private final Map<String, String> services = new ConcurrentHashMap<>();
    private final List<JsonObject> queries = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/query", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/query";
    }

    public void setService(String name, String address) {
        services.put(name, address);
    }

    public List<JsonObject> getQueries() {
        return queries;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] out;
        try {
            String json = new String(AesCipher.getInstance().decrypt(HexCodec.hexToBytes(body.trim())),
                    StandardCharsets.UTF_8);
            JsonObject query = JsonParser.parseString(json).getAsJsonObject();
            queries.add(query);
            JsonObject answer = new JsonObject();
            answer.addProperty("result", 0);
            answer.add("key", query.get("key"));
            JsonObject found = new JsonObject();
            for (JsonElement service : query.getAsJsonArray("services")) {
                JsonArray addresses = new JsonArray();
                String address = services.get(service.getAsString());
                if (address != null) {
                    addresses.add(address);
                }
                found.add(service.getAsString(), addresses);
            }
            answer.add("services", found);
            out = HexCodec.bytesToHex(AesCipher.getInstance().encrypt(answer.toString()))
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
