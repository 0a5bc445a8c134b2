/*
 * Downloads one file from the device into local storage and can resume from a byte offset. Every
 * file operation runs in order on one background HandlerThread. startSync posts the file open, and
 * only after the file is open and any early chunks are written does it send the 0x0B request and
 * report the start. Incoming chunks are posted to the same thread and appended, while currentSeek
 * counts the bytes in the file so far. Chunks that arrive while no file is open wait in
 * pendingChunks, and a device status, a disconnect or stopSync posts a close that runs after the
 * writes queued ahead of it.
 */
package com.velredor.ai.card.ble;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.velredor.ai.card.ble.facade.BleCmd;
import com.velredor.ai.card.ble.util.OpusToOggConverter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * @Description: 离线文件同步管理器 (先打开本地文件，再请求设备下发数据并写入)
 * 负责与硬件设备进行离线录音文件的同步、断点续传及本地存储。
 * 采用单例模式，确保全局只有一个文件同步实例。
 */
public class OfflineFileSyncManager {

    private static final String TAG = "OfflineFileSync";

    // 单例实例（volatile保证内存可见性）
    private static volatile OfflineFileSyncManager instance;

    public interface SyncListener {
        void onSyncStarted(String fileName, long seekOffset);
        void onSyncProgress(String fileName, long totalBytesRead);
        void onSyncEnded(String fileName, long totalBytesRead);
        void onSyncError(String fileName, String errorMsg, long totalBytesRead);
    }

    public interface CommandSender {
        void send(byte cmd, byte[] payload);
    }

    // IO 线程处理
    private HandlerThread ioThread;
    /**
     * Bound to ioThread's looper, which handles one post at a time in the order posted, so opens,
     * writes and closes never overlap and never run out of order.
     */
    private Handler ioHandler;

    private static final int MSG_HANDLE_DATA = 1;

    // 状态变量
    private String saveDirectory;
    private SyncListener syncListener;
    private CommandSender commandSender;

    // 文件流
    private RandomAccessFile randomAccessFile;

    // 文件同步状态的核心变量
    private String currentFileName;  // 当前正在同步的文件名
    /**
     * Counts bytes from the start of the local file. startSync sets it to the start offset,
     * openFile resets it to 0 for a missing file, and each write adds to it, so it is both the
     * write position and the total given to listeners. Example: a start at 1000 followed by a
     * 244-byte chunk gives 1244.
     */
    private long currentSeek;         // 当前数据偏移量，单位：字节
    /**
     * Set on the IO thread once the request has been handed off. It is cleared by startSync, by
     * end or failure status and by a disconnect, and it gates the progress report in
     * flushPendingChunks.
     */
    private boolean syncStarted;     // 同步请求（0x0B）是否已发出
    /**
     * Holds chunks that arrive while randomAccessFile is null and is touched only on the IO
     * thread. The next open writes them through flushPendingChunks, and any close discards them.
     */
    private final ArrayDeque<byte[]> pendingChunks = new ArrayDeque<>();

