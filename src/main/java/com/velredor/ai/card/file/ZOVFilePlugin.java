/*
 * Bridges JavaScript calls from a DWebView to two kinds of file work: audio files kept under the
 * app's private files directory, and a remote file tree reached over HTTP. The local calls
 * (setting the user directory, deleting and renaming audio) run on the calling thread and answer
 * the CompletionHandler at once, using isWithin to refuse any path that resolves outside its base
 * directory. The remote calls build a URL path and pass it to executeBackendRequest; downloadFile
 * sends its own request instead. Both use one shared single-thread executor, so requests run one
 * at a time in the order they were submitted. The static userDir, set through setUserDir, picks
 * the per-user audio folder that both renameLocalAudio and downloadFile use.
 */
package com.velredor.ai.card.file;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.velredor.ai.card.auth.ZOVAuthPlugin;
import com.velredor.ai.card.ble.facade.BleResponse;
import com.velredor.ai.card.config.AppConfigManager;
import com.velredor.ai.card.error.ErrorHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

/**
 * 文件目录管理桥接插件
 * <p>
 * 提供前端调用的文件管理 API 的 Java 后端实现
 */
public class ZOVFilePlugin {
    private static final String TAG = "ZOVFilePlugin";
    /**
     * One background thread shared by executeBackendRequest and downloadFile; every network call
     * queues here, and the handler is completed from this thread, not from the caller's.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Context，用于获取本地存储路径
    private final Context appContext;

    public ZOVFilePlugin(DWebView webView) {
        // A null webView leaves appContext null; deleteLocalAudio and renameLocalAudio check for
        // this and answer with a failure before touching the file system.
        this.appContext = (webView != null) ? webView.getContext().getApplicationContext() : null;
    }

    // 当前用户目录（user_id）
    private static String userDir = "";

    /**
     * 设置当前用户目录
     */
    public static void setUserDir(String dir) {
        // userDir is static, so its value is shared by every instance and read later by
        // getCurrentUserAudioDir; this overload does no checking, unlike the bridge overload that
        // takes a JSON object.
        userDir = dir;
    }

    public static String getUserDir() {
        return userDir;
    }

    /**
     * 获取当前用户音频存储目录（相对路径）
     */
    public static String getCurrentUserAudioDir() {
        // A null or empty userDir falls back to the guest folder: "" gives "zov/audios/guest",
        // while "123456" gives "zov/audios/123456". The path is relative, and callers join it to
        // getFilesDir().
        if (userDir == null || userDir.isEmpty()) {
            return "zov/audios/guest";
        }
        return "zov/audios/" + userDir;
    }

    /**
     * 设置当前用户目录
     * @param params 前端传递的 JSON 字符串，包含 user_id 字段
     *               示例: {"user_id": "123456"}
     */
    @JavascriptInterface
    public void setUserDir(Object params, CompletionHandler<String> handler) {
        // Null params answer success without changing userDir; only JSON parse errors are turned
        // into a failure reply here.
        try {
            if (params != null) {
                JSONObject jsonParams = new JSONObject(params.toString());
                // A missing user_id becomes the empty string, which is stored as is and sends
                // later audio work back to the guest folder.
                String userId = jsonParams.optString("user_id", "");
                // 用户目录须留在 zov/audios 之内
                File audiosDir = new File(appContext.getFilesDir(), "zov/audios");
                // isWithin needs the resolved path strictly below zov/audios. "123456" resolves to
                // .../zov/audios/123456 and passes, while "../x" resolves to .../zov/x and "."
                // resolves to zov/audios itself, so both are refused.
                if (!userId.isEmpty() && !isWithin(audiosDir, new File(audiosDir, userId))) {
                    handler.complete(BleResponse.failure("user_id 无效").toJson());
                    return;
                }
                setUserDir(userId);
            }
            handler.complete(BleResponse.success().toJson());
        } catch (JSONException e) {
            handler.complete(BleResponse.failure("参数解析失败").toJson());
        }
    }

