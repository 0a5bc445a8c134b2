/*
 * Exposes Bluetooth voice-card operations to JavaScript running in a DWebView through dsbridge.
 * Each @JavascriptInterface method parses the JSON text it receives, fills in native defaults such
 * as the per-user audio directory, and forwards the call either to NativeBleAdapter or directly to
 * VoiceCardBleFacade. Results return as JSON strings through the CompletionHandler. Events travel
 * the other way: the constructor wires adapter callbacks and a system Bluetooth on/off receiver,
 * and these push "ble.*" handler calls into the page. The adapter is built over the same facade
 * instance the settings methods use, and teardown releases the adapter and unregisters the
 * receiver.
 */
package com.velredor.ai.card.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import com.velredor.ai.card.ZOCardApplication;
import com.velredor.ai.card.ble.facade.BleCallbacks;
import com.velredor.ai.card.ble.facade.BleResponse;
import com.velredor.ai.card.ble.facade.NativeBleAdapter;
import com.velredor.ai.card.ble.xlxcard.VoiceCardBleFacade;
import com.velredor.ai.card.file.ZOVFilePlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

/**
 * BLE Plugin — bridges JS (dsbridge) ↔ NativeBleAdapter / VoiceCardBleFacade
 * <p>
 * 事件通过 callHandler 主动推送到 JS。
 */
public class ZOVBlePlugin {

    private static final String TAG = "ZOVBlePlugin";

    private final DWebView webView;
    /**
     * Application context used for permission checks and the broadcast receiver; it is null when
     * the plugin is built without a WebView, and in that case the permission helpers report
     * granted and no receiver is registered.
     */
    private final Context appContext;
    private final NativeBleAdapter adapter;
    /**
     * Shared with the adapter. It is also called directly for device settings, format/reset, the
     * Wi-Fi join context and the connected-device check in state snapshots.
     */
    private final VoiceCardBleFacade facade;
    private final BroadcastReceiver bluetoothStateReceiver;
    /**
     * Set only after a successful registration and cleared in teardown. This stops a second
     * registration and keeps teardown from unregistering a receiver that was never registered.
     */
    private boolean bluetoothStateReceiverRegistered;

