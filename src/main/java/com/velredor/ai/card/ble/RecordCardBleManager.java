/*
 * Single entry point for the voice card over BLE. It hands connecting, disconnecting and command
 * sending to the BleManagerCore singleton and installs VoiceCardBleProfile there if no profile is
 * set. setConnectionListener installs a delegate that turns core events into listener calls,
 * posted to the main thread except for realtime and offline data, and also passes offline data to
 * OfflineFileSyncManager. Incoming commands are first handled here (bind result, binder ID, device
 * status, file-transfer status), and then each one is forwarded to the listener. Binding is
 * guarded by a 5-second timer that a bind reply or a disconnect cancels.
 */
package com.velredor.ai.card.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.data.BleDevice;
import com.velredor.ai.card.ble.core.BleManagerCore;
import com.velredor.ai.card.ble.facade.BleCmd;
import com.velredor.ai.card.ble.model.DeviceStatus;
import com.velredor.ai.card.ble.xlxcard.VoiceCardBleProfile;

import java.nio.ByteBuffer;

/**
 * @Description: 对外BLE管理器 (VoiceCardBleProfile + Core)
 * 这是对外暴露的统一入口
 */
public class RecordCardBleManager {
    private static final String TAG = "RecordCardBleManager";

    private static volatile RecordCardBleManager instance;

    /**
     * Carries both the UI callbacks and the bind timeout, so clearing it on disconnect removes
     * both.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectionListener connectionListener;
    /**
     * Null until the first status arrives, then replaced by each GET_INFO or NOTIFY_CARD_CHANGE
     * reply. The binder ID is written into it.
     */
    private DeviceStatus latestStatus;
    /**
     * Set only by a successful bind reply and cleared on connect and disconnect. The timeout reads
     * it to decide whether to fail.
     */
    private boolean isBound = false;
    /**
     * Kept so that a bind reply can cancel the pending timer.
     */
    private Runnable bindTimeoutRunnable;

    /**
     * 对外UI回调接口
     */
    public interface ConnectionListener {
        void onConnected();
        void onConnectFail(String msg);
        void onDisconnected();

        void onBindSuccess();
        void onBindFailed();

        void onReceiveRealtimeData(byte[] data);
        void onReceiveOfflineData(byte[] data);
        void onReceiveCommand(byte cmd, byte[] payload);
        void onDeviceStatusReceived(DeviceStatus status);
    }

    private RecordCardBleManager() {
        // 未设置 Profile 时注入语音卡 Profile
        BleManagerCore core = BleManagerCore.getInstance();
        // A profile installed on the core earlier is left in place.
        if (core.getDeviceProfile() == null) {
            core.setDeviceProfile(new VoiceCardBleProfile());
        }
    }

    /**
     * 双重校验锁实现线程安全的单例模式
     *
     * @return BLE管理器实例
     */
    public static RecordCardBleManager getInstance() {
        if (instance == null) {
            synchronized (RecordCardBleManager.class) {
                if (instance == null) {
                    instance = new RecordCardBleManager();
                }
            }
        }
        return instance;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
        // A null listener clears the delegate, so core events, offline data included, no longer
        // reach this class or the sync manager.
        BleManagerCore.getInstance().setDelegate(listener == null ? null : new BleManagerCore.Delegate() {
            @Override
            public void onDeviceConnected(BleDevice device) {
                if (null != connectionListener) {
                    mainHandler.post(() -> {
                        // The listener is checked again inside the post because it may have been
                        // cleared before the post runs.
                        if (connectionListener != null) connectionListener.onConnected();
                    });
                }
            }
            @Override
            public void onDeviceConnectFailed(BleDevice device, String errorMsg) {
                if (null != connectionListener) {
                    mainHandler.post(() -> {
                        if (connectionListener != null) connectionListener.onConnectFail(errorMsg != null ? errorMsg : "连接失败");
                    });
                }
            }
            @Override
            public void onDeviceDisconnected(BleDevice device, String errorMsg) {
                isBound = false;
                // Drops everything pending on the main handler, including the bind timer and
                // undelivered callbacks, before onDisconnected is posted.
                mainHandler.removeCallbacksAndMessages(null);
                if (null != connectionListener) {
                    mainHandler.post(() -> {
                        if (connectionListener != null) connectionListener.onDisconnected();
                    });
                }
            }
            @Override
            public void onReceiveCommand(byte command, byte[] payload) {
                handleCommandInternal(command, payload);
            }
            @Override
            public void onReceiveOfflineData(byte[] data) {
                // The core must pass a non-null array here, because its length is read.
                Log.i(TAG,"onReceiveOfflineData: " + data.length);
                if (null != connectionListener) {
                    // Called directly on the delegate's thread, not posted, before the chunk is
                    // queued for writing by the sync manager.
                    connectionListener.onReceiveOfflineData(data);
                }
                OfflineFileSyncManager.getInstance().handleIncomingData(data);
            }
            @Override
            public void onReceiveRealtimeData(byte[] data) {
                if (null != connectionListener) {
                    connectionListener.onReceiveRealtimeData(data);
                }
            }
        });
    }

