/*
 * Contract between the typed adapter and a native BLE implementation for a recording card: every
 * operation takes a string-keyed parameter map and reports back through a callback, so results
 * arrive asynchronously rather than as return values. One-shot commands answer once with a
 * ResultCallback carrying a BleResponse, while scan and file-list commands use a StreamCallback
 * that may fire several times, with done marking the last delivery. Device-pushed events go to the
 * five listeners installed through the setOn methods, and teardown ends the implementation's
 * lifetime.
 */
package com.velredor.ai.card.ble.facade;

import java.util.Map;

/**
 * The complete native BLE card capability surface.
 *
 * {@link #teardown()} releases resources owned by the concrete implementation.
 */
public interface BleFacade {

    /**
     * NativeBleAdapter calls each of these setters once, from its constructor, passing a
     * forwarding lambda that does nothing while no app listener is attached.
     */
    void setOnStateChange(BleCallbacks.StateChangeListener listener);
    void setOnCardInfoDidChange(BleCallbacks.CardInfoListener listener);
    void setOnDisconnected(BleCallbacks.DisconnectListener listener);
    void setOnRecordStateDidChange(BleCallbacks.RecordStateChangeListener listener);
    void setOnFileSyncProgress(BleCallbacks.FileSyncProgressListener listener);

    /**
     * The adapter passes an immutable empty map here and to the other parameterless commands, so
     * an implementation must read params without writing to them.
     */
    void startScan(Map<String, Object> params, BleCallbacks.StreamCallback onScanHit);

    /** Use params: {@code identifier}. */
    void connect(Map<String, Object> params, BleCallbacks.ResultCallback callback);

    void disconnect(Map<String, Object> params, BleCallbacks.ResultCallback callback);

    void checkState(Map<String, Object> params, BleCallbacks.ResultCallback callback);

    void stopScan(Map<String, Object> params, BleCallbacks.ResultCallback callback);

    // ---------- Card commands ----------

    void getSerialNumber(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void getCardInfo(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void getCardBindingInfo(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void bindCard(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void unbindCard(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void setDeviceTime(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    /**
     * Results stream through StreamCallback, so a caller may receive several BleResponse
     * deliveries and must wait for done before treating the list as complete.
     */
    void getFileList(Map<String, Object> params, BleCallbacks.StreamCallback onBatch);
    void deleteFile(Map<String, Object> params, BleCallbacks.ResultCallback callback);

    /**
     * Use params: {@code file_name, save_dir, seek_offset}.
     */
    void fetchFileData(Map<String, Object> params, BleCallbacks.ResultCallback callback);

    void stopFetchFile(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void startRecord(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void stopRecord(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void pauseRecord(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void resumeRecord(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void formatDevice(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void factoryReset(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void setIndicatorLight(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void setUSBSupport(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void setNoiseReduction(Map<String, Object> params, BleCallbacks.ResultCallback callback);

    // ---------- Wi-Fi file transfer ----------

    void openWifiTransfer(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void wifiGetFileList(Map<String, Object> params, BleCallbacks.StreamCallback onFile);
    /**
     * The adapter supplies file_name and save_dir here, each replaced by an empty string when
     * null, but no seek_offset, unlike fetchFileData.
     */
    void wifiFetchFile(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void wifiStopFetch(Map<String, Object> params, BleCallbacks.ResultCallback callback);
    void closeWifiTransfer(Map<String, Object> params, BleCallbacks.ResultCallback callback);

    /**
     * Lists local audio files. Use params: {@code save_dirs}.
     */
    void listLocalAudios(Map<String, Object> params, BleCallbacks.ResultCallback callback);

    // ---------- Lifecycle ----------

    /**
     * Single cleanup entry point of the implementation.
     */
    void teardown();
}