    public ZOVBlePlugin(DWebView webView) {
        this.webView = webView;
        this.appContext = webView != null ? webView.getContext().getApplicationContext() : null;
        this.facade = new VoiceCardBleFacade();
        // The adapter receives the facade created just above, so adapter calls and direct facade
        // calls act on the same device session.
        this.adapter = new NativeBleAdapter(facade);

        // 设置回调
        adapter.setOnDisconnected(() -> callJsHandler("ble.onDisconnect", null));
        // These callbacks pass BleResponse objects through callJsHandler, so JS receives each one
        // as a single JSON string argument.
        adapter.setOnCardInfoDidChange(resp -> callJsHandler("ble.onCardInfoDidChange", resp));
        adapter.setOnStateChange(resp -> callJsHandler("ble.onStateChange", resp));

        // 设置录音状态变更回调
        adapter.setOnRecordStateDidChange(resp -> callJsHandler("ble.onRecordStateDidChange", resp));

        // 文件同步进度回调 — 广播进度给 JS 页面
        adapter.setOnFileSyncProgress((fileName, received, total, speedBps, remainingSeconds) -> {
            // Progress bypasses callJsHandler and BleResponse. JS gets a bare JSON object with
            // snake_case keys, for example
            // {"file_name":"a.wav","received_bytes":1024,"total_bytes":4096,...}. If building the
            // JSON fails, that progress tick is dropped silently.
            try {
                JSONObject progress = new JSONObject();
                // A null name becomes an empty string, so the key is always present for JS.
                progress.put("file_name", fileName != null ? fileName : "");
                progress.put("received_bytes", received);
                progress.put("total_bytes", total);
                progress.put("speed", speedBps);
                progress.put("remaining_time", remainingSeconds);
                if (webView != null) {
                    webView.callHandler("ble.onFileSyncProgress", new Object[]{progress.toString()});
                }
            } catch (JSONException ignored) {}
        });

        // 监听系统蓝牙开关变化，实时同步状态给前端。
        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rejects a null intent and any other action before a state snapshot is built.
                if (intent == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    return;
                }
                // The state extra of the intent is not read. A fresh snapshot is built from
                // BluetoothAdapter.isEnabled instead, so transitional broadcasts (turning on/off)
                // also produce an event, and that event reports powerOn false until the radio is
                // fully on.
                callJsHandler("ble.onStateChange", buildStateResponse());
            }
        };
        // Runs last because the receiver field has to be assigned before it can be registered.
        registerBluetoothStateReceiver();
    }

    /**
     * A null response sends the event with no arguments, which the disconnect notification uses.
     * Otherwise JS receives exactly one argument, the response JSON.
     */
    private void callJsHandler(String method, BleResponse response) {
        if (webView == null) return;
        if (response == null) {
            webView.callHandler(method, (Object[]) null);
            return;
        }
        webView.callHandler(method, new Object[]{response.toJson()});
    }

    // ==================== Helpers ====================

    /**
     * 将 NativeBleAdapter 的 ResultCallback 转为 dsbridge CompletionHandler。
     */
    private static BleCallbacks.ResultCallback wrap(CompletionHandler<String> handler) {
        // A null handler is allowed. The handler-less overloads disconnect(args) and
        // closeWifiTransfer(args) depend on this to discard the result.
        return resp -> {
            if (handler != null) {
                handler.complete(resp.toJson());
            }
        };
    }

    /**
     * 将 NativeBleAdapter 的 StreamCallback 转为 dsbridge CompletionHandler（支持流式推送）。
     */
    private static BleCallbacks.StreamCallback wrapStream(CompletionHandler<String> handler) {
        // A non-terminal response goes to setProgressData, which keeps the dsbridge callback open
        // for further data. The terminal response calls complete and ends the call. Scan results
        // and file lists arrive this way as a series of partial responses.
        return (resp, isTerminal) -> {
            if (handler == null) return;
            if (isTerminal) {
                handler.complete(resp.toJson());
            } else {
                handler.setProgressData(resp.toJson());
            }
        };
    }

    /**
     * Reads one string field from the JSON text in args. A null args value, a missing key and
     * unparsable text all produce "", so callers pass "" on to the adapter rather than failing
     * here. For example, {"identifier":"AA"} gives "AA", and the text abc gives "" and logs a
     * warning.
     */
    private static String stringArg(Object args, String key) {
        if (args == null) return "";
        try {
            JSONObject json = new JSONObject(args.toString());
            return json.optString(key, "");
        } catch (JSONException e) {
            Log.w(TAG, "参数解析失败: " + e.getMessage());
            return "";
        }
    }

    /**
     * 用 WebView 所属 Activity（找不到时退回顶层 Activity）刷新 WifiJoinContext。
     */
    private void ensureWifiJoinContextFromWebView() {
        // The WebView's own context is preferred because it may be the hosting Activity or wrap
        // it.
        Activity activity = webView != null ? resolveActivity(webView.getContext()) : null;
        if (activity == null) {
            // Falls back to the application's top Activity when the WebView context chain contains
            // none.
            activity = ZOCardApplication.getTopActivity();
            if (activity != null) {
                Log.i(TAG, "[ensureWifiJoinContextFromWebView] fallback topActivity=" +
                        activity.getClass().getName());
            }
        }
        if (activity != null) {
            Log.i(TAG, "[ensureWifiJoinContextFromWebView] resolved activity=" +
                    activity.getClass().getName());
            // The facade gets the Activity. When none is found, it keeps whatever context it
            // already held.
            facade.setWifiJoinContext(activity);
        } else {
            Log.w(TAG, "[ensureWifiJoinContextFromWebView] no activity found from webView context");
        }
    }

    /** 沿 ContextWrapper 链（最多 10 层）追溯第一个 Activity。 */
    private static Activity resolveActivity(Context context) {
        // Unwraps getBaseContext at most 10 times, which bounds the walk on deep or
        // self-referencing wrapper chains. For example, a ContextThemeWrapper around an Activity
        // is not an Activity, so it is unwrapped once and the next pass returns the Activity.
        Context current = context;
        int depth = 0;
        while (current instanceof ContextWrapper && depth < 10) {
            if (current instanceof Activity) return (Activity) current;
            current = ((ContextWrapper) current).getBaseContext();
            depth++;
        }
        // This check matters only when the depth cap stops the loop, because an Activity is itself
        // a ContextWrapper and would otherwise have been returned inside the loop.
        return current instanceof Activity ? (Activity) current : null;
    }

    private BleResponse buildStateResponse() {
        // This local is the platform BluetoothAdapter, not the NativeBleAdapter field. It is null
        // on devices without Bluetooth, which makes powerOn false.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean powerOn = adapter != null && adapter.isEnabled();
        Map<String, Object> data = new HashMap<>();
        data.put("powerOn", powerOn);
        data.put("authorized", hasBlePermissions());
        // Only two values are produced: 4 while powered on and 0 otherwise.
        data.put("state", powerOn ? 4 : 0);
        // Connected means the facade's manager currently holds a device.
        data.put("isConnected", facade.getManager().getConnectedDevice() != null);
        return BleResponse.success(data);
    }

    private boolean hasBlePermissions() {
        // Without a context nothing can be checked, so the permission is reported as granted.
        if (appContext == null) return true;
        // Android 12+ (API 31) 需要 BLUETOOTH_SCAN + BLUETOOTH_CONNECT
        // 低版本需要 ACCESS_FINE_LOCATION 或 ACCESS_COARSE_LOCATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ requires both runtime Bluetooth permissions. Below that level, either
            // location permission is enough.
            return hasPermission(Manifest.permission.BLUETOOTH_SCAN)
                    && hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Scanning on API 31+ needs only BLUETOOTH_SCAN. Older versions use the same location rule as
     * hasBlePermissions.
     */
    private boolean hasScanPermission() {
        if (appContext == null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasPermission(Manifest.permission.BLUETOOTH_SCAN);
        } else {
            return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Connecting on API 31+ needs only BLUETOOTH_CONNECT. Older levels have no runtime check.
     */
    private boolean hasConnectPermission() {
        if (appContext == null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            return true; // 低版本 BLUETOOTH 权限由 install 时授予
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The appended
     * separator rejects both the base itself and sibling names that share its prefix. For example,
     * base …/zov/audios and target …/zov/audios/../x resolve to …/zov/x, so the result is false.
     * An IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns false with no context. The helpers above catch that case first and return true.
     */
    private boolean hasPermission(String permission) {
        return appContext != null
                && ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void registerBluetoothStateReceiver() {
        if (appContext == null || bluetoothStateReceiverRegistered) return;
        try {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered as not exported. The system ACTION_STATE_CHANGED broadcast still arrives,
            // and ContextCompat handles the flag on older API levels.
            ContextCompat.registerReceiver(appContext, bluetoothStateReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            // Set only when registration succeeded. After a failure, teardown will not try to
            // unregister.
            bluetoothStateReceiverRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "注册蓝牙状态广播失败: " + e.getMessage());
        }
    }

    // ==================== Scanning ====================

    @JavascriptInterface
    public void checkState(Object args, CompletionHandler<String> handler) {
        // Completes at once with the same snapshot shape that ble.onStateChange events carry.
        handler.complete(buildStateResponse().toJson());
    }

    @JavascriptInterface
    public void startScan(Object args, CompletionHandler<String> handler) {
        // Android 12+ 必须 BLUETOOTH_SCAN 权限才能扫描，Android 11 及以下必须位置权限
        if (!hasScanPermission()) {
            // A missing permission resolves the JS call with a failure envelope. The adapter is
            // never called.
            handler.complete(BleResponse.failure("蓝牙扫描权限未开启，请先授权").toJson());
            return;
        }
        // Discovered devices arrive in the page as progress data until the adapter sends a
        // terminal response.
        adapter.startScan(wrapStream(handler));
    }

    @JavascriptInterface
    public void stopScan(Object args, CompletionHandler<String> handler) {
        adapter.stopScan(wrap(handler));
    }

    // ==================== Connection ====================

    @JavascriptInterface
    public void connect(Object args, CompletionHandler<String> handler) {
        // Android 12+ 必须 BLUETOOTH_CONNECT 权限才能连接设备，否则直接 fail。
        // Android 11- 由 BLUETOOTH 普通权限在安装时授予，无需 runtime 检查。
        if (!hasConnectPermission()) {
            handler.complete(BleResponse.failure("蓝牙连接权限未开启，请先授权").toJson());
            return;
        }
        // With no identifier in args, "" is passed to the adapter.
        String identifier = stringArg(args, "identifier");
        adapter.connect(identifier, wrap(handler));
    }

    @JavascriptInterface
    public void disconnect(Object args) {
        // This overload lets JS call disconnect without a callback. wrap(null) then drops the
        // result.
        disconnect(args, null);
    }

    @JavascriptInterface
    public void disconnect(Object args, CompletionHandler<String> handler) {
        adapter.disconnect(wrap(handler));
    }

    // ==================== Card Info ====================

    @JavascriptInterface
    public void getCardInfo(Object args, CompletionHandler<String> handler) {
        adapter.getCardInfo(wrap(handler));
    }

    @JavascriptInterface
    public void getCardBindingInfo(Object args, CompletionHandler<String> handler) {
        adapter.getCardBindingInfo(wrap(handler));
    }

    // ==================== Bind / Unbind ====================

    @JavascriptInterface
    public void bindCard(Object args, CompletionHandler<String> handler) {
        // The binding id is read from the "id" key, and "" is used when it is absent.
        String id = stringArg(args, "id");
        adapter.bindCard(id, wrap(handler));
    }

    @JavascriptInterface
    public void unbindCard(Object args, CompletionHandler<String> handler) {
        // delete_files is added only when JS sends it. A value getBoolean cannot read throws, the
        // exception is logged, and the adapter gets an empty map.
        Map<String, Object> config = new HashMap<>();
        if (args != null) {
            try {
                JSONObject json = new JSONObject(args.toString());
                if (json.has("delete_files")) {
                    config.put("delete_files", json.getBoolean("delete_files"));
                }
            } catch (Exception e) {
                Log.w(TAG, "解析 unbindCard 参数失败: " + e.getMessage());
            }
        }
        adapter.unbindCard(config, wrap(handler));
    }

    // ==================== Status ====================

    @JavascriptInterface
    public void getSerialNumber(Object args, CompletionHandler<String> handler) {
        adapter.getSerialNumber(wrap(handler));
    }

    // ==================== Recording ====================

    @JavascriptInterface
    public void startRecord(Object args, CompletionHandler<String> handler) {
        Map<String, Object> config = new HashMap<>();
        if (args != null) {
            try {
                JSONObject json = new JSONObject(args.toString());
                if (json.has("save_dir")) {
                    config.put("save_dir", json.getString("save_dir"));
                }
            } catch (Exception e) {
                Log.w(TAG, "解析 startRecord 参数失败: " + e.getMessage());
            }
        }
        // 如果 JS 没有传 save_dir，Native 自动填入用户录音目录
        if (!config.containsKey("save_dir") && webView != null) {
            File audioDir = new File(webView.getContext().getFilesDir(),
                    ZOVFilePlugin.getCurrentUserAudioDir());
            if (!audioDir.exists()) {
                audioDir.mkdirs();
            }
            config.put("save_dir", audioDir.getAbsolutePath());
        }
        adapter.startRecord(config, wrap(handler));
    }

    @JavascriptInterface
    public void stopRecord(Object args, CompletionHandler<String> handler) {
        // save_local_file follows the same rule as delete_files: it is forwarded only when present
        // and readable as a boolean.
        Map<String, Object> config = new HashMap<>();
        if (args != null) {
            try {
                JSONObject json = new JSONObject(args.toString());
                if (json.has("save_local_file")) {
                    config.put("save_local_file", json.getBoolean("save_local_file"));
                }
            } catch (Exception e) {
                Log.w(TAG, "解析 stopRecord 参数失败: " + e.getMessage());
            }
        }
        adapter.stopRecord(config, wrap(handler));
    }

    @JavascriptInterface
    public void pauseRecord(Object args, CompletionHandler<String> handler) {
        adapter.pauseRecord(wrap(handler));
    }

    @JavascriptInterface
    public void resumeRecord(Object args, CompletionHandler<String> handler) {
        adapter.resumeRecord(wrap(handler));
    }

    // ==================== File ====================

    @JavascriptInterface
    public void fetchFileViaBle(Object args, CompletionHandler<String> handler) {
        // The local save directory is resolved the same way as in startRecord. Without a WebView,
        // savePath stays "".
        String fileName = stringArg(args, "file_name");

        // 计算本地缓存目录
        String savePath = "";
        if (webView != null) {
            File dir = new File(webView.getContext().getFilesDir(),
                    ZOVFilePlugin.getCurrentUserAudioDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            savePath = dir.getAbsolutePath();
        }

        // 可选的 seek_offset：从指定字节偏移续传
        long seekOffset = 0;
        if (args != null) {
            try {
                JSONObject json = new JSONObject(args.toString());
                // A missing seek_offset means a transfer from byte 0. Malformed args also fall
                // back to 0, so a bad resume request restarts the file instead of failing.
                seekOffset = json.optLong("seek_offset", 0);
            } catch (JSONException e) {
                // 静默处理
            }
        }

        adapter.fetchFileData(fileName, savePath, seekOffset, wrap(handler));
    }

    /**
     * 中断当前正在进行的文件拉取任务。
     */
    @JavascriptInterface
    public void stopFetchFile(Object args, CompletionHandler<String> handler) {
        adapter.stopFetchFile(wrap(handler));
    }

    @JavascriptInterface
    public void deleteFile(Object args, CompletionHandler<String> handler) {
        String fileName = stringArg(args, "file_name");
        adapter.deleteFile(fileName, wrap(handler));
    }

    @JavascriptInterface
    public void getFileList(Object args, CompletionHandler<String> handler) {
        // The card's file list streams into the page like scan results, ending with a terminal
        // response.
        adapter.getFileList(wrapStream(handler));
    }

    // ==================== Settings ====================

    @JavascriptInterface
    public void setNoiseReduction(Object args, CompletionHandler<String> handler) {
        Map<String, Object> params = new HashMap<>();
        if (args != null) {
            try {
                JSONObject json = new JSONObject(args.toString());
                if (json.has("level")) {
                    // The JS key "level" becomes "noise_reduction_level" for the facade. A value
                    // that is not a number becomes 0.
                    params.put("noise_reduction_level", json.optInt("level", 0));
                }
            } catch (Exception e) {
                Log.w(TAG, "解析 setNoiseReduction 参数失败: " + e.getMessage());
            }
        }
        facade.setNoiseReduction(params, wrap(handler));
    }

    @JavascriptInterface
    public void setLEDStatus(Object args, CompletionHandler<String> handler) {
        Map<String, Object> params = new HashMap<>();
        if (args != null) {
            try {
                JSONObject json = new JSONObject(args.toString());
                if (json.has("status")) {
                    // The JS key "status" becomes "led_status", and the call goes to the facade's
                    // indicator-light setter.
                    params.put("led_status", json.optInt("status", 0));
                }
            } catch (Exception e) {
                Log.w(TAG, "解析 setLEDStatus 参数失败: " + e.getMessage());
            }
        }
        facade.setIndicatorLight(params, wrap(handler));
    }

    @JavascriptInterface
    public void setUSBSupport(Object args, CompletionHandler<String> handler) {
        Map<String, Object> params = new HashMap<>();
        if (args != null) {
            try {
                JSONObject json = new JSONObject(args.toString());
                if (json.has("enabled")) {
                    // The value is read with optInt. A JSON boolean is not a number and yields 0,
                    // so JS must send 1 or 0.
                    params.put("enabled", json.optInt("enabled", 0));
                }
            } catch (Exception e) {
                Log.w(TAG, "解析 setUSBSupport 参数失败: " + e.getMessage());
            }
        }
        facade.setUSBSupport(params, wrap(handler));
    }

    @JavascriptInterface
    public void setDeviceTime(Object args, CompletionHandler<String> handler) {
        Map<String, Object> params = new HashMap<>();
        if (args != null) {
            try {
                JSONObject json = new JSONObject(args.toString());
                if (json.has("time")) {
                    // Converts the JSON array element by element, with non-numeric elements
                    // becoming 0. A "time" value that is not an array throws, and the facade then
                    // gets an empty map.
                    JSONArray timeArr = json.getJSONArray("time");
                    int[] time = new int[timeArr.length()];
                    for (int i = 0; i < timeArr.length(); i++) {
                        time[i] = timeArr.optInt(i, 0);
                    }
                    params.put("time", time);
                }
            } catch (Exception e) {
                Log.w(TAG, "解析 setDeviceTime 参数失败: " + e.getMessage());
            }
        }
        facade.setDeviceTime(params, wrap(handler));
    }

    // ==================== Format / Factory Reset ====================

    @JavascriptInterface
    public void formatDevice(Object args, CompletionHandler<String> handler) {
        Log.i(TAG, "[JS→Native] formatDevice called");
        // Takes no options, so an empty map is passed.
        facade.formatDevice(new HashMap<>(), wrap(handler));
    }

    @JavascriptInterface
    public void factoryReset(Object args, CompletionHandler<String> handler) {
        Log.i(TAG, "[JS→Native] factoryReset called");
        facade.factoryReset(new HashMap<>(), wrap(handler));
    }

    // ==================== Wi-Fi Transfer ====================

    @JavascriptInterface
    public void openWifiTransfer(Object args, CompletionHandler<String> handler) {
        // 在调用 openWifi 前重新解析 WebView 所属 Activity 并刷新 WifiJoinContext。
        ensureWifiJoinContextFromWebView();

        Log.i(TAG, "[JS→Native] openWifiTransfer called");
        // The result is logged and then completed directly rather than through wrap.
        adapter.openWifiTransfer(resp -> {
            Log.i(TAG, "[Native→JS] openWifiTransfer result: " + resp.toJson());
            handler.complete(resp.toJson());
        });
    }

    @JavascriptInterface
    public void wifiGetFileList(Object args, CompletionHandler<String> handler) {
        adapter.wifiGetFileList(wrapStream(handler));
    }

    @JavascriptInterface
    public void wifiFetchFile(Object args, CompletionHandler<String> handler) {
        // The save directory is resolved the same way as for BLE fetches. No seek offset is sent
        // for Wi-Fi transfers.
        String fileName = stringArg(args, "file_name");

        // 计算本地缓存目录
        String savePath = "";
        if (webView != null) {
            File dir = new File(webView.getContext().getFilesDir(),
                    ZOVFilePlugin.getCurrentUserAudioDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            savePath = dir.getAbsolutePath();
        }

        adapter.wifiFetchFile(fileName, savePath, wrap(handler));
    }

    @JavascriptInterface
    public void wifiStopFetch(Object args, CompletionHandler<String> handler) {
        adapter.wifiStopFetch(wrap(handler));
    }

    @JavascriptInterface
    public void closeWifiTransfer(Object args) {
        // Handler-less overload: the close result is discarded through wrap(null).
        closeWifiTransfer(args, null);
    }

    @JavascriptInterface
    public void closeWifiTransfer(Object args, CompletionHandler<String> handler) {
        adapter.closeWifiTransfer(wrap(handler));
    }

    @JavascriptInterface
    public void listLocalAudios(Object args, CompletionHandler<String> handler) {
        List<String> baseDirs = new ArrayList<>();
        if (webView != null) {
            // args: { userId: "xxx" }（可选，不传则用当前用户）
            String userId = stringArg(args, "userId");
            String audioSubDir;
            if (userId != null && !userId.isEmpty()) {
                // 查询指定用户的录音列表
                audioSubDir = "zov/audios/" + userId;
            } else {
                // 未传 userId，查当前用户的录音列表
                audioSubDir = ZOVFilePlugin.getCurrentUserAudioDir();
            }
            File audioDir = new File(webView.getContext().getFilesDir(), audioSubDir);
            // Containment is checked only for a caller-supplied userId. For example, "../other"
            // resolves outside zov/audios and is rejected, while a plain id passes.
            if (userId != null && !userId.isEmpty()) {
                File audiosRoot = new File(webView.getContext().getFilesDir(), "zov/audios");
                if (!isInsideDir(audiosRoot, audioDir)) {
                    if (handler != null) {
                        handler.complete(BleResponse.failure("userId 参数无效").toJson());
                    }
                    return;
                }
            }
            // Creates the directory so a user with no recordings gets an empty listing instead of
            // a missing path.
            if (!audioDir.exists()) {
                audioDir.mkdirs();
            }
            // Without a WebView, baseDirs stays empty and the adapter receives an empty list.
            baseDirs.add(audioDir.getAbsolutePath());
        }
        adapter.listLocalAudios(baseDirs, wrap(handler));
    }

    // ==================== Context ====================

    public void setWifiJoinContext(Context ctx) {
        // A null context is ignored, so the facade keeps its previous one.
        if (ctx != null) {
            Log.i(TAG, "[setWifiJoinContext] ctx=" + ctx.getClass().getName());
            facade.setWifiJoinContext(ctx);
        }
    }

    public void teardown() {
        // The adapter is released first and then the receiver. Nothing here registers the receiver
        // again afterward, so the plugin is not reusable after teardown.
        adapter.teardown();
        if (appContext != null && bluetoothStateReceiverRegistered) {
            try {
                appContext.unregisterReceiver(bluetoothStateReceiver);
            } catch (IllegalArgumentException ignored) {
                // 接收器可能已被系统或重复 teardown 解除注册，忽略。
            }
            // Cleared even if the system had already dropped the receiver, so a repeated teardown
            // skips unregistering.
            bluetoothStateReceiverRegistered = false;
        }
    }
}
