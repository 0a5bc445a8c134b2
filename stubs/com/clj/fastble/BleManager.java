/*
 * Stand-in for FastBle's BleManager (FastBle is not served by any registry here): scanning,
 * connecting, MTU, notifications and split writes over android.bluetooth, with the members the
 * app calls. Every callback reaches the caller on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ERROR_GATT = 101;
    private static final int ERROR_OTHER = 102;

    private static final BleManager INSTANCE = new BleManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::cancelScan;
    private Application context;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private int splitWriteNum = 20;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        this.context = app;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        this.scanRuleConfig = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
        if (scanner == null || scanState == BleScanState.STATE_SCANNING) {
            callback.onScanStarted(false);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // Only the rule's service UUIDs become filters in this stub; FastBle's scan rule can also
        // match device names and a MAC, which are not applied here.
        if (scanRuleConfig.getServiceUuids() != null) {
            for (UUID uuid : scanRuleConfig.getServiceUuids()) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        scanResults.clear();
        bleScanCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice(), result.getRssi(),
                        result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
                mainHandler.post(() -> {
                    if (bleScanCallback != callback) return;
                    scanResults.add(device);
                    callback.onScanning(device);
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                mainHandler.post(BleManager.this::cancelScan);
            }
        };
        scanState = BleScanState.STATE_SCANNING;
        scanner.startScan(filters.isEmpty() ? null : filters, new ScanSettings.Builder().build(), scanCallback);
        callback.onScanStarted(true);
        if (scanRuleConfig.getScanTimeOut() > 0) {
            mainHandler.postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
        }
    }

    public void cancelScan() {
        mainHandler.removeCallbacks(scanTimeout);
        if (scanCallback == null) return;
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
        BleScanCallback callback = bleScanCallback;
        scanCallback = null;
        bleScanCallback = null;
        scanState = BleScanState.STATE_IDLE;
        callback.onScanFinished(new ArrayList<>(scanResults));
    }

    /**
     * No timers run in this stub for connect, MTU, notify or write, so a step that the device
     * never answers never reports back; FastBle fails such steps after its connect and operate
     * timeouts.
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) old.gatt.close();
        Connection connection = new Connection(bleDevice, callback);
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection, BluetoothDevice.TRANSPORT_LE);
        if (connection.gatt == null) {
            mainHandler.post(() -> callback.onConnectFail(bleDevice, new BleException(ERROR_GATT, "connectGatt failed")));
            return null;
        }
        connections.put(bleDevice.getMac(), connection);
        return connection.gatt;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection == null) return;
        connection.activeDisconnect = true;
        connection.gatt.disconnect();
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection == null) {
            mainHandler.post(() -> callback.onSetMTUFailure(new BleException(ERROR_OTHER, "device not connected")));
            return;
        }
        connection.mtuCallback = callback;
        if (!connection.gatt.requestMtu(mtu)) {
            connection.mtuCallback = null;
            mainHandler.post(() -> callback.onSetMTUFailure(new BleException(ERROR_GATT, "requestMtu failed")));
        }
    }

    public void setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection != null
                ? connection.characteristic(serviceUuid, characteristicUuid) : null;
        BluetoothGattDescriptor descriptor = characteristic != null
                ? characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) : null;
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            mainHandler.post(() -> callback.onNotifyFailure(new BleException(ERROR_OTHER, "notify not supported: " + characteristicUuid)));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        connection.pendingNotify.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.pendingNotify.remove(characteristic.getUuid());
            connection.notifyCallbacks.remove(characteristic.getUuid());
            mainHandler.post(() -> callback.onNotifyFailure(new BleException(ERROR_GATT, "writeDescriptor failed")));
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      boolean split, BleWriteCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection != null
                ? connection.characteristic(serviceUuid, characteristicUuid) : null;
        if (characteristic == null || data == null) {
            mainHandler.post(() -> callback.onWriteFailure(new BleException(ERROR_OTHER, "characteristic not found: " + characteristicUuid)));
            return;
        }
        List<byte[]> chunks = new ArrayList<>();
        int size = split ? splitWriteNum : Math.max(data.length, 1);
        for (int i = 0; i < data.length; i += size) {
            chunks.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        connection.writes.add(new PendingWrite(characteristic, chunks, callback));
        if (connection.writes.size() == 1) connection.writeNext();
    }

    private static final class PendingWrite {
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> chunks;
        final BleWriteCallback callback;
        int index;

        PendingWrite(BluetoothGattCharacteristic characteristic, List<byte[]> chunks, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.chunks = chunks;
            this.callback = callback;
        }
    }

    private final class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<UUID, BleNotifyCallback> pendingNotify = new HashMap<>();
        final ArrayDeque<PendingWrite> writes = new ArrayDeque<>();
        BluetoothGatt gatt;
        BleMtuChangedCallback mtuCallback;
        boolean connected;
        boolean activeDisconnect;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service != null ? service.getCharacteristic(UUID.fromString(characteristicUuid)) : null;
        }

        void writeNext() {
            PendingWrite write = writes.peek();
            if (write == null) return;
            write.characteristic.setValue(write.chunks.get(write.index));
            write.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!gatt.writeCharacteristic(write.characteristic)) {
                writes.poll();
                mainHandler.post(() -> write.callback.onWriteFailure(new BleException(ERROR_GATT, "writeCharacteristic failed")));
                writeNext();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            mainHandler.post(() -> {
                if (connections.get(device.getMac()) != this) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!gatt.discoverServices()) fail("discoverServices failed");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    connections.remove(device.getMac());
                    gatt.close();
                    if (connected) {
                        callback.onDisConnected(activeDisconnect, device, gatt, status);
                    } else {
                        callback.onConnectFail(device, new BleException(status, "connection failed, status " + status));
                    }
                }
            });
        }

        private void fail(String reason) {
            connections.remove(device.getMac());
            gatt.close();
            callback.onConnectFail(device, new BleException(ERROR_GATT, reason));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mainHandler.post(() -> {
                if (connections.get(device.getMac()) != this || connected) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("service discovery failed, status " + status);
                    return;
                }
                connected = true;
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            mainHandler.post(() -> {
                BleMtuChangedCallback cb = mtuCallback;
                mtuCallback = null;
                if (cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) cb.onMtuChanged(mtu);
                else cb.onSetMTUFailure(new BleException(status, "MTU change failed, status " + status));
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            mainHandler.post(() -> {
                BleNotifyCallback cb = pendingNotify.remove(uuid);
                if (cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onNotifySuccess();
                } else {
                    notifyCallbacks.remove(uuid);
                    cb.onNotifyFailure(new BleException(status, "descriptor write failed, status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(() -> {
                PendingWrite write = writes.peek();
                if (write == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writes.poll();
                    write.callback.onWriteFailure(new BleException(status, "write failed, status " + status));
                } else {
                    write.index++;
                    write.callback.onWriteSuccess(write.index, write.chunks.size(), write.chunks.get(write.index - 1));
                    if (write.index == write.chunks.size()) writes.poll();
                }
                writeNext();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] data = value.clone();
            UUID uuid = characteristic.getUuid();
            mainHandler.post(() -> {
                BleNotifyCallback cb = notifyCallbacks.get(uuid);
                if (cb != null) cb.onCharacteristicChanged(data);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    }
}
