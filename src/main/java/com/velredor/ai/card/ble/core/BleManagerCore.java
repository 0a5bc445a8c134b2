/*
 * Runs one shared Bluetooth LE session on the FastBLE library: scanning, connecting to a single
 * device, enabling notifications and writing packets, with events sent to one Delegate. A
 * BleDeviceProfile must be set first; it supplies the UUIDs and frames outgoing commands and
 * incoming replies. After a link comes up it requests an MTU, sets the write chunk size, then
 * enables each notify characteristic in turn 120 ms apart, reporting the device connected once one
 * succeeds or the list ends. Realtime and offline notifications go straight to the delegate;
 * command bytes are buffered, parsed by the profile and posted to the main thread.
 */
package com.velredor.ai.card.ble.core;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * [蓝牙核心] 负责底层设备的搜索、连接、读写以及状态监听。
 * - 支持 FastBLE 对接
 * - 对外输出精简的 Delegate 回调
 * - 通过 Profile 构建/解析数据包、按顺序开启多个 Notify/Indicate 通道
 */
public class BleManagerCore {
    /**
     * Delay between the end of one notify enable step, whether it succeeded or failed, and the
     * start of the next step in the chain.
     */
    private static final long NOTIFY_CHAIN_GAP_MS = 120L;

    private static final String TAG = "BleManagerCore";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile BleManagerCore instance;

    /** 外部业务层通过此 Delegate 接收蓝牙事件 */
    private Delegate delegate;
    /**
     * Must be set before connecting; without it proceedAfterConnection stops after the MTU step
     * and the device is never reported as connected.
     */
    private BleDeviceProfile deviceProfile;