    /**
     * 删除本地音频文件
     * @param params 前端传递的 JSON 字符串，包含 file_path 字段
     *               示例: {"file_path": "/data/user/0/com.example/files/zov/audios/xxx.opus"}
     */
    @JavascriptInterface
    public void deleteLocalAudio(Object params, CompletionHandler<String> handler) {
        // Parse errors are only logged; localFilePath stays empty, and the empty check below turns
        // that into the failure reply.
        String localFilePath = "";
        if (params != null) {
            try {
                JSONObject jsonParams = new JSONObject(params.toString());
                localFilePath = jsonParams.optString("file_path", "");
            } catch (JSONException e) {
                Log.w(TAG, "参数解析失败: " + e.getMessage());
            }
        }

        // The literal text "null" is refused too, since optString returns "null" when file_path is
        // JSON null.
        if (localFilePath == null || localFilePath.isEmpty() || "null".equals(localFilePath)) {
            handler.complete(BleResponse.failure("file_path 不能为空").toJson());
            return;
        }

        if (appContext == null) {
            handler.complete(BleResponse.failure("Context 为空").toJson());
            return;
        }

        File file = new File(localFilePath);
        // The check is against the whole files directory, not only the audio folder, so any file
        // under getFilesDir() can be removed this way; a path outside it, or one climbing out
        // through .. or a symlink, is refused.
        if (!isWithin(appContext.getFilesDir(), file)) {
            handler.complete(BleResponse.failure("文件路径无效").toJson());
            return;
        }
        if (!file.exists()) {
            handler.complete(BleResponse.failure("文件不存在").toJson());
            return;
        }

        // File.delete removes a directory only when it is empty, so a non-empty folder ends in the
        // failure reply.
        boolean deleted = file.delete();
        if (deleted) {
            handler.complete(BleResponse.success().toJson());
        } else {
            handler.complete(BleResponse.failure("删除本地文件失败").toJson());
        }
    }

    /**
     * 重命名本地音频文件
     * @param params 前端传递的 JSON 字符串，包含 old_name 和 new_name 字段
     *               示例: {"old_name": "旧名称", "new_name": "新名称"}
     */
    @JavascriptInterface
    public void renameLocalAudio(Object params, CompletionHandler<String> handler) {
        // Both names default to empty, so missing fields or a parse error fall through to the
        // emptiness check below.
        String oldName = "";
        String newName = "";
        if (params != null) {
            try {
                JSONObject jsonParams = new JSONObject(params.toString());
                oldName = jsonParams.optString("old_name", "");
                newName = jsonParams.optString("new_name", "");
            } catch (JSONException e) {
                Log.w(TAG, "参数解析失败: " + e.getMessage());
            }
        }

        if (oldName.isEmpty() || newName.isEmpty()) {
            handler.complete(BleResponse.failure("old_name 或 new_name 不能为空").toJson());
            return;
        }

        if (appContext == null) {
            handler.complete(BleResponse.failure("Context 为空").toJson());
            return;
        }

        // 获取当前用户的音频存储目录
        File audioDir = new File(appContext.getFilesDir(), getCurrentUserAudioDir());
        // Bare names are matched against these two extensions in the fallback step.
        String[] targetExtensions = {".ogg", ".opus"};

        boolean renamed = false;
        // If the user's audio folder does not exist, nothing is tried and the reply is the
        // not-found failure.
        if (audioDir.exists() && audioDir.isDirectory()) {
            // 1. 尝试将 old_name 作为完整文件名（带后缀）进行重命名
            File oldFile = new File(audioDir, oldName);
            File newFile = new File(audioDir, newName);
            // Both the old and the new file must resolve inside the user's audio folder, so names
            // whose separators or .. segments leave it are skipped rather than renamed.
            if (oldFile.exists() && isWithin(audioDir, oldFile) && isWithin(audioDir, newFile)) {
                boolean result = oldFile.renameTo(newFile);
                if (result) {
                    renamed = true;
                    Log.i(TAG, "文件重命名成功(完整路径): " + oldFile.getAbsolutePath() + " -> " + newFile.getAbsolutePath());
                }
            }

            // 2. 如果上面未成功，尝试独立匹配并重命名带 .ogg 或 .opus 后缀的同名文件
            if (!renamed) {
                // The loop does not stop at the first match. With old_name "rec1" and new_name
                // "rec2", rec1.ogg becomes rec2.ogg and rec1.opus becomes rec2.opus if both exist,
                // and one success is enough for a success reply.
                for (String ext : targetExtensions) {
                    File independentFile = new File(audioDir, oldName + ext);
                    File newIndependentFile = new File(audioDir, newName + ext);
                    if (independentFile.exists() && isWithin(audioDir, independentFile)
                            && isWithin(audioDir, newIndependentFile)) {
                        boolean result = independentFile.renameTo(newIndependentFile);
                        if (result) {
                            renamed = true;
                            Log.i(TAG, "文件重命名成功(匹配后缀): " + independentFile.getAbsolutePath() + " -> " + newIndependentFile.getAbsolutePath());
                        }
                    }
                }
            }
        }

        if (renamed) {
            handler.complete(BleResponse.success().toJson());
        } else {
            handler.complete(BleResponse.failure("未找到待重命名的文件").toJson());
        }
    }

