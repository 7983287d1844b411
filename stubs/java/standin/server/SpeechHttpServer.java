package standin.server;

import com.google.gson.Gson;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.constants.AudioConstants;
import com.quadatra.voice.lib.common.baidu.AsrResult;
import com.quadatra.voice.lib.common.baidu.TlvUtil;
import com.quadatra.voice.lib.http.model.Recparam;
import com.quadatra.voice.lib.http.model.SpeechRecognitionResp;
import com.quadatra.voice.lib.http.model.UploadResp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the speech servers HttpDownloader (SpeechApi) talks to, in-process on 127.0.0.1:
 * voice upload (/upload: pieces kept by fileId, joined when finishFlag is 1), file download
 * (/files/NAME), recognition by file url (/discern), app info (/appinfo: a Recparam) and stream
 * recognition (/asr: TlvUtil frames in, a type 0x50 frame with an AsrResult out).
 * Speech is not recognised: the "text" is computed from the audio received (its AMR frame count,
 * i.e. duration, or its byte count).
 */
public class SpeechHttpServer {

    private final Gson gson = new Gson();
    private final Map<String, TreeMap<Integer, byte[]>> pieces = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange(this::upload));
        server.createContext("/files/", exchange(this::download));
        server.createContext("/discern", exchange(this::discern));
        server.createContext("/appinfo", exchange(this::appInfo));
        server.createContext("/asr", exchange(this::asr));
        // Several threads: /discern fetches the file from /files/ on this same server.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getUploadUrl() {
        return getBaseUrl() + "/upload";
    }

    public String getSpeechDiscernUrl() {
        return getBaseUrl() + "/discern";
    }

    public String getAppInfoUrl() {
        return getBaseUrl() + "/appinfo";
    }

    public String getAsrUrl() {
        return getBaseUrl() + "/asr";
    }

    /**
     * The "recognised" text of an AMR-NB file: its duration from the frames after the header.
     */
    public static String recognize(byte[] amr) {
        int frames = 0;
        int offset = AudioConstants.AMR_HEAD.length;
        while (offset < amr.length) {
            offset += Pcm2AmrRateLevel.getEncodeAudioLen(amr, offset);
            frames++;
        }
        return "voice of " + frames * 20 + " ms";
    }

    private interface Handler {
        void handle(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException;
    }

    private HttpHandler exchange(final Handler handler) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    byte[] body = readAll(exchange.getRequestBody());
                    handler.handle(exchange, parse(exchange.getRequestURI().getRawQuery()), body);
                } catch (Exception e) {
                    reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        };
    }

    private void upload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        String fileId = query.get("fileId");
        TreeMap<Integer, byte[]> parts = pieces.computeIfAbsent(fileId, k -> new TreeMap<>());
        UploadResp resp = new UploadResp();
        synchronized (parts) {
            parts.put(Integer.parseInt(query.get("dataIndex")), body);
            if (!"1".equals(query.get("finishFlag"))) {
                resp.setMsg("piece " + query.get("dataIndex") + " received");
                replyJson(exchange, resp);
                return;
            }
            pieces.remove(fileId);
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts.values()) {
            joined.write(part);
        }
        String name = fileId + "." + query.get("format");
        files.put(name, joined.toByteArray());
        resp.setMsg("upload finish");
        resp.setUrl(getBaseUrl() + "/files/" + name);
        if ("1".equals(query.get("needDiscern"))) {
            resp.setText(recognize(joined.toByteArray()));
        }
        replyJson(exchange, resp);
    }

    private void download(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
        if (file == null) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, file);
        }
    }

    private void discern(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
        SpeechRecognitionResp resp = new SpeechRecognitionResp();
        HttpURLConnection connection = (HttpURLConnection) new URL(form.get("url")).openConnection();
        try {
            if (connection.getResponseCode() == 200) {
                resp.setText(recognize(readAll(connection.getInputStream())));
                resp.setMsg("ok");
            } else {
                resp.setResult(-1);
                resp.setMsg("voice file not found : " + form.get("url"));
            }
        } finally {
            connection.disconnect();
        }
        replyJson(exchange, resp);
    }

    /**
     * The recognition account of an app: its numeric id, and a key and secret derived from the
     * app id and the caller's uuid. A non-numeric app id is unknown (result -1).
     */
    private void appInfo(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
        String appId = form.get("appid");
        Recparam recparam = new Recparam();
        if (appId == null || !appId.matches("\\d{1,9}")) {
            recparam.setResult(-1);
        } else {
            recparam.setBAppId(Integer.parseInt(appId));
            recparam.setBAppKey(sha256(appId).substring(0, 24));
            recparam.setBAppSecret(sha256(appId + form.get("uuid")).substring(0, 32));
        }
        replyJson(exchange, recparam);
    }

    /**
     * Reads the TlvUtil frames (param first, then data, then finish) and answers a type 0x50
     * frame with the AsrResult, then an empty 0x51 frame.
     */
    private void asr(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        boolean param = false;
        boolean finished = false;
        try {
            while (true) {
                int type = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == TlvUtil.TYPE_UPLOAD_PARAM) {
                    param = gson.fromJson(new String(payload, StandardCharsets.UTF_8), Map.class) != null;
                } else if (type == TlvUtil.TYPE_UPLOAD_DATA) {
                    audio.write(payload);
                } else if (type == TlvUtil.TYPE_UPLOAD_FINISH) {
                    finished = true;
                }
            }
        } catch (EOFException end) {
            // all frames read
        }
        AsrResult result = new AsrResult();
        if (!param || !finished) {
            result.setErrNo(-1);
            result.setErrMsg(param ? "no finish frame" : "no param frame");
        } else {
            int bytes = audio.size() - AudioConstants.AMR_HEAD_WB.length;
            result.setErrMsg("success");
            result.setResult("audio of " + bytes + " bytes");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream frames = new DataOutputStream(out);
        byte[] json = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        frames.writeInt(TlvUtil.TYPE_DOWNLOAD_RESULT);
        frames.writeInt(json.length);
        frames.write(json);
        frames.writeInt(TlvUtil.TYPE_DOWNLOAD_FINISH);
        frames.writeInt(0);
        reply(exchange, 200, out.toByteArray());
    }

    private void replyJson(HttpExchange exchange, Object answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