    // 私有化构造函数，防止外部实例化，保证单例唯一性
    private OfflineFileSyncManager() {
        ioThread = new HandlerThread("OfflineFileSync_IO");
        ioThread.start();
        ioHandler = new Handler(ioThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_HANDLE_DATA) {
                    byte[] data = (byte[]) msg.obj;
                    writeToFile(data);
                }
            }
        };
    }

    /**
     * 双重校验锁实现线程安全的单例模式
     *
     * @return 文件同步管理器实例
     */
    public static OfflineFileSyncManager getInstance() {
        // The volatile field lets this unlocked check see a fully built instance, so only callers
        // that race during first creation take the lock.
        if (instance == null) {
            synchronized (OfflineFileSyncManager.class) {
                if (instance == null) {
                    instance = new OfflineFileSyncManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化配置文件保存目录
     *
     * @param dir 文件保存的绝对路径
     */
    public void setSaveDirectory(String dir) {
        this.saveDirectory = dir;
    }

    /**
     * 设置文件同步状态的回调监听器
     *
     * @param listener 监听器实例
     */
    public void setSyncListener(SyncListener listener) {
        this.syncListener = listener;
    }

    /**
     * 设置命令发送器，用于向BLE设备发送指令
     *
     * @param sender 实现CommandSender接口的发送器
     */
    public void setCommandSender(CommandSender sender) {
        this.commandSender = sender;
    }

    /**
     * 启动文件同步
     * 先在IO线程打开本地文件，打开成功后再发送0x0B请求
     *
     * @param fileName  要同步的文件名
     * @param seekOffset 从设备上的起始偏移量（单位：字节）
     */
    public void startSync(String fileName, long seekOffset) {
        if (saveDirectory == null) {
            Log.e(TAG, "Save directory not set!");
            return;
        }
        // The offset travels as four bytes, so only the unsigned 32-bit range can be sent. The
        // check comes before any field is changed, so a rejected call leaves the current sync
        // untouched.
        if (seekOffset < 0 || seekOffset > 0xFFFFFFFFL) {
            reportError("Invalid seekOffset: " + seekOffset);
            return;
        }

        // These fields are written on the caller's thread and read later by work posted to the IO
        // thread.
        this.currentFileName = fileName;
        this.currentSeek = seekOffset;
        this.syncStarted = false;

        // The callback runs on the IO thread and only after the open and the flush of pending
        // chunks succeed. If either step fails, no request goes out and onSyncStarted never fires.
        openFile(fileName, seekOffset, () -> {
            // The device is asked from the file position, which openFile sets back to 0 for a
            // missing file.
            long start = currentSeek;
            byte[] payload = buildFileDataRequestPayload(fileName, start);
            if (payload == null) {
                reportError("Build 0x0B payload failed");
                return;
            }

            if (commandSender != null) {
                commandSender.send(BleCmd.GET_FILE_DATA, payload);
            } else {
                // With no sender set, the request goes through the RecordCardBleManager singleton.
                RecordCardBleManager.getInstance().writeCommand(BleCmd.GET_FILE_DATA, payload);
            }

            syncStarted = true;
            if (syncListener != null) {
                syncListener.onSyncStarted(fileName, start);
            }
        });
    }

    /**
     * 手动停止当前的文件同步操作
     * 发送0x0C指令并关闭文件
     */
    public void stopSync() {
        if (commandSender != null) {
            // The stop command goes out at once on the caller's thread, while the close waits on
            // the IO thread behind any queued writes.
            commandSender.send(BleCmd.STOP_GET_FILE, new byte[0]);
        } else {
            // 1. 发送停止传输指令：0x0C
            RecordCardBleManager.getInstance().writeCommand(
                    BleCmd.STOP_GET_FILE,
                    new byte[0]
            );
        }

        // 2. 关闭本地文件流，释放系统资源
        // 3. 关闭后（已排队的数据写完）通知监听器：传输被用户手动停止
        closeFile(() -> {
            if (syncListener != null) {
                // A manual stop has no callback of its own. It is reported as an error carrying
                // the reason text and the bytes written, queued writes included.
                syncListener.onSyncError(currentFileName,"Stopped by User",currentSeek);
            }
        });
    }

    /**
     * 构建0x0B协议载荷
     *
     * @param fileName  文件名
     * @param seekOffset 偏移量
     * @return 封装好的字节数组
     */
    private byte[] buildFileDataRequestPayload(String fileName, long seekOffset) {
        // Uses the platform default charset. Names longer than 14 bytes are cut to 14, and shorter
        // names leave zero padding because a new array starts zeroed.
        byte[] nameBytes = fileName.getBytes();
        // Layout is 14 name bytes followed by a 4-byte offset. Example: "REC001.opus" fills bytes
        // 0–10, bytes 11–13 stay 0, and offset 1024 becomes 00 00 04 00 in bytes 14–17.
        byte[] payload = new byte[18];
        System.arraycopy(nameBytes, 0, payload, 0, Math.min(nameBytes.length, 14));
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(14);
        // The cast keeps the low 32 bits, so the largest offset startSync accepts, 0xFFFFFFFF,
        // goes out big-endian as FF FF FF FF.
        buffer.putInt((int) seekOffset);
        return buffer.array();
    }

    /**
     * 初始化/重建文件流
     *
     * @param fileName 文件名
     * @param seekOffset 同步起始偏移量
     */
    private void openFile(String fileName, long seekOffset, Runnable onOpened) {
        ioHandler.post(() -> {
            long seek = seekOffset;
            try {
                // A second open closes the stream still held from an earlier one before replacing
                // it.
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                File file = OpusToOggConverter.resolveOpusFile(new File(saveDirectory), fileName);

                // 检查文件是否存在
                if (!file.exists()) {
                    // A resume offset makes no sense for a missing file, so writing, and the
                    // request, start at 0. The "rw" mode creates the file.
                    if (seek > 0) {
                        Log.w(TAG, "Seek > 0 but file does not exist. Ignoring seek.");
                        // 强制校正数值为0
                        this.currentSeek = 0;
                        // 当 RandomAccessFile 以 "rw" 模式打开不存在的文件时，系统会自动创建
                        seek = 0;
                    }
                }
                // Mode "rw" keeps the existing contents, so writes from the seek position
                // overwrite or extend the file from the resume point onward.
                this.randomAccessFile = new RandomAccessFile(file, "rw");
                randomAccessFile.seek(seek);
                // Chunks that came in before the file existed are written first, at the seek
                // position, ahead of any later chunk.
                if (flushPendingChunks() && onOpened != null) {
                    onOpened.run();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error opening file", e);
                reportError("File Open Error");
            }
        });
    }

    /**
     * 【BLE回调入口】处理收到的离线数据流
     * 将二进制流写入以文件名命名的本地文件中，并更新同步偏移量。
     *
     * @param data 收到的字节数组
     */
    public void handleIncomingData(byte[] data) {
        // Null or empty chunks are dropped before they reach the IO thread.
        if (data == null || data.length == 0) {
            return;
        }

        // The array is passed by reference and read later on the IO thread.
        Message msg = ioHandler.obtainMessage(MSG_HANDLE_DATA, data);
        ioHandler.sendMessage(msg);
    }

    private void writeToFile(byte[] data) {
        if (randomAccessFile == null) {
            // The copy makes the queued chunk independent of the caller's array.
            pendingChunks.add(Arrays.copyOf(data, data.length));
            return;
        }

        try {
            // After each write, the progress callback receives the running total, not the chunk
            // size.
            randomAccessFile.write(data);
            currentSeek += data.length;
            if (syncListener != null) {
                syncListener.onSyncProgress(currentFileName, currentSeek);
            }
        } catch (IOException e) {
            Log.e(TAG, "File Write Error", e);
            reportError("Write Exception");
            // After this close, later chunks pile up in pendingChunks until the next open or
            // close.
            closeFile();
        }
    }

    /**
     * 处理下发的文件同步指令状态/ACK
     *
     * @param status ACK响应码。0x00=成功；0x01=失败；0x02=某个文件结束。
     */
    public void handleCommandStatus(byte status) {
        // Status 0x00 and any other value match no branch and change nothing.
        if (status == 0x02) {
            // 文件结束：结束传输，并关闭文件流。
            syncStarted = false;
            // The name is captured now, so the callback sees it even if a new sync changes the
            // field first.
            String fileName = currentFileName;
            // onSyncEnded runs on the IO thread, after the close and after every write queued
            // before it, so the count includes those writes.
            closeFile(() -> {
                if (syncListener != null) {
                    syncListener.onSyncEnded(fileName, currentSeek);
                }
            });
        } else if (status == 0x01) {
            // 失败：停止传输，并关闭文件流。
            closeFile();
            syncStarted = false;
            reportError("Device reported fail (0x01) for CMD 0x0B");
        }
    }

    public void handleDisconnect() {
        // As with a device failure, the error is reported on the caller's thread before the queued
        // close runs.
        closeFile();
        syncStarted = false;
        reportError("BLE Interrupted");
    }

    private void closeFile() {
        closeFile(null);
    }

    private void closeFile(Runnable onClosed) {
        // Posting puts the close behind every write already queued, so no chunk lands after the
        // stream is released.
        ioHandler.post(() -> {
            try {
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                    randomAccessFile = null;
                }
                // Dropping unwritten chunks keeps them out of the file opened by the next sync.
                pendingChunks.clear();
            } catch (IOException e) {
                Log.e(TAG, "Error closing file", e);
            } finally {
                // Runs even when close throws, so callers waiting on the close still get their
                // callback.
                if (onClosed != null) {
                    onClosed.run();
                }
            }
        });
    }

    /** Returns false when a queued chunk could not be written; the file is then being closed. */
    private boolean flushPendingChunks() {
        if (randomAccessFile == null || pendingChunks.isEmpty()) {
            return true;
        }

        try {
            // Drains in arrival order, which keeps the bytes in the order the device sent them.
            while (!pendingChunks.isEmpty()) {
                byte[] chunk = pendingChunks.pollFirst();
                if (chunk == null) {
                    continue;
                }
                randomAccessFile.write(chunk);
                currentSeek += chunk.length;
            }
            // One progress report covers the whole batch, and none is sent before the request has
            // gone out.
            if (syncListener != null && syncStarted) {
                syncListener.onSyncProgress(currentFileName, currentSeek);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Flush pending chunk failed", e);
            reportError("Flush Pending Chunk Failed");
            closeFile();
            // Returning false stops openFile from sending the request over a file that is being
            // closed.
            return false;
        }
    }

    /**
     * Runs on whichever thread calls it and reads the current name and count at that moment.
     */
    private void reportError(String reason) {
        if (syncListener != null) {
            syncListener.onSyncError(currentFileName, reason, currentSeek);
        }
    }
}
