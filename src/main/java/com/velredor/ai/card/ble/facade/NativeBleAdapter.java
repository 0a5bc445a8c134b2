/*
 * Wraps a BleFacade with one Java method per operation, turning typed arguments into the parameter
 * maps the facade expects and passing the caller's callback straight through. On construction it
 * installs forwarding lambdas for all five pushed events on the facade once; the app then swaps
 * its own listeners in and out through the setters without touching the facade again.
 * Parameterless calls send a shared immutable empty map, calls with arguments build a fresh
 * HashMap, and teardown stops the facade before detaching the listeners.
 */
package com.velredor.ai.card.ble.facade;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin typed adapter. Gives each call site a natural method name while
 * delegating to the {@link BleFacade}. Besides the facade, the adapter only
 * holds listener references.
 *
 * <p>Streaming calls (scan, file-list) forward the raw {@link BleResponse}
 * together with a {@code done} flag.
 */
public class NativeBleAdapter {

    /**
     * Required and fixed for the adapter's lifetime; the constructor rejects null.
     */
    private final BleFacade facade;

    /**
     * App-level listeners read by the forwarding lambdas; a null field means that event is
     * dropped, and the setters may be called at any time.
     */
    private BleCallbacks.StateChangeListener onStateChange;
    private BleCallbacks.CardInfoListener onCardInfoDidChange;
    private BleCallbacks.DisconnectListener onDisconnected;
    private BleCallbacks.RecordStateChangeListener onRecordStateDidChange;
    private BleCallbacks.FileSyncProgressListener onFileSyncProgress;

    public NativeBleAdapter(BleFacade facade) {
        if (facade == null) throw new IllegalArgumentException("facade must not be null");
        this.facade = facade;
        // Runs last in the constructor, after the facade field is set; the listener fields are
        // still null here, so any event arriving now is ignored.
        bindFacadeEvents();
    }

    // ---------- Event subscription (app-wide) ----------

    public void setOnStateChange(BleCallbacks.StateChangeListener listener) { this.onStateChange = listener; }
    public void setOnCardInfoDidChange(BleCallbacks.CardInfoListener listener) { this.onCardInfoDidChange = listener; }
    public void setOnDisconnected(BleCallbacks.DisconnectListener listener) { this.onDisconnected = listener; }
    public void setOnRecordStateDidChange(BleCallbacks.RecordStateChangeListener listener) { this.onRecordStateDidChange = listener; }
    public void setOnFileSyncProgress(BleCallbacks.FileSyncProgressListener listener) { this.onFileSyncProgress = listener; }

    // Each handler reads its listener once so a concurrent teardown cannot null it between check and call.
    private void bindFacadeEvents() {
        facade.setOnStateChange(data -> {
            BleCallbacks.StateChangeListener listener = onStateChange;
            if (listener != null) listener.onStateChange(data);
        });
        facade.setOnCardInfoDidChange(data -> {
            BleCallbacks.CardInfoListener listener = onCardInfoDidChange;
            if (listener != null) listener.onCardInfoDidChange(data);
        });
        facade.setOnDisconnected(() -> {
            BleCallbacks.DisconnectListener listener = onDisconnected;
            if (listener != null) listener.onDisconnected();
        });
        facade.setOnRecordStateDidChange(data -> {
            BleCallbacks.RecordStateChangeListener listener = onRecordStateDidChange;
            if (listener != null) listener.onRecordStateDidChange(data);
        });
        // All five progress values pass through unchanged; no rate or remaining-time arithmetic
        // happens here.
        facade.setOnFileSyncProgress((fileName, receivedBytes, totalBytes, bytesPerSecond, remainingSeconds) -> {
            BleCallbacks.FileSyncProgressListener listener = onFileSyncProgress;
            if (listener != null) {
                listener.onProgress(fileName, receivedBytes, totalBytes, bytesPerSecond, remainingSeconds);
            }
        });
    }

    // ---------- Helpers ----------

    private static Map<String, Object> empty() { return Collections.emptyMap(); }

    // ---------- Device / connection ----------

    public void checkState(BleCallbacks.ResultCallback callback) { facade.checkState(empty(), callback); }

    public void startScan(BleCallbacks.StreamCallback onScanHit) { facade.startScan(empty(), onScanHit); }

    public void stopScan(BleCallbacks.ResultCallback callback) { facade.stopScan(empty(), callback); }

    public void connect(String identifier, BleCallbacks.ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // Null is sent as an empty string, so connect(null, cb) yields params {identifier: ""} and
        // the facade sees a present but empty key rather than a missing one.
        params.put("identifier", identifier == null ? "" : identifier);
        facade.connect(params, callback);
    }

    public void disconnect(BleCallbacks.ResultCallback callback) { facade.disconnect(empty(), callback); }

    // ---------- Card info / binding ----------

    public void getCardInfo(BleCallbacks.ResultCallback callback) { facade.getCardInfo(empty(), callback); }

