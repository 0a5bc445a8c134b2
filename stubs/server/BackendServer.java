/*
 * Stand-in for the app's backend, which can't be had here: one small HTTP server, written from
 * what ZOVAuthPlugin and ZOVFilePlugin send and read, keeping its data in memory. Answers are
 * {"code", "msg", "data"} with the codes of ErrorHandler.
 *
 *   POST   /api/auth/register/mobile {mobile, password}  -> data {accessToken, userId}
 *   POST   /api/auth/login {mobile, password}            -> data {accessToken, userId}
 *   POST   /api/auth/logout, DELETE /api/auth/account    (login needed)
 *   POST   /api/files/upload (multipart: file, optional fileName, parentId)
 *   POST   /api/files/folder?name=&parentId=       GET /api/files/list?parentId=
 *   GET    /api/files/list-all                      GET /api/files/folder-file-counts?parentId=
 *   DELETE /api/files/folder/{id}                   PUT /api/files/{id}/move?targetParentId=
 *   PUT    /api/files/{id}/name?newName=            DELETE /api/files/{id}
 *   GET    /api/files/{id}/download                 (raw bytes)
 *
 * Run: mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=server.BackendServer [-Dexec.args=PORT]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request goes through one synchronized handler. Register and login need no token. Every
 * other path first maps its Bearer token to a user id, which throws a Failure if the token is
 * missing or unknown. Download then writes raw bytes, and all other paths go through route, which
 * answers JSON. Accounts, tokens and each user's items are held only in memory maps, so nothing
 * survives a restart. A Failure becomes a JSON answer carrying its code and is sent with HTTP 200,
 * except on download paths.
 */
public class BackendServer {
    static final int USER_NOT_FOUND = 1001, USER_ALREADY_EXISTS = 1002, WRONG_PASSWORD = 1004;
    static final int TOKEN_INVALID = 3001, TOKEN_MISSING = 3003;
    static final int FILE_EMPTY = 5002, FILE_NOT_FOUND = 5004, FOLDER_ALREADY_EXISTS = 5008,
            FOLDER_NOT_FOUND = 5009, FOLDER_NOT_EMPTY = 5010, MOVE_TO_SUBFOLDER_ERROR = 5012;

    private static final class Item {
        String id, name, parentId;
        boolean folder;
        byte[] bytes = new byte[0];

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("name", name)
                    .put("parentId", parentId == null ? JSONObject.NULL : parentId)
                    .put("type", folder ? "folder" : "file").put("size", bytes.length);
        }
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final Map<String, String[]> accounts = new HashMap<>();        // mobile -> {password, userId}
    private final Map<String, String> tokens = new HashMap<>();            // token -> userId
    private final Map<String, Map<String, Item>> files = new HashMap<>();  // userId -> id -> item
    private int nextId;

