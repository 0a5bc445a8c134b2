/*
 * Coordinates a voice-recording card over BLE and a Wi-Fi file channel, exposing the BleFacade
 * command API and receiving the BLE core's events as its delegate. Most request methods check
 * their inputs, store the caller's callback in a per-command field that also acts as a busy flag,
 * and send one command; onReceiveCommand routes the device's reply to a handler that answers and
 * clears that field. File data from either channel is written to a raw .opus file and repackaged
 * as .ogg once the device signals the end, and live audio during a recording can be cached and
 * converted on stop. currentStatus, built from the info reply and updated by notifications, feeds
 * the listeners and the Wi-Fi join.
 */
package com.velredor.ai.card.ble.xlxcard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.velredor.ai.card.ble.WifiFileTransfer;
import com.velredor.ai.card.ble.ZOVBleRealTimeDataTransfer;
import com.velredor.ai.card.ble.core.BleManagerCore;
import com.velredor.ai.card.ble.facade.BleCallbacks;
import com.velredor.ai.card.ble.facade.BleCmd;
import com.velredor.ai.card.ble.facade.BleFacade;
import com.velredor.ai.card.ble.facade.BleResponse;
import com.velredor.ai.card.ble.model.CardWifiConfig;
import com.velredor.ai.card.ble.model.DeviceStatus;
import com.velredor.ai.card.ble.util.OpusToOggConverter;
import com.velredor.ai.card.ble.util.TransferSpeedCalculator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用语音卡片 BLE / WIFI 传输总协调器。
 */
public class VoiceCardBleFacade implements BleFacade, BleManagerCore.Delegate {

    private static final String TAG = "VoiceCardBleFacade";
    /**
     * Wait before getCardInfo sends GET_INFO, in milliseconds: 2000 ms after the call, not after
     * the connection.
     */
    private static final long GET_INFO_DELAY_MS = 2000L;

    /**
     * Bound to the main looper, so delayed sends, progress events and the completions posted
     * through it all run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BleManagerCore manager;

    /**
     * Keyed by the MAC from the BLE library, holding only devices whose advert passed the
     * manufacturer-data filter in onDeviceDiscovered. connect looks up targets here, so a device
     * must be seen after the last startScan, which clears the map; insertion order keeps the
     * logged keySet in discovery order.
     */
    private final Map<String, BleDevice> peripherals = new LinkedHashMap<>();
    /**
     * Null until handleGetInfo parses a GET_INFO reply, and set back to null on every connect and
     * disconnect. Handlers that patch single fields do nothing while it is null, and
     * openWifiTransfer needs its wifiConfig.
     */
    private DeviceStatus currentStatus;

    // ── 单次命令 completion ──────────────────────────────────────────────────

    @Nullable private BleCallbacks.StreamCallback      scanCompletion;
    /**
     * Each field below is non-null while its request waits for the device; where a method checks
     * its field first, a second call is refused instead of replacing the waiting callback. The
     * matching handler takes the callback, nulls the field and answers it once.
     */
    @Nullable private BleCallbacks.ResultCallback connectCompletion;
    @Nullable private BleCallbacks.ResultCallback disconnectCompletion;
    @Nullable private BleCallbacks.ResultCallback getSNCompletion;
    @Nullable private BleCallbacks.ResultCallback getCardInfoCompletion;
    @Nullable private BleCallbacks.ResultCallback getCardBindingInfoCompletion;
    @Nullable private BleCallbacks.ResultCallback bindUnbindCompletion;
    @Nullable private BleCallbacks.ResultCallback startRecordCompletion;
    @Nullable private BleCallbacks.ResultCallback pauseRecordCompletion;
    @Nullable private BleCallbacks.ResultCallback resumeRecordCompletion;
    @Nullable private BleCallbacks.ResultCallback stopRecordCompletion;
    @Nullable private BleCallbacks.ResultCallback fetchFileCompletion;
    @Nullable private BleCallbacks.ResultCallback stopFetchFileCompletion;
    @Nullable private BleCallbacks.ResultCallback setNoiseReductionCompletion;
    @Nullable private BleCallbacks.ResultCallback setIndicatorLightCompletion;
    @Nullable private BleCallbacks.ResultCallback setUSBSupportCompletion;
    @Nullable private BleCallbacks.ResultCallback setDeviceTimeCompletion;
    @Nullable private BleCallbacks.ResultCallback formatDeviceCompletion;
    @Nullable private BleCallbacks.ResultCallback factoryResetCompletion;

    /**
     * Turns true only when the device accepts a GET_FILE_DATA request and announces the size
     * (status 0); onReceiveOfflineData drops chunks while it is false. Volatile because the flag
     * is read from more than one callback path.
     */
    private volatile boolean isReceivingFile = false;
    /**
     * Size announced by the device, read as an unsigned 32-bit value into a long; it stays 0 until
     * announced and is the progress total.
     */
    private long             pendingFileTotalBytes = 0;
    /**
     * Set by fetchFileData and read in handleGetFileData to open the target file on status 0 and
     * to find it for conversion on status 2.
     */
    @Nullable private String pendingFileName        = null;
    @Nullable private String pendingFileSaveDir     = null;
    @Nullable private FileOutputStream bleFileStream = null;  // BLE 文件流式写入句柄
    /**
     * Bytes written so far for the current BLE fetch, reset when the size announcement arrives and
     * used as the progress position.
     */
    private long bleFileReceivedBytes = 0;

    // ── 实时音频流式存储 ─────────────────────────────────────────────────────
    private volatile boolean isStoringRealtimeAudio = false;
    /**
     * Open only while a recording started from this facade with a save_dir is being cached;
     * onReceiveRealtimeData appends to it.
     */
    @Nullable private FileOutputStream realtimeAudioStream = null;
    @Nullable private String realtimeAudioFileName  = null;
    /**
     * Set by startRecord from its save_dir option, or "" when absent; handleStopRecord writes the
     * converted .ogg into this directory.
     */
    @Nullable private String realtimeAudioSaveDir   = null;

    // BLE 文件列表流式回调
    @Nullable private BleCallbacks.StreamCallback bleFileListStream;
    /**
     * Number of file entries passed to bleFileListStream so far, reported as total when the end
     * frame arrives and then reset.
     */
    private int bleFileListCount;

    // ── WIFI 单次命令 ────────────────────────────────────────────────────────

    private volatile boolean      wifiIsReceivingFile = false;
    /**
     * Blocks a second joinDeviceWifi while one is running, as tryJoinWifiAfterOpen can be reached
     * both at once and from the delayed retry. Every completion, close and cancel event of
     * wifiDelegate clears it.
     */
    private volatile boolean      isWifiJoining       = false;
    @Nullable private FileOutputStream wifiFileStream   = null;
    @Nullable private String      wifiCurrentFileName = null;
    /**
     * Size announced for the current Wi-Fi fetch as an unsigned value, 0 before the announcement;
     * wifiFileReceivedBytes counts chunks written against it.
     */
    private long                  wifiCurrentFileSize = 0;
    private long                  wifiFileReceivedBytes = 0;
    @Nullable private String      wifiSaveDir         = null;

    @Nullable private BleCallbacks.StreamCallback wifiFileListStream;
    private int wifiFileListCount;
    @Nullable private BleCallbacks.ResultCallback wifiFetchFileCompletion;
    @Nullable private BleCallbacks.ResultCallback wifiStopFetchCompletion;
    @Nullable private BleCallbacks.ResultCallback openWifiCompletion;
    @Nullable private BleCallbacks.ResultCallback wifiCloseCompletion;

    /**
     * Must be an Activity for tryJoinWifiAfterOpen to join the card's network, and its cache
     * directory holds the realtime audio cache; cleared by teardown.
     */
    @Nullable private Context wifiJoinContext;
    /**
     * Shared by BLE and Wi-Fi fetches and reset at the start of each, so it only gives sensible
     * numbers for one transfer at a time.
     */
    private final TransferSpeedCalculator speedCalculator = new TransferSpeedCalculator();

    // ── 生命周期 ─────────────────────────────────────────────────────────────

    public VoiceCardBleFacade() {
        // The core is a process-wide singleton, so the facade constructed last receives all its
        // events. A profile is installed only when none is set, which keeps one configured
        // earlier.
        this.manager = BleManagerCore.getInstance();
        if (manager.getDeviceProfile() == null) {
            manager.setDeviceProfile(new VoiceCardBleProfile());
        }
        manager.setDelegate(this);
    }

    /**
     * 获取底层 BLE 管理器。
     */
    public BleManagerCore getManager() {
        return manager;
    }

    /**
     * 绑定 Activity 上下文，供打开 WIFI 快传后自动 join WIFI 及实时音频缓存使用。
     */
    public void setWifiJoinContext(@Nullable Context context) {
        // Kept as given; teardown sets it back to null.
        this.wifiJoinContext = context;
    }

    // ── 事件监听注册 ─────────────────────────────────────────────────────────

    @Override public void setOnStateChange(@Nullable BleCallbacks.StateChangeListener l) {
        // Listener setters can be called at any time; a null listener makes the matching notify
        // method return early. Each backing field is declared right after its setter.
        this.onStateChange = l;
    }
    private BleCallbacks.StateChangeListener onStateChange;

    @Override public void setOnCardInfoDidChange(@Nullable BleCallbacks.CardInfoListener l) {
        this.onCardInfoDidChange = l;
    }
    private BleCallbacks.CardInfoListener onCardInfoDidChange;

    @Override public void setOnDisconnected(@Nullable BleCallbacks.DisconnectListener l) {
        this.onDisconnected = l;
    }
    private BleCallbacks.DisconnectListener onDisconnected;

    @Override public void setOnRecordStateDidChange(@Nullable BleCallbacks.RecordStateChangeListener l) {
        this.onRecordStateDidChange = l;
    }
    private BleCallbacks.RecordStateChangeListener onRecordStateDidChange;

    @Override public void setOnFileSyncProgress(@Nullable BleCallbacks.FileSyncProgressListener l) {
        this.onFileSyncProgress = l;
    }
    private BleCallbacks.FileSyncProgressListener onFileSyncProgress;

    // ── 单次命令 ─────────────────────────────────────────────────────────────

    @Override
    public void checkState(@Nullable Map<String, Object> options,
                           @Nullable BleCallbacks.ResultCallback completion) {
        // Answers at once from the library's adapter state without touching the device; powerOn
        // and authorized both copy the enabled flag, and state is 4 when enabled, else 0.
        boolean enabled = BleManager.getInstance().isBlueEnable();
        Map<String, Object> map = new HashMap<>();
        map.put("powerOn",     enabled);
        map.put("authorized",  enabled);
        map.put("state",       enabled ? 4 : 0);
        map.put("isConnected", manager.isConnected());
        if (completion != null) completion.onResult(BleResponse.success(map));
    }

    @Override
    public void startScan(@Nullable Map<String, Object> options,
                          @Nullable BleCallbacks.StreamCallback callback) {
        // The callback is kept for onDeviceDiscovered, which reports each matching device with
        // done=false. The cache is cleared first, so devices from an older scan cannot be
        // connected. With Bluetooth off the caller gets one failure with done=true and no scan
        // starts.
        scanCompletion = callback;
        peripherals.clear();
        if (!BleManager.getInstance().isBlueEnable()) {
            if (callback != null) {
                callback.onResult(BleResponse.failure("请打开蓝牙开关"), true);
            }
            return;
        }
        manager.startScan(null);
    }

    @Override
    public void stopScan(@Nullable Map<String, Object> options,
                         @Nullable BleCallbacks.ResultCallback completion) {
        // Cached peripherals stay, so connect still works after a stop; nulling scanCompletion
        // stops forwarding of results the core may still report.
        manager.stopScan();
        scanCompletion = null;
        if (completion != null) completion.onResult(BleResponse.success());
    }

    @Override
    public void connect(@Nullable Map<String, Object> options,
                        @Nullable BleCallbacks.ResultCallback completion) {
        // Only one connect at a time: while a connect waits for its result, another call fails at
        // once.
        if (connectCompletion != null) {
            if (completion != null) completion.onResult(BleResponse.failure("连接请求处理中，请稍后再试"));
            return;
        }
        // String.valueOf turns a missing key into the text "null", which is why that text is
        // rejected along with the empty string; for example options without "identifier" yields
        // "null" and the caller gets a failure.
        String identifier = options != null ? String.valueOf(options.get("identifier")) : "";
        if (identifier == null || identifier.isEmpty() || "null".equals(identifier)) {
            if (completion != null) completion.onResult(BleResponse.failure("缺少 identifier 参数"));
            return;
        }
        BleDevice target = peripherals.get(identifier);
        if (target == null) {
            Log.w(TAG, "connect: 未在扫描缓存中找到 " + identifier + "，当前缓存: " + peripherals.keySet());
            if (completion != null) completion.onResult(BleResponse.failure("未找到该卡片，请重新扫描"));
            return;
        }
        // The scan is stopped before connecting, and its stream ends without a final done=true
        // callback.
        manager.stopScan();
        scanCompletion = null;
        Log.i(TAG, "connect: 目标 " + target.getName() + " [" + identifier + "]");
        // Answered by onDeviceConnected with success or by onDeviceConnectFailed with the core's
        // message.
        connectCompletion = completion;
        manager.connect(target);
    }