    public BleDevice getCurrentDevice() {
        return BleManagerCore.getInstance().getConnectedDevice();
    }

    public boolean isConnected() {
        return BleManagerCore.getInstance().isConnected();
    }

    public DeviceStatus getLatestStatus() {
        return latestStatus;
    }

    /**
     * 连接流程对外唯一入口
     */
    public void connect(BleDevice device) {
        // Reset so that a bind timeout on the new link judges only replies received on that link.
        isBound = false;
        BleManagerCore.getInstance().connect(device);
    }

    public void disconnect() {
        BleManagerCore.getInstance().disconnect();
    }

    public void writeCommand(byte cmd, byte[] data) {
        BleManagerCore.getInstance().sendCommand(cmd, data);
    }

    public void writeRawPacket(byte[] fullPacketData) {
        BleManagerCore.getInstance().writeRawPacket(fullPacketData);
    }

    // --- 业务API ---
    public void startRecording() {
        writeCommand(BleCmd.START_RECORD, null);
    }
    public void stopRecording() {
        writeCommand(BleCmd.STOP_RECORD, null);
    }
    public void pauseRecording() {
        writeCommand(BleCmd.PAUSE_RECORD, null);
    }
    public void resumeRecording() {
        writeCommand(BleCmd.RESUME_RECORD, null);
    }
    public void requestWifiInfo() {
        writeCommand(BleCmd.NOTIFY_WIFI_INFO, new byte[0]);
    }
    public void requestDeviceStatus() {
        writeCommand(BleCmd.GET_INFO, new byte[0]);
    }

    public void requestOtaPrepare(byte[] ver, int totalCrc, byte[] md5Str) {
        // Holds 3 version bytes, a 4-byte CRC (big-endian by ByteBuffer default) and 16 MD5 bytes.
        // ver needs at least 3 bytes and md5Str at least 16, or put throws.
        ByteBuffer buffer = ByteBuffer.allocate(23);
        buffer.put(ver, 0, 3);
        buffer.putInt(totalCrc);
        // 填充 16 字节 MD5 字符串 bytes
        buffer.put(md5Str, 0, 16);
        writeCommand(BleCmd.OTA_PREPARE, buffer.array());
    }

