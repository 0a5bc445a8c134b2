/*
 * Stand-in for the cloud ASR service, which can't be had here (speech recognition is beyond any
 * served package): one program, written from what ZOVXFAsrPlugin sends and reads. It does not
 * recognise speech; the "text" it returns is computed from the audio it gets.
 *
 * Every request carries appId (appid), ts and signa = Base64(HmacSHA1(secret, md5hex(appid + ts))),
 * checked against the secret the server is started with.
 *   HTTP  POST {base}/upload?fileName=&fileSize=&duration=&language=&appId=&signa=&ts=  body: the file
 *         -> content.orderId
 *   HTTP  POST {base}/getResult?appId=&ts=&signa=&orderId=&resultType=transfer
 *         -> content.orderInfo.status 3 (in progress), then 4 with content.orderResult (a lattice),
 *            or -1 with failType 2 when the upload is not Ogg
 *   WS    {ws}?appid=&ts=&signa=&lang=  -> action started; each binary PCM message (16 kHz, 16-bit)
 *         is answered with action result (type 1, and type 0 once its segment holds a second of
 *         audio, then the next seg_id); action error on a bad signature.
 *
 * Run: mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=server.AsrServer
 *      [-Dexec.args="HTTP_PORT WS_PORT SECRET"]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the client's ASR traffic on loopback only: an HTTP handler takes uploads and answers
 * result polls, and a WebSocket server takes streamed PCM. Both kinds of request pass the same
 * signature check against the secret given at start. Uploaded files and per-order poll counts live
 * in in-memory maps, touched only inside the synchronized handler, so orders last only while the
 * process runs.
 */
public class AsrServer {
    static final String SIGNATURE_ERROR = "10105";
    static final String ORDER_NOT_FOUND = "26620";
    private static final int PCM_BYTES_PER_SECOND = 16000 * 2;

    private final String secret;
    private final HttpServer http;
    private final WebSocketServer ws;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Integer> polls = new HashMap<>();
    private int nextOrder;

    public AsrServer(int httpPort, int wsPort, String secret) throws IOException {
        this.secret = secret;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        ws = new RealtimeServer(new InetSocketAddress("127.0.0.1", wsPort));
        ws.setReuseAddr(true);
    }

    public void start() {
        http.start();
        ws.start();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 10779;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 10780;
        new AsrServer(httpPort, wsPort, args.length > 2 ? args[2] : "secret").start();
        System.out.println("ASR stand-in on http://127.0.0.1:" + httpPort + " and ws://127.0.0.1:" + wsPort);
    }

    boolean signed(Map<String, String> query, String appIdKey) {
        String appId = query.get(appIdKey), ts = query.get("ts"), signa = query.get("signa");
        if (appId == null || appId.isEmpty() || ts == null || signa == null) return false;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((appId + ts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) hex.append(String.format("%02x", b & 0xff));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(hex.toString().getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(signa));
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = BackendServer.parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = BackendServer.readAll(exchange.getRequestBody());
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            if (!signed(query, "appId")) {
                answer.put("code", SIGNATURE_ERROR).put("descInfo", "签名校验失败");
            } else if (path.endsWith("/upload")) {
                String orderId = "ORDER" + (++nextOrder);
                uploads.put(orderId, body);
                answer.put("code", "000000").put("content", new JSONObject().put("orderId", orderId));
            } else if (path.endsWith("/getResult") && uploads.containsKey(query.get("orderId"))) {
                String orderId = query.get("orderId");
                answer.put("code", "000000").put("content", result(uploads.get(orderId), polls.merge(orderId, 1, Integer::sum)));
            } else {
                answer.put("code", ORDER_NOT_FOUND).put("descInfo", "订单不存在");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        BackendServer.reply(exchange, answer);
    }

    /** The order's content at its n-th poll: in progress first, then done (or failed). */
    private static JSONObject result(byte[] file, int poll) throws JSONException {
        JSONObject orderInfo = new JSONObject();
        JSONObject content = new JSONObject().put("orderInfo", orderInfo);
        if (file.length < 4 || !new String(file, 0, 4, StandardCharsets.US_ASCII).equals("OggS")) {
            orderInfo.put("status", -1).put("failType", 2);
        } else if (poll < 2) {
            orderInfo.put("status", 3);
        } else {
            String text = String.format("音频 %.2f 秒，%d 字节", oggSeconds(file), file.length);
            JSONObject lattice = new JSONObject().put("json_1best", words(text).toString());
            orderInfo.put("status", 4);
            content.put("orderResult", new JSONObject().put("lattice", new JSONArray().put(lattice)).toString());
        }
        return content;
    }

    /** Length of an Ogg Opus file: the last page's granule position, at 48 kHz. */
    static double oggSeconds(byte[] file) {
        for (int i = file.length - 27; i >= 0; i--) {
            if (file[i] == 'O' && file[i + 1] == 'g' && file[i + 2] == 'g' && file[i + 3] == 'S') {
                return ByteBuffer.wrap(file, i + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong() / 48000.0;
            }
        }
        return 0;
    }

    /** {"st": {"rt": [{"ws": [{"cw": [{"w": text}]}]}]}} */
    static JSONObject words(String text) throws JSONException {
        JSONObject cw = new JSONObject().put("w", text);
        JSONObject ws = new JSONObject().put("cw", new JSONArray().put(cw));
        JSONObject rt = new JSONObject().put("ws", new JSONArray().put(ws));
        return new JSONObject().put("st", new JSONObject().put("rt", new JSONArray().put(rt)));
    }

    private class RealtimeServer extends WebSocketServer {
        RealtimeServer(InetSocketAddress address) {
            super(address);
        }

        /** Per connection: current segment id, its PCM byte count and sum of squares. */
        private final class Segment {
            int id;
            long bytes;
            double squares;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            boolean ok = signed(BackendServer.parseQuery(URI.create(handshake.getResourceDescriptor()).getRawQuery()), "appid");
            try {
                conn.send(new JSONObject().put("action", ok ? "started" : "error").put("code", ok ? "0" : SIGNATURE_ERROR)
                        .put("desc", ok ? "success" : "签名校验失败").put("data", "").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (ok) conn.setAttachment(new Segment());
            else conn.close();
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer pcm) {
            Segment segment = conn.getAttachment();
            if (segment == null) return;
            ByteBuffer samples = pcm.order(ByteOrder.LITTLE_ENDIAN);
            while (samples.remaining() >= 2) {
                short s = samples.getShort();
                segment.squares += (double) s * s;
                segment.bytes += 2;
            }
            boolean last = segment.bytes >= PCM_BYTES_PER_SECOND;
            double seconds = segment.bytes / (double) PCM_BYTES_PER_SECOND;
            long rms = Math.round(Math.sqrt(segment.squares / Math.max(1, segment.bytes / 2)));
            try {
                // The result text describes the segment rather than transcribing speech. For
                // example, segment 0 after 32000 bytes of samples that are all 100 reads 1.00
                // seconds and volume 100, because a sum of squares of 1.6e8 over 16000 samples
                // gives 10000, whose root is 100.
                JSONObject words = words(String.format("第%d段 %.2f 秒 音量%d", segment.id, seconds, rms));
                words.getJSONObject("st").put("type", last ? "0" : "1");
                JSONObject data = new JSONObject().put("seg_id", segment.id).put("cn", words);
                conn.send(new JSONObject().put("action", "result").put("code", "0").put("data", data.toString()).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (last) {
                int id = segment.id + 1;
                conn.setAttachment(new Segment());
                ((Segment) conn.getAttachment()).id = id;
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (message.contains("\"end\"")) conn.close();
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }
}
