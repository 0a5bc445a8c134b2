package com.velredor.ai.card.xfasr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.velredor.ai.card.ble.ZOVBleRealTimeDataTransfer;
import com.velredor.ai.card.config.AppConfigManager;
import com.velredor.ai.card.file.ZOVFilePlugin;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

/**
 * Implements the BLE real-time listener so the BLE transfer singleton can hand it raw Opus bytes
 * while a live session is registered.
 */
public class ZOVXFAsrPlugin implements ZOVBleRealTimeDataTransfer.RealTimeDataListener {

    private static final String TAG = "ZOVXFAsrPlugin";

    /**
     * Default REST base; envString with the key asrBaseUrl can replace it through
     * AppConfigManager.
     */
    private static final String BASE_URL = "https://raasr.xfyun.cn/v2/api";

    private static final String UPLOAD_PATH = "/upload";

    private static final String GET_RESULT_PATH = "/getResult";

    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * Delay before each of the first five result queries; later queries wait POLL_INTERVAL_LONG
     * instead.
     */
    private static final long POLL_INTERVAL_SHORT = 2000L;

    private static final long POLL_INTERVAL_LONG = 5000L;

    /**
     * Upper bound on result queries: counts 0 to 59 give 5 short and 55 long waits, so polling
     * gives up after about 5 × 2 s + 55 × 5 s = 285 s plus request time.
     */
    private static final int MAX_POLL_COUNT = 60;

    // ===== 实时语音转写常量 =====
    private static final String EVENT_REALTIME_RESULT = "xfasr.onRealTimeResult";

    /**
     * Default live endpoint, overridable by the rtasrWsUrl environment key.
     */
    private static final String RTASR_WS_URL = "wss://rtasr.xfyun.cn/v1/ws";

    // Opus 解码：16kHz 16-bit 单声道
    private static final int OPUS_MAX_FRAME_SIZE = 960;

    // PCM 发送帧大小 1280 字节（40ms × 16kHz × 2byte）
    private static final int PCM_SEND_CHUNK_SIZE = 1280;

    // BLE Opus 帧格式：8字节头 + 80字节 Opus data = 88字节
    private static final int OPUS_PACKET_HEADER_SIZE = 8;
    /**
     * Each payload is always passed to the decoder as exactly 80 bytes, and the header bytes
     * before it are skipped unread.
     */
    private static final int OPUS_PACKET_PAYLOAD_SIZE = 80;
    /**
     * Stride through the receive buffer; a trailing partial packet shorter than this waits for the
     * next batch.
     */
    private static final int OPUS_PACKET_STEP_SIZE = OPUS_PACKET_HEADER_SIZE + OPUS_PACKET_PAYLOAD_SIZE;

    /**
     * Created on the audio executor at session start and set to null by the stop task;
     * onRealTimeData drops its batch while it is null.
     */
    private OpusDecoder opusDecoder;
    /**
     * Current live connection; replaced by connectWebSocket and set to null by the stop paths, and
     * compared by onClose so closes from an older client are ignored.
     */
    private WebSocketClient webSocketClient;
    /**
     * Becomes true only when the server sends action started; sendPCMData and both flush paths
     * send nothing while it is false.
     */
    private volatile boolean isWebSocketReady = false;
    /**
     * Gate for onRealTimeData; set true at the end of the executor's start task and false as the
     * first step of stopping.
     */
    private volatile boolean isRealTimeAsrRunning = false;
    /**
     * Single-thread executor that runs decoder setup, packet decoding, flushing and cleanup one
     * after another; stopRealTimeAsrInternal shuts it down and the next start builds a new one.
     */
    private ExecutorService audioExecutor;

    // 跨批次缓冲
    private ByteArrayOutputStream opusReceiveBuffer;
    /**
     * Holds decoded little-endian PCM not yet sent; after each decode pass it holds fewer than
     * 1280 bytes, because full chunks are cut off at once.
     */
    private ByteArrayOutputStream pcmSendBuffer;
    /**
     * Guards both buffers in every task that reads or resets them.
     */
    private final Object bufferLock = new Object();

    private final DWebView webView;

    /**
     * Main-looper handler: completions, delayed polls, socket sends and page events are all posted
     * through it.
     */
    private final Handler mainHandler;

    /**
     * Application context taken from the web view; null when the plugin is built without one.
     */
    private final Context appContext;

    /**
     * Set by startAsr and read by each pollResult call to re-sign queries; a later startAsr call
     * replaces them for any order still being polled.
     */
    private String cachedAppid;

    private String cachedSecretKey;