    /**
     * 发送绑定邀请码，绑定时启动 5 秒超时定时器
     *
     * @param toBind 是否绑定 (true = 绑定, false = 解绑)
     */
    public void startBindProcess(boolean toBind) {
        // Holds 16 bytes for the code and 1 flag byte.
        byte[] bindData = new byte[17];

        // hex 字符串
        String bindCode = "0123456789ABCDE";
        byte[] nameBytes = bindCode.getBytes();
        // The code is 15 ASCII bytes, so byte 15 of the field stays zero.
        System.arraycopy(nameBytes, 0, bindData, 0, Math.min(nameBytes.length, 16));

        if (toBind) {
            // Flag 0 requests a bind, and only a bind starts the timer. The unbind path below
            // sends flag 1 with no timer.
            bindData[16] = 0;
            writeCommand(BleCmd.BIND_CARD, bindData);
            // 绑定动作启动 5s 超时
            bindTimeoutRunnable = () -> {
                // Runs on the main thread 5000 ms later and fails only if no successful reply has
                // set isBound by then.
                if (!isBound) {
                    Log.e(TAG, "Bind timeout, disconnecting...");
                    if (connectionListener != null) {
                        connectionListener.onBindFailed();
                    }
                    disconnect(); // 超时强制断开
                }
            };
            mainHandler.postDelayed(bindTimeoutRunnable, 5000); // 5秒超时
        } else {
            bindData[16] = 1;
            writeCommand(BleCmd.BIND_CARD, bindData);
        }
    }

    /**
     * 内部命令解析与分发 (0x03 返回绑定结果，0x02 返回绑定者ID)
     */
    private void handleCommandInternal(byte cmd, byte[] payload) {
        if (cmd == BleCmd.BIND_CARD) {
            // 已有结果，清理超时
            if (bindTimeoutRunnable != null) {
                // Any BIND_CARD reply, success or not, cancels the timer, so the timer cannot
                // report failure a second time.
                mainHandler.removeCallbacks(bindTimeoutRunnable);
            }
            // Only a first byte of 0x00 means success. A null or empty payload counts as failure.
            if (payload != null && payload.length > 0 && payload[0] == 0x00) {
                Log.i(TAG, "Bind Success");
                isBound = true;
                if (connectionListener != null) {
                    mainHandler.post(() -> {
                        if (connectionListener != null) connectionListener.onBindSuccess();
                    });
                }
            } else {
                Log.e(TAG, "Bind Failed from device");
                if (connectionListener != null) {
                    mainHandler.post(() -> {
                        if (connectionListener != null) connectionListener.onBindFailed();
                    });
                }
            }
        } else if (cmd == BleCmd.GET_BIND_INFO) {
            // 解析 0x02 (ReadBinderIDCMD) 的指令结果
            String binderIdStr = "";
            // 0x02 指令成功返回数据应有足够空间，这里提取前 16 字节的 binderID
            if (payload != null && payload.length >= 16) {
                // Uses the default charset, and trim strips zero padding and spaces. Example:
                // "ABC" followed by 13 zero bytes becomes "ABC". A payload under 16 bytes leaves
                // the ID empty.
                byte[] idBytes = new byte[16];
                System.arraycopy(payload, 0, idBytes, 0, 16);
                binderIdStr = new String(idBytes).trim();
            }
            // 更新状态变量
            if (latestStatus != null) {
                // With no status parsed yet, the binder ID is only logged and not kept.
                latestStatus.binderID = binderIdStr;
            }
            Log.d(TAG, "Parsed Binder ID: " + binderIdStr);
        } else if (cmd == BleCmd.GET_INFO || cmd == BleCmd.NOTIFY_CARD_CHANGE) {
            DeviceStatus status = DeviceStatus.parse(payload);
            // Replaced even when parse returns null, but the listener hears only about a non-null
            // status.
            latestStatus = status;
            if (status != null && connectionListener != null) {
                mainHandler.post(() -> {
                    if (connectionListener != null) connectionListener.onDeviceStatusReceived(status);
                });
            }
        } else if (cmd == BleCmd.GET_FILE_DATA) {
            if (payload != null && payload.length > 0) {
                // The first byte is the 0x00/0x01/0x02 status that the sync manager acts on.
                OfflineFileSyncManager.getInstance().handleCommandStatus(payload[0]);
            }
        }

        // 透传分发给上层
        if (connectionListener != null) {
            // Every command, the ones handled above included, is forwarded after internal
            // handling. Because this is posted after those callbacks, the listener receives it
            // after them.
            mainHandler.post(() -> {
                if (connectionListener != null) connectionListener.onReceiveCommand(cmd, payload);
            });
        }
    }
}