    /**
     * Set only in onConnectSuccess and cleared on connect failure or disconnect; isConnected
     * simply reports whether it is non-null.
     */
    private BleDevice connectedDevice;
    /**
     * Tracks only scans started here; cleared when the scan fails to start, finishes, or is
     * cancelled through this class.
     */
    private boolean scanning;
    /**
     * False from each new connection until the first notify channel opens or the notify list runs
     * out; sendCommand refuses to write while it is false.
     */
    private boolean writeReady;
    /**
     * Collects command-channel bytes across notifications so a frame split over several packets
     * can be parsed once complete; reset on every successful connection so leftovers from a
     * previous link are dropped.
     */
    private final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    /**
     * Main-looper handler that runs the delayed notify steps and delivers parsed commands;
     * clearing it on disconnect drops both kinds of pending work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BleManagerCore() {}

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * threads that both saw null from creating two instances.
     */
    public static BleManagerCore getInstance() {
        if (instance == null) {
            synchronized (BleManagerCore.class) {
                if (instance == null) {
                    instance = new BleManagerCore();
                }
            }
        }
        return instance;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDeviceProfile(BleDeviceProfile deviceProfile) {
        // Rejects null up front because connection setup, sendCommand and notification handling
        // all read the profile.
        if (deviceProfile == null) {
            throw new IllegalArgumentException("[BleManagerCore] deviceProfile 不能为 null");
        }
        this.deviceProfile = deviceProfile;
        Log.i(TAG, "已切换外设配置: " + deviceProfile.getClass().getSimpleName());
    }

    public BleDeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    public BleDevice getConnectedDevice() {
        return connectedDevice;
    }

    public boolean isConnected() {
        return connectedDevice != null;
    }

    public boolean isPowerOn() {
        // Reports whether the phone's Bluetooth adapter is enabled, as seen by FastBLE.
        return BleManager.getInstance().isBlueEnable();
    }

    // ---------------------------------------------------------------------
    // 1. 扫描相关
    // ---------------------------------------------------------------------
    /**
     * 开启蓝牙扫描
     * @param serviceUuids 可选：过滤特定广播的 Service UUID 列表（为 null 则不过滤）
     */
    public void startScan(List<String> serviceUuids) {
        // A scan already running is cancelled so the new filter rules apply to the fresh scan.
        if (scanning) {
            BleManager.getInstance().cancelScan();
        }

        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();
        // Each string must be a valid UUID; UUID.fromString throws IllegalArgumentException
        // otherwise, before the new scan starts.
        if (serviceUuids != null && !serviceUuids.isEmpty()) {
            UUID[] uuids = new UUID[serviceUuids.size()];
            for (int i = 0; i < serviceUuids.size(); i++) {
                uuids[i] = UUID.fromString(serviceUuids.get(i));
            }
            builder.setServiceUuids(uuids);
        }
        builder.setScanTimeOut(0);
        BleManager.getInstance().initScanRule(builder.build());
        // Set before scan() is called so stopScan and connect treat the scan as active even before
        // onScanStarted arrives.
        scanning = true;

        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if (!success) {
                    scanning = false;
                    Log.w(TAG, "扫描启动失败");
                }
            }

            @Override
            public void onScanning(BleDevice device) {
                String name = device.getName();
                if (delegate != null) {
                    delegate.onDeviceDiscovered(device, name);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResults) {
                scanning = false;
            }
        });
    }

    /** 停止蓝牙扫描 */
    public void stopScan() {
        if (scanning) {
            BleManager.getInstance().cancelScan();
            scanning = false;
            Log.i(TAG, "已停止扫描");
        }
    }

    // ---------------------------------------------------------------------
    // 2. 连接相关
    // ---------------------------------------------------------------------
    /**
     * 连接指定蓝牙外设
     * 连接成功后会自动按 Profile 顺序开启所有需要的 Notify 通道
     * @param device 目标蓝牙设备
     */
    public void connect(BleDevice device) {
        // A null device is only logged; no delegate callback fires.
        if (device == null) {
            Log.w(TAG, "connect: device 为 null");
            return;
        }
        // With the adapter off, the failure is reported through onDeviceConnectFailed and no
        // connection is attempted.
        if (!BleManager.getInstance().isBlueEnable()) {
            notifyConnectFailed(device, "蓝牙未开启");
            return;
        }

        // 若已在连接或扫描，优先停止扫描
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING || scanning) {
            Log.i(TAG, "connect: 检测到扫描中，先取消扫描");
            BleManager.getInstance().cancelScan();
            scanning = false;
        }

        // 断开旧连接（若存在）
        if (connectedDevice != null && !connectedDevice.getMac().equalsIgnoreCase(device.getMac())) {
            Log.i(TAG, "connect: 存在旧连接，先断开");
            BleManager.getInstance().disconnect(connectedDevice);
        }

        Log.i(TAG, "connect: 目标 " + device.getName() + " [" + device.getMac() + "]");

        BleManager.getInstance().connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.i(TAG, "onStartConnect: " + device.getName());
            }

            @Override
            public void onConnectFail(BleDevice device, BleException e) {
                Log.e(TAG, "onConnectFail: " + (e != null ? e.toString() : "null"));
                // Clearing both fields keeps isConnected and sendCommand from treating a failed
                // attempt as a live link.
                connectedDevice = null;
                writeReady = false;
                notifyConnectFailed(device, e != null ? e.getDescription() : "连接失败");
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.i(TAG, "连接成功: " + bleDevice.getName());
                connectedDevice = bleDevice;
                // Writes stay blocked until the notify chain opens a channel, and the buffer is
                // emptied so stale partial frames cannot prefix the new link's data.
                writeReady = false;
                receiveBuffer.reset();

                // Android MTU 设置（请求 512，实际取设备支持范围），并设置对应的写分包
                BleManager.getInstance().setMtu(bleDevice, 512, new BleMtuChangedCallback() {
                    @Override
                    public void onSetMTUFailure(BleException e) {
                        Log.w(TAG, "MTU 设置失败: " + e.getDescription());
                        BleManager.getInstance().setSplitWriteNum(20); // 兜底 20
                        proceedAfterConnection(bleDevice);
                    }

                    @Override
                    public void onMtuChanged(int mtu) {
                        Log.i(TAG, "MTU changed to: " + mtu);
                        // Write chunks are the MTU minus the 3-byte ATT header, never below 20: an
                        // MTU of 23 gives 20, 185 gives 182, and 512 gives 509.
                        int splitNum = Math.max(20, mtu - 3);
                        BleManager.getInstance().setSplitWriteNum(splitNum);
                        Log.i(TAG, "分包大小设置为: " + splitNum);
                        proceedAfterConnection(bleDevice);
                    }
                });
            }

            @Override
            public void onDisConnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status) {
                Log.i(TAG, "已断开连接: " + (device != null ? device.getName() : "null"));
                connectedDevice = null;
                writeReady = false;
                // Drops pending notify steps and queued command deliveries so nothing from the old
                // link runs after the disconnect.
                mainHandler.removeCallbacksAndMessages(null);
                if (delegate != null) {
                    // The reason passed here is always null.
                    delegate.onDeviceDisconnected(device, null);
                }
            }
        });
    }

    /** 主动断开当前连接 */
    public void disconnect() {
        // When connected, the delegate learns of the disconnect later through onDisConnected in
        // connect's callback; when not connected, it is told right away with a null device.
        if (connectedDevice != null) {
            BleManager.getInstance().disconnect(connectedDevice);
        } else if (delegate != null) {
            delegate.onDeviceDisconnected(null, null);
        }
    }

    private void notifyConnectFailed(BleDevice device, String message) {
        if (delegate != null) {
            delegate.onDeviceConnectFailed(device, message);
        }
    }

    /**
     * Called after the MTU step; starts the notify chain at index 0, or, if the profile lists no
     * notify characteristics, marks writes ready and reports the device connected straight away.
     */
    private void proceedAfterConnection(BleDevice device) {
        if (deviceProfile == null) {
            Log.e(TAG, "deviceProfile 未注入，无法建立 Notify");
            return;
        }
        List<String> notifyUUIDs = deviceProfile.notifyCharacteristicUUIDs();
        if (notifyUUIDs != null && !notifyUUIDs.isEmpty()) {
            enableNotifyAtIndex(device, notifyUUIDs, 0);
            return;
        }

        if (!writeReady) {
            writeReady = true;
            if (delegate != null) {
                delegate.onDeviceConnected(device);
            }
        }
    }

    /**
     * One step of the notify chain: it enables the characteristic at index and, from either its
     * success or failure callback, schedules the next index, so one bad UUID does not block the
     * rest. The chain stops quietly if the link has gone, and past the end it reports the device
     * connected if no step succeeded. Example with three UUIDs where only the second succeeds:
     * step 0 fails, step 1 reports connected, step 2 fails, and step 3 finds writeReady already
     * true and does nothing.
     */
    private void enableNotifyAtIndex(BleDevice device, List<String> notifyUUIDs, int index) {
        if (connectedDevice == null) {
            return;
        }

        if (index < notifyUUIDs.size()) {
            String uuid = notifyUUIDs.get(index);
            BleManager.getInstance().notify(
                    device,
                    deviceProfile.serviceUUID(),
                    uuid,
                    new BleNotifyCallback() {
                        @Override
                        public void onNotifySuccess() {
                            Log.i(TAG, "Notify 开启成功: " + uuid);
                            // Only the first successful channel fires onDeviceConnected; later
                            // successes just continue the chain.
                            if (!writeReady) {
                                // 第一个 Notify 成功即认为写通道就绪
                                writeReady = true;
                                if (delegate != null) {
                                    delegate.onDeviceConnected(device);
                                }
                            }
                            scheduleNextNotify(device, notifyUUIDs, index + 1);
                        }

                        @Override
                        public void onNotifyFailure(BleException e) {
                            Log.e(TAG, "Notify 开启失败: " + uuid + ", " + e.getDescription());
                            scheduleNextNotify(device, notifyUUIDs, index + 1);
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // The UUID captured for this step tells handleNotifyData which channel
                            // the bytes belong to.
                            handleNotifyData(uuid, data);
                        }
                    }
            );
            return;
        }

        if (!writeReady) {
            writeReady = true;
            if (delegate != null) {
                delegate.onDeviceConnected(device);
            }
        }
    }

    /**
     * Posts the next step to the main looper after the gap instead of calling it directly, so
     * consecutive enable requests are spaced apart.
     */
    private void scheduleNextNotify(BleDevice device, List<String> notifyUUIDs, int index) {
        mainHandler.postDelayed(
                () -> enableNotifyAtIndex(device, notifyUUIDs, index),
                NOTIFY_CHAIN_GAP_MS
        );
    }

    private void handleNotifyData(String characteristicUUID, byte[] data) {
        if (deviceProfile == null || data == null) {
            return;
        }
        // The profile decides the channel per characteristic: realtime and offline bytes go to the
        // delegate unchanged on the callback's thread, while COMMAND and any other value go
        // through the frame buffer.
        switch (deviceProfile.dataChannelForCharacteristicUUID(characteristicUUID)) {
            case REALTIME:
                if (delegate != null) {
                    delegate.onReceiveRealtimeData(data);
                }
                break;
            case OFFLINE:
                if (delegate != null) {
                    delegate.onReceiveOfflineData(data);
                }
                break;
            case COMMAND:
            default:
                appendAndParse(data);
                break;
        }
    }

    // ---------------------------------------------------------------------
    // 4. 发送指令
    // ---------------------------------------------------------------------
    /**
     * 发送控制指令
     * @param cmd 指令码
     * @param payload 负载数据
     * @return 是否成功发起写入
     */
    public boolean sendCommand(byte cmd, byte[] payload) {
        // Returns false without writing when there is no link or profile, when the notify chain
        // has not yet made writes ready, or when the profile cannot build a frame.
        if (connectedDevice == null || deviceProfile == null) {
            Log.w(TAG, String.format("跳过指令发送 (0x%02X)：未连接或 Profile 未配置", cmd));
            return false;
        }
        if (!writeReady) {
            Log.w(TAG, String.format("跳过指令发送 (0x%02X)：写通道未就绪", cmd));
            return false;
        }
        byte[] raw = deviceProfile.buildPacket(cmd, payload);
        if (raw == null) {
            Log.w(TAG, String.format("Profile 构建数据包失败，cmd: 0x%02X", cmd));
            return false;
        }
        return writeRawPacket(raw);
    }

    /**
     * 发送透传字节流（不做外设协议编码，适用于由 Java 侧完整构造协议帧的情况）
     * @param data 待发送的完整数据帧
     * @return 是否成功发起写入
     */
    public boolean writeRawPacket(byte[] data) {
        // Unlike sendCommand, this does not wait for writeReady; it needs only a connected device
        // and a profile to supply the service and write characteristic.
        if (connectedDevice == null || deviceProfile == null) {
            return false;
        }
        // The true flag asks FastBLE to split data into chunks of the size set after the MTU
        // exchange.
        BleManager.getInstance().write(
                connectedDevice,
                deviceProfile.serviceUUID(),
                deviceProfile.writeCharacteristicUUID(),
                data,
                true,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.v(TAG, "写入成功: " + Arrays.toString(justWrite));
                    }

                    @Override
                    public void onWriteFailure(BleException e) {
                        Log.e(TAG, "写入失败: " + e.getDescription());
                    }
                }
        );
        // True means the write was handed to FastBLE, not that it arrived; per-chunk success and
        // any failure are only logged.
        return true;
    }

    /**
     * Synchronized so concurrent calls cannot interleave appends and parses on the shared buffer.
     */
    private synchronized void appendAndParse(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        try {
            // OutputStream declares IOException on write(byte[]), so the call must be caught even
            // on a ByteArrayOutputStream.
            receiveBuffer.write(data);
        } catch (Exception e) {
            Log.e(TAG, "写入接收缓冲区失败", e);
            return;
        }

        // Whatever bytes the profile leaves in the buffer are kept and prefixed to the next
        // notification's data.
        List<BleParsedPacket> packets = deviceProfile.parseAndDrainBuffer(receiveBuffer);
        if (packets == null || packets.isEmpty()) {
            return;
        }
        for (BleParsedPacket packet : packets) {
            Log.d(TAG, String.format("解析完整指令包 cmd: 0x%02X, payloadLen: %d", packet.cmd, packet.data.length));
            // Each packet is posted separately to the main looper, so onReceiveCommand runs there
            // once per packet, in parse order.
            mainHandler.post(() -> {
                if (delegate != null) {
                    delegate.onReceiveCommand(packet.cmd, packet.data);
                }
            });
        }
    }

    // ---------------------------------------------------------------------
    /**
     * [业务层委托接口] 供业务层实现，接收核心抛出的事件
     */
    public interface Delegate {
        /** 发现新设备 */
        default void onDeviceDiscovered(BleDevice device, String name) {}
        /** 设备连接并完全就绪 (读写通道打通) */
        default void onDeviceConnected(BleDevice device) {}
        /** 设备连接失败 */
        default void onDeviceConnectFailed(BleDevice device, String reason) {}
        /** 设备断开 */
        default void onDeviceDisconnected(BleDevice device, String reason) {}

        /** 收到解析正确的指令回复包 */
        default void onReceiveCommand(byte cmd, byte[] payload) {}
        /** 收到实时通道数据 */
        default void onReceiveRealtimeData(byte[] payload) {}
        /** 收到离线通道数据 */
        default void onReceiveOfflineData(byte[] payload) {}
        /** 蓝牙开关状态切换 */
        default void onStateChanged(boolean isPowerOn, boolean isReady) {}
    }
}
