/*
 * Maps numeric error codes for HTTP-style status, account, captcha, token, file,
 * speech-recognition, Bluetooth, audio and network failures to Chinese user-facing messages, and
 * wraps them in ErrorResponse objects. A static table is filled once during class initialization
 * and backs both createError and getErrorMessage, and a code missing from it falls back to a
 * generic unknown-error text. handleException turns a caught exception into one of these codes.
 * The predicates at the end let callers classify a code without comparing constants themselves.
 * Apart from that table, the outer class keeps no state.
 */
package com.velredor.ai.card.error;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ErrorHandler {
    private static final String TAG = "ErrorHandler";

    /**
     * Written only by the static block below. Both createError and getErrorMessage read it with
     * getOrDefault, so a code added as a constant but never put here yields the unknown-error
     * text.
     */
    private static final Map<Integer, String> ERROR_MESSAGES = new HashMap<>();

    /**
     * HTTP-style status codes share one code space with the domain codes, and 401 is also folded
     * into the auth and relogin checks below.
     */
    public static final int SUCCESS = 200;
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int NOT_FOUND = 404;

    /**
     * Codes are grouped by domain in blocks: 1xxx user, 2xxx captcha, 3xxx token, 5xxx file, 6xxx
     * ASR, 10xxx Bluetooth, 12xxx network. The is*Error range checks below run from a block's
     * first to its last constant, so a new code at the end of a block (e.g. 5013) also needs its
     * range widened.
     */
    public static final int USER_NOT_FOUND = 1001;
    public static final int USER_ALREADY_EXISTS = 1002;
    public static final int PASSWORD_MISMATCH = 1003;
    public static final int WRONG_PASSWORD = 1004;
    public static final int ACCOUNT_DISABLED = 1005;
    public static final int ACCOUNT_CANCELLED = 1006;

    public static final int CAPTCHA_ERROR = 2001;
    public static final int CAPTCHA_EXPIRED = 2002;
    public static final int CAPTCHA_SEND_FAILED = 2003;
    public static final int CAPTCHA_TOO_FREQUENT = 2004;

    public static final int TOKEN_INVALID = 3001;
    public static final int TOKEN_EXPIRED = 3002;
    public static final int TOKEN_MISSING = 3003;

    public static final int USER_CENTER_ERROR = 4001;
    public static final int USER_CENTER_AUTH_FAILED = 4002;

    public static final int FILE_STORAGE_ERROR = 5001;
    public static final int FILE_EMPTY = 5002;
    public static final int FILE_UPLOAD_FAILED = 5003;
    public static final int FILE_NOT_FOUND = 5004;
    public static final int FILE_DOWNLOAD_FAILED = 5005;
    public static final int FILE_DELETE_FAILED = 5006;
    public static final int FILE_ACCESS_DENIED = 5007;
    public static final int FOLDER_ALREADY_EXISTS = 5008;
    public static final int FOLDER_NOT_FOUND = 5009;
    public static final int FOLDER_NOT_EMPTY = 5010;
    public static final int FILE_MOVE_FAILED = 5011;
    public static final int MOVE_TO_SUBFOLDER_ERROR = 5012;

    public static final int ASR_AUDIO_EMPTY = 6001;
    public static final int ASR_AUDIO_READ_FAILED = 6002;
    public static final int ASR_SIGNATURE_FAILED = 6003;
    public static final int ASR_SERVICE_FAILED = 6004;
    public static final int ASR_RESPONSE_INVALID = 6005;
    public static final int ASR_MISSING_ORDER_ID = 6006;
    public static final int ASR_UPSTREAM_FAILED = 6007;
    public static final int ASR_ORDER_ID_EMPTY = 6008;
    public static final int ASR_NOT_COMPLETED = 6009;
    public static final int ASR_RESULT_EMPTY = 6010;
    /**
     * Numbered 7001, outside the 6001 to 6010 span, so isAsrError returns false for it.
     */
    public static final int AI_BEAUTIFY_FAILED = 7001;

    public static final int RECORDING_PROCESS_FAILED = 8001;
    public static final int RECORDING_POLL_TIMEOUT = 8002;

    public static final int SERVER_ERROR = 9001;

    public static final int BLUETOOTH_NOT_ENABLED = 10001;
    public static final int BLUETOOTH_PERMISSION_DENIED = 10002;
    public static final int DEVICE_NOT_FOUND = 10003;
    public static final int CONNECTION_FAILED = 10004;
    public static final int CONNECTION_TIMEOUT = 10005;
    public static final int DEVICE_DISCONNECTED = 10006;
    public static final int OPERATION_FAILED = 10007;

    public static final int AUDIO_PLAY_FAILED = 11001;
    public static final int AUDIO_RECORD_FAILED = 11002;
    public static final int AUDIO_FORMAT_NOT_SUPPORTED = 11003;

    public static final int NETWORK_ERROR = 12001;
    public static final int REQUEST_TIMEOUT = 12002;

    static {
        // Runs once at class load. Each put maps one code to one message, so a second put for the
        // same code would silently replace the earlier text.
        ERROR_MESSAGES.put(SUCCESS, "操作成功");
        ERROR_MESSAGES.put(BAD_REQUEST, "请求参数错误");
        ERROR_MESSAGES.put(UNAUTHORIZED, "未授权访问");
        ERROR_MESSAGES.put(NOT_FOUND, "资源不存在");

        ERROR_MESSAGES.put(USER_NOT_FOUND, "用户不存在或账号密码错误");
        ERROR_MESSAGES.put(USER_ALREADY_EXISTS, "用户已存在");
        ERROR_MESSAGES.put(PASSWORD_MISMATCH, "两次密码不一致");
        ERROR_MESSAGES.put(WRONG_PASSWORD, "密码错误");
        ERROR_MESSAGES.put(ACCOUNT_DISABLED, "账号已禁用");
        ERROR_MESSAGES.put(ACCOUNT_CANCELLED, "账号已注销");

        ERROR_MESSAGES.put(CAPTCHA_ERROR, "验证码错误");
        ERROR_MESSAGES.put(CAPTCHA_EXPIRED, "验证码已过期");
        ERROR_MESSAGES.put(CAPTCHA_SEND_FAILED, "验证码发送失败");
        ERROR_MESSAGES.put(CAPTCHA_TOO_FREQUENT, "验证码发送过于频繁");

        ERROR_MESSAGES.put(TOKEN_INVALID, "登录凭证无效");
        ERROR_MESSAGES.put(TOKEN_EXPIRED, "登录凭证已过期");
        ERROR_MESSAGES.put(TOKEN_MISSING, "缺少登录凭证");

        ERROR_MESSAGES.put(USER_CENTER_ERROR, "用户中心调用失败");
        ERROR_MESSAGES.put(USER_CENTER_AUTH_FAILED, "用户中心认证失败");

        ERROR_MESSAGES.put(FILE_STORAGE_ERROR, "文件存储服务异常");
        ERROR_MESSAGES.put(FILE_EMPTY, "上传文件为空");
        ERROR_MESSAGES.put(FILE_UPLOAD_FAILED, "文件上传失败");
        ERROR_MESSAGES.put(FILE_NOT_FOUND, "文件不存在");
        ERROR_MESSAGES.put(FILE_DOWNLOAD_FAILED, "文件下载失败");
        ERROR_MESSAGES.put(FILE_DELETE_FAILED, "文件删除失败");
        ERROR_MESSAGES.put(FILE_ACCESS_DENIED, "无权操作该文件");
        ERROR_MESSAGES.put(FOLDER_ALREADY_EXISTS, "同级目录下已存在同名文件夹");
        ERROR_MESSAGES.put(FOLDER_NOT_FOUND, "文件夹不存在");
        ERROR_MESSAGES.put(FOLDER_NOT_EMPTY, "文件夹非空，不能删除");
        ERROR_MESSAGES.put(FILE_MOVE_FAILED, "文件/文件夹移动失败");
        ERROR_MESSAGES.put(MOVE_TO_SUBFOLDER_ERROR, "不能移动到自身的子文件夹中");

        ERROR_MESSAGES.put(ASR_AUDIO_EMPTY, "转录音频文件为空");
        ERROR_MESSAGES.put(ASR_AUDIO_READ_FAILED, "读取音频文件失败");
        ERROR_MESSAGES.put(ASR_SIGNATURE_FAILED, "构建讯飞签名失败");
        ERROR_MESSAGES.put(ASR_SERVICE_FAILED, "调用讯飞转录服务失败");
        ERROR_MESSAGES.put(ASR_RESPONSE_INVALID, "讯飞返回响应无效");
        ERROR_MESSAGES.put(ASR_MISSING_ORDER_ID, "讯飞返回缺少订单号");
        ERROR_MESSAGES.put(ASR_UPSTREAM_FAILED, "讯飞上游处理失败");
        ERROR_MESSAGES.put(ASR_ORDER_ID_EMPTY, "订单号不能为空");
        ERROR_MESSAGES.put(ASR_NOT_COMPLETED, "转写任务尚未完成");
        ERROR_MESSAGES.put(ASR_RESULT_EMPTY, "转写结果文本为空");
        ERROR_MESSAGES.put(AI_BEAUTIFY_FAILED, "AI美化处理失败");

        ERROR_MESSAGES.put(RECORDING_PROCESS_FAILED, "录音处理失败");
        ERROR_MESSAGES.put(RECORDING_POLL_TIMEOUT, "转写结果轮询超时");

        ERROR_MESSAGES.put(SERVER_ERROR, "服务器内部错误");

        ERROR_MESSAGES.put(BLUETOOTH_NOT_ENABLED, "蓝牙未开启");
        ERROR_MESSAGES.put(BLUETOOTH_PERMISSION_DENIED, "蓝牙权限被拒绝");
        ERROR_MESSAGES.put(DEVICE_NOT_FOUND, "设备未找到");
        ERROR_MESSAGES.put(CONNECTION_FAILED, "连接失败");
        ERROR_MESSAGES.put(CONNECTION_TIMEOUT, "连接超时");
        ERROR_MESSAGES.put(DEVICE_DISCONNECTED, "设备已断开连接");
        ERROR_MESSAGES.put(OPERATION_FAILED, "操作失败");

        ERROR_MESSAGES.put(AUDIO_PLAY_FAILED, "音频播放失败");
        ERROR_MESSAGES.put(AUDIO_RECORD_FAILED, "音频录制失败");
        ERROR_MESSAGES.put(AUDIO_FORMAT_NOT_SUPPORTED, "音频格式不支持");

        ERROR_MESSAGES.put(NETWORK_ERROR, "网络连接错误");
        ERROR_MESSAGES.put(REQUEST_TIMEOUT, "请求超时");
    }

    /**
     * Plain result holder with public, mutable fields. The timestamp is the wall-clock time in
     * milliseconds at which this object was constructed.
     */
    public static class ErrorResponse {
        public int code;
        public String message;
        public Object details;
        public long timestamp;

        public ErrorResponse(int code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
            this.timestamp = System.currentTimeMillis();
        }

        public ErrorResponse(int code, String message) {
            this(code, message, null);
        }

        // details are never serialized
        public String toJson() {
            try {
                // JSONObject.quote adds the surrounding quotes and escapes the message. That is
                // why the message placeholder is a bare %s, while code and timestamp use %d.
                return String.format("{\"code\":%d,\"message\":%s,\"details\":null,\"timestamp\":%d}",
                        code, JSONObject.quote(message), timestamp);
            } catch (Exception e) {
                // Any failure while formatting yields an empty JSON object instead of propagating
                // an exception.
                return "{}";
            }
        }
    }

    /**
     * A null customMessage selects the table text. For example, createError(5004, null, x) gets
     * the file-not-found message, and createError(99999) gets the unknown-error text. A non-null
     * message is used unchanged even when the code has a table entry.
     */
    public static ErrorResponse createError(int code, String customMessage, Object details) {
        String message = customMessage;
        if (message == null) {
            message = ERROR_MESSAGES.getOrDefault(code, "未知错误");
        }
        return new ErrorResponse(code, message, details);
    }

    public static ErrorResponse createError(int code, String customMessage) {
        return createError(code, customMessage, null);
    }

    public static ErrorResponse createError(int code) {
        return createError(code, null, null);
    }

    /**
     * The order of the checks matters. SocketTimeoutException, UnknownHostException and
     * FileNotFoundException are all IOException subclasses, so they must be tested before the
     * generic IOException branch, or all of them would become NETWORK_ERROR. Any SecurityException
     * is reported as a Bluetooth permission denial, whatever its source.
     */
    public static ErrorResponse handleException(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return createError(REQUEST_TIMEOUT);
        }
        if (e instanceof UnknownHostException) {
            return createError(NETWORK_ERROR);
        }
        if (e instanceof SecurityException) {
            return createError(BLUETOOTH_PERMISSION_DENIED);
        }
        if (e instanceof FileNotFoundException) {
            return createError(FILE_NOT_FOUND);
        }
        if (e instanceof IOException) {
            return createError(NETWORK_ERROR);
        }

        // Only unmatched exceptions are logged here. The mapped cases above return without
        // logging.
        Log.e(TAG, "未知异常", e);
        // Passes the exception's message as the custom text. If getMessage() returns null,
        // createError falls back to the server-error table entry.
        return createError(SERVER_ERROR, e.getMessage());
    }

    public static String getErrorMessage(int code) {
        return ERROR_MESSAGES.getOrDefault(code, "未知错误");
    }

    public static boolean isAuthError(int code) {
        // True for 1001 through 1006 and for 401. Captcha codes (2xxx) and token codes (3xxx) give
        // false.
        return (code >= USER_NOT_FOUND && code <= ACCOUNT_CANCELLED) || code == UNAUTHORIZED;
    }

    public static boolean isTokenError(int code) {
        // Covers 3001 and 3002 only, so TOKEN_MISSING (3003) returns false here and in
        // requiresRelogin.
        return code == TOKEN_INVALID || code == TOKEN_EXPIRED;
    }

    public static boolean isBluetoothError(int code) {
        // 10001 through 10007 inclusive. The 11xxx audio codes fall outside it.
        return code >= BLUETOOTH_NOT_ENABLED && code <= OPERATION_FAILED;
    }

    public static boolean isFileError(int code) {
        // 5001 through 5012 inclusive, matching the first and last constants of the file block.
        return code >= FILE_STORAGE_ERROR && code <= MOVE_TO_SUBFOLDER_ERROR;
    }

    public static boolean isAsrError(int code) {
        // 6001 through 6010 inclusive, matching the first and last constants of the ASR block.
        return code >= ASR_AUDIO_EMPTY && code <= ASR_RESULT_EMPTY;
    }

    public static boolean isNetworkError(int code) {
        // Only the two 12xxx codes. Bluetooth CONNECTION_TIMEOUT (10005) is not counted as a
        // network error.
        return code == NETWORK_ERROR || code == REQUEST_TIMEOUT;
    }

    public static boolean requiresRelogin(int code) {
        // For example, 3002 or 401 returns true, while 3003 and 1004 return false.
        return isTokenError(code) || code == UNAUTHORIZED;
    }

    public static boolean isRetryableError(int code) {
        // Retryable means network failures (12001, 12002), the Bluetooth connection timeout 10005
        // and a failed captcha send 2003. A plain connection failure, 10004, is not included.
        return isNetworkError(code) || code == CONNECTION_TIMEOUT || code == CAPTCHA_SEND_FAILED;
    }

    public static void logError(String tag, int code, String message, Exception e) {
        // Produces text such as "[10004] 连接失败". The caller's tag is used instead of TAG, so the
        // entry is logged under the calling component.
        String logMessage = String.format("[%d] %s", code, message);
        Log.e(tag, logMessage, e);
    }
}
