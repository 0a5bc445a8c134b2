/*
 * Drives RecordCardBleManager and OfflineFileSyncManager directly against a FakeCard under
 * Robolectric, without going through the page bridge. setUp connects the shared manager singleton
 * and installs a listener that turns each callback of interest into a string in events. Tests then
 * poll that list through Page.waitUntil and inspect what the fake card received through received
 * and lastCommand. The cases cover binding, status, the recording commands, a bind that never gets
 * an answer, and syncing an offline file into a local file, including resuming at an offset.
 */
package com.velredor.ai.card.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;
import com.velredor.ai.card.Page;
import com.velredor.ai.card.ble.core.BleManagerCore;
import com.velredor.ai.card.ble.model.DeviceStatus;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordCardBleManagerTest {
    /**
     * Copy-on-write, so a callback appending an event never breaks a waitUntil predicate that is
     * iterating the list at the same moment.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A process-wide singleton that every test reuses, which is why setUp replaces the listener
     * and tearDown disconnects.
     */
    private final RecordCardBleManager manager = RecordCardBleManager.getInstance();
    private FakeCard card;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        card = new FakeCard("00:11:22:33:44:88", "ZOV Card", "SN8");
        // Only the callbacks the tests assert on record anything; the data callbacks stay empty.
        // Status events carry the battery percent, so a check can wait for one value such as 87.
        manager.setConnectionListener(new RecordCardBleManager.ConnectionListener() {
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onConnectFail(String msg) { events.add("connectFail"); }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onBindSuccess() { events.add("bindSuccess"); }
            @Override public void onBindFailed() { events.add("bindFailed"); }
            @Override public void onReceiveRealtimeData(byte[] data) { }
            @Override public void onReceiveOfflineData(byte[] data) { }
            @Override public void onReceiveCommand(byte cmd, byte[] payload) { }
            @Override public void onDeviceStatusReceived(DeviceStatus status) { events.add("status " + status.batteryPercent); }
        });
        // The connect is issued before the fake card accepts, so the manager is already waiting
        // when the link comes up; it is given RSSI -50 and no scan record.
        manager.connect(new BleDevice(card.device, -50, null));
        card.acceptConnection();
        Page.waitUntil(() -> events.contains("connected"), "connected");
        // Advancing the main looper by 500 ms lets work scheduled after the connection run before
        // a test begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @After
    public void tearDown() {
        // Guarded because a test such as bindTimesOutAndDisconnects already ends disconnected.
        if (BleManagerCore.getInstance().isConnected()) manager.disconnect();
        Page.idle();
    }

    @Test
    public void bindStatusAndRecordingCommands() {
        assertTrue(manager.isConnected());
        assertEquals(card.address, manager.getCurrentDevice().getMac());
        manager.startBindProcess(true);
        Page.waitUntil(() -> events.contains("bindSuccess"), "bindSuccess");
        // trim drops any NUL or space padding the card stores along with the 15-character ID.
        assertEquals("0123456789ABCDE", new String(card.binder, StandardCharsets.UTF_8).trim());

        manager.requestDeviceStatus();
        Page.waitUntil(() -> events.contains("status 87"), "status");
        assertEquals("ZOV-C1", manager.getLatestStatus().deviceModel);

        manager.startRecording();
        manager.pauseRecording();
        manager.resumeRecording();
        manager.stopRecording();
        manager.startBindProcess(false);
        // Waits for 0x07 and for a 0x03 command with byte 16 set to 1, which is the form the
        // unbind from startBindProcess(false) takes here; the other recording commands are then
        // checked as received.
        Page.waitUntil(() -> card.received(0x07) && card.lastCommand(0x03)[16] == 1, "commands");
        assertTrue(card.received(0x06) && card.received(0x08) && card.received(0x09));
        assertTrue(manager.isConnected());

        // Events already posted when the listener is cleared are dropped.
        card.push(0x05, card.status());
        // Two single tasks deliver the status push only partway, so part of its delivery is still
        // queued when the listener is cleared; the final idle must then run without a listener and
        // not fail.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        manager.setConnectionListener(null);
        Page.idle();
    }

    @Test
    public void bindTimesOutAndDisconnects() {
        // The card ignores the bind command, so the manager has to give up on its own, report
        // bindFailed and drop the link.
        card.ignored.add(0x03);
        manager.startBindProcess(true);
        Page.waitUntil(() -> events.contains("disconnected"), "disconnected");
        assertTrue(events.contains("bindFailed"));
    }

    @Test
    public void offlineFileIsSyncedIntoALocalFileAndResumedAtAnOffset() throws Exception {
        byte[] raw = new byte[1000];
        // Pattern i*13 cut to a byte, so any misplaced or missing chunk changes the compared
        // content.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i * 13);
        card.files.put("REC_0005", raw);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sync");
        dir.mkdirs();
        OfflineFileSyncManager sync = OfflineFileSyncManager.getInstance();
        sync.setSaveDirectory(dir.getAbsolutePath());
        sync.setSyncListener(new OfflineFileSyncManager.SyncListener() {
            @Override public void onSyncStarted(String fileName, long seekOffset) { events.add("started " + seekOffset); }
            @Override public void onSyncProgress(String fileName, long totalBytesRead) { }
            @Override public void onSyncEnded(String fileName, long totalBytesRead) { events.add("ended " + fileName + " " + totalBytesRead); }
            @Override public void onSyncError(String fileName, String errorMsg, long totalBytesRead) { events.add("error " + errorMsg); }
        });

        sync.startSync("REC_0005", 0);
        Page.waitUntil(() -> events.contains("ended REC_0005 1000"), "sync ended");
        File local = new File(dir, "REC_0005.opus");
        assertArrayEquals(raw, Files.readAllBytes(local.toPath()));

        // Cutting the local file to 400 bytes gives an interrupted sync to resume from.
        try (RandomAccessFile file = new RandomAccessFile(local, "rw")) {
            file.setLength(400);
        }
        sync.startSync("REC_0005", 400);
        // The first run already logged an ended event, so only one logged after started 400 proves
        // the resume finished; its total is still 1000, the kept 400 plus the 600 fetched.
        Page.waitUntil(() -> events.contains("started 400") && events.lastIndexOf("ended REC_0005 1000") > events.indexOf("started 400"), "resumed sync");
        // Bytes 14 to 17 of the 0x0B request carry the offset big-endian: 400 is 0x190, so the
        // bytes are 00 00 01 90.
        assertArrayEquals(new byte[]{0, 0, 1, (byte) 0x90}, Arrays.copyOfRange(card.lastCommand(0x0B), 14, 18));
        assertArrayEquals(raw, Files.readAllBytes(local.toPath()));

        // A resume offset for a file missing here: the card is asked from 0 too.
        local.delete();
        sync.startSync("REC_0005", 400);
        Page.waitUntil(() -> events.lastIndexOf("started 0") > events.lastIndexOf("started 400")
                && events.lastIndexOf("ended REC_0005 1000") > events.lastIndexOf("started 0"), "sync from 0");
        // With no local file the offset falls back to 0, so the request's four offset bytes are
        // all zero.
        assertArrayEquals(new byte[4], Arrays.copyOfRange(card.lastCommand(0x0B), 14, 18));
        assertArrayEquals(raw, Files.readAllBytes(local.toPath()));

        // A negative offset is rejected at once; the error is checked straight after the call with
        // no wait.
        sync.startSync("REC_0005", -1);
        assertTrue(events.contains("error Invalid seekOffset: -1"));
        sync.startSync("NOPE", 0);
        // The fake card holds only REC_0005, so it answers 0x0B for NOPE with fail code 0x01, and
        // the sync reports this as an error.
        Page.waitUntil(() -> events.contains("error Device reported fail (0x01) for CMD 0x0B"), "refusal");
    }
}