    public void getCardBindingInfo(BleCallbacks.ResultCallback callback) { facade.getCardBindingInfo(empty(), callback); }

    public void bindCard(String id, BleCallbacks.ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // The key is id, which matches no KEY_ constant in BleConstants; null becomes an empty
        // string, as in connect.
        params.put("id", id == null ? "" : id);
        facade.bindCard(params, callback);
    }

    public void unbindCard(BleCallbacks.ResultCallback callback) { facade.unbindCard(empty(), callback); }

    /**
     * This overload hands the caller's map to the facade unchanged, with no null replacement, so
     * the caller owns its contents and mutability.
     */
    public void unbindCard(Map<String, Object> params, BleCallbacks.ResultCallback callback) {
        facade.unbindCard(params, callback);
    }

    public void getSerialNumber(BleCallbacks.ResultCallback callback) { facade.getSerialNumber(empty(), callback); }

    // ---------- Recording ----------

    public void startRecord(BleCallbacks.ResultCallback callback) { facade.startRecord(empty(), callback); }

    /**
     * Same pass-through as unbindCard(Map, callback): the map is neither copied nor checked.
     */
    public void startRecord(Map<String, Object> params, BleCallbacks.ResultCallback callback) {
        facade.startRecord(params, callback);
    }

    public void stopRecord(BleCallbacks.ResultCallback callback) { facade.stopRecord(empty(), callback); }

    public void stopRecord(Map<String, Object> params, BleCallbacks.ResultCallback callback) {
        facade.stopRecord(params, callback);
    }

    public void pauseRecord(BleCallbacks.ResultCallback callback) { facade.pauseRecord(empty(), callback); }

    public void resumeRecord(BleCallbacks.ResultCallback callback) { facade.resumeRecord(empty(), callback); }

    // ---------- Files ----------

    public void fetchFileData(String fileName, String saveDir, long seekOffset, BleCallbacks.ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("file_name", fileName == null ? "" : fileName);
        params.put("save_dir", saveDir == null ? "" : saveDir);
        // seekOffset is autoboxed to a Long in the map; for example, fetchFileData("a", null,
        // 512L, cb) sends {file_name: "a", save_dir: "", seek_offset: 512L}.
        params.put("seek_offset", seekOffset);
        facade.fetchFileData(params, callback);
    }

    public void stopFetchFile(BleCallbacks.ResultCallback callback) { facade.stopFetchFile(empty(), callback); }

    public void deleteFile(String fileName, BleCallbacks.ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("file_name", fileName == null ? "" : fileName);
        facade.deleteFile(params, callback);
    }

    public void getFileList(BleCallbacks.StreamCallback onBatch) { facade.getFileList(empty(), onBatch); }

    // ---------- Wi-Fi file transfer ----------

    public void openWifiTransfer(BleCallbacks.ResultCallback callback) { facade.openWifiTransfer(empty(), callback); }

    public void wifiGetFileList(BleCallbacks.StreamCallback onFile) { facade.wifiGetFileList(empty(), onFile); }

    public void wifiFetchFile(String fileName, String saveDir, BleCallbacks.ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("file_name", fileName == null ? "" : fileName);
        params.put("save_dir", saveDir == null ? "" : saveDir);
        facade.wifiFetchFile(params, callback);
    }

    public void wifiStopFetch(BleCallbacks.ResultCallback callback) { facade.wifiStopFetch(empty(), callback); }

    public void closeWifiTransfer(BleCallbacks.ResultCallback callback) { facade.closeWifiTransfer(empty(), callback); }

    public void listLocalAudios(List<String> saveDirs, BleCallbacks.ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // A null list becomes an empty immutable list, while a non-null list goes in as the same
        // reference, so the facade sees later changes the caller makes to it.
        params.put("save_dirs", saveDirs == null ? Collections.<String>emptyList() : saveDirs);
        facade.listLocalAudios(params, callback);
    }

    // ---------- Device setup ----------

    public void factoryReset(BleCallbacks.ResultCallback callback) { facade.factoryReset(empty(), callback); }

    /**
     * Pass-through with the caller's map; no typed overload builds these params.
     */
    public void setUSBSupport(Map<String, Object> params, BleCallbacks.ResultCallback callback) {
        facade.setUSBSupport(params, callback);
    }

    // ---------- Lifecycle ----------

    public void teardown() {
        // Facade teardown runs first, while the listeners are still attached, so events the facade
        // emits during its own cleanup still reach the app; the fields are cleared only
        // afterwards.
        facade.teardown();
        // After clearing, the lambdas bound in the constructor stay registered on the facade but
        // find null listeners and do nothing; setting new listeners reattaches the app without
        // rebinding.
        onStateChange = null;
        onCardInfoDidChange = null;
        onDisconnected = null;
        onRecordStateDidChange = null;
        onFileSyncProgress = null;
    }
}