    /**
     * 创建文件夹
     *
     * @param params 前端传递的 JSON 字符串，各字段通过 Query String 拼接
     */
    @JavascriptInterface
    public void createFolder(Object params, CompletionHandler<String> handler) {
        // Every key in params becomes a query parameter; values are URL-encoded as UTF-8, but keys
        // are appended as given. For example, {"name":"a b","parentId":"7"} gives
        // /api/files/folder?name=a+b&parentId=7, in the order JSONObject iterates its keys.
        StringBuilder urlPath = new StringBuilder("/api/files/folder");
        if (params != null) {
            try {
                JSONObject jsonParams = new JSONObject(params.toString());
                // An empty object adds no "?" at all.
                if (jsonParams.length() > 0) {
                    urlPath.append("?");
                    Iterator<String> keys = jsonParams.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        urlPath.append(key).append("=").append(URLEncoder.encode(String.valueOf(jsonParams.get(key)), "UTF-8"));
                        if (keys.hasNext()) {
                            urlPath.append("&");
                        }
                    }
                }
            } catch (Exception e) {
                // A parse failure answers at once, and no request is sent.
                handler.complete(BleResponse.failure("参数解析异常").toJson());
                return;
            }
        }
        // POST with no body; everything travels in the query string.
        executeBackendRequest(urlPath.toString(), "POST", null, true, handler);
    }

    /**
     * 获取目录列表
     *
     * @param params 前端传递的 JSON 字符串，包含 parentId 字段
     *              示例: {"parentId": "xxx"}
     */
    @JavascriptInterface
    public void listDirectory(Object params, CompletionHandler<String> handler) {
        String parentId = null;
        String urlPath = "/api/files/list";
        try {
            // A null or unparsable params is caught without a reply, and the list request still
            // goes out without parentId.
            JSONObject jsonParams = new JSONObject(params.toString());
            parentId = jsonParams.optString("parentId");
            // An empty parentId, or the text "null" that optString gives for JSON null, means no
            // filter is added.
            if (parentId != null && !parentId.isEmpty() && !"null".equals(parentId)) {
                urlPath += "?parentId=" + parentId;
            }
        } catch (Exception e) {}
        executeBackendRequest(urlPath, "GET", null, true, handler);
    }

    /**
     * 列出所有文件
     *
     * @param params 前端传递的 JSON 字符串，各字段通过 Query String 拼接
     */
    @JavascriptInterface
    public void listAllFiles(Object params, CompletionHandler<String> handler) {
        StringBuilder urlPath = new StringBuilder("/api/files/list-all");
        try {
            // Builds the query string the same way as createFolder, but a null or unparsable
            // params is swallowed and the request is sent with the bare path.
            JSONObject jsonParams = new JSONObject(params.toString());
            if (jsonParams.length() > 0) {
                urlPath.append("?");
                Iterator<String> keys = jsonParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = String.valueOf(jsonParams.get(key));
                    // URL Encode
                    urlPath.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                    if (keys.hasNext()) {
                        urlPath.append("&");
                    }
                }
            }
        } catch (Exception e) {}
        executeBackendRequest(urlPath.toString(), "GET", null, true, handler);
    }

    /**
     * 删除文件夹
     *
     * @param params 前端传递的 JSON 字符串，包含 id 字段
     *              示例: {"id": "xxx"}
     */
    @JavascriptInterface
    public void deleteFolder(Object params, CompletionHandler<String> handler) {
        try {
            JSONObject jsonParams = new JSONObject(params.toString());
            // optString returns "" for a missing id, so the emptiness check catches it before any
            // URL is built.
            String id = jsonParams.optString("id");
            if (id == null || id.isEmpty()) {
                handler.complete(BleResponse.failure("缺少参数 id").toJson());
                return;
            }
            String urlPath = "/api/files/folder/" + id;
            executeBackendRequest(urlPath, "DELETE", null, true, handler);
        } catch (Exception e) {
            handler.complete(BleResponse.failure("参数解析异常").toJson());
        }
    }

    /**
     * 移动文件或文件夹
     *
     * @param params 前端传递的 JSON 字符串，包含 id, targetParentId 字段
     *              示例: {"id": "xxx", "targetParentId": "zzz"}
     */
    @JavascriptInterface
    public void moveFile(Object params, CompletionHandler<String> handler) {
        try {
            JSONObject jsonParams = new JSONObject(params.toString());
            String id = jsonParams.optString("id");
            if (id == null || id.isEmpty()) {
                handler.complete(BleResponse.failure("缺少参数 id").toJson());
                return;
            }
            // id goes into a path segment and targetParentId into the query: id "5" with
            // targetParentId "9" gives /api/files/5/move?targetParentId=9. Without a usable
            // targetParentId the query is left off.
            StringBuilder urlPath = new StringBuilder("/api/files/" + id + "/move");
            String targetParentId = jsonParams.optString("targetParentId");
            if (targetParentId != null && !targetParentId.isEmpty() && !"null".equals(targetParentId)) {
                urlPath.append("?targetParentId=").append(targetParentId);
            }
            executeBackendRequest(urlPath.toString(), "PUT", null, true, handler);
        } catch (Exception e) {
            handler.complete(BleResponse.failure("参数解析异常").toJson());
        }
    }

    /**
     * 重命名文件或文件夹
     *
     * @param params 前端传递的 JSON 字符串，包含 id, newName 字段
     *              示例: {"id": "xxx", "newName": "新文件名"}
     */
    @JavascriptInterface
    public void renameFile(Object params, CompletionHandler<String> handler) {
        try {
            JSONObject jsonParams = new JSONObject(params.toString());
            String id = jsonParams.optString("id");
            String newName = jsonParams.optString("newName");
            if (id == null || id.isEmpty() || newName == null || newName.isEmpty()) {
                handler.complete(BleResponse.failure("缺少参数 id 或 newName").toJson());
                return;
            }
            // URL Encode newName
            String encodedNewName = URLEncoder.encode(newName, "UTF-8");
            String urlPath = "/api/files/" + id + "/name?newName=" + encodedNewName;
            executeBackendRequest(urlPath, "PUT", null, true, handler);
        } catch (Exception e) {
            handler.complete(BleResponse.failure("参数解析异常: " + e.getMessage()).toJson());
        }
    }

    /**
     * 删除文件
     *
     * @param params 前端传递的 JSON 字符串，包含 id 字段
     *              示例: {"id": "xxx"}
     */
    @JavascriptInterface
    public void deleteFile(Object params, CompletionHandler<String> handler) {
        try {
            JSONObject jsonParams = new JSONObject(params.toString());
            String id = jsonParams.optString("id");
            if (id == null || id.isEmpty()) {
                handler.complete(BleResponse.failure("缺少参数 id").toJson());
                return;
            }
            // Files and folders use different delete paths: /api/files/{id} here, and
            // /api/files/folder/{id} in deleteFolder.
            String urlPath = "/api/files/" + id;
            executeBackendRequest(urlPath, "DELETE", null, true, handler);
        } catch (Exception e) {
            handler.complete(BleResponse.failure("参数解析异常").toJson());
        }
    }

    /**
     * 获取文件夹文件数量统计
     *
     * @param params 前端传递的 JSON 字符串，包含 parentId 字段
     *              示例: {"parentId": "xxx"}
     */
    @JavascriptInterface
    public void getFolderFileCounts(Object params, CompletionHandler<String> handler) {
        String parentId = null;
        String urlPath = "/api/files/folder-file-counts";
        // Unlike listDirectory, null params are checked before parsing. Either way the request is
        // sent, filtered only when parentId is non-empty and not "null".
        if (params != null) {
            try {
                JSONObject jsonParams = new JSONObject(params.toString());
                parentId = jsonParams.optString("parentId");
                if (parentId != null && !parentId.isEmpty() && !"null".equals(parentId)) {
                    urlPath += "?parentId=" + parentId;
                }
            } catch (Exception e) {}
        }
        executeBackendRequest(urlPath, "GET", null, true, handler);
    }

    /**
     * 下载文件到私有目录
     * @param params 前端传递的 JSON 字符串，包含 id 和 fileName 字段
     *              示例: {"id": "xxx", "fileName": "文件名.ogg"}
     */
    @JavascriptInterface
    public void downloadFile(Object params, CompletionHandler<String> handler) {
        // All the work, including parsing, runs on the executor, so a bad params object is
        // reported through the catch block below rather than on the calling thread.
        executor.submit(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject jsonParams = new JSONObject(params.toString());
                String id = jsonParams.optString("id");
                // The default name is built before id is checked, e.g. id "42" with no fileName
                // saves as download_42.bin.
                String fileName = jsonParams.optString("fileName", "download_" + id + ".bin");

                if (id == null || id.isEmpty()) {
                    handler.complete(BleResponse.failure("缺少参数 id").toJson());
                    return;
                }

                // 1. 发送 Backend HTTP 请求
                String baseUrl = AppConfigManager.getBaseUrl(appContext);
                String urlPath = baseUrl + "/api/files/" + id + "/download";
                URL url = new URL(urlPath);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                // Connect and read timeouts are 10 seconds each, the same as in
                // executeBackendRequest.
                conn.setReadTimeout(10000);

                // 设置 Authorization 头
                String token = ZOVAuthPlugin.getAccessToken();
                // Without a token the request is sent with no Authorization header.
                if (token != null && !token.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }

                int responseCode = conn.getResponseCode();
                // Only exactly 200 is accepted here, unlike executeBackendRequest, which takes any
                // 2xx code.
                if (responseCode != 200) {
                    handler.complete(BleResponse.failure("下载失败, HTTP " + responseCode).toJson());
                    return;
                }

                File targetFile;
                // 2. 按照业务目录下载到私有目录 (context.getFilesDir()/zov/audios/{user_id})
                File saveDir = new File(appContext.getFilesDir(), getCurrentUserAudioDir());
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                targetFile = new File(saveDir, fileName);
                // fileName comes from the caller, so it is resolved and must stay below saveDir:
                // "a.ogg" passes, while "../a.ogg" is refused. This check runs after the HTTP
                // status is read but before any bytes are written.
                if (!isWithin(saveDir, targetFile)) {
                    handler.complete(BleResponse.failure("文件名无效").toJson());
                    return;
                }

                // 3. 保存文件
                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(targetFile)) {
                    // Copies in 4 KB chunks; FileOutputStream truncates any existing file with the
                    // same name.
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                }

                // Success is reported as code, msg and data, with data.localPath holding the
                // absolute saved path; that path lies under getFilesDir(), so deleteLocalAudio
                // will accept it.
                JSONObject result = new JSONObject();
                result.put("code", ErrorHandler.SUCCESS);
                result.put("msg", "success");
                JSONObject data = new JSONObject();
                data.put("localPath", targetFile.getAbsolutePath());
                result.put("data", data);

                handler.complete(result.toString());
            } catch (Exception e) {
                Log.e(TAG, "下载文件异常", e);
                handler.complete(BleResponse.failure("下载异常: " + e.getMessage()).toJson());
            } finally {
                // disconnect runs on every exit path, including the early returns above.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Canonical paths resolve .., . and symlinks first. The file must then start with the base
     * plus a separator, so neither the base itself nor a sibling such as /data/files2/x next to
     * base /data/files counts as inside. Any I/O error while resolving counts as outside.
     */
    private static boolean isWithin(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs one request on the executor and gives the handler the raw response body, whatever its
     * status; callers get a BleResponse failure only when no body could be read or an exception
     * was thrown.
     */
    private void executeBackendRequest(String urlPath, String method, Object dataParams, boolean needAuth, CompletionHandler<String> handler) {
        executor.submit(() -> {
            HttpURLConnection conn = null;
            try {
                String baseUrl = AppConfigManager.getBaseUrl(appContext);
                URL url = new URL(baseUrl + urlPath);

                Log.d(TAG, "发送请求 -> " + method + " " + url.toString());

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(method);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                if (needAuth) {
                    String token = ZOVAuthPlugin.getAccessToken();
                    if (token != null && !token.isEmpty()) {
                        conn.setRequestProperty("Authorization", "Bearer " + token);
                    }
                }

                // A body is written only for non-GET methods with a non-null dataParams, as the
                // UTF-8 bytes of dataParams.toString().
                if (!"GET".equals(method) && dataParams != null) {
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        byte[] input = dataParams.toString().getBytes("utf-8");
                        os.write(input, 0, input.length);
                    }
                }

                int code = conn.getResponseCode();
                // Non-2xx replies are read from the error stream, so a server's error body reaches
                // the handler just like a success body.
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                // getErrorStream can be null when the server sent no body; that case becomes a
                // failure carrying the HTTP code.
                if (is == null) {
                    handler.complete(BleResponse.failure("请求失败, HTTP " + code).toJson());
                    return;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
                String responseLine;
                StringBuilder response = new StringBuilder();
                // Each line is trimmed and joined with no separator, so a pretty-printed JSON
                // reply arrives on one line: the lines { and   "code": 0 become {"code": 0.
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }

                String responseStr = response.toString();
                Log.d(TAG, "响应内容: " + responseStr);
                handler.complete(responseStr);

            } catch (Exception e) {
                Log.e(TAG, "请求异常", e);
                handler.complete(BleResponse.failure("请求异常: " + e.getMessage()).toJson());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }
}
