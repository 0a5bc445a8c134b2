/*
 * Routes HTTP requests from the web page through native code to the configured backend, and keeps
 * the login token in SharedPreferences. executeRequest parses the page's request and, on a single
 * background thread, sends either a JSON body or a multipart form, adding a bearer token from
 * getAccessToken when the request asks for auth. Response bodies go back to the page as received,
 * and local failures become a code/msg/data JSON built by respondError. After a JSON request,
 * handleTokenPersistence stores or deletes the token depending on the path; later authenticated
 * calls and other plugins read that stored token. login and logout rewrap their older argument
 * format into the same request shape.
 */
package com.velredor.ai.card.auth;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.velredor.ai.card.ZOCardApplication;
import com.velredor.ai.card.config.AppConfigManager;
import com.velredor.ai.card.error.ErrorHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * ZOV AI Card 认证插件
 */
public class ZOVAuthPlugin {
    private static final String TAG = "ZOVAuthPlugin";

    /**
     * The token lives in this private preferences file under KEY_TOKEN; getAccessToken and
     * handleTokenPersistence rely on the same pair.
     */
    private static final String PREFS_NAME = "ZovAuthPrefs";
    private static final String KEY_TOKEN = "ZOV_AUTH_TOKEN";

    // 使用单线程池在后台执行网络请求
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    // ==========================================
    // 核心拦截与处理中心 (Universal Intercept Endpoint)
    // ==========================================