    public BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10778;
        new BackendServer(port).start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.equals("/api/auth/register/mobile") || path.equals("/api/auth/login")) {
                JSONObject params = new JSONObject(new String(body, StandardCharsets.UTF_8));
                reply(exchange, login(path.endsWith("/login"), params.optString("mobile"), params.optString("password")));
                return;
            }
            String user = userOf(exchange);
            if (path.matches("/api/files/[^/]+/download") && method.equals("GET")) {
                Item item = item(user, path.split("/")[3], false);
                exchange.sendResponseHeaders(200, item.bytes.length == 0 ? -1 : item.bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(item.bytes);
                }
                return;
            }
            reply(exchange, route(method, path, query, user, exchange, body));
        } catch (Failure f) {
            if (path.endsWith("/download")) {
                // On download paths only, the Failure code also picks the HTTP status. A missing
                // file gives 404, and any other code, such as a missing or invalid token, gives
                // 401.
                send(exchange, f.code == FILE_NOT_FOUND ? 404 : 401, answer(f.code, f.getMessage(), null));
            } else {
                reply(exchange, answer(f.code, f.getMessage(), null));
            }
        } catch (JSONException e) {
            reply(exchange, answer(400, "请求参数错误", null));
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, String user,
                             HttpExchange exchange, byte[] body) throws Failure, JSONException {
        Map<String, Item> mine = files.computeIfAbsent(user, k -> new LinkedHashMap<>());
        String[] parts = path.split("/");
        if (method.equals("POST") && path.equals("/api/auth/logout")) {
            tokens.values().removeIf(user::equals);
            return answer(200, "success", null);
        }
        if (method.equals("DELETE") && path.equals("/api/auth/account")) {
            tokens.values().removeIf(user::equals);
            accounts.values().removeIf(a -> a[1].equals(user));
            files.remove(user);
            return answer(200, "success", null);
        }
        if (method.equals("POST") && path.equals("/api/files/upload")) {
            return answer(200, "success", upload(user, exchange.getRequestHeaders().getFirst("Content-Type"), body).toJson());
        }
        if (method.equals("POST") && path.equals("/api/files/folder")) {
            String parentId = folderId(user, query.get("parentId"));
            String name = query.getOrDefault("name", "");
            for (Item i : mine.values()) {
                if (i.folder && i.name.equals(name) && Objects.equals(i.parentId, parentId)) {
                    throw new Failure(FOLDER_ALREADY_EXISTS, "同级目录下已存在同名文件夹");
                }
            }
            return answer(200, "success", add(user, name, parentId, true).toJson());
        }
        if (method.equals("GET") && path.equals("/api/files/list")) {
            String parentId = folderId(user, query.get("parentId"));
            JSONArray list = new JSONArray();
            for (Item i : mine.values()) if (Objects.equals(i.parentId, parentId)) list.put(i.toJson());
            return answer(200, "success", list);
        }
        if (method.equals("GET") && path.equals("/api/files/list-all")) {
            JSONArray list = new JSONArray();
            for (Item i : mine.values()) if (!i.folder) list.put(i.toJson());
            return answer(200, "success", list);
        }
        if (method.equals("GET") && path.equals("/api/files/folder-file-counts")) {
            String parentId = folderId(user, query.get("parentId"));
            JSONObject counts = new JSONObject();
            for (Item f : mine.values()) {
                if (!f.folder || !Objects.equals(f.parentId, parentId)) continue;
                int n = 0;
                for (Item i : mine.values()) if (!i.folder && f.id.equals(i.parentId)) n++;
                counts.put(f.id, n);
            }
            return answer(200, "success", counts);
        }
        if (method.equals("DELETE") && parts.length == 5 && parts[3].equals("folder")) {
            Item folder = item(user, parts[4], true);
            for (Item i : mine.values()) {
                if (folder.id.equals(i.parentId)) throw new Failure(FOLDER_NOT_EMPTY, "文件夹非空，不能删除");
            }
            mine.remove(folder.id);
            return answer(200, "success", null);
        }
        if (method.equals("PUT") && parts.length == 5 && parts[4].equals("move")) {
            Item item = item(user, parts[3], false);
            String target = folderId(user, query.get("targetParentId"));
            for (String p = target; p != null; p = mine.get(p).parentId) {
                if (p.equals(item.id)) throw new Failure(MOVE_TO_SUBFOLDER_ERROR, "不能移动到自身的子文件夹中");
            }
            item.parentId = target;
            return answer(200, "success", item.toJson());
        }
        if (method.equals("PUT") && parts.length == 5 && parts[4].equals("name")) {
            Item item = item(user, parts[3], false);
            item.name = query.getOrDefault("newName", item.name);
            return answer(200, "success", item.toJson());
        }
        if (method.equals("DELETE") && parts.length == 4) {
            mine.remove(item(user, parts[3], false).id);
            return answer(200, "success", null);
        }
        return answer(404, "资源不存在", null);
    }

    private JSONObject login(boolean existing, String mobile, String password) throws Failure, JSONException {
        String[] account = accounts.get(mobile);
        if (existing) {
            if (account == null) throw new Failure(USER_NOT_FOUND, "用户不存在或账号密码错误");
            if (!account[0].equals(password)) throw new Failure(WRONG_PASSWORD, "密码错误");
        } else {
            if (account != null) throw new Failure(USER_ALREADY_EXISTS, "用户已存在");
            if (mobile.isEmpty() || password.isEmpty()) throw new Failure(400, "请求参数错误");
            account = new String[]{password, "u" + (++nextId)};
            accounts.put(mobile, account);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account[1]);
        return answer(200, "success", new JSONObject().put("accessToken", token).put("userId", account[1]));
    }

    private String userOf(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new Failure(TOKEN_MISSING, "缺少登录凭证");
        String user = tokens.get(header.substring(7));
        if (user == null) throw new Failure(TOKEN_INVALID, "登录凭证无效");
        return user;
    }

    private Item item(String user, String id, boolean folder) throws Failure {
        Item item = files.getOrDefault(user, new HashMap<>()).get(id);
        if (item == null || (folder && !item.folder)) {
            throw folder ? new Failure(FOLDER_NOT_FOUND, "文件夹不存在") : new Failure(FILE_NOT_FOUND, "文件不存在");
        }
        return item;
    }

    /** A folder id from the query; empty or "null" is the root (null). */
    private String folderId(String user, String id) throws Failure {
        if (id == null || id.isEmpty() || id.equals("null")) return null;
        return item(user, id, true).id;
    }

    private Item add(String user, String name, String parentId, boolean folder) {
        Item item = new Item();
        item.id = String.valueOf(++nextId);
        item.name = name;
        item.parentId = parentId;
        item.folder = folder;
        files.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(item.id, item);
        return item;
    }

    private Item upload(String user, String contentType, byte[] body) throws Failure {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) throw new Failure(400, "请求参数错误");
        byte[] delimiter = ("--" + contentType.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] fileBytes = null;
        String fileName = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) {
                fileBytes = content;
                fileName = attribute(headers, "filename");
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (fileBytes == null || fileBytes.length == 0) throw new Failure(FILE_EMPTY, "上传文件为空");
        Item item = add(user, fields.getOrDefault("fileName", fileName), folderId(user, fields.get("parentId")), false);
        item.bytes = fileBytes;
        return item;
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) at = headers.indexOf(";" + key + "=\"");
        if (at < 0) return null;
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static JSONObject answer(int code, String msg, Object data) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void reply(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, json);
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