    @Override
    public void disconnect(@Nullable Map<String, Object> options,
                           @Nullable BleCallbacks.ResultCallback completion) {
        // A second disconnect while one is pending is refused; onDeviceDisconnected answers the
        // pending one with success.
        if (disconnectCompletion != null) {
            if (completion != null) completion.onResult(BleResponse.failure("断开请求处理中，请稍后再试"));
            return;
        }
        disconnectCompletion = completion;
        manager.disconnect();
    }

    @Override
    public void getCardInfo(@Nullable Map<String, Object> options,
                            @Nullable BleCallbacks.ResultCallback completion) {
        // The result comes from a chain of replies: GET_INFO goes to handleGetInfo, which stores
        // currentStatus and sends GET_BIND_INFO; handleGetBindInfo then sends GET_SN when no
        // binding query waits, and handleGetSN answers this callback with the status map under
        // "result". The caller sees nothing until that last step.
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("未连接外设"));
            return;
        }
        if (getCardInfoCompletion != null) {
            if (completion != null) completion.onResult(BleResponse.failure("获取卡片信息处理中，请稍后再试"));
            return;
        }
        // Stored before the delay, so a second call within it is refused as busy. A failed send
        // reports failure once and leaves nothing pending.
        getCardInfoCompletion = completion;
        // 延迟 2s 发送 0x05 获取卡片信息
        mainHandler.postDelayed(() -> {
            // Already answered and cleared, e.g. by a disconnect during the delay.
            if (getCardInfoCompletion != completion) return;
            // Runs on the main thread once the delay has passed.
            boolean sent = manager.sendCommand(BleCmd.GET_INFO, null);
            if (!sent) {
                getCardInfoCompletion = null;
                if (completion != null) completion.onResult(BleResponse.failure("获取卡片信息失败，请重新连接"));
            }
        }, GET_INFO_DELAY_MS);
    }

    @Override
    public void getCardBindingInfo(@Nullable Map<String, Object> options,
                                   @Nullable BleCallbacks.ResultCallback completion) {
        // When a GET_BIND_INFO reply arrives while this callback is set, handleGetBindInfo answers
        // it and does not send GET_SN, so the card-info chain goes no further on that reply.
        if (getCardBindingInfoCompletion != null) {
            if (completion != null) completion.onResult(BleResponse.failure("查询绑定信息处理中，请稍后再试"));
            return;
        }
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("请先连接外设"));
            return;
        }
        getCardBindingInfoCompletion = completion;
        boolean sent = manager.sendCommand(BleCmd.GET_BIND_INFO, null);
        if (!sent) {
            getCardBindingInfoCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("查询绑定信息失败，请重新连接"));
        }
    }

    @Override
    public void bindCard(@Nullable Map<String, Object> options,
                         @Nullable BleCallbacks.ResultCallback completion) {
        // Same "null"-text check as connect, since String.valueOf maps a missing key to that text.
        String id = options != null ? String.valueOf(options.get("id")) : "";
        if (id == null || id.isEmpty() || "null".equals(id)) {
            if (completion != null) completion.onResult(BleResponse.failure("ID 不能为空"));
            return;
        }
        // 绑定：17 字节，[0..15] = ID，[16] = 0x00
        byte[] payload = new byte[17];
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        // The ID's UTF-8 bytes fill up to 16 bytes and the rest stay zero; for example "abc" fills
        // bytes 0 to 2 and leaves 3 to 16 as 0x00, while a 20-byte ID keeps only its first 16.
        System.arraycopy(idBytes, 0, payload, 0, Math.min(idBytes.length, 16));
        payload[16] = 0x00;
        // Stored without a busy check, so a later bind replaces it; handleBindUnbindResponse
        // answers on the BIND_CARD reply.
        bindUnbindCompletion = completion;
        boolean sent = manager.sendCommand(BleCmd.BIND_CARD, payload);
        if (!sent) {
            bindUnbindCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("发送绑定指令失败"));
        }
    }

    @Override
    public void unbindCard(@Nullable Map<String, Object> options,
                           @Nullable BleCallbacks.ResultCallback completion) {
        // delete_files may be a Boolean, a String compared to "true" ignoring case, or a Number
        // where any non-zero value means true; other types and a missing key leave false.
        boolean deleteFiles = false;
        if (options != null && options.containsKey("delete_files")) {
            Object v = options.get("delete_files");
            if (v instanceof Boolean) deleteFiles = (Boolean) v;
            else if (v instanceof String) deleteFiles = "true".equalsIgnoreCase((String) v);
            else if (v instanceof Number) deleteFiles = ((Number) v).intValue() != 0;
        }
        // 解绑：17 字节，[0..15] = 0x00，[16] = 0x00（不删文件）或 0x01（删文件）
        byte[] payload = new byte[17];
        payload[16] = deleteFiles ? (byte) 0x01 : (byte) 0x00;
        // Uses the same command as bindCard with an all-zero ID. The caller is answered with
        // success at once, whatever sendCommand returns, and no callback is stored for the
        // device's reply.
        manager.sendCommand(BleCmd.BIND_CARD, payload);
        if (completion != null) completion.onResult(BleResponse.success());
    }

    @Override
    public void getSerialNumber(@Nullable Map<String, Object> options,
                                @Nullable BleCallbacks.ResultCallback completion) {
        // No connection check here; a failed send is reported at once, otherwise handleGetSN
        // answers with the serial under "result".
        if (getSNCompletion != null) {
            if (completion != null) completion.onResult(BleResponse.failure("获取序列号处理中，请稍后再试"));
            return;
        }
        getSNCompletion = completion;
        boolean sent = manager.sendCommand(BleCmd.GET_SN, null);
        if (!sent) {
            getSNCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("获取序列号失败，请重新连接"));
        }
    }

    @Override
    public void startRecord(@Nullable Map<String, Object> options,
                            @Nullable BleCallbacks.ResultCallback completion) {
        if (startRecordCompletion != null) {
            if (completion != null) completion.onResult(BleResponse.failure("开始录音请求处理中，请勿重复点击"));
            return;
        }
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("请先连接外设"));
            return;
        }
        // With no status known the card is taken as IDLE. Any other state refuses the start with
        // success=false and the state's value under "status", for example a paused card returns
        // PAUSED.value.
        DeviceStatus.RecordingState state = (currentStatus != null && currentStatus.recordingState != null)
                ? currentStatus.recordingState : DeviceStatus.RecordingState.IDLE;
        if (state != DeviceStatus.RecordingState.IDLE) {
            Map<String, Object> map = new HashMap<>();
            map.put("status", state.value);
            if (completion != null) completion.onResult(BleResponse.of(false, null, map));
            return;
        }

        // 提取并保存实时流存储目录
        realtimeAudioSaveDir = (options != null && options.get("save_dir") != null)
                ? String.valueOf(options.get("save_dir")) : "";

        // Answered by handleStartRecord, which also opens the realtime cache when
        // realtimeAudioSaveDir is not empty.
        startRecordCompletion = completion;
        boolean sent = manager.sendCommand(BleCmd.START_RECORD, null);
        if (!sent) {
            startRecordCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("开始录音失败，请重试"));
        }
    }

    @Override
    public void stopRecord(@Nullable Map<String, Object> options,
                           @Nullable BleCallbacks.ResultCallback completion) {
        if (stopRecordCompletion != null) {
            if (completion != null) completion.onResult(BleResponse.failure("停止录音请求处理中，请稍后再试"));
            return;
        }
        
        // Only a Boolean or a String equal to "true" ignoring case turns saving on; a Number is
        // not read here, unlike delete_files in unbindCard.
        boolean saveLocal = false;
        if (options != null && options.containsKey("save_local_file")) {
            Object v = options.get("save_local_file");
            if (v instanceof Boolean) saveLocal = (Boolean) v;
            else if (v instanceof String) saveLocal = "true".equalsIgnoreCase((String) v);
        }
        // Read by handleStopRecord when the device confirms the stop, so the value from the latest
        // call decides whether the cached audio is kept.
        this.saveLocalFileOnStop = saveLocal;

        stopRecordCompletion = completion;
        boolean sent = manager.sendCommand(BleCmd.STOP_RECORD, null);
        if (!sent) {
            stopRecordCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("停止录音失败，请重试"));
        }
    }

    @Override
    public void pauseRecord(@Nullable Map<String, Object> options,
                            @Nullable BleCallbacks.ResultCallback completion) {
        if (pauseRecordCompletion != null) {
            if (completion != null) completion.onResult(BleResponse.failure("暂停录音请求处理中，请稍后再试"));
            return;
        }
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("请先连接外设"));
            return;
        }
        pauseRecordCompletion = completion;
        boolean sent = manager.sendCommand(BleCmd.PAUSE_RECORD, null);
        if (!sent) {
            pauseRecordCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("暂停录音失败，请重试"));
        }
    }

    @Override
    public void resumeRecord(@Nullable Map<String, Object> options,
                             @Nullable BleCallbacks.ResultCallback completion) {
        if (resumeRecordCompletion != null) {
            if (completion != null) completion.onResult(BleResponse.failure("恢复录音请求处理中，请稍后再试"));
            return;
        }
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("请先连接外设"));
            return;
        }
        resumeRecordCompletion = completion;
        boolean sent = manager.sendCommand(BleCmd.RESUME_RECORD, null);
        if (!sent) {
            resumeRecordCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("恢复录音失败"));
        }
    }

    @Override
    public void fetchFileData(@Nullable Map<String, Object> options,
                              @Nullable BleCallbacks.ResultCallback completion) {
        // isReceivingFile turns true only when the device announces the file size, so this check
        // covers a transfer already streaming data.
        if (isReceivingFile) {
            if (completion != null) completion.onResult(BleResponse.failure("文件传输中，请稍后再试"));
            return;
        }
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("请先连接外设"));
            return;
        }
        String fileName = options != null ? String.valueOf(options.get("file_name")) : "";
        String saveDir  = options != null ? String.valueOf(options.get("save_dir"))  : "";
        // Both file_name and save_dir are checked for the "null" text that String.valueOf yields
        // for a missing key.
        if (fileName == null || fileName.isEmpty() || "null".equals(fileName)) {
            if (completion != null) completion.onResult(BleResponse.failure("file_name 不能为空"));
            return;
        }
        if (saveDir == null || saveDir.isEmpty() || "null".equals(saveDir)) {
            if (completion != null) completion.onResult(BleResponse.failure("save_dir 不能为空"));
            return;
        }
        File dir = new File(saveDir);
        // The directory is created up front so the stream opened on the size announcement can be
        // written there.
        if (!dir.exists() && !dir.mkdirs()) {
            if (completion != null) completion.onResult(BleResponse.failure("无法创建本地目录"));
            return;
        }
        // seek_offset is parsed from its string form; a missing or unparsable value leaves 0.
        long seekOffset = 0;
        if (options != null && options.get("seek_offset") != null) {
            try { seekOffset = Long.parseLong(String.valueOf(options.get("seek_offset"))); }
            catch (NumberFormatException ignored) {}
        }
        // 构造 18 字节 payload：[0..13] 文件名 + [14..17] seek_offset BE
        byte[] payload = new byte[18];
        // The 18-byte request holds the name's UTF-8 bytes in 0 to 13, zero-padded or cut at 14
        // bytes, and the offset as 4 big-endian bytes in 14 to 17. For example offset 4096 becomes
        // 00 00 10 00; the cast keeps only the low 32 bits of the long.
        byte[] nameBytes = fileName.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, payload, 0, Math.min(nameBytes.length, 14));
        ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN).putInt(14, (int) seekOffset);
        // State from any earlier fetch is cleared before sending so progress starts from zero for
        // this file.
        closeBleFileStream();
        speedCalculator.reset();
        pendingFileName     = fileName;
        pendingFileSaveDir  = saveDir;
        pendingFileTotalBytes = 0;
        bleFileReceivedBytes = 0;
        isReceivingFile     = false;
        // Answered by handleGetFileData on status 1 or 2, by stopFetchFile, by
        // onDeviceDisconnected during streaming, or on a write error in onReceiveOfflineData.
        fetchFileCompletion = completion;
        boolean sent = manager.sendCommand(BleCmd.GET_FILE_DATA, payload);
        if (!sent) {
            fetchFileCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("发送获取文件指令失败"));
        }
    }

    @Override
    public void stopFetchFile(@Nullable Map<String, Object> options,
                              @Nullable BleCallbacks.ResultCallback completion) {
        // Local state is reset at once, and a fetch still pending fails. The completion is answered
        // only when the device's 0x0C reply arrives.
        stopFetchFileCompletion = completion;
        BleCallbacks.ResultCallback fc = fetchFileCompletion;
        fetchFileCompletion = null;
        if (fc != null) fc.onResult(BleResponse.failure("文件传输已停止"));
        isReceivingFile = false;
        // The partly written .opus file stays on disk; only its stream is closed, and
        // pendingFileSaveDir is left as it was.
        closeBleFileStream();
        pendingFileName = null;
        manager.sendCommand(BleCmd.STOP_GET_FILE, null);
    }

    @Override
    public void getFileList(@Nullable Map<String, Object> options,
                            @Nullable BleCallbacks.StreamCallback callback) {
        // The callback receives one success per file with done=false, then a final result with
        // done=true from handleBleFileList; a new call replaces the stored callback and resets the
        // count.
        if (!manager.isConnected()) {
            if (callback != null) callback.onResult(BleResponse.failure("请先连接外设"), true);
            return;
        }
        bleFileListStream = callback;
        bleFileListCount  = 0;
        manager.sendCommand(BleCmd.GET_FILE_LIST, null);
    }

    @Override
    public void deleteFile(@Nullable Map<String, Object> options,
                           @Nullable BleCallbacks.ResultCallback completion) {
        // No connection check is made; the name is written into a 14-byte payload, zero-padded or
        // cut at 14 bytes.
        String fileName = options != null ? String.valueOf(options.get("file_name")) : "";
        if (fileName == null || fileName.isEmpty() || "null".equals(fileName)) {
            if (completion != null) completion.onResult(BleResponse.failure("file_name 不能为空"));
            return;
        }
        byte[] nameBytes = fileName.getBytes(StandardCharsets.UTF_8);
        byte[] payload   = new byte[14];
        System.arraycopy(nameBytes, 0, payload, 0, Math.min(nameBytes.length, 14));
        manager.sendCommand(BleCmd.DELETE_FILE, payload);
        // 不等待设备响应，直接成功返回
        if (completion != null) completion.onResult(BleResponse.success());
    }

    @Override
    public void setNoiseReduction(@Nullable Map<String, Object> options,
                                  @Nullable BleCallbacks.ResultCallback completion) {
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("未连接设备"));
            return;
        }
        // noise_reduction_level may be a Number or a numeric String; a missing or unparsable value
        // stays 0, which passes the 0 to 16 check and is sent. For example "5" sends the single
        // byte 0x05, and 17 fails before anything is sent.
        int level = 0;
        if (options != null && options.containsKey("noise_reduction_level")) {
            Object obj = options.get("noise_reduction_level");
            if (obj instanceof Number) level = ((Number) obj).intValue();
            else if (obj instanceof String) {
                try { level = Integer.parseInt((String) obj); } catch (NumberFormatException ignored) {}
            }
        }
        if (level < 0 || level > 16) {
            if (completion != null) completion.onResult(BleResponse.failure("降噪等级无效，范围 0~16"));
            return;
        }
        // No busy check: a later call replaces the callback, and handleSetNoiseReduction answers
        // whichever is stored.
        setNoiseReductionCompletion = completion;
        byte[] payload = new byte[]{(byte) level};
        boolean sent = manager.sendCommand(BleCmd.SET_NOISE_REDUCTION, payload);
        if (!sent) {
            setNoiseReductionCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("发送设置降噪等级指令失败"));
        }
    }

    @Override
    public void setIndicatorLight(@Nullable Map<String, Object> options,
                                  @Nullable BleCallbacks.ResultCallback completion) {
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("未连接设备"));
            return;
        }
        // led_status is read like the noise level, as a Number or numeric String, and only 0 or 1
        // is sent as a single byte; a missing value sends 0.
        int status = 0;
        if (options != null && options.containsKey("led_status")) {
            Object obj = options.get("led_status");
            if (obj instanceof Number) status = ((Number) obj).intValue();
            else if (obj instanceof String) {
                try { status = Integer.parseInt((String) obj); } catch (NumberFormatException ignored) {}
            }
        }
        if (status < 0 || status > 1) {
            if (completion != null) completion.onResult(BleResponse.failure("指示灯状态无效，0 关闭，1 开启"));
            return;
        }
        setIndicatorLightCompletion = completion;
        byte[] payload = new byte[]{(byte) status};
        boolean sent = manager.sendCommand(BleCmd.SET_INDICATOR_LIGHT, payload);
        if (!sent) {
            setIndicatorLightCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("发送设置指示灯状态指令失败"));
        }
    }

    @Override
    public void setUSBSupport(@Nullable Map<String, Object> options,
                              @Nullable BleCallbacks.ResultCallback completion) {
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("未连接设备"));
            return;
        }
        // enabled is read only as a Number or numeric String; any other type, a Boolean included,
        // leaves 0, and 0 is then sent.
        int status = 0;
        if (options != null && options.containsKey("enabled")) {
            Object obj = options.get("enabled");
            if (obj instanceof Number) status = ((Number) obj).intValue();
            else if (obj instanceof String) {
                try { status = Integer.parseInt((String) obj); } catch (NumberFormatException ignored) {}
            }
        }
        if (status < 0 || status > 1) {
            if (completion != null) completion.onResult(BleResponse.failure("USB 拷贝状态无效，0 关闭，1 开启"));
            return;
        }
        setUSBSupportCompletion = completion;
        byte[] payload = new byte[]{(byte) status};
        boolean sent = manager.sendCommand(BleCmd.SET_USB_SUPPORT, payload);
        if (!sent) {
            setUSBSupportCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("发送设置 USB 拷贝指令失败"));
        }
    }

    @Override
    public void setDeviceTime(@Nullable Map<String, Object> options,
                              @Nullable BleCallbacks.ResultCallback completion) {
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("未连接设备"));
            return;
        }
        int[] time = null;
        // time must arrive as an int[] of exactly six values; any other type or length fails
        // before sending.
        if (options != null && options.get("time") instanceof int[]) {
            time = (int[]) options.get("time");
        }
        if (time == null || time.length != 6) {
            if (completion != null) completion.onResult(BleResponse.failure("时间参数无效"));
            return;
        }
        setDeviceTimeCompletion = completion;
        byte[] payload = new byte[6];
        // Each value is cast to a byte, keeping its low 8 bits, so 300 would be sent as 44; the
        // six bytes keep the array order.
        payload[0] = (byte) time[0];
        payload[1] = (byte) time[1];
        payload[2] = (byte) time[2];
        payload[3] = (byte) time[3];
        payload[4] = (byte) time[4];
        payload[5] = (byte) time[5];
        boolean sent = manager.sendCommand(BleCmd.SET_TIME, payload);
        if (!sent) {
            setDeviceTimeCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("发送设置时间指令失败"));
        }
    }

    @Override
    public void formatDevice(@Nullable Map<String, Object> options,
                             @Nullable BleCallbacks.ResultCallback completion) {
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("未连接设备"));
            return;
        }
        // Sent without a busy check; handleFormatDevice answers from the status byte of the
        // device's reply.
        formatDeviceCompletion = completion;
        boolean sent = manager.sendCommand(BleCmd.FORMAT_DEVICE, null);
        if (!sent) {
            formatDeviceCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("发送格式化指令失败"));
        }
    }

    @Override
    public void factoryReset(@Nullable Map<String, Object> options,
                             @Nullable BleCallbacks.ResultCallback completion) {
        if (!manager.isConnected()) {
            if (completion != null) completion.onResult(BleResponse.failure("未连接设备"));
            return;
        }
        // Answered by handleFactoryReset; a later call before the reply replaces the stored
        // callback.
        factoryResetCompletion = completion;
        boolean sent = manager.sendCommand(BleCmd.FACTORY_RESET, null);
        if (!sent) {
            factoryResetCompletion = null;
            if (completion != null) completion.onResult(BleResponse.failure("发送恢复出厂设置指令失败"));
        }
    }

    // ── WIFI 操作 ────────────────────────────────────────────────────────────

    @Override
    public void openWifiTransfer(@Nullable Map<String, Object> options,
                                 @Nullable BleCallbacks.ResultCallback completion) {
        // Opening needs a live BLE link and a Wi-Fi config with ssid and ns already in
        // currentStatus, which handleNotifyWifiInfo stores from the card's notification. The open
        // is finished only when wifiDelegate reports the join result.
        Log.i(TAG, "[openWifiTransfer] start, bleConnected=" + manager.isConnected());
        if (!manager.isConnected()) {
            Log.w(TAG, "[openWifiTransfer] failed: BLE not connected");
            if (completion != null) completion.onResult(BleResponse.failure("请先连接外设"));
            return;
        }
        // isEmpty also treats the text "null" as empty, so a config holding that text is refused
        // here.
        if (currentStatus == null || currentStatus.wifiConfig == null
                || isEmpty(currentStatus.wifiConfig.ssid) || isEmpty(currentStatus.wifiConfig.ns)) {
            String detail = currentStatus == null
                    ? "未获取到卡片 WIFI 信息，请重新连接 (currentStatus=null)"
                    : (currentStatus.wifiConfig == null
                    ? "未获取到卡片 WIFI 信息，请重新连接 (wifiConfig=null)"
                    : "未获取到卡片 WIFI 信息，请重新连接 (ssid="
                        + currentStatus.wifiConfig.ssid
                        + ", ns="
                        + currentStatus.wifiConfig.ns
                        + ")");
            Log.w(TAG, "[openWifiTransfer] failed: " + detail);
            if (completion != null) completion.onResult(BleResponse.failure(detail));
            return;
        }
        Log.i(TAG, "[openWifiTransfer] wifiConfig ready, ssid=" + currentStatus.wifiConfig.ssid);
        // 注册 WifiFileTransfer delegate
        WifiFileTransfer.getInstance().setDelegate(wifiDelegate);
        openWifiCompletion = completion;
        // 0x01 asks the card to switch Wi-Fi transfer on; closeWifiTransfer sends 0x00 on the same
        // command.
        byte[] payload = new byte[]{0x01};
        Log.i(TAG, "[openWifiTransfer] sending BLE 0x1B [0x01]");
        boolean sent = manager.sendCommand(BleCmd.WIFI_TRANSFER_SWITCH, payload);
        if (!sent) {
            openWifiCompletion = null;
            Log.e(TAG, "[openWifiTransfer] sendCommand 0x1B failed");
            if (completion != null) completion.onResult(BleResponse.failure("发送打开 WIFI 指令失败"));
        }
        // 等待 0x1B 回调，在 handleWifiTransferSwitch 中触发 joinDeviceWifi
    }

    @Override
    public void wifiGetFileList(@Nullable Map<String, Object> options,
                                @Nullable BleCallbacks.StreamCallback callback) {
        // A null callback returns without sending. No BLE check is made; the request goes over the
        // Wi-Fi channel and replies reach handleWifiFileList.
        if (callback == null) return;
        Log.i(TAG, "[wifiGetFileList] start");
        wifiFileListStream = callback;
        wifiFileListCount  = 0;
        WifiFileTransfer.getInstance().setDelegate(wifiDelegate);
        WifiFileTransfer.getInstance().sendCommand(BleCmd.GET_FILE_LIST, null);
    }

    @Override
    public void wifiFetchFile(@Nullable Map<String, Object> options,
                              @Nullable BleCallbacks.ResultCallback completion) {
        // A null completion returns without sending anything.
        if (completion == null) return;
        String fileName = options != null ? String.valueOf(options.get("file_name")) : "";
        if (isEmpty(fileName)) {
            completion.onResult(BleResponse.failure("file_name 不能为空"));
            return;
        }
        // Like the BLE flag, wifiIsReceivingFile turns true only when the size is announced, so
        // this guards a transfer already streaming.
        if (wifiIsReceivingFile) {
            completion.onResult(BleResponse.failure("WIFI 文件传输中，请稍后再试"));
            return;
        }
        String saveDir = options != null ? String.valueOf(options.get("save_dir")) : "";
        if (isEmpty(saveDir)) {
            completion.onResult(BleResponse.failure("save_dir 不能为空"));
            return;
        }
        File dir = new File(saveDir);
        if (!dir.exists() && !dir.mkdirs()) {
            completion.onResult(BleResponse.failure("无法创建本地目录"));
            return;
        }
        long seekOffset = 0;
        if (options != null && options.get("seek_offset") != null) {
            try { seekOffset = Long.parseLong(String.valueOf(options.get("seek_offset"))); }
            catch (NumberFormatException ignored) {}
        }
        // Same 18-byte layout as the BLE request: name in bytes 0 to 13, offset as big-endian int
        // in 14 to 17.
        byte[] payload = new byte[18];
        byte[] nameBytes = fileName.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, payload, 0, Math.min(nameBytes.length, 14));
        ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN).putInt(14, (int) seekOffset);
        // Fetch state is set before sending because handleWifiFileData reads the name and
        // directory when the size announcement arrives.
        wifiCurrentFileName   = fileName;
        wifiCurrentFileSize   = 0;
        wifiSaveDir           = saveDir;
        wifiFileReceivedBytes = 0;
        speedCalculator.reset();
        wifiFetchFileCompletion = completion;
        WifiFileTransfer.getInstance().setDelegate(wifiDelegate);
        // The send result is not checked; the completion is answered by handleWifiFileData,
        // wifiStopFetch, closeWifiTransfer's reset or failRunningWifiTasks.
        WifiFileTransfer.getInstance().sendCommand(BleCmd.GET_FILE_DATA, payload);
    }

    @Override
    public void wifiStopFetch(@Nullable Map<String, Object> options,
                              @Nullable BleCallbacks.ResultCallback completion) {
        // Unlike the BLE stop, this does not wait for a device reply: the pending fetch gets a
        // failure and the caller gets success, both posted to the main thread. The partial .opus
        // file stays on disk.
        wifiStopFetchCompletion = completion;
        WifiFileTransfer.getInstance().sendCommand(BleCmd.STOP_GET_FILE, new byte[0]);
        wifiIsReceivingFile = false;
        closeWifiFileStream();
        BleCallbacks.ResultCallback gf = wifiFetchFileCompletion;
        wifiFetchFileCompletion = null;
        wifiCurrentFileName = null;
        wifiCurrentFileSize = 0;
        if (gf != null) {
            mainHandler.post(() -> gf.onResult(BleResponse.failure("用户已停止获取文件")));
        }
        if (completion != null) {
            mainHandler.post(() -> completion.onResult(BleResponse.success()));
            // Cleared right after posting, since the caller has been answered.
            wifiStopFetchCompletion = null;
        }
    }

    @Override
    public void listLocalAudios(@Nullable Map<String, Object> options,
                                @Nullable BleCallbacks.ResultCallback completion) {
        if (completion == null) return;
        // Directories come from save_dirs, when it is a Collection, and then from save_dir; a
        // directory named in both places is scanned twice.
        List<String> dirs = new ArrayList<>();
        if (options != null) {
            Object dirsValue = options.get("save_dirs");
            if (dirsValue instanceof Collection) {
                for (Object item : (Collection<?>) dirsValue) {
                    if (item != null) dirs.add(String.valueOf(item));
                }
            }
            Object single = options.get("save_dir");
            if (single != null && !"null".equals(String.valueOf(single))) {
                dirs.add(String.valueOf(single));
            }
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        for (String path : dirs) {
            if (isEmpty(path)) continue;
            File dir = new File(path);
            // Missing paths, non-directories and unreadable directories are skipped; only regular
            // files directly inside each directory are listed, not subdirectories.
            if (!dir.exists() || !dir.isDirectory()) continue;
            File[] files = dir.listFiles();
            if (files == null) continue;
            // source is the directory's last path component, letting the caller tell apart files
            // from different directories.
            String sourceName = dir.getName();
            for (File f : files) {
                if (!f.isFile()) continue;
                String name = f.getName();
                Map<String, Object> itm = new HashMap<>();
                itm.put("file_name", name);
                itm.put("file_path", f.getAbsolutePath());
                itm.put("size", f.length());
                itm.put("modified_at", f.lastModified());
                itm.put("source", sourceName);
                entries.add(itm);
            }
        }
        // Sorted newest first by modified time; entries with times 2000 and 1000 come out as 2000
        // then 1000.
        Collections.sort(entries, (a, b) -> {
            long ta = a.get("modified_at") instanceof Number ? ((Number) a.get("modified_at")).longValue() : 0L;
            long tb = b.get("modified_at") instanceof Number ? ((Number) b.get("modified_at")).longValue() : 0L;
            return Long.compare(tb, ta);
        });
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("files", entries);
        completion.onResult(BleResponse.success(resultMap));
    }

    @Override
    public void closeWifiTransfer(@Nullable Map<String, Object> options,
                                  @Nullable BleCallbacks.ResultCallback completion) {
        // Closing order: tell the card over Wi-Fi, cancel the Wi-Fi channel, then switch Wi-Fi
        // transfer off over BLE when the link is up. Local fetch state is then cleared, and a
        // pending fetch callback is nulled without being called.
        wifiCloseCompletion = completion;
        // 通知卡片断开 WIFI
        WifiFileTransfer.getInstance().sendCommand(BleCmd.WIFI_CLOSE, null);
        WifiFileTransfer.getInstance().cancel();
        if (manager.isConnected()) {
            byte[] closePayload = new byte[]{0x00};
            manager.sendCommand(BleCmd.WIFI_TRANSFER_SWITCH, closePayload);
        }
        wifiIsReceivingFile = false;
        closeWifiFileStream();
        wifiCurrentFileName = null;
        wifiCurrentFileSize = 0;
        wifiSaveDir         = null;
        wifiFileListStream  = null;
        wifiFetchFileCompletion = null;
        if (completion != null) {
            // Success is posted whatever the sends returned.
            mainHandler.post(() -> completion.onResult(BleResponse.success()));
            wifiCloseCompletion = null;
        }
    }

    /**
     * Joins directly, without the BLE switch command. transferConnectionDidComplete only answers
     * when openWifiCompletion is set, so a join started here reports no result through this
     * facade.
     */
    public void joinDeviceWifiWithContext(@Nullable Context context,
                                          @Nullable String ssid, @Nullable String password) {
        WifiFileTransfer.getInstance().setDelegate(wifiDelegate);
        WifiFileTransfer.getInstance().joinDeviceWifi(context, ssid, password);
    }

    // ── WIFI Delegate ────────────────────────────────────────────────────────

    private final WifiFileTransfer.Delegate wifiDelegate = new WifiFileTransfer.Delegate() {
        // Translates WifiFileTransfer events into answers for the pending Wi-Fi callbacks; the
        // same instance is registered on every Wi-Fi call.
        @Override
        public void transferConnectionDidComplete(@Nullable Exception error) {
            Log.i(TAG, "[wifiDelegate] transferConnectionDidComplete, error=" + error);
            // isWifiJoining is cleared before the null check, so a later open can join again even
            // when nobody waits for this result. On success the caller gets the ssid and ns from
            // currentStatus, or an empty map when it has no config.
            BleCallbacks.ResultCallback cb = openWifiCompletion;
            openWifiCompletion = null;
            isWifiJoining = false;
            if (cb == null) return;
            if (error != null) {
                cb.onResult(BleResponse.failure(error.getMessage() != null ? error.getMessage() : "WIFI 连接失败"));
            } else {
                Map<String, Object> d = new HashMap<>();
                CardWifiConfig cfg = currentStatus != null ? currentStatus.wifiConfig : null;
                if (cfg != null) {
                    d.put("ssid", cfg.ssid != null ? cfg.ssid : "");
                    d.put("ns",   cfg.ns   != null ? cfg.ns   : "");
                }
                cb.onResult(BleResponse.success(d));
            }
        }

        @Override
        public void transferConnectionDidClose(@Nullable String reason) {
            Log.w(TAG, "[wifiDelegate] transferConnectionDidClose: " + reason);
            isWifiJoining = false;
            // Close, cancel and error all end in failRunningWifiTasks with a message, failing the
            // open or the running fetch.
            failRunningWifiTasks(reason);
        }

        @Override
        public void transferConnectionDidCancel() {
            Log.w(TAG, "[wifiDelegate] transferConnectionDidCancel");
            isWifiJoining = false;
            failRunningWifiTasks("WIFI 连接已取消");
        }

        @Override
        public void transferDidReceiveCommand(byte commandByte, @Nullable byte[] data) {
            Log.d(TAG, "[wifiDelegate] transferDidReceiveCommand cmd=0x"
                    + Integer.toHexString(commandByte & 0xFF)
                    + " len=" + (data != null ? data.length : 0));
            // The command byte is masked to 0 to 255 before matching; only file list and file data
            // replies are handled, and other commands are ignored.
            switch (commandByte & 0xFF) {
                case BleCmd.GET_FILE_LIST: handleWifiFileList(data);  break;
                case BleCmd.GET_FILE_DATA: handleWifiFileData(data);  break;
                default: break;
            }
        }

        @Override
        public void transferDidOccurError(@NonNull Exception error) {
            Log.e(TAG, "[wifiDelegate] transferDidOccurError", error);
            failRunningWifiTasks(error.getMessage() != null ? error.getMessage() : "WIFI 通信错误");
        }
    };

    /**
     * A pending open is failed first and the method returns, so a running fetch is failed only
     * when no open is pending.
     */
    private void failRunningWifiTasks(@Nullable String reason) {
        BleCallbacks.ResultCallback oc = openWifiCompletion;
        openWifiCompletion = null;
        if (oc != null) {
            oc.onResult(BleResponse.failure(reason));
            return;
        }
        BleCallbacks.ResultCallback fc = wifiFetchFileCompletion;
        wifiFetchFileCompletion = null;
        if (fc != null) {
            wifiIsReceivingFile = false;
            closeWifiFileStream();
            fc.onResult(BleResponse.failure(reason));
        }
    }

    // ── 内部：WIFI 文件列表处理 ──────────────────────────────────────────────

    private void handleWifiFileList(@Nullable byte[] data) {
        // List frames: status in byte 0, a 14-byte name in 1 to 14, a big-endian size in 15 to 18
        // and the type in 19. Any frame shorter than 20 bytes ends the list: status 1 is a
        // failure, anything else reports the count, for example three entries followed by a short
        // frame with status 0 give {total: 3}.
        BleCallbacks.StreamCallback streamCb = wifiFileListStream;
        Log.i(TAG, "[handleWifiFileList] dataLen=" + (data != null ? data.length : 0)
                + ", handler=" + (streamCb != null));
        if (streamCb == null || data == null) return;
        // An empty frame gives 0xFF, which is not 1, so it ends the list with success.
        int status = data.length > 0 ? (data[0] & 0xFF) : 0xFF;
        Log.i(TAG, "[handleWifiFileList] status=0x" + Integer.toHexString(status) + " dataLen=" + data.length);
        if (data.length < 20) {
            wifiFileListStream = null;
            int count = wifiFileListCount;
            wifiFileListCount = 0;
            if (status == 1) {
                Log.w(TAG, "[handleWifiFileList] device returned failure status");
                streamCb.onResult(BleResponse.failure("获取文件列表失败"), true);
            } else {
                Log.i(TAG, "[handleWifiFileList] list complete, total=" + count);
                Map<String, Object> d = new HashMap<>();
                d.put("total", count);
                streamCb.onResult(BleResponse.success(d), true);
            }
            return;
        }
        if (status == 0) {
            byte[] nb  = new byte[14];
            System.arraycopy(data, 1, nb, 0, 14);
            // Zero padding in the name field is removed because NUL is an ISO control character.
            String name = trimControlChars(new String(nb, StandardCharsets.UTF_8));
            // The four bytes are combined into an int, so the value is kept signed here, whereas
            // the BLE list masks it into a long.
            int fileSize = ((data[15] & 0xFF) << 24) | ((data[16] & 0xFF) << 16)
                    | ((data[17] & 0xFF) << 8) | (data[18] & 0xFF);
            int fileType = data[19] & 0xFF;
            wifiFileListCount++;
            Log.i(TAG, "[handleWifiFileList] file #" + wifiFileListCount
                    + " name=" + name + " size=" + fileSize + " type=" + fileType);
            Map<String, Object> d = new HashMap<>();
            d.put("file_name", name != null ? name : "");
            d.put("size", fileSize);
            d.put("type", fileType);
            // The Wi-Fi frame has no sync flag, so 0 is reported to keep the same keys as the BLE
            // list.
            d.put("sync_flag", 0);
            streamCb.onResult(BleResponse.success(d), false);
        } else {
            Log.w(TAG, "[handleWifiFileList] unexpected status=0x" + Integer.toHexString(status) + ", ignore");
        }
    }

    // ── 内部：WIFI 文件数据处理 ──────────────────────────────────────────────

    private void handleWifiFileData(@Nullable byte[] data) {
        // Frames under 6 bytes are control frames with the status in byte 0; anything longer is
        // audio. Status 0 needs exactly 5 bytes to announce the size, 1 means the device refused,
        // 2 means the file is complete; any other control frame is ignored.
        if (data == null || data.length == 0) return;
        if (data.length < 6) {
            int status = data[0] & 0xFF;
            if (status == 0x00 && data.length == 5) {
                int fileSize = ((data[1] & 0xFF) << 24) | ((data[2] & 0xFF) << 16)
                             | ((data[3] & 0xFF) << 8)  | (data[4] & 0xFF);
                // Masking gives the unsigned size: bytes 80 00 00 00 form a negative int, which
                // becomes 2147483648.
                wifiCurrentFileSize   = fileSize & 0xFFFFFFFFL;
                wifiFileReceivedBytes = 0;
                wifiIsReceivingFile   = true;
                openWifiFileStream();
                // A progress event at 0 is sent as soon as the size is known.
                if (onFileSyncProgress != null && wifiCurrentFileName != null) {
                    emitFileSyncProgress(wifiCurrentFileName, 0, wifiCurrentFileSize);
                }
            } else if (status == 0x01) {
                wifiIsReceivingFile = false;
                closeWifiFileStream();
                BleCallbacks.ResultCallback cb = wifiFetchFileCompletion;
                wifiFetchFileCompletion = null;
                if (cb != null) {
                    cb.onResult(BleResponse.failure("设备拒绝 WIFI 文件获取请求"));
                }
            } else if (status == 0x02) {
                wifiIsReceivingFile = false;
                String fileName = wifiCurrentFileName;
                String saveDir  = wifiSaveDir;
                closeWifiFileStream();
                wifiCurrentFileName = null;
                wifiCurrentFileSize = 0;
                BleCallbacks.ResultCallback cb = wifiFetchFileCompletion;
                wifiFetchFileCompletion = null;
                if (cb != null) {
                    try {
                        // Conversion runs on the delegate's calling thread, and the result is
                        // answered directly rather than posted to the main thread as the BLE path
                        // does.
                        String path = convertRawOpusToOgg(saveDir, fileName);
                        Map<String, Object> d = new HashMap<>();
                        d.put("file_name", fileName != null ? fileName : "");
                        d.put("file_path", path);
                        cb.onResult(BleResponse.success(d));
                    } catch (IOException e) {
                        cb.onResult(BleResponse.failure(e.getMessage() != null ? e.getMessage() : "Ogg 转换失败"));
                    }
                }
            }
        } else {
            // 二进制音频数据分片
            if (wifiIsReceivingFile) {
                try {
                    FileOutputStream fos = wifiFileStream;
                    if (fos != null) {
                        fos.write(data);
                        wifiFileReceivedBytes += data.length;
                        if (onFileSyncProgress != null && wifiCurrentFileName != null) {
                            emitFileSyncProgress(wifiCurrentFileName, wifiFileReceivedBytes, wifiCurrentFileSize);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "WIFI 写入文件失败", e);
                    closeWifiFileStream();
                    BleCallbacks.ResultCallback cb = wifiFetchFileCompletion;
                    wifiFetchFileCompletion = null;
                    wifiIsReceivingFile = false;
                    if (cb != null) {
                        cb.onResult(BleResponse.failure("写入本地文件失败: " + e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Any open stream is closed first. An old file at the target is deleted so the new transfer
     * starts from an empty file; if opening fails the stream stays null and later chunks are
     * dropped.
     */
    private void openWifiFileStream() {
        closeWifiFileStream();
        if (wifiSaveDir == null || wifiCurrentFileName == null) return;
        try {
            // OpusToOggConverter maps the device file name to the raw file's path inside the save
            // directory, the same path conversion reads later.
            File targetFile = OpusToOggConverter.resolveOpusFile(new File(wifiSaveDir), wifiCurrentFileName);
            if (targetFile.exists() && !targetFile.delete()) {
                Log.w(TAG, "无法删除旧文件: " + targetFile);
            }
            wifiFileStream = new FileOutputStream(targetFile, false);
        } catch (IOException e) {
            Log.e(TAG, "打开本地文件失败", e);
        }
    }

    /**
     * Close errors are ignored; the field is nulled so chunks arriving later find no stream.
     */
    private void closeWifiFileStream() {
        FileOutputStream fos = wifiFileStream;
        if (fos != null) {
            try { fos.close(); } catch (IOException ignored) {}
            wifiFileStream = null;
        }
    }

    /**
     * 将接收到的原始 opus 文件转封装为 {@code save_dir} 下的 .ogg 文件。
     *
     * @return OGG 文件绝对路径
     */
    private String convertRawOpusToOgg(@Nullable String saveDir, @Nullable String fileName, @Nullable File rawOpusFallback)
            throws IOException {
        // Every problem is raised as an IOException whose message the callers pass to the user as
        // the failure text.
        if (isEmpty(saveDir)) {
            throw new IOException("无法创建本地目录");
        }
        if (isEmpty(fileName)) {
            throw new IOException("接收到的文件数据为空");
        }
        File saveDirFile = new File(saveDir);
        // The fallback lets the realtime cache file, which sits outside saveDir, be converted;
        // otherwise the raw file is looked up inside saveDir.
        File rawOpusFile = rawOpusFallback;
        if (rawOpusFile == null) {
            rawOpusFile = OpusToOggConverter.resolveOpusFile(saveDirFile, fileName);
        }
        // A missing or zero-length raw file fails before conversion, which covers a transfer that
        // received no data. The raw file is not deleted here.
        if (!rawOpusFile.exists() || rawOpusFile.length() == 0) {
            throw new IOException("接收到的文件数据为空");
        }
        File oggFile = OpusToOggConverter.resolveOggFile(saveDirFile, fileName);
        OpusToOggConverter.convertOpusFileToOgg(rawOpusFile, oggFile);
        return oggFile.getAbsolutePath();
    }

    private String convertRawOpusToOgg(@Nullable String saveDir, @Nullable String fileName) throws IOException {
        return convertRawOpusToOgg(saveDir, fileName, null);
    }

    /**
     * "null" counts as empty because String.valueOf on a missing option produces that text.
     */
    private static boolean isEmpty(@Nullable String s) {
        return s == null || s.isEmpty() || "null".equals(s);
    }

    /**
     * Set by every stopRecord call and read once in handleStopRecord when the device confirms the
     * stop.
     */
    private boolean saveLocalFileOnStop = false;

    // ── 内部：BLE 文件流式写入 ──────────────────────────────────────────────

    private void openBleFileStream() {
        // Same pattern as openWifiFileStream, using the pending BLE name and directory; if opening
        // fails the stream stays null and chunks are dropped.
        closeBleFileStream();
        if (pendingFileSaveDir == null || pendingFileName == null) return;
        try {
            File targetFile = OpusToOggConverter.resolveOpusFile(new File(pendingFileSaveDir), pendingFileName);
            if (targetFile.exists() && !targetFile.delete()) {
                Log.w(TAG, "无法删除旧文件: " + targetFile);
            }
            bleFileStream = new FileOutputStream(targetFile, false);
        } catch (IOException e) {
            Log.e(TAG, "打开本地文件失败", e);
        }
    }

    private void closeBleFileStream() {
        FileOutputStream fos = bleFileStream;
        if (fos != null) {
            try { fos.close(); } catch (IOException ignored) {}
            bleFileStream = null;
        }
    }

    // ── 内部：实时音频流式存储 ──────────────────────────────────────────────

    private void openRealtimeAudioStream(String fileName) {
        // Needs wifiJoinContext for the cache directory; without it nothing is cached. The mkdirs
        // result is ignored, and a directory that cannot be made shows up as an IOException when
        // the stream opens.
        closeRealtimeAudioStream();
        if (fileName == null || wifiJoinContext == null) return;
        try {
            // 统一存放到 context.getCacheDir()，录音结束时按需转移
            File cacheDir = new File(wifiJoinContext.getCacheDir(), "realtime_cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File targetFile = OpusToOggConverter.resolveOpusFile(cacheDir, fileName);
            if (targetFile.exists() && !targetFile.delete()) {
                Log.w(TAG, "无法删除旧临时音频文件: " + targetFile);
            }
            realtimeAudioStream = new FileOutputStream(targetFile, false);
            // The name and flag are set only after the stream opened, so a failed open leaves
            // caching off.
            realtimeAudioFileName = fileName;
            isStoringRealtimeAudio = true;
            Log.i(TAG, "已开启实时音频流缓存 (Cache): " + targetFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "打开实时音频流缓存失败", e);
        }
    }

    private void closeRealtimeAudioStream() {
        // The flag is cleared before the stream is closed so onReceiveRealtimeData stops writing
        // first. The file name is nulled too, so a caller that needs it must read it before
        // calling, as handleStopRecord does.
        isStoringRealtimeAudio = false;
        FileOutputStream fos = realtimeAudioStream;
        if (fos != null) {
            try { fos.close(); } catch (IOException ignored) {}
            realtimeAudioStream = null;
        }
        realtimeAudioFileName = null;
    }

    // ── 内部：资源清理 ──────────────────────────────────────────────────────

    /** 清空所有 pending completion 与监听，显式关闭文件流。 */
    @Override
    public void teardown() {
        // The core's delegate is cleared only if it still points here, so tearing down an older
        // facade does not cut off a newer one.
        if (manager.getDelegate() == this) manager.setDelegate(null);
        // Pending callbacks are dropped without being answered; the BLE link itself is not
        // disconnected.
        scanCompletion = null;
        connectCompletion = null;
        disconnectCompletion = null;
        getSNCompletion = null;
        getCardInfoCompletion = null;
        getCardBindingInfoCompletion = null;
        startRecordCompletion = null;
        pauseRecordCompletion = null;
        resumeRecordCompletion = null;
        stopRecordCompletion = null;
        fetchFileCompletion = null;
        stopFetchFileCompletion = null;
        setNoiseReductionCompletion = null;
        setIndicatorLightCompletion = null;
        setUSBSupportCompletion = null;
        setDeviceTimeCompletion = null;
        formatDeviceCompletion = null;
        factoryResetCompletion = null;
        isReceivingFile = false;
        closeBleFileStream();
        closeRealtimeAudioStream();
        pendingFileName = null;
        pendingFileSaveDir = null;
        bleFileListStream = null;
        bleFileListCount = 0;
        openWifiCompletion = null;
        wifiFileListStream = null;
        wifiFetchFileCompletion = null;
        wifiStopFetchCompletion = null;
        wifiCloseCompletion = null;
        wifiIsReceivingFile = false;
        closeWifiFileStream();
        wifiCurrentFileName = null;
        wifiCurrentFileSize = 0;
        wifiSaveDir = null;
        wifiJoinContext = null;
        WifiFileTransfer.getInstance().setDelegate(null);
        WifiFileTransfer.getInstance().cancel();
        onStateChange = null;
        onCardInfoDidChange = null;
        onDisconnected = null;
        onRecordStateDidChange = null;
        onFileSyncProgress = null;
        peripherals.clear();
    }

    // ── 内部：推送通知给订阅者 ──────────────────────────────────────────────

    private void notifyCardInfoDidChange() {
        // Sends the whole status map, plus the MAC and name of the connected device when there is
        // one.
        if (onCardInfoDidChange == null || currentStatus == null) return;
        Map<String, Object> data = currentStatus.toMap();
        BleDevice d = manager.getConnectedDevice();
        if (d != null) {
            data.put("identifier", d.getMac());
            data.put("name", d.getName());
        }
        onCardInfoDidChange.onCardInfoDidChange(BleResponse.success(data));
    }

    private void notifyStateChange() {
        if (onStateChange == null) return;
        // Reads the platform adapter directly, where checkState asks the BLE library; isConnected
        // is true when the core reports a connected device.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean powerOn = adapter != null && adapter.isEnabled();
        Map<String, Object> map = new HashMap<>();
        map.put("powerOn",     powerOn);
        map.put("authorized",  powerOn);
        map.put("isConnected", manager.getConnectedDevice() != null);
        map.put("state",       powerOn ? 4 : 0);
        onStateChange.onStateChange(BleResponse.success(map));
    }

    private void notifyRecordStateDidChange(int state, @Nullable String fileName) {
        if (onRecordStateDidChange == null) return;
        Map<String, Object> map = new HashMap<>();
        map.put("status",    state);
        map.put("file_name", fileName != null ? fileName : "");
        onRecordStateDidChange.onRecordStateDidChange(BleResponse.success(map));
    }

    /**
     * The sample is recorded on the calling thread and the speed and remaining time are computed
     * there; only delivery is posted. The listener is checked again on the main thread because
     * teardown may clear it in between.
     */
    private void emitFileSyncProgress(@Nullable String fileName, long current, long total) {
        if (onFileSyncProgress == null || fileName == null) return;
        speedCalculator.addSample(current);
        double speed = speedCalculator.getSpeed();
        long estimatedSeconds = speedCalculator.getRemainingTime(total, current);
        mainHandler.post(() -> {
            if (onFileSyncProgress != null) onFileSyncProgress.onProgress(fileName, current, total, speed, estimatedSeconds);
        });
    }

    // ── BleManagerCore.Delegate ──────────────────────────────────────────────

    @Override
    public void onDeviceDiscovered(@Nullable BleDevice device, @Nullable String localName) {
        // Only devices whose advert carries manufacturer data for company ID 0x8A31 with at least
        // 6 bytes are kept; all others are ignored. A device passing the filter is cached even
        // when no scan callback is set.
        if (device == null) return;
        byte[] manufacturerData = getManufacturerData(device.getScanRecord(), 0x8A31);
        if (manufacturerData == null || manufacturerData.length < 6) return;
        String mac = device.getMac();
        if (mac == null || mac.isEmpty()) return;
        peripherals.put(mac, device);
        if (scanCompletion != null) {
            Map<String, Object> d = new HashMap<>();
            d.put("name",       localName != null ? localName : "Unknown Device");
            d.put("identifier", mac);
            d.put("rssi",       device.getRssi());
            // The first 6 data bytes are shown as colon-separated upper-case hex, each byte
            // printed as its unsigned value, for example AB:01:...; any further bytes are read as
            // a trimmed UTF-8 serial under "sn".
            String macStr = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                    manufacturerData[0], manufacturerData[1], manufacturerData[2],
                    manufacturerData[3], manufacturerData[4], manufacturerData[5]);
            d.put("mac", macStr);
            if (manufacturerData.length > 6) {
                String sn = new String(manufacturerData, 6, manufacturerData.length - 6,
                        StandardCharsets.UTF_8).trim();
                d.put("sn", sn);
            }
            Log.i(TAG, "发现目标卡片: " + localName + ", MAC: " + macStr
                    + (d.containsKey("sn") ? ", SN: " + d.get("sn") : ""));
            scanCompletion.onResult(BleResponse.success(d), false);
        }
    }

    @Override
    public void onDeviceConnected(@NonNull BleDevice device) {
        // Status from an earlier connection is dropped so its Wi-Fi config and recording state are
        // not reused; a new getCardInfo rebuilds it.
        currentStatus = null;
        // 连接成功后发送 0x18 [0x00]
        manager.sendCommand(BleCmd.SET_PHONE_TYPE, new byte[]{0x00});
        if (connectCompletion != null) {
            // The caller gets success with the message and an empty data map.
            connectCompletion.onResult(BleResponse.of(true, "连接成功", new HashMap<>()));
            connectCompletion = null;
        }
        notifyStateChange();
    }

    @Override
    public void onDeviceConnectFailed(@NonNull BleDevice device, @Nullable String message) {
        // The core's message is passed on, or a default when it gives none.
        if (connectCompletion != null) {
            connectCompletion.onResult(BleResponse.failure(message != null ? message : "连接失败"));
            connectCompletion = null;
        }
    }

    @Override
    public void onDeviceDisconnected(@Nullable BleDevice device, @Nullable String reason) {
        // Order on disconnect: answer a pending disconnect, notify the listener, fail a streaming
        // BLE fetch by posting, then fail the queued requests directly. Bind, settings, format,
        // reset and stop-fetch callbacks are not touched here.
        if (disconnectCompletion != null) {
            disconnectCompletion.onResult(BleResponse.success());
            disconnectCompletion = null;
        }
        if (onDisconnected != null) onDisconnected.onDisconnected();
        // Only a fetch that is already streaming is failed here; its stream is closed first.
        if (isReceivingFile) {
            isReceivingFile = false;
            closeBleFileStream();
            BleCallbacks.ResultCallback fc = fetchFileCompletion;
            fetchFileCompletion = null;
            if (fc != null) mainHandler.post(() -> fc.onResult(BleResponse.failure("蓝牙连接已断开")));
        }
        // Requests still waiting for a reply fail, so their busy checks do not refuse later ones.
        BleCallbacks.ResultCallback[] pending = {getSNCompletion, getCardInfoCompletion,
                getCardBindingInfoCompletion, startRecordCompletion, pauseRecordCompletion, resumeRecordCompletion,
                stopRecordCompletion};
        getSNCompletion = getCardInfoCompletion = getCardBindingInfoCompletion = startRecordCompletion = null;
        pauseRecordCompletion = resumeRecordCompletion = stopRecordCompletion = null;
        for (BleCallbacks.ResultCallback cb : pending) {
            if (cb != null) cb.onResult(BleResponse.failure("蓝牙连接已断开"));
        }
        // Cleared after the callbacks so none of them sees a half-reset status.
        currentStatus = null;
    }

    @Override
    public void onReceiveOfflineData(@Nullable byte[] data) {
        // Chunks are appended in arrival order to the open raw file, with a progress event after
        // each one; nothing is written while no fetch is streaming.
        if (!isReceivingFile || data == null || data.length == 0) return;
        try {
            FileOutputStream fos = bleFileStream;
            if (fos != null) {
                fos.write(data);
                bleFileReceivedBytes += data.length;
                if (onFileSyncProgress != null && pendingFileName != null) {
                    emitFileSyncProgress(pendingFileName, bleFileReceivedBytes, pendingFileTotalBytes);
                }
            }
        } catch (IOException e) {
            // On a write error the stream is closed and receiving stops, so later chunks are
            // dropped; the fetch fails through a post to the main thread.
            Log.e(TAG, "BLE 写入文件失败", e);
            closeBleFileStream();
            isReceivingFile = false;
            BleCallbacks.ResultCallback fc = fetchFileCompletion;
            fetchFileCompletion = null;
            if (fc != null) {
                mainHandler.post(() -> fc.onResult(BleResponse.failure("写入本地文件失败: " + e.getMessage())));
            }
        }
    }

    @Override
    public void onReceiveRealtimeData(@Nullable byte[] data) {
        // 1. 本地语音实时流缓存 (Cache)
        if (isStoringRealtimeAudio && realtimeAudioStream != null && data != null) {
            try {
                // A write error closes the cache, so the rest of that recording is not cached,
                // while dispatching below goes on.
                realtimeAudioStream.write(data);
            } catch (IOException e) {
                Log.e(TAG, "实时音频流写入失败", e);
                closeRealtimeAudioStream();
            }
        }

        // 2. 数据分发到监听客户端
        ZOVBleRealTimeDataTransfer.getInstance().dispatch(data);
    }

    @Override
    public void onReceiveCommand(byte cmd, @Nullable byte[] payload) {
        // Each reply or notification byte goes to one handler; unknown codes are ignored.
        // NOTIFY_CARD_CHANGE is handled only with at least 12 bytes, although handleCardChange
        // reads bytes 0 to 10.
        switch (cmd) {
            case BleCmd.NOTIFY_SPEAK_START: didReceiveNotifyCardSpeakStartEvent(payload); break;
            case BleCmd.NOTIFY_SPEAK_END: didReceiveNotifyCardSpeakEndEvent(payload);   break;
            case BleCmd.WIFI_TRANSFER_SWITCH: handleWifiTransferSwitch(payload); break;
            case BleCmd.NOTIFY_WIFI_INFO: handleNotifyWifiInfo(payload); break;
            case BleCmd.GET_SN: handleGetSN(payload); break;
            case BleCmd.GET_INFO: handleGetInfo(payload); break;
            case BleCmd.GET_BIND_INFO: handleGetBindInfo(payload); break;
            case BleCmd.NOTIFY_CARD_CHANGE: if (payload != null && payload.length >= 12) handleCardChange(payload); break;
            case BleCmd.GET_RECORD_INFO: handleGetRecordInfo(payload); break;
            case BleCmd.START_RECORD: handleStartRecord(payload); break;
            case BleCmd.STOP_RECORD: handleStopRecord(payload); break;
            case BleCmd.BIND_CARD: handleBindUnbindResponse(payload); break;
            case BleCmd.GET_FILE_DATA: handleGetFileData(payload); break;
            case BleCmd.GET_FILE_LIST: handleBleFileList(payload); break;
            case BleCmd.STOP_GET_FILE: handleStopGetFile(payload); break;
            case BleCmd.SET_NOISE_REDUCTION: handleSetNoiseReduction(payload); break;
            case BleCmd.SET_INDICATOR_LIGHT: handleSetIndicatorLight(payload); break;
            case BleCmd.SET_USB_SUPPORT: handleSetUSBSupport(payload); break;
            case BleCmd.SET_TIME: handleSetDeviceTime(payload); break;
            case BleCmd.FORMAT_DEVICE: handleFormatDevice(payload); break;
            case BleCmd.FACTORY_RESET: handleFactoryReset(payload); break;
            case BleCmd.PAUSE_RECORD: handlePauseRecord(payload); break;
            case BleCmd.RESUME_RECORD: handleResumeRecord(payload); break;
            default: break;
        }
    }

    // ── 内部：解析通知处理 ───────────────────────────────────────────────────

    /**
     * 0x1B 回调：判断设备是否接受 WIFI 传输，成功后触发 joinDeviceWifi。
     */
    private void handleWifiTransferSwitch(@Nullable byte[] payload) {
        // A missing payload reads as 0xFF and counts as a refusal. The reply to the close command
        // 0x00 also arrives here; with status 0 and no open pending it is ignored.
        int status = (payload != null && payload.length > 0) ? (payload[0] & 0xFF) : 0xFF;
        Log.i(TAG, "[handleWifiTransferSwitch] 0x1B response status=0x" + Integer.toHexString(status));
        BleCallbacks.ResultCallback cb = openWifiCompletion;
        if (status != 0x00) {
            openWifiCompletion = null;
            Log.w(TAG, "[handleWifiTransferSwitch] device rejected WIFI transfer");
            if (cb != null) cb.onResult(BleResponse.failure("设备拒绝打开 WIFI 快传"));
            return;
        }
        if (cb == null) {
            Log.d(TAG, "[handleWifiTransferSwitch] openWifiCompletion is null, ignore");
            return;
        }
        // If the card's Wi-Fi notification has not arrived yet, the join is retried once after
        // 1000 ms; tryJoinWifiAfterOpen then fails the open if the config is still missing.
        if (currentStatus != null && currentStatus.wifiConfig != null) {
            Log.i(TAG, "[handleWifiTransferSwitch] wifiConfig ready, proceed to join WIFI");
            tryJoinWifiAfterOpen();
        } else {
            Log.i(TAG, "[handleWifiTransferSwitch] wifiConfig not ready yet, delay 1000ms to retry");
            mainHandler.postDelayed(this::tryJoinWifiAfterOpen, 1000);
        }
    }

    private void tryJoinWifiAfterOpen() {
        Log.i(TAG, "[tryJoinWifiAfterOpen] called, isWifiJoining=" + isWifiJoining);
        // Each failed check below takes the pending open callback, nulls it and fails it, so the
        // caller hears exactly once.
        if (isWifiJoining) {
            Log.i(TAG, "[tryJoinWifiAfterOpen] already joining, skip");
            return;
        }
        if (openWifiCompletion == null) {
            Log.d(TAG, "[tryJoinWifiAfterOpen] openWifiCompletion is null, abort");
            return;
        }
        CardWifiConfig cfg = (currentStatus != null) ? currentStatus.wifiConfig : null;
        if (cfg == null || isEmpty(cfg.ssid) || isEmpty(cfg.ns)) {
            BleCallbacks.ResultCallback fc = openWifiCompletion;
            openWifiCompletion = null;
            Log.w(TAG, "[tryJoinWifiAfterOpen] failed: cfg=" + cfg);
            if (fc != null) fc.onResult(BleResponse.failure("未获取到卡片 WIFI 信息，请重试"));
            return;
        }
        Context ctx = wifiJoinContext;
        if (ctx == null) {
            BleCallbacks.ResultCallback fc = openWifiCompletion;
            openWifiCompletion = null;
            Log.e(TAG, "[tryJoinWifiAfterOpen] failed: wifiJoinContext is null");
            if (fc != null) fc.onResult(BleResponse.failure("WIFI 连接上下文丢失，请重试"));
            return;
        }
        // An Activity is required; an application context fails here.
        if (!(ctx instanceof Activity)) {
            BleCallbacks.ResultCallback fc = openWifiCompletion;
            openWifiCompletion = null;
            Log.e(TAG, "[tryJoinWifiAfterOpen] failed: wifiJoinContext is not Activity, actual=" + ctx.getClass().getName());
            if (fc != null) fc.onResult(BleResponse.failure("WIFI 连接上下文无效，请返回页面后重试"));
            return;
        }
        Log.i(TAG, "[tryJoinWifiAfterOpen] joining WIFI ssid=" + cfg.ssid + ", ctx=" + ctx.getClass().getName());
        // Set before joining so the delayed retry cannot start a second join; wifiDelegate clears
        // it when the join ends.
        isWifiJoining = true;
        WifiFileTransfer.getInstance().joinDeviceWifi(ctx, cfg.ssid, cfg.ns);
    }

    private void handleGetSN(@Nullable byte[] payload) {
        // The whole payload is read as UTF-8 and trimmed; no payload gives an empty serial.
        byte[] data = (payload != null) ? payload : new byte[0];
        String sn = new String(data, StandardCharsets.UTF_8).trim();
        if (getSNCompletion != null) {
            Map<String, Object> m = new HashMap<>();
            m.put("result", sn);
            getSNCompletion.onResult(BleResponse.success(m));
            getSNCompletion = null;
        }
        // The serial is stored before the card-info map is built, so the map sent to getCardInfo's
        // caller includes it, nested under "result".
        if (currentStatus != null) currentStatus.sn = sn;
        if (getCardInfoCompletion != null && currentStatus != null) {
            Map<String, Object> d = currentStatus.toMap();
            BleDevice dev = manager.getConnectedDevice();
            if (dev != null) { d.put("identifier", dev.getMac()); d.put("name", dev.getName()); }
            Map<String, Object> outer = new HashMap<>();
            outer.put("result", d);
            getCardInfoCompletion.onResult(BleResponse.success(outer));
            getCardInfoCompletion = null;
        }
        // Listeners get the update even when no request asked for it.
        notifyCardInfoDidChange();
    }

    private void handleGetInfo(@Nullable byte[] payload) {
        // A reply that cannot be parsed fails a waiting getCardInfo; a good one replaces
        // currentStatus even with no request waiting and continues the chain by asking for the
        // binding.
        DeviceStatus status = DeviceStatus.parse(payload);
        if (status == null) {
            if (getCardInfoCompletion != null) {
                getCardInfoCompletion.onResult(BleResponse.failure("设备状态数据解析失败"));
                getCardInfoCompletion = null;
            }
            return;
        }
        currentStatus = status;
        manager.sendCommand(BleCmd.GET_BIND_INFO, null);
    }


    private void handleGetBindInfo(@Nullable byte[] payload) {
        // The binder ID is the first 16 bytes, trimmed of control characters, so "abc" followed by
        // 13 zero bytes gives "abc"; a shorter payload gives "".
        String binderID = "";
        if (payload != null && payload.length >= 16) {
            byte[] data = new byte[16];
            System.arraycopy(payload, 0, data, 0, 16);
            binderID = trimControlChars(new String(data, StandardCharsets.UTF_8));
        }
        if (currentStatus != null) currentStatus.binderID = binderID;
        if (getCardBindingInfoCompletion != null) {
            Map<String, Object> d = new HashMap<>();
            d.put("binder", binderID != null ? binderID : "");
            getCardBindingInfoCompletion.onResult(BleResponse.success(d));
            getCardBindingInfoCompletion = null;
        } else {
            // With no binding query waiting, the reply is part of the card-info chain, so the
            // serial is requested next; an unsolicited reply also takes this path.
            manager.sendCommand(BleCmd.GET_SN, null);
        }
    }

    private void handleNotifyWifiInfo(@Nullable byte[] payload) {
        // Dropped while currentStatus is null, for example before the first GET_INFO reply; a
        // payload that parses to null replaces any earlier config.
        CardWifiConfig config = CardWifiConfig.parse(payload);
        Log.i(TAG, "[handleNotifyWifiInfo] 0x1F received ssid=" + (config != null ? config.ssid : "null"));
        if (currentStatus != null) currentStatus.wifiConfig = config;
    }

    private void didReceiveNotifyCardSpeakStartEvent(@Nullable byte[] payload) {
        // The card's speak events only change the recording state and push the status; they answer
        // no request.
        if (currentStatus == null) return;
        currentStatus.recordingState = DeviceStatus.RecordingState.SPEAKING;
        notifyCardInfoDidChange();
    }

    private void didReceiveNotifyCardSpeakEndEvent(@Nullable byte[] payload) {
        if (currentStatus == null) return;
        currentStatus.recordingState = DeviceStatus.RecordingState.IDLE;
        notifyCardInfoDidChange();
    }

    private void handleCardChange(@Nullable byte[] payload) {
        if (currentStatus == null) return;
        // Byte layout of the change notification: 0 charging, 1 battery percent, 2 USB support, 3
        // mode, 4 auto power-off time, 5 noise level, 6 voice-activated recording, 7 light, 8
        // segmentation time, 9 backlight, 10 USB status. Each is read unsigned before conversion.
        currentStatus.chargingState           = DeviceStatus.ChargingState.from(payload[0] & 0xFF);
        currentStatus.batteryPercent          = payload[1] & 0xFF;
        currentStatus.usbSupport              = DeviceStatus.SwitchStatus.from(payload[2] & 0xFF);
        currentStatus.currentMode                   = DeviceStatus.DeviceMode.from(payload[3] & 0xFF);
        currentStatus.autoPowerOffTime        = payload[4] & 0xFF;
        currentStatus.noiseReductionLevel     = payload[5] & 0xFF;
        currentStatus.voiceActivatedRecording = DeviceStatus.TriStateStatus.from(payload[6] & 0xFF);
        currentStatus.lightStatus             = DeviceStatus.TriStateStatus.from(payload[7] & 0xFF);
        currentStatus.segmentationTime        = DeviceStatus.SegmentationTime.from(payload[8] & 0xFF);

        currentStatus.backlightStatus         = DeviceStatus.TriStateStatus.from(payload[9] & 0xFF);
        currentStatus.usbStatus               = DeviceStatus.USBStatus.from(payload[10] & 0xFF);
        notifyCardInfoDidChange();
    }

    private void handleGetRecordInfo(@Nullable byte[] payload) {
        // Record-info replies with state 1 or fewer than 20 bytes are ignored; otherwise the state
        // byte is converted and pushed to listeners.
        if (payload == null || payload.length < 1) return;
        int recordState = payload[0] & 0xFF;
        if (recordState == 1 || payload.length < 20) return;
        if (currentStatus != null) {
            currentStatus.recordingState = DeviceStatus.RecordingState.from(recordState);
            notifyCardInfoDidChange();
        }
    }

    private void handleStartRecord(@Nullable byte[] payload) {
        // A non-zero first byte fails a waiting start with that code in the message; success
        // carries the new file name in the rest of the payload.
        if (payload == null || payload.length < 1) return;
        int recordState = payload[0] & 0xFF;

        if (recordState != 0) {
            if (startRecordCompletion != null) {
                startRecordCompletion.onResult(BleResponse.failure(
                        String.format("录音失败: %d", recordState)));
                startRecordCompletion = null;
            }
            return;
        }

        // A 1-byte payload yields an empty name, which also keeps the realtime cache closed.
        byte[] fileNameBytes = new byte[payload.length - 1];
        System.arraycopy(payload, 1, fileNameBytes, 0, payload.length - 1);
        String fileName = trimControlChars(new String(fileNameBytes, StandardCharsets.UTF_8));

        // Only a start requested through startRecord can open the cache; a start made on the card
        // itself just notifies the record-state listener. Either way the local state becomes
        // RECORDING.
        if (startRecordCompletion != null) {
            Map<String, Object> d = new HashMap<>();
            d.put("file_name", fileName != null ? fileName : "");
            
            // 请求携带了 save_dir 时，开启实时流存储 (Cache Dir)
            if (!isEmpty(realtimeAudioSaveDir) && !isEmpty(fileName)) {
                openRealtimeAudioStream(fileName);
            }
            
            startRecordCompletion.onResult(BleResponse.success(d));
            startRecordCompletion = null;
        } else {
            notifyRecordStateDidChange(DeviceStatus.RecordingState.RECORDING.value, fileName);
        }
         
        // 本地同步更新录音状态
        if (currentStatus != null) {
            currentStatus.recordingState = DeviceStatus.RecordingState.RECORDING;
            notifyCardInfoDidChange();
        }
    }

    private void handleStopRecord(@Nullable byte[] payload) {
        // Success needs state 0 and at least 21 bytes: name in bytes 1 to 14, size as big-endian
        // unsigned in 15 to 18. Shorter or non-zero replies fail a waiting stop and change nothing
        // else.
        if (payload == null || payload.length < 1) return;
        int stopState = payload[0] & 0xFF;
        if (payload.length >= 21 && stopState == 0) {
            if (currentStatus != null) {
                currentStatus.recordingState = DeviceStatus.RecordingState.IDLE;
                notifyCardInfoDidChange();
            }
            byte[] nameBytes = new byte[14];
            System.arraycopy(payload, 1, nameBytes, 0, 14);
            String fileName = trimControlChars(new String(nameBytes, StandardCharsets.UTF_8));
            if (stopRecordCompletion != null) {
                Map<String, Object> d = new HashMap<>();
                d.put("file_name", fileName != null ? fileName : "");
                if (payload.length >= 19) {
                    long fileSize = ((payload[15] & 0xFFL) << 24) | ((payload[16] & 0xFFL) << 16)
                            | ((payload[17] & 0xFFL) << 8) | (payload[18] & 0xFFL);
                    d.put("size", fileSize);
                }
                // The cached name and directory are copied before closeRealtimeAudioStream, which
                // nulls the name.
                boolean saveLocal = saveLocalFileOnStop;
                String cachedFileName = realtimeAudioFileName;
                String cachedSaveDir = realtimeAudioSaveDir;
                
                closeRealtimeAudioStream(); // 关闭流并置空
                
                // 需要本地落盘且传入了 save_dir 时，把 Cache 的数据转移并转码为 OGG
                if (saveLocal && !isEmpty(cachedFileName) && !isEmpty(cachedSaveDir)) {
                    try {
                        // 获取录音时的 Opus 文件 (在 Cache 目录下)
                        File cacheDir = new File(wifiJoinContext.getCacheDir(), "realtime_cache");
                        File opusFile = OpusToOggConverter.resolveOpusFile(cacheDir, cachedFileName);
                        if (opusFile.exists()) {
                            String finalPath = convertRawOpusToOgg(cachedSaveDir, cachedFileName, opusFile);
                            d.put("file_path", finalPath);
                            Log.i(TAG, "实时流已从 Cache 转换为正式文件: " + finalPath);
                            // 转换完成后删除 Cache 中的临时 raw 数据
                            opusFile.delete();
                        }
                    } catch (IOException e) {
                        // On a conversion error the caller still gets success, but without
                        // file_path, and the cached raw file stays.
                        Log.e(TAG, "实时流转换 OGG 失败", e);
                    }
                } else if (!isEmpty(cachedFileName)) {
                    // 不保存到本地，清理 Cache 目录
                    File cacheDir = new File(wifiJoinContext.getCacheDir(), "realtime_cache");
                    // When saving is off, the cached raw file is deleted.
                    File opusFile = OpusToOggConverter.resolveOpusFile(cacheDir, cachedFileName);
                    if (opusFile.exists()) opusFile.delete();
                }
                
                // The caller gets file_name, the size, and file_path when conversion succeeded.
                stopRecordCompletion.onResult(BleResponse.success(d));
                stopRecordCompletion = null;
            } else {
                // Stopped on the card itself: caching for this recording ends here too.
                closeRealtimeAudioStream();
                notifyRecordStateDidChange(DeviceStatus.RecordingState.IDLE.value, fileName);
            }
        } else {
            if (stopRecordCompletion != null) {
                stopRecordCompletion.onResult(BleResponse.failure("停止录音失败，请重试"));
                stopRecordCompletion = null;
            }
        }
    }

    private void handleBindUnbindResponse(@Nullable byte[] payload) {
        // A missing status reads as 0xFF, which fails. The callback is cleared before answering,
        // and a reply with nothing waiting, such as one for unbindCard, does nothing.
        int status = (payload != null && payload.length > 0) ? (payload[0] & 0xFF) : 0xFF;
        BleCallbacks.ResultCallback cb = bindUnbindCompletion;
        bindUnbindCompletion = null;
        if (cb != null) {
            if (status != 0x00) cb.onResult(BleResponse.failure("设备拒绝操作或操作失败"));
            else cb.onResult(BleResponse.success());
        }
    }

    /**
     * This and the five handlers below share one pattern: take and clear the stored callback, then
     * answer success on status 0 and failure otherwise, a missing payload counting as 0xFF.
     */
    private void handleSetNoiseReduction(@Nullable byte[] payload) {
        int status = (payload != null && payload.length > 0) ? (payload[0] & 0xFF) : 0xFF;
        BleCallbacks.ResultCallback cb = setNoiseReductionCompletion;
        setNoiseReductionCompletion = null;
        if (cb == null) return;
        if (status != 0x00) cb.onResult(BleResponse.failure("设备拒绝设置降噪等级"));
        else cb.onResult(BleResponse.success());
    }

    private void handleSetIndicatorLight(@Nullable byte[] payload) {
        int status = (payload != null && payload.length > 0) ? (payload[0] & 0xFF) : 0xFF;
        BleCallbacks.ResultCallback cb = setIndicatorLightCompletion;
        setIndicatorLightCompletion = null;
        if (cb == null) return;
        if (status != 0x00) cb.onResult(BleResponse.failure("设备拒绝设置指示灯状态"));
        else cb.onResult(BleResponse.success());
    }

    private void handleSetUSBSupport(@Nullable byte[] payload) {
        int status = (payload != null && payload.length > 0) ? (payload[0] & 0xFF) : 0xFF;
        BleCallbacks.ResultCallback cb = setUSBSupportCompletion;
        setUSBSupportCompletion = null;
        if (cb == null) return;
        if (status != 0x00) cb.onResult(BleResponse.failure("设备拒绝设置 USB 拷贝"));
        else cb.onResult(BleResponse.success());
    }

    private void handleSetDeviceTime(@Nullable byte[] payload) {
        int status = (payload != null && payload.length > 0) ? (payload[0] & 0xFF) : 0xFF;
        BleCallbacks.ResultCallback cb = setDeviceTimeCompletion;
        setDeviceTimeCompletion = null;
        if (cb == null) return;
        if (status != 0x00) cb.onResult(BleResponse.failure("设备拒绝设置时间"));
        else cb.onResult(BleResponse.success());
    }

    private void handleFormatDevice(@Nullable byte[] payload) {
        int status = (payload != null && payload.length > 0) ? (payload[0] & 0xFF) : 0xFF;
        BleCallbacks.ResultCallback cb = formatDeviceCompletion;
        formatDeviceCompletion = null;
        if (cb == null) return;
        if (status != 0x00) cb.onResult(BleResponse.failure("设备拒绝格式化"));
        else cb.onResult(BleResponse.success());
    }

    private void handleFactoryReset(@Nullable byte[] payload) {
        int status = (payload != null && payload.length > 0) ? (payload[0] & 0xFF) : 0xFF;
        BleCallbacks.ResultCallback cb = factoryResetCompletion;
        factoryResetCompletion = null;
        if (cb == null) return;
        if (status != 0x00) cb.onResult(BleResponse.failure("设备拒绝恢复出厂设置"));
        else cb.onResult(BleResponse.success());
    }

    private void handlePauseRecord(@Nullable byte[] payload) {
        // A failed pause fails only the waiting callback. On success the state becomes PAUSED; the
        // file name, up to 14 bytes after the status, is only used for the listener when the pause
        // came from the card.
        if (payload == null || payload.length < 1) return;
        int status = payload[0] & 0xFF;
        if (status != 0x00) {
            if (pauseRecordCompletion != null) {
                pauseRecordCompletion.onResult(BleResponse.failure("暂停录音失败"));
                pauseRecordCompletion = null;
            }
            return;
        }
        if (currentStatus != null) {
            currentStatus.recordingState = DeviceStatus.RecordingState.PAUSED;
            notifyCardInfoDidChange();
        }
        String fileName = "";
        if (payload.length > 1) {
            int len = Math.min(14, payload.length - 1);
            byte[] nb = new byte[len];
            System.arraycopy(payload, 1, nb, 0, len);
            fileName = trimControlChars(new String(nb, StandardCharsets.UTF_8));
        }
        if (pauseRecordCompletion != null) {
            pauseRecordCompletion.onResult(BleResponse.success());
            pauseRecordCompletion = null;
        } else {
            notifyRecordStateDidChange(DeviceStatus.RecordingState.PAUSED.value, fileName);
        }
    }

    private void handleResumeRecord(@Nullable byte[] payload) {
        // Same layout as the pause reply, but the caller also receives the file name, and the
        // state returns to RECORDING.
        if (payload == null || payload.length < 1) return;
        int status = payload[0] & 0xFF;
        if (status != 0x00) {
            if (resumeRecordCompletion != null) {
                resumeRecordCompletion.onResult(BleResponse.failure("恢复录音失败"));
                resumeRecordCompletion = null;
            }
            return;
        }
        if (currentStatus != null) {
            currentStatus.recordingState = DeviceStatus.RecordingState.RECORDING;
            notifyCardInfoDidChange();
        }
        String fileName = "";
        if (payload.length > 1) {
            int len = Math.min(14, payload.length - 1);
            byte[] nb = new byte[len];
            System.arraycopy(payload, 1, nb, 0, len);
            fileName = trimControlChars(new String(nb, StandardCharsets.UTF_8));
        }
        if (resumeRecordCompletion != null) {
            Map<String, Object> d = new HashMap<>();
            d.put("file_name", fileName != null ? fileName : "");
            resumeRecordCompletion.onResult(BleResponse.success(d));
            resumeRecordCompletion = null;
        } else {
            notifyRecordStateDidChange(DeviceStatus.RecordingState.RECORDING.value, fileName);
        }
    }

    private void handleGetFileData(@Nullable byte[] payload) {
        // Status 0 with at least 5 bytes announces the size, opens the raw file and starts
        // progress; 1 is a refusal; 2 ends the file and converts it. Other statuses are ignored,
        // and callbacks are posted to the main thread.
        if (payload == null || payload.length < 1) return;
        int status = payload[0] & 0xFF;
        switch (status) {
            case 0x00:
                if (payload.length >= 5) {
                    // Big-endian unsigned size: bytes 00 00 10 00 give 4096.
                    pendingFileTotalBytes = (ByteBuffer.wrap(payload, 1, 4)
                            .order(ByteOrder.BIG_ENDIAN).getInt()) & 0xFFFFFFFFL;
                    isReceivingFile = true;
                    bleFileReceivedBytes = 0;
                    openBleFileStream();
                    if (onFileSyncProgress != null && pendingFileName != null)
                        emitFileSyncProgress(pendingFileName, 0, pendingFileTotalBytes);
                }
                break;
            case 0x01:
                isReceivingFile = false;
                closeBleFileStream();
                pendingFileName = null;
                BleCallbacks.ResultCallback cb = fetchFileCompletion;
                fetchFileCompletion = null;
                if (cb != null) mainHandler.post(() -> cb.onResult(BleResponse.failure("设备拒绝文件获取请求")));
                break;
            case 0x02:
                isReceivingFile = false;
                String fileName = pendingFileName;
                String fileSaveDir = pendingFileSaveDir;
                closeBleFileStream();
                pendingFileName = null;
                pendingFileSaveDir = null;
                BleCallbacks.ResultCallback cbDone = fetchFileCompletion;
                fetchFileCompletion = null;
                if (cbDone != null) {
                    if (fileSaveDir != null && fileName != null) {
                        File rawOpusFile = OpusToOggConverter.resolveOpusFile(new File(fileSaveDir), fileName);
                        // Logs the announced size, the bytes counted and the file's length, or -1
                        // when it is missing.
                        Log.i(TAG, "[BLE文件传输] 完成, 设备声明大小=" + pendingFileTotalBytes
                                + ", 实际接收=" + bleFileReceivedBytes
                                + ", 原始文件大小=" + (rawOpusFile.exists() ? rawOpusFile.length() : -1));
                    }
                    // Counters are reset after the log that reads them.
                    pendingFileTotalBytes = 0;
                    bleFileReceivedBytes = 0;
                    try {
                        // Conversion runs on the calling thread; only the answer is posted.
                        String outPath = convertRawOpusToOgg(fileSaveDir, fileName);
                        Map<String, Object> d = new HashMap<>();
                        d.put("file_name", fileName != null ? fileName : "");
                        d.put("file_path", outPath);
                        mainHandler.post(() -> cbDone.onResult(BleResponse.success(d)));
                    } catch (IOException e) {
                        String msg = e.getMessage() != null ? e.getMessage() : "Ogg 转换失败";
                        mainHandler.post(() -> cbDone.onResult(BleResponse.failure(msg)));
                    }
                }
                break;
        }
    }

    private void handleBleFileList(@Nullable byte[] payload) {
        // Same framing as the Wi-Fi list, but the size is masked into an unsigned long and byte
        // 20, when present, gives sync_flag. Full-length frames with a non-zero status are
        // ignored.
        BleCallbacks.StreamCallback cb = bleFileListStream;
        if (cb == null || payload == null) return;
        int status = payload.length > 0 ? (payload[0] & 0xFF) : 0xFF;
        if (payload.length < 20) {
            bleFileListStream = null;
            int count = bleFileListCount;
            bleFileListCount = 0;
            if (status == 0x01) {
                cb.onResult(BleResponse.failure("获取文件列表失败"), true);
            } else {
                Map<String, Object> d = new HashMap<>();
                d.put("total", count);
                cb.onResult(BleResponse.success(d), true);
            }
            return;
        }
        if (status == 0x00) {
            byte[] nb = new byte[14];
            System.arraycopy(payload, 1, nb, 0, 14);
            String name = trimControlChars(new String(nb, StandardCharsets.UTF_8));
            long size = ByteBuffer.wrap(payload, 15, 4).order(ByteOrder.BIG_ENDIAN).getInt()
                    & 0xFFFFFFFFL;
            int fileType = payload[19] & 0xFF;
            int syncFlag = payload.length > 20 ? (payload[20] & 0xFF) : 0;
            bleFileListCount++;
            Map<String, Object> d = new HashMap<>();
            d.put("file_name", name != null ? name : "");
            d.put("size", size);
            d.put("type", fileType);
            d.put("sync_flag", syncFlag);
            cb.onResult(BleResponse.success(d), false);
        }
    }

    private void handleStopGetFile(@Nullable byte[] payload) {
        // Local fetch state is reset even when no stop request waits; pendingFileSaveDir is left
        // unchanged.
        isReceivingFile = false;
        pendingFileName = null;
        BleCallbacks.ResultCallback cb = stopFetchFileCompletion;
        stopFetchFileCompletion = null;
        if (cb == null) return;
        int status = (payload != null && payload.length > 0) ? (payload[0] & 0xFF) : 0xFF;
        if (status == 0x00) mainHandler.post(() -> cb.onResult(BleResponse.success()));
        else mainHandler.post(() -> cb.onResult(BleResponse.failure("停止文件传输失败")));
    }

    // ── 内部：工具 ──────────────────────────────────────────────────────────

    private static String trimControlChars(@Nullable String s) {
        // Removes ISO control characters (U+0000 to U+001F and U+007F to U+009F) from both ends
        // only: "\0A\0B\0\0" becomes "A\0B". A null input returns null.
        if (s == null) return null;
        int end = s.length();
        while (end > 0 && Character.isISOControl(s.charAt(end - 1))) end--;
        int start = 0;
        while (start < end && Character.isISOControl(s.charAt(start))) start++;
        return s.substring(start, end);
    }

    @Nullable
    public DeviceStatus getCurrentStatus() { return currentStatus; }

    /**
     * 从广播包的厂商自定义数据中提取对应的 Company ID 数据（Company ID 按高字节在前比较）。
     */
    @Nullable
    private byte[] getManufacturerData(@Nullable byte[] scanRecord, int companyId) {
        // Walks the advert's structures, each a length byte covering type and data, then the type,
        // then the data. A length of 0 ends the walk. For [07, FF, id-high, id-low, d1..d4] the
        // length 7 becomes 6, type 0xFF matches, and if the ID equals companyId the 4 bytes d1..d4
        // are returned.
        if (scanRecord == null) return null;

        try {
            int index = 0;
            while (index < scanRecord.length - 1) {
                int length = scanRecord[index++] & 0xFF;
                if (length == 0) break;
                length -= 1;

                // A structure running past the end of the record stops the walk.
                if (index + length > scanRecord.length) break;

                int type = scanRecord[index++] & 0xFF;

                if (type == 0xFF) { // Manufacturer Specific Data
                    // At least 2 bytes are needed to hold the company ID.
                    if (length >= 2) {
                        int manufacturerId = ((scanRecord[index] & 0xFF) << 8) | (scanRecord[index + 1] & 0xFF);

                        if (manufacturerId == companyId) {
                            byte[] manufacturerData = new byte[length - 2];
                            System.arraycopy(scanRecord, index + 2, manufacturerData, 0, length - 2);
                            return manufacturerData;
                        }
                    }
                }
                // Skips the rest of this structure's data to reach the next length byte.
                index += length;
            }
        } catch (Exception e) {
            // 捕获索引越界或其他解析异常
            Log.e(TAG, "解析广播包异常: " + e.getMessage());
        }
        // Null when no structure matches or parsing ended early.
        return null;
    }
}