    // 供其他插件内部调用的静态获取 Token 方法
    public static String getAccessToken() {
        // Returns an empty string when the application instance is not available or no token is
        // stored, so callers test for emptiness.
        if (ZOCardApplication.getInstance() != null) {
            return ZOCardApplication.getInstance()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_TOKEN, "");
        }
        return "";
    }

    /**
     * 统一接收前端 api._request(path, method, params, needAuth) 发来的请求。
     */
    @JavascriptInterface
    public void executeRequest(Object args, CompletionHandler<String> handler) {
        // Requests queue on the single worker thread and run one at a time in submission order, so
        // a slow request delays the ones behind it.
        executor.submit(() -> {
            try {
                JSONObject req = new JSONObject(args.toString());
                String path = req.optString("path");
                String method = req.optString("method", "POST").toUpperCase(); //统一转大写，防止传参传小写
                JSONObject payload = req.optJSONObject("params"); //可能是空的
                // needAuth defaults to false, so a request that omits it is sent without a token.
                boolean needAuth = req.optBoolean("needAuth", false);

                // optString gives an empty string for a missing path, and that is rejected before
                // any connection is opened.
                if (path == null || path.isEmpty()) {
                    respondError(handler, ErrorHandler.BAD_REQUEST, "缺少请求路径");
                    return;
                }

                // 分流处理
                if (payload != null && payload.optBoolean("_isMultipart", false)) {
                    // Params flagged with _isMultipart go out as a form; the flag itself is
                    // skipped when the body is written.
                    sendMultipartRequest(path, method, payload, needAuth, handler);
                } else {
                    sendHttpRequest(path, method, payload, needAuth, handler);
                }

            } catch (Exception e) {
                // Invalid JSON in args, and also null args, end up here as a BAD_REQUEST reply.
                Log.e(TAG, "解析请求参数失败", e);
                respondError(handler, ErrorHandler.BAD_REQUEST, "参数解析异常");
            }
        });
    }

    /**
     * Writes a multipart/form-data body by hand; params is non-null because the caller only routes
     * here after reading its flag. Unlike the JSON path, a missing token just leaves out the
     * header, the timeouts are 15 s, and the reply is not checked for tokens.
     */
    private void sendMultipartRequest(String path, String method, JSONObject params, boolean needAuth, CompletionHandler<String> handler) {
        HttpURLConnection conn = null;
        try {
            // The boundary text comes from the current time; each part opens with -- plus the
            // boundary, and the body closes with the same string followed by --.
            String boundary = "Boundary-" + System.currentTimeMillis();
            String newUrl = AppConfigManager.getBaseUrl(ZOCardApplication.getInstance()) + path;
            URL url = new URL(newUrl);
            Log.d(TAG, "发送 Multipart 请求 -> " + method + " " + url.toString());//打印url以便于排查

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            if (needAuth) {
                String token = getAccessToken();
                if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            conn.setDoOutput(true);
            try (DataOutputStream request = new DataOutputStream(conn.getOutputStream())) {
                // Each remaining key becomes one part; non-file values are written with toString,
                // so numbers and booleans are sent as text.
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if ("_isMultipart".equals(key)) continue;
                    Object value = params.get(key);//--------------------null值过滤------------------------------
                    if (value == null || value == JSONObject.NULL) {
                        continue;
                    }
                    request.writeBytes("--" + boundary + "\r\n");
                    // 如果是 file 字段且是 base64 编码，则按图片文件上传
                    if ("file".equals(key) && value instanceof String && ((String) value).contains("base64,")) {
                        // Only a value under the key file that contains "base64," is treated as
                        // binary, and it is always sent as avatar.jpg with image/jpeg, whatever
                        // type the data URL declares.
                        String base64Data = (String) value;
                        // 剔除 "data:image/jpeg;base64," 前缀
                        base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
                        // Invalid base64 throws here and ends in the SERVER_ERROR reply below.
                        byte[] fileBytes = Base64.decode(base64Data, Base64.DEFAULT);
                        request.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"avatar.jpg\"\r\n");
                        request.writeBytes("Content-Type: image/jpeg\r\n\r\n");
                        request.write(fileBytes);
                    } else {
                        // 如果不是文件，则当作文本字段传过去
                        request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                        request.write(value.toString().getBytes("utf-8"));
                    }
                    // A CRLF closes each part's content before the next boundary line.
                    request.writeBytes("\r\n");
                }
                // The try-with-resources closes the stream, so the whole body is sent before the
                // response code is read.
                request.writeBytes("--" + boundary + "--\r\n");
                request.flush();
            }

            int code = conn.getResponseCode();
            // Non-2xx responses are read from the error stream so the server's error body still
            // reaches the page; with no stream, the reply uses the HTTP status as its code.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) {
                respondError(handler, code, "HTTP " + code);
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            // Lines are trimmed and joined without separators, e.g. a body of three lines "{", "
            // \"code\": 0", "}" arrives as {"code": 0}.
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line.trim());

            String resultData = sb.toString();
            Log.d(TAG, "响应数据: " + resultData);
            // The body is passed back as received, whatever its status code.
            if (handler != null) handler.complete(resultData);

        } catch (Exception e) {
            Log.e(TAG, "Multipart 请求异常", e);
            // Any URL, I/O or decoding failure becomes a SERVER_ERROR reply that carries the
            // exception message.
            respondError(handler, ErrorHandler.SERVER_ERROR, "Multipart 请求异常: " + e.getMessage());
        } finally {
            // Disconnect runs on every path, including the early error returns.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Sends params as a JSON body with 10 s timeouts, fails at once with TOKEN_MISSING when auth
     * is needed but no token is stored, and then checks the reply for login or logout results.
     */
    private void sendHttpRequest(String path, String method, JSONObject params, boolean needAuth, CompletionHandler<String> handler) {
        HttpURLConnection conn = null;
        try {
            // The path is appended to the configured base URL as it is, with no separator added.
            String newUrl = AppConfigManager.getBaseUrl(ZOCardApplication.getInstance()) + path;
            URL url = new URL(newUrl);
            Log.d(TAG, "发送网络请求 -> " + method + " " + url.toString());//打印url以便于排查

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            if (needAuth) {
                String token = getAccessToken();
                if (token == null || token.isEmpty()) {
                    respondError(handler, ErrorHandler.TOKEN_MISSING, "缺少Token");
                    return;
                }
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }


            // GET requests and requests without params send no body; the method was uppercased
            // earlier, so "get" also matches here.
            if (!"GET".equals(method) && params != null) {
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = params.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
            }

            int code = conn.getResponseCode();
            InputStream is = (200 <= code && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) {
                respondError(handler, code, "HTTP " + code);
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line.trim());

            String resultData = sb.toString();
            // 响应体可能包含 accessToken，只记录状态码
            Log.d(TAG, "响应码: " + code);

            try {
                // Token handling runs before the reply is sent, so the stored token is already
                // updated when the page's callback runs.
                handleTokenPersistence(path, new JSONObject(resultData));
            } catch (JSONException ignored) {
                // 非 JSON 响应体（如错误页、空响应）不含 Token，原样返回
            }
            if (handler != null) handler.complete(resultData);

        } catch (Exception e) {
            Log.e(TAG, "网络请求异常", e);
            respondError(handler, ErrorHandler.SERVER_ERROR, "网络请求异常: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Acts only when the body's code equals ErrorHandler.SUCCESS, and optInt reads a missing code
     * as 0. Paths containing /login or /register/mobile store data.accessToken, while a path
     * containing /logout or equal to /api/auth/account removes the token.
     */
    private void handleTokenPersistence(String path, JSONObject json) {
        int code = json.optInt("code");
        if (code == ErrorHandler.SUCCESS) {
            // 登录保存

            if (path.contains("/login") || path.contains("/register/mobile")) {
                JSONObject data = json.optJSONObject("data");
                if (data != null && data.has("accessToken")) {
                    String newToken = data.optString("accessToken");
                    if (ZOCardApplication.getInstance() != null) {
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so getAccessToken sees the new token immediately.
                        ZOCardApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, newToken).apply();
                        Log.d(TAG, "Token 已持久化到 SharedPreferences");
                    }
                }
            }

            // 登出清除

            if (path.contains("/logout") || path.equals("/api/auth/account")) {
                if (ZOCardApplication.getInstance() != null) {
                    ZOCardApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply();
                    Log.d(TAG, "Token 已从 SharedPreferences 清除");
                }
            }
        }
    }

    /**
     * Error replies follow the server envelope of code, msg and an empty data object, so the page
     * can parse both the same way.
     */
    private void respondError(CompletionHandler<String> handler, int code, String msg) {
        if (handler != null) {
            try {
                JSONObject res = new JSONObject();
                res.put("code", code);
                res.put("msg", msg);
                res.put("data", new JSONObject());
                handler.complete(res.toString());
            } catch (JSONException ignored) {
            }
        }
    }




    // =============================================
    //     保留的老接口
    // =============================================

    @JavascriptInterface
    public void login(Object args, CompletionHandler<String> handler) {
        // Older login call: wraps args as the params of a POST without auth and passes it to
        // executeRequest, which still runs it on the worker thread.
        executeRequest(wrapOldArgs("/api/auth/login", "POST", args, false), handler);
    }

    @JavascriptInterface
    public void logout(Object args, CompletionHandler<String> handler) {
        // Logout needs the stored token, or the reply is TOKEN_MISSING; a successful reply clears
        // the token through the /logout path rule.
        executeRequest(wrapOldArgs("/api/auth/logout", "POST", args, true), handler);
    }

    // 老代码参数格式转换器
    private String wrapOldArgs(String path, String method, Object payloadObj, boolean needAuth) {
        // Null or non-JSON payloads make this return {}, which executeRequest then rejects because
        // it has no path.
        try {
            JSONObject req = new JSONObject();
            req.put("path", path);
            req.put("method", method);
            req.put("params", new JSONObject(payloadObj.toString()));
            req.put("needAuth", needAuth);
            return req.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