    /**
     * Only captures the web view and its contexts; no network or audio resources exist until a
     * start method runs.
     */
    public ZOVXFAsrPlugin(DWebView webView) {
        this.webView = webView;
        this.appContext = webView != null ? webView.getContext().getApplicationContext() : null;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Validates the request on the calling thread and answers through completionHandler with a
     * JSON string: {success:false, msg} on failure or {success:true, text} on success. Arguments
     * come from params parsed as JSON; empty or missing appid, secretkey and language get fixed
     * defaults, while file_name has none. The upload and everything after it run off the calling
     * thread.
     */
    @JavascriptInterface
    public void startAsr(Object params, CompletionHandler<String> completionHandler) {
        String fileName = stringArg(params, "file_name");
        String appid = optString(params, "appid", "YOUR_ASR_APPID");
        String secretKey = optString(params, "secretkey", "YOUR_ASR_SECRET_KEY");
        String language = optString(params, "language", "cn");

        if (fileName == null || fileName.isEmpty()) {
            completeError(completionHandler, "转译失败，文件名为空");
            return;
        }
        if (appid.isEmpty() || secretKey.isEmpty()) {
            completeError(completionHandler, "转译失败，缺少讯飞appid或secretkey");
            return;
        }

        // The file is looked up under the app's private files directory in the per-user audio
        // folder that ZOVFilePlugin reports, so file_name is a bare name inside that folder.
        File audioDir = new File(appContext.getFilesDir(), ZOVFilePlugin.getCurrentUserAudioDir());
        File file = new File(audioDir, fileName);
        if (!file.exists()) {
            completeError(completionHandler, "转译失败，文件不存在: " + file.getAbsolutePath());
            return;
        }

        // 读取文件内容
        byte[] fileBytes;
        try {
            fileBytes = readFileBytes(file);
        } catch (IOException e) {
            Log.e(TAG, "文件读取失败: " + e.getMessage());
            completeError(completionHandler, "转译失败，文件读取失败");
            return;
        }

        if (fileBytes == null || fileBytes.length == 0) {
            completeError(completionHandler, "转译失败，文件数据为空");
            return;
        }

        // 根据 OGG 文件大小预估音频时长
        int durationSeconds = estimateOggDurationSeconds(fileBytes.length);

        Log.i(TAG, "[XFASR] 音频文件大小: " + fileBytes.length + " bytes, 预估时长: " + durationSeconds + "s");

        // 预校验时长
        if (durationSeconds < 2) {
            completeError(completionHandler, "转译失败，音频时长过短（约" + durationSeconds + "秒），请确认设备录音正常后重试");
            return;
        }

        // 缓存授权信息供轮询使用
        cachedAppid = appid;
        cachedSecretKey = secretKey;

        // 生成签名
        String ts = String.valueOf(System.currentTimeMillis() / 1000L);
        // The same ts string that was signed is passed to uploadFile and placed in the query, so
        // signature and timestamp stay paired.
        String signa = generateSigna(appid, ts, secretKey);
        if (signa == null) {
            completeError(completionHandler, "转译失败，签名生成失败");
            return;
        }

        // 后台线程执行文件上传
        Log.i(TAG, "[XFASR] 开始上传文件: " + fileName + ", 大小: " + fileBytes.length + " bytes");
        // Each call uploads on a fresh thread; the audio executor of the live mode is not
        // involved.
        new Thread(() -> {
            uploadFile(fileBytes, fileName, appid, signa, ts, language, durationSeconds, completionHandler);
        }).start();
    }

    /**
     * Sends the whole file as the raw POST body with all metadata in the query string, then starts
     * polling with count 0 when the reply carries content.orderId. Any exception, including a body
     * that is not valid JSON, ends in completeError with the exception message.
     */
    private void uploadFile(byte[] fileBytes, String fileName, String appid,
                            String signa, String ts, String language,
                            int durationSeconds, CompletionHandler<String> completionHandler) {
        HttpURLConnection conn = null;
        try {
            // 构造上传 URL
            String uploadUrl = envString("asrBaseUrl", BASE_URL) + UPLOAD_PATH
                    + "?fileName=" + URLEncoder.encode(fileName, "UTF-8")
                    + "&fileSize=" + fileBytes.length
                    + "&duration=" + durationSeconds
                    + "&language=" + URLEncoder.encode(language, "UTF-8")
                    + "&appId=" + URLEncoder.encode(appid, "UTF-8")
                    + "&signa=" + URLEncoder.encode(signa, "UTF-8")
                    + "&ts=" + URLEncoder.encode(ts, "UTF-8");

            URL url = new URL(uploadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/octet-stream");

            // 写入文件内容
            try (OutputStream os = conn.getOutputStream()) {
                os.write(fileBytes);
                os.flush();
            }

            // The body is read even for error responses, from the error stream, before the status
            // is judged; any status other than exactly 200 fails, including other 2xx codes.
            int status = conn.getResponseCode();
            InputStream is = (status >= 200 && status < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            String body = readStream(is);
            conn.disconnect();

            if (status != 200) {
                Log.e(TAG, "[XFASR] 上传HTTP请求失败, code=" + status);
                completeError(completionHandler, "转译失败，上传请求失败: HTTP " + status);
                return;
            }

            JSONObject json = new JSONObject(body);
            Log.i(TAG, "[XFASR] 上传响应: " + json.toString());

            // A missing code counts as success, as do 000000 and 0; only then is orderId looked
            // for.
            String code = json.optString("code", "");

            if (!code.isEmpty() && !"000000".equals(code) && !"0".equals(code)) {
                // message 为空或为笼统的"请求参数错误"时改用 descInfo
                String descInfo = json.optString("descInfo", "");
                String message = json.optString("message", "");
                // Example: when message is the generic parameter-error text and descInfo is
                // non-empty, descInfo is shown; when both are empty the unknown-error text is
                // used.
                String realMsg = !message.isEmpty() && !"请求参数错误".equals(message) ? message
                        : (!descInfo.isEmpty() ? descInfo : "未知错误");
                Log.e(TAG, "[XFASR] 上传接口返回错误: code=" + code + ", msg=" + realMsg);
                completeError(completionHandler, "转译失败，上传错误[" + code + "]: " + realMsg);
                return;
            }

            JSONObject content = json.optJSONObject("content");
            if (content != null && content.has("orderId")) {
                String orderId = content.getString("orderId");
                Log.i(TAG, "[XFASR] 上传成功，orderId: " + orderId);
                // pollResult only schedules the first query and returns, so this upload thread
                // ends right after.
                pollResult(orderId, 0, completionHandler);
                return;
            }

            Log.e(TAG, "[XFASR] 上传成功但未获取到orderId");
            completeError(completionHandler, "转译失败，未获取到订单号");

        } catch (Exception e) {
            Log.e(TAG, "[XFASR] 上传请求异常: " + e.getMessage());
            completeError(completionHandler, "转译失败，上传请求异常: " + e.getMessage());
        } finally {
            // Covers the exception paths; on the normal path the connection was already
            // disconnected after reading the body.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Counts attempts from 0 and fails once count reaches MAX_POLL_COUNT. A new ts and signature
     * are made now from the cached credentials, and the query is posted to the main thread after
     * the delay, where getResult moves it to a new thread; each request is therefore signed 2 or 5
     * seconds before it is sent.
     */
    private void pollResult(String orderId, int count, CompletionHandler<String> completionHandler) {
        if (count >= MAX_POLL_COUNT) {
            Log.e(TAG, "[XFASR] 轮询超时，已达到最大查询次数");
            completeError(completionHandler, "转译失败，查询超时");
            return;
        }

        // 每次轮询重新生成签名
        String ts = String.valueOf(System.currentTimeMillis() / 1000L);
        String signa = generateSigna(cachedAppid, ts, cachedSecretKey);
        if (signa == null) {
            completeError(completionHandler, "转译失败，签名生成失败");
            return;
        }

        // 前5次快速轮询，之后降级到5秒
        long delay = count < 5 ? POLL_INTERVAL_SHORT : POLL_INTERVAL_LONG;
        // Example: count 4 waits 2000 ms, count 5 waits 5000 ms.
        mainHandler.postDelayed(() -> {
            getResult(orderId, cachedAppid, signa, ts, count, completionHandler);
        }, delay);
    }

    /**
     * Runs one status query on its own thread and picks among four outcomes: an error reply, a
     * failed order (status -1), a finished order (status 4), or anything else, which calls
     * pollResult with count + 1. A missing content object without an error code, or a missing
     * orderInfo, is treated as not ready yet rather than as an error.
     */
    private void getResult(String orderId, String appid, String signa, String ts,
                           int count, CompletionHandler<String> completionHandler) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The request has no body; appId, ts, signa, orderId and resultType=transfer all
                // travel in the URL.
                String resultUrl = envString("asrBaseUrl", BASE_URL) + GET_RESULT_PATH
                        + "?appId=" + URLEncoder.encode(appid, "UTF-8")
                        + "&ts=" + URLEncoder.encode(ts, "UTF-8")
                        + "&signa=" + URLEncoder.encode(signa, "UTF-8")
                        + "&orderId=" + URLEncoder.encode(orderId, "UTF-8")
                        + "&resultType=" + URLEncoder.encode("transfer", "UTF-8");

                URL url = new URL(resultUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                int status = conn.getResponseCode();
                InputStream is = (status >= 200 && status < 300)
                        ? conn.getInputStream() : conn.getErrorStream();
                String body = readStream(is);
                conn.disconnect();

                if (status != 200) {
                    Log.e(TAG, "[XFASR] 查询结果HTTP请求失败, code=" + status);
                    completeError(completionHandler, "转译失败，查询请求失败: HTTP " + status);
                    return;
                }

                JSONObject json = new JSONObject(body);
                Log.d(TAG, "[XFASR] 查询结果响应(第" + (count + 1) + "次): " + json);

                JSONObject content = json.optJSONObject("content");

                if (content == null) {
                    // 无 content 时检查 code/message
                    String code = json.optString("code", "");
                    // Same success codes as the upload check: empty, 000000 or 0 fall through to
                    // another poll.
                    if (!code.isEmpty() && !"000000".equals(code) && !"0".equals(code)) {
                        // message wins over descInfo whenever the message key is present, even if
                        // its value is empty.
                        String message = json.optString("message", json.optString("descInfo", "未知错误"));
                        Log.e(TAG, "[XFASR] 查询接口返回错误: code=" + code + ", msg=" + message);
                        completeError(completionHandler, "转译失败，查询错误[" + code + "]: " + message);
                        return;
                    }
                    // 无 content 也无错误码，继续轮询等待
                    pollResult(orderId, count + 1, completionHandler);
                    return;
                }

                JSONObject orderInfo = content.optJSONObject("orderInfo");
                if (orderInfo == null) {
                    pollResult(orderId, count + 1, completionHandler);
                    return;
                }

                // A missing status reads as 0, which is neither -1 nor 4 and so keeps polling.
                int orderStatus = orderInfo.optInt("status", 0);

                // status=-1 表示转写失败
                if (orderStatus == -1) {
                    // A missing failType becomes 99, which failTypeMessage maps to its generic
                    // other-error text.
                    int failType = orderInfo.optInt("failType", 99);
                    String errMsg = failTypeMessage(failType);
                    Log.e(TAG, "[XFASR] 转写失败: failType=" + failType + ", msg=" + errMsg);
                    completeError(completionHandler, "转译失败: " + errMsg);
                    return;
                }

                // status=4 表示转写完成，解析实际识别文本
                if (orderStatus == 4) {
                    Log.i(TAG, "[XFASR] 转写完成，开始解析结果");
                    String text = parseAsrResult(content);
                    // A null from parseAsrResult (no orderResult, no lattice, or a JSON parse
                    // error) is still reported as success, with empty text.
                    if (text != null) {
                        completeSuccess(completionHandler, text);
                    } else {
                        // status=4 但无法解析结果
                        completeSuccess(completionHandler, "");
                    }
                    return;
                }

                // 非终态（处理中等），继续轮询
                Log.d(TAG, "[XFASR] 转写进行中，状态: " + orderStatus + "，继续轮询");
                pollResult(orderId, count + 1, completionHandler);

            } catch (Exception e) {
                Log.e(TAG, "[XFASR] 查询结果异常: " + e.getMessage());
                completeError(completionHandler, "转译失败，查询异常: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Builds the request signature in two steps: the lowercase hex MD5 of appid followed by ts
     * (appid abc and ts 12345 hash the text abc12345), then HMAC-SHA1 of that hex string keyed
     * with secretKey's UTF-8 bytes, Base64-encoded without line breaks. Returns null on any
     * failure, which each caller turns into an error; the same routine signs REST queries and the
     * WebSocket URL.
     */
    private String generateSigna(String appid, String ts, String secretKey) {
        try {
            String baseStr = appid + ts;
            String md5Hex = md5(baseStr);
            if (md5Hex == null) {
                Log.e(TAG, "[XFASR] MD5 计算失败");
                return null;
            }

            Mac mac = Mac.getInstance(HMAC_SHA1);
            SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), HMAC_SHA1);
            mac.init(keySpec);
            byte[] hmacBytes = mac.doFinal(md5Hex.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hmacBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "[XFASR] 签名生成异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * Formats each digest byte as two lowercase hex digits, masking with 0xff so negative bytes do
     * not print sign-extended; the result is 32 characters.
     */
    private String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "[XFASR] MD5 算法不可用: " + e.getMessage());
            return null;
        }
    }

    /**
     * Words of one lattice item are joined with no separator into a line, non-empty lines are
     * joined with newlines, and only the first rt entry of each item is read. Example: two items
     * with words 你,好 and 再,见 give 你好, a newline, then 再见. Returns an empty string when every line
     * is empty, and null when orderResult is missing, both lattice arrays are missing or empty, or
     * any JSON parse fails.
     */
    private String parseAsrResult(JSONObject content) {
        // content.orderResult 是一个 JSON 字符串：
        //   lattice[].json_1best 再解析 → {"st":{"rt":[{"ws":[{"cw":[{"w":"..."}]}]}]}}
        String orderResult = content.optString("orderResult", "");
        if (orderResult.isEmpty()) {
            Log.w(TAG, "[XFASR] orderResult 字段为空");
            return null;
        }

        try {
            JSONObject resultObj = new JSONObject(orderResult);
            JSONArray lattice = resultObj.optJSONArray("lattice");
            if (lattice == null || lattice.length() == 0) {
                // lattice 为空时尝试 lattice2
                lattice = resultObj.optJSONArray("lattice2");
            }
            if (lattice == null || lattice.length() == 0) {
                Log.w(TAG, "[XFASR] 未找到 lattice 转写数据");
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < lattice.length(); i++) {
                JSONObject item = lattice.getJSONObject(i);
                String json1best = item.optString("json_1best", "");
                // Items lacking json_1best, st, rt, a first rt object or ws are skipped rather
                // than failing the whole result.
                if (json1best.isEmpty()) continue;

                JSONObject best = new JSONObject(json1best);
                JSONObject st = best.optJSONObject("st");
                if (st == null) continue;

                JSONArray rt = st.optJSONArray("rt");
                if (rt == null || rt.length() == 0) continue;

                JSONObject rtItem = rt.optJSONObject(0);
                if (rtItem == null) continue;

                JSONArray ws = rtItem.optJSONArray("ws");
                if (ws == null) continue;

                StringBuilder line = new StringBuilder();
                for (int w = 0; w < ws.length(); w++) {
                    // getJSONObject throws if a ws or cw entry is not an object, and that
                    // exception makes the whole method return null.
                    JSONObject wsItem = ws.getJSONObject(w);
                    JSONArray cw = wsItem.optJSONArray("cw");
                    if (cw == null) continue;
                    for (int c = 0; c < cw.length(); c++) {
                        JSONObject cwItem = cw.getJSONObject(c);
                        String wordStr = cwItem.optString("w", "");
                        if (!wordStr.isEmpty()) {
                            line.append(wordStr);
                        }
                    }
                }

                if (line.length() > 0) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(line);
                }
            }

            return sb.toString();

        } catch (JSONException e) {
            Log.w(TAG, "[XFASR] orderResult JSON 解析失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Maps the order's failType to a message for the page; unlisted values keep their number in
     * the text, so 8 gives the unknown-error text with type=8.
     */
    private String failTypeMessage(int failType) {
        switch (failType) {
            case 0: return "正常";
            case 1: return "上传失败";
            case 2: return "转码失败";
            case 3: return "识别失败";
            case 4: return "时长超限";
            case 5: return "校验失败";
            case 6: return "静音音频";
            case 7: return "翻译失败";
            case 99: return "其他错误";
            default: return "未知错误(type=" + failType + ")";
        }
    }

    /**
     * Reads one key by parsing params.toString() as a JSON object, so the bridge argument must
     * stringify to JSON. Null params, text that is not a JSON object and a missing key all give an
     * empty string; non-string values come back in their string form.
     */
    private String stringArg(Object params, String key) {
        if (params == null) return "";
        try {
            return new JSONObject(params.toString()).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Looks the key up in AppConfigManager's environment settings for this context, passing the
     * built-in constant as the fallback.
     */
    private String envString(String key, String fallback) {
        return AppConfigManager.getInstance(appContext).getEnvironmentString(key, fallback);
    }

    /**
     * An explicitly empty value is treated like a missing one and replaced by fallback.
     */
    private String optString(Object params, String key, String fallback) {
        String value = stringArg(params, key);
        return value.isEmpty() ? fallback : value;
    }

    // 按 OGG 文件大小预估时长（秒）：扣除 91 字节头部后每 109 字节计一帧，每帧 20ms
    private int estimateOggDurationSeconds(long fileSize) {
        // The division by 109 is whole-number division before scaling. Example: 10,991 bytes give
        // (10991 − 91) / 109 = 100 frames, 100 × 20 ms = 2 s, which just passes the check in
        // startAsr; 5,000 bytes give 45 frames, 0.9 s, rounded to 1 s, and are rejected.
        if (fileSize <= 91L) return 0;
        return (int) Math.max(0L, Math.round((fileSize - 91L) / 109L * 20.0 / 1000.0));
    }

    /**
     * Reads the whole file into memory in 8 KB reads; the initial buffer size is the file length
     * capped at 8 MiB, and the stream grows past that for larger files.
     */
    private byte[] readFileBytes(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.min(file.length(), 8 * 1024 * 1024));
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        }
    }

    /**
     * A null stream yields an empty string; otherwise the stream is read to its end, closed, and
     * decoded as UTF-8.
     */
    private String readStream(InputStream is) throws IOException {
        if (is == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        is.close();
        return bos.toString("UTF-8");
    }

    /**
     * Builds {success:false, msg} and completes on the main thread, whichever thread reports the
     * failure.
     */
    private void completeError(CompletionHandler<String> completionHandler, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("msg", msg);
        String json = new JSONObject(result).toString();
        mainHandler.post(() -> completionHandler.complete(json));
    }

    /**
     * Same shape with success:true and a text field; an empty text is still a success.
     */
    private void completeSuccess(CompletionHandler<String> completionHandler, String text) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("text", text);
        String json = new JSONObject(result).toString();
        mainHandler.post(() -> completionHandler.complete(json));
    }

    // ===== 实时语音转写 =====

    @JavascriptInterface
    public void startRealTimeAsr(Object params, CompletionHandler<String> completionHandler) {
        // Starts a live session: the credential comes from secretkey, else apiKey, else a fixed
        // default, and language defaults to cn. If a session is already running it is stopped
        // first and this thread blocks for up to 10 seconds while the old executor finishes its
        // cleanup task. The rest of setup runs on the new executor, and the page gets status
        // starting right after connectWebSocket has run on the main thread, before the server has
        // answered; readiness later comes from the started action.
        String appid = optString(params, "appid", "YOUR_RTASR_APPID");
        String apiKey = optString(params, "secretkey", optString(params, "apiKey", "YOUR_RTASR_API_KEY"));
        String language = optString(params, "language", "cn");

        if (appid.isEmpty() || apiKey.isEmpty()) {
            completeError(completionHandler, "实时转写启动失败，缺少讯飞appid或secretkey");
            return;
        }

        if (isRealTimeAsrRunning) {
            ExecutorService previous = audioExecutor;
            stopRealTimeAsrInternal();
            // 等旧会话的清理任务执行完再建新会话，免得它清掉新的解码器或关闭新的连接
            try {
                // An interrupt during the wait is swallowed and setup goes on.
                if (previous != null) previous.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }

        // 确保 executor 可用（stopRealTimeAsrInternal shutdown 后需要重建）
        if (audioExecutor == null || audioExecutor.isShutdown()) {
            audioExecutor = Executors.newSingleThreadExecutor();
        }

        // Everything in this task runs in order on the executor, so decoder and buffers exist
        // before any queued onRealTimeData task touches them, and the listener is registered only
        // after they are created.
        audioExecutor.execute(() -> {
            try {
                opusDecoder = new OpusDecoder(16000, 1);
            } catch (OpusException e) {
                Log.e(TAG, "[XFRTASR] Opus 解码器创建失败: " + e.getMessage());
                mainHandler.post(() -> completeError(completionHandler, "实时转写启动失败，Opus解码器初始化失败"));
                return;
            }

            // New buffer objects for each session, so bytes from an earlier session cannot carry
            // over.
            opusReceiveBuffer = new ByteArrayOutputStream();
            pcmSendBuffer = new ByteArrayOutputStream();
            isWebSocketReady = false;
            isRealTimeAsrRunning = true;

            // From here onRealTimeData may be called; its tasks queue behind this one on the same
            // executor.
            ZOVBleRealTimeDataTransfer.getInstance().setListener(this);

            // connectWebSocket is posted before the starting reply, and the main thread runs the
            // two in that order.
            mainHandler.post(() -> connectWebSocket(appid, apiKey, language));
            mainHandler.post(() -> {
                Map<String, Object> payload = new HashMap<>();
                payload.put("status", "starting");
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("payload", payload);
                completionHandler.complete(new JSONObject(result).toString());
            });
        });
    }

    /**
     * Always replies success with status stopped, even when nothing was running; the cleanup
     * itself finishes later on the executor and the main thread.
     */
    @JavascriptInterface
    public void stopRealTimeAsr(Object params, CompletionHandler<String> completionHandler) {
        stopRealTimeAsrInternal();
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        Map<String, Object> payload = new HashMap<>();
        payload.put("status", "stopped");
        result.put("payload", new JSONObject(payload));
        completionHandler.complete(new JSONObject(result).toString());
    }

    /**
     * Returns at once when no session is running and no socket exists, so repeated calls from
     * error paths do nothing. Otherwise it clears the running flag first so new BLE data is
     * ignored, detaches the listener, and queues one last executor task that sends leftover PCM,
     * empties both buffers, drops the decoder and then, on the main thread, sends the end message
     * and closes the socket. The shutdown() call after queuing lets that task run but accepts no
     * new ones.
     */
    private void stopRealTimeAsrInternal() {
        if (!isRealTimeAsrRunning && webSocketClient == null) return;
        isRealTimeAsrRunning = false;
        ZOVBleRealTimeDataTransfer.getInstance().removeListener();

        ExecutorService executorToShutdown = audioExecutor;
        if (executorToShutdown != null && !executorToShutdown.isShutdown()) {
            executorToShutdown.execute(() -> {
                synchronized (bufferLock) {
                    // Leftover PCM below one chunk is sent only if the handshake has already
                    // finished; otherwise the reset below discards it.
                    if (pcmSendBuffer != null && pcmSendBuffer.size() > 0 && isWebSocketReady) {
                        byte[] remaining = pcmSendBuffer.toByteArray();
                        sendPCMData(remaining);
                    }
                    if (opusReceiveBuffer != null) {
                        opusReceiveBuffer.reset();
                    }
                    if (pcmSendBuffer != null) {
                        pcmSendBuffer.reset();
                    }
                }
                if (opusDecoder != null) {
                    opusDecoder = null;
                }

                // Both the leftover PCM send and this block are posts on the main handler, so the
                // leftover audio goes out before the end message.
                mainHandler.post(() -> {
                    if (webSocketClient != null) {
                        try {
                            webSocketClient.send("{\"end\": true}");
                        } catch (Exception e) {
                            Log.e(TAG, "[XFRTASR] 结束信号发送失败: " + e.getMessage());
                        }
                        webSocketClient.close();
                        webSocketClient = null;
                    }
                    isWebSocketReady = false;
                });
            });
        } else {
            // Without a live executor there is nothing to flush, so the socket is closed directly
            // on the calling thread.
            if (webSocketClient != null) {
                try {
                    webSocketClient.send("{\"end\": true}");
                } catch (Exception e) {
                    Log.e(TAG, "[XFRTASR] 结束信号发送失败: " + e.getMessage());
                }
                webSocketClient.close();
                webSocketClient = null;
            }
            isWebSocketReady = false;
        }
        // 停止后关闭 executor，确保释放线程资源，下次启动时重建
        ExecutorService toShutdown = audioExecutor;
        if (toShutdown != null && !toShutdown.isShutdown()) {
            toShutdown.shutdown();
        }
        Log.i(TAG, "[XFRTASR] 实时转写已停止");
    }

    /**
     * Runs on the main thread. Signs appid and ts with apiKey through generateSigna, URL-encodes
     * only the signature, and appends appid, ts, signa and lang to the endpoint. Any failure while
     * signing, encoding or creating the client notifies the page and stops the session. connect()
     * returns at once; the session is ready only after handleWebSocketTextMessage sees action
     * started.
     */
    private void connectWebSocket(String appid, String apiKey, String language) {
        String ts = String.valueOf(System.currentTimeMillis() / 1000L);
        String signa = generateSigna(appid, ts, apiKey);
        if (signa == null) {
            Log.e(TAG, "[XFRTASR] WebSocket 签名生成失败");
            notifyError("实时转写签名生成失败");
            stopRealTimeAsrInternal();
            return;
        }

        String encodedSigna;
        try {
            encodedSigna = URLEncoder.encode(signa, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "[XFRTASR] 签名编码失败: " + e.getMessage());
            notifyError("实时转写签名编码失败");
            stopRealTimeAsrInternal();
            return;
        }

        String url = envString("rtasrWsUrl", RTASR_WS_URL)
                + "?appid=" + appid
                + "&ts=" + ts
                + "&signa=" + encodedSigna
                + "&lang=" + language;

        Log.i(TAG, "[XFRTASR] 连接 WebSocket: " + url);

        try {
            // Callbacks of this client run on the WebSocket library's own thread, not on the main
            // thread.
            webSocketClient = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.i(TAG, "[XFRTASR] WebSocket 已连接");
                }

                @Override
                public void onMessage(String message) {
                    handleWebSocketTextMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.i(TAG, "[XFRTASR] WebSocket 已关闭: code=" + code + ", reason=" + reason);
                    // The identity check keeps a late close from a replaced client from clearing
                    // the new session's ready flag.
                    if (webSocketClient == this) isWebSocketReady = false;
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "[XFRTASR] WebSocket 错误: " + ex.getMessage());
                    notifyError("WebSocket错误: " + ex.getMessage());
                    // An error both tells the page through notifyError and tears the session down.
                    stopRealTimeAsrInternal();
                }
            };
            webSocketClient.connect();
        } catch (Exception e) {
            Log.e(TAG, "[XFRTASR] WebSocket 创建失败: " + e.getMessage());
            notifyError("WebSocket创建失败: " + e.getMessage());
            stopRealTimeAsrInternal();
        }
    }

    /**
     * Dispatches on the action field: started marks the session ready and flushes buffered PCM,
     * error reports code and desc and stops the session, result goes to parseRealtimeResult, and
     * any other action is ignored. A missing code prints as the text null in the error message;
     * messages that are not JSON are only logged.
     */
    private void handleWebSocketTextMessage(String message) {
        if (message == null || message.isEmpty()) return;
        try {
            JSONObject json = new JSONObject(message);
            String action = json.optString("action", "");
            String code = String.valueOf(json.opt("code"));

            if ("started".equals(action)) {
                Log.i(TAG, "[XFRTASR] WebSocket 握手成功");
                isWebSocketReady = true;
                // The flush goes through the executor, so it cannot interleave with a decode pass
                // on the buffers.
                flushPCMBuffer();
                return;
            }

            if ("error".equals(action)) {
                String desc = json.optString("desc", "未知错误");
                Log.e(TAG, "[XFRTASR] 服务端错误: code=" + code + ", desc=" + desc);
                notifyError("实时转写错误[" + code + "]: " + desc);
                stopRealTimeAsrInternal();
                return;
            }

            if ("result".equals(action)) {
                parseRealtimeResult(json);
            }

        } catch (JSONException e) {
            Log.w(TAG, "[XFRTASR] 收到非 JSON 消息: " + message);
        }
    }

    /**
     * Called by the BLE transfer with a batch of raw bytes that may hold several packets or only
     * part of one. Each batch is appended to opusReceiveBuffer on the executor, whole 88-byte
     * packets are decoded from the front, and the unconsumed tail stays for the next batch.
     * Example: 100 bytes decode one packet and leave 12 pending; a following 76-byte batch makes
     * 88 and decodes one more.
     */
    @Override
    public void onRealTimeData(byte[] opusData) {
        if (!isRealTimeAsrRunning || opusData == null || opusData.length == 0) return;

        ExecutorService executor = audioExecutor;
        if (executor == null || executor.isShutdown()) return;

        executor.execute(() -> {
            synchronized (bufferLock) {
                // Stop may have cleared the decoder while this task waited in the queue, in which
                // case the batch is dropped.
                if (opusReceiveBuffer == null || pcmSendBuffer == null || opusDecoder == null) return;

                opusReceiveBuffer.write(opusData, 0, opusData.length);
                byte[] buffer = opusReceiveBuffer.toByteArray();

                int offset = 0;
                short[] pcmFrame = new short[OPUS_MAX_FRAME_SIZE];

                // The loop enters only when a full header and payload are present, so the decode
                // never reads past the buffer.
                while (buffer.length - offset >= OPUS_PACKET_STEP_SIZE) {
                    offset += OPUS_PACKET_HEADER_SIZE;
                    try {
                        // Decodes into at most 960 samples, 60 ms at 16 kHz; the false flag asks
                        // for normal decoding rather than forward error correction.
                        int decodedSamples = opusDecoder.decode(
                                buffer, offset, OPUS_PACKET_PAYLOAD_SIZE,
                                pcmFrame, 0, pcmFrame.length, false
                        );

                        if (decodedSamples > 0) {
                            // Samples are 16-bit, so bytes = samples × 2, written little-endian.
                            // Example: 320 samples give 640 bytes, and two such packets fill one
                            // 1280-byte send chunk.
                            int pcmByteLen = decodedSamples * 2;
                            byte[] pcmBytes = new byte[pcmByteLen];
                            ByteBuffer.wrap(pcmBytes)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                    .asShortBuffer()
                                    .put(pcmFrame, 0, decodedSamples);

                            pcmSendBuffer.write(pcmBytes, 0, pcmByteLen);

                            // Cuts exactly 1280-byte chunks off the front and writes the tail back
                            // into the buffer, so chunks go out in order and any remainder waits
                            // for more audio.
                            while (pcmSendBuffer.size() >= PCM_SEND_CHUNK_SIZE) {
                                byte[] chunk = new byte[PCM_SEND_CHUNK_SIZE];
                                byte[] allData = pcmSendBuffer.toByteArray();
                                System.arraycopy(allData, 0, chunk, 0, PCM_SEND_CHUNK_SIZE);
                                sendPCMData(chunk);
                                pcmSendBuffer.reset();
                                if (allData.length > PCM_SEND_CHUNK_SIZE) {
                                    pcmSendBuffer.write(allData, PCM_SEND_CHUNK_SIZE,
                                            allData.length - PCM_SEND_CHUNK_SIZE);
                                }
                            }
                        }
                    } catch (OpusException e) {
                        // A packet that fails to decode is skipped; offset still advances past its
                        // payload, so reading stays aligned on 88-byte steps.
                        Log.w(TAG, "[XFRTASR] Opus 解码失败: " + e.getMessage());
                    }
                    offset += OPUS_PACKET_PAYLOAD_SIZE;
                }

                // Drops the consumed prefix from the buffer; when no full packet was present
                // offset stays 0 and the buffer is left as it is.
                if (offset > 0) {
                    byte[] remaining = opusReceiveBuffer.toByteArray();
                    opusReceiveBuffer.reset();
                    if (offset < remaining.length) {
                        opusReceiveBuffer.write(remaining, offset, remaining.length - offset);
                    }
                }
            }
        });
    }

    /**
     * Sends the bytes as one binary frame from the main thread; if the session is not ready or the
     * client is gone when the post runs, the bytes are dropped.
     */
    private void sendPCMData(byte[] pcmData) {
        if (pcmData == null || pcmData.length == 0) return;
        mainHandler.post(() -> {
            if (!isWebSocketReady || webSocketClient == null) return;
            try {
                webSocketClient.send(pcmData);
            } catch (Exception e) {
                Log.e(TAG, "[XFRTASR] PCM 发送失败: " + e.getMessage());
            }
        });
    }

    /**
     * Sends everything buffered as one frame, which may be shorter than 1280 bytes, and clears the
     * buffer; does nothing once the executor is shut down.
     */
    private void flushPCMBuffer() {
        ExecutorService executor = audioExecutor;
        if (executor == null || executor.isShutdown()) return;
        executor.execute(() -> {
            synchronized (bufferLock) {
                if (pcmSendBuffer != null && pcmSendBuffer.size() > 0 && isWebSocketReady) {
                    byte[] buffered = pcmSendBuffer.toByteArray();
                    pcmSendBuffer.reset();
                    sendPCMData(buffered);
                }
            }
        });
    }

    /**
     * The data field is itself a JSON string that is parsed again. An st.type of 0 marks the
     * segment as final; any other value, or a missing type (read as the text null), is treated as
     * an intermediate result, and seg_id defaults to 0. Messages without text produce no event.
     */
    private void parseRealtimeResult(JSONObject json) {
        String dataStr = json.optString("data", "");
        if (dataStr.isEmpty()) return;

        try {
            JSONObject data = new JSONObject(dataStr);
            String text = extractTextFromRealtimeData(data);
            if (text == null || text.isEmpty()) return;

            JSONObject cn = data.optJSONObject("cn");
            JSONObject st = cn != null ? cn.optJSONObject("st") : null;
            String typeStr = st != null ? String.valueOf(st.opt("type")) : "1";
            boolean isFinal = "0".equals(typeStr);
            int segId = data.optInt("seg_id", 0);
            Log.d(TAG, "[XFRTASR] 实时结果: segId=" + segId + ", final=" + isFinal + ", text=" + text);
            notifyRealTimeResult(text, isFinal, segId);
        } catch (JSONException e) {
            Log.w(TAG, "[XFRTASR] 实时结果解析失败: " + e.getMessage());
        }
    }

    /**
     * Unlike parseAsrResult, every rt entry is read and entries that are not objects are skipped
     * instead of failing; words are joined without separators, and null is returned instead of an
     * empty string when no word is found.
     */
    private String extractTextFromRealtimeData(JSONObject data) {
        JSONObject cn = data.optJSONObject("cn");
        if (cn == null) return null;
        JSONObject st = cn.optJSONObject("st");
        if (st == null) return null;
        JSONArray rt = st.optJSONArray("rt");
        if (rt == null || rt.length() == 0) return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rt.length(); i++) {
            JSONObject rtItem = rt.optJSONObject(i);
            if (rtItem == null) continue;
            JSONArray ws = rtItem.optJSONArray("ws");
            if (ws == null) continue;
            for (int w = 0; w < ws.length(); w++) {
                JSONObject wsItem = ws.optJSONObject(w);
                if (wsItem == null) continue;
                JSONArray cw = wsItem.optJSONArray("cw");
                if (cw == null) continue;
                for (int c = 0; c < cw.length(); c++) {
                    JSONObject cwItem = cw.optJSONObject(c);
                    if (cwItem == null) continue;
                    String word = cwItem.optString("w", "");
                    if (!word.isEmpty()) sb.append(word);
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Pushes {success:true, payload:{text, isFinal, segId}} to the page's xfasr.onRealTimeResult
     * handler on the main thread; nothing is sent when the plugin has no web view.
     */
    private void notifyRealTimeResult(String text, boolean isFinal, int segId) {
        mainHandler.post(() -> {
            if (webView == null) return;
            Map<String, Object> payload = new HashMap<>();
            payload.put("text", text);
            payload.put("isFinal", isFinal);
            payload.put("segId", segId);
            Map<String, Object> data = new HashMap<>();
            data.put("success", true);
            data.put("payload", payload);
            webView.callHandler(EVENT_REALTIME_RESULT, new Object[]{new JSONObject(data).toString()});
        });
    }

    /**
     * Errors use the same page handler as results, so the page tells them apart by success:false
     * and msg.
     */
    private void notifyError(String msg) {
        mainHandler.post(() -> {
            if (webView == null) return;
            Map<String, Object> data = new HashMap<>();
            data.put("success", false);
            data.put("msg", msg);
            webView.callHandler(EVENT_REALTIME_RESULT, new Object[]{new JSONObject(data).toString()});
        });
    }
}
