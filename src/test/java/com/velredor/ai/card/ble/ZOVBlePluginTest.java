/*
 * Exercises the ble.* methods through the Page bridge against a FakeCard under Robolectric. Each
 * test calls a method by name with JSON arguments, awaits the JSON answer, and checks both that
 * answer and the commands the fake card received. The static connect helper, also used by
 * WifiTransferTest, does the whole setup: permissions, Bluetooth on, scan, connect, and waiting
 * for the card to get 0x18. Fake card fields steer the cases: replies overrides an answer, ignored
 * withholds one, push sends an unprompted frame, notifyRaw injects raw bytes on a channel, and
 * drop cuts the link.
 */
package com.velredor.ai.card.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.velredor.ai.card.Page;
import com.velredor.ai.card.ble.core.BleManagerCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZOVBlePluginTest {
    private Application app;
    private Page page;
    private FakeCard card;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        page = new Page();
        // Scans and card info report this serial number as sn.
        card = new FakeCard("00:11:22:33:44:55", "ZOV Card", "SN20260001");
    }

    @After
    public void tearDown() {
        // Stops any scan a test left running and disconnects only if still connected, so each test
        // starts from a quiet singleton core; Page.idle then drains whatever those steps posted.
        BleManagerCore.getInstance().stopScan();
        if (BleManagerCore.getInstance().isConnected()) BleManagerCore.getInstance().disconnect();
        Page.idle();
    }

    /**
     * Builds a JSONObject from alternating key and value arguments. Keys must be Strings, and an
     * odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    static JSONObject json(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    /**
     * page.call returns a handle for the pending answer, and await turns that handle into the
     * answer object, so this helper suits calls that answer once.
     */
    private JSONObject call(String method, Object arg) {
        return page.await(page.call(method, arg));
    }

    private static void grantAndEnable() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Grants the permissions, switches Bluetooth on, scans, connects to the card and lets the notify chain finish. */
    public static void connect(Page page, FakeCard card) throws Exception {
        grantAndEnable();
        // The card advertises at RSSI -48, which the scan then reports; the scan call is awaited
        // only for its first hit.
        card.advertise(-48);
        page.await(page.call("ble.startScan", null));
        // The connect call starts before the card accepts, so its answer can only come once the
        // link is up.
        String connect = page.call("ble.connect", json("identifier", card.address));
        card.acceptConnection();
        assertTrue(page.await(connect).getBoolean("success"));
        // 0x18 reaching the card is used as the ready point; connectAndDisconnect checks that its
        // payload is 0.
        Page.waitUntil(() -> card.received(0x18), "0x18");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    private void connect() throws Exception {
        connect(page, card);
    }

    @Test
    public void checkStateFollowsTheBluetoothSwitch() throws Exception {
        // Before anything is granted or enabled, both flags are false.
        JSONObject off = call("ble.checkState", null);
        assertFalse(off.getBoolean("powerOn"));
        assertFalse(off.getBoolean("authorized"));

        grantAndEnable();
        // Broadcasting the adapter state change makes the plugin emit onStateChange with the new
        // flags and no connection.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        JSONObject on = page.awaitEvents("ble.onStateChange", 1).get(0);
        assertTrue(on.getBoolean("powerOn"));
        assertTrue(on.getBoolean("authorized"));
        assertEquals(4, on.getInt("state"));
        assertFalse(on.getBoolean("isConnected"));
    }

    @Test
    public void scanReportsOnlyCardsAndStops() throws Exception {
        grantAndEnable();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        // An advertising record with one manufacturer-specific field (length 6, type 0xFF) from a
        // device that is not a card, which the scan must skip.
        byte[] otherRecord = {6, (byte) 0xFF, 0x4C, 0x00, 1, 2, 3};
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(other, ScanRecord.parseFromBytes(otherRecord), -70, 0L));
        card.advertise(-48);

        String scan = page.call("ble.startScan", null);
        JSONObject hit = page.await(scan);
        assertEquals("ZOV Card", hit.getString("name"));
        assertEquals(card.address, hit.getString("identifier"));
        assertEquals(-48, hit.getInt("rssi"));
        // The reported mac is not the link address that is used as identifier.
        assertEquals("AB:01:02:03:04:CD", hit.getString("mac"));
        assertEquals("SN20260001", hit.getString("sn"));

        // After idling, the scan call still has only one answer, so the other device produced
        // none.
        Page.idle();
        assertEquals(1, page.answers(scan).size());
        assertTrue(call("ble.stopScan", null).getBoolean("success"));
        // Stopping removes the scanner callback, so no further results can arrive.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanAndConnectNeedPermissionAndBluetooth() throws Exception {
        // Permission is checked before the Bluetooth switch: only once both permissions are
        // granted does the call fail on Bluetooth being off.
        assertEquals("蓝牙扫描权限未开启，请先授权", call("ble.startScan", null).getString("msg"));
        assertEquals("蓝牙连接权限未开启，请先授权", call("ble.connect", json("identifier", card.address)).getString("msg"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("请打开蓝牙开关", call("ble.startScan", null).getString("msg"));
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        connect();
        // The post-connect 0x18 command carries the single byte 0.
        assertArrayEquals(new byte[]{0}, card.lastCommand(0x18));
        assertTrue(call("ble.checkState", null).getBoolean("isConnected"));

        assertTrue(call("ble.disconnect", null).getBoolean("success"));
        page.awaitEvents("ble.onDisconnect", 1);
        assertFalse(call("ble.checkState", null).getBoolean("isConnected"));

        // Reconnecting and then cutting the link from the card side raises a second onDisconnect,
        // the same event as an explicit disconnect.
        connect(page, card);
        card.drop();
        page.awaitEvents("ble.onDisconnect", 2);
        assertFalse(BleManagerCore.getInstance().isConnected());
    }

    @Test
    public void connectNeedsAScannedIdentifier() throws Exception {
        grantAndEnable();
        assertEquals("缺少 identifier 参数", call("ble.connect", json()).getString("msg"));
        // A well-formed address that no scan has seen is refused as not found.
        assertEquals("未找到该卡片，请重新扫描", call("ble.connect", json("identifier", "00:00:00:00:00:01")).getString("msg"));
    }

    @Test
    public void cardInfoChainsStatusBinderAndSerialNumber() throws Exception {
        connect();
        // The binder field is 16 bytes, zero-padded after owner-9, and the plugin must report the
        // text without that padding.
        card.binder = Arrays.copyOf("owner-9".getBytes(StandardCharsets.UTF_8), 16);
        // One getCardInfo gathers status, binder, serial number and WiFi data into a single
        // result; the other values are what the fake card reports.
        JSONObject info = call("ble.getCardInfo", null).getJSONObject("result");
        assertEquals("SN20260001", info.getString("sn"));
        assertEquals("owner-9", info.getString("binder"));
        assertEquals(87, info.getInt("batteryLevel"));
        assertEquals("V1.2.3", info.getString("version"));
        assertEquals("ZOV-C1", info.getString("deviceModel"));
        assertEquals(8192, info.getInt("totalCapacity"));
        assertEquals("XNOTE_1234", info.getJSONObject("wifi").getString("ssid"));
        assertEquals(card.address, info.getString("identifier"));

        assertEquals("SN20260001", call("ble.getSerialNumber", null).getString("result"));
        assertEquals("owner-9", call("ble.getCardBindingInfo", null).getString("binder"));
    }

    @Test
    public void cardInfoErrors() throws Exception {
        // When unconnected, each method fails with its own message rather than a shared one.
        assertEquals("未连接外设", call("ble.getCardInfo", null).getString("msg"));
        assertEquals("请先连接外设", call("ble.getCardBindingInfo", null).getString("msg"));
        assertEquals("获取序列号失败，请重新连接", call("ble.getSerialNumber", null).getString("msg"));
        connect();
        // A second getCardInfo while the first is pending is refused as busy, and the first still
        // succeeds.
        String first = page.call("ble.getCardInfo", null);
        assertEquals("获取卡片信息处理中，请稍后再试", call("ble.getCardInfo", null).getString("msg"));
        assertTrue(page.await(first).getBoolean("success"));
        // A 10-byte all-zero status reply fails to parse and is reported as a parse failure.
        card.replies.put(0x05, new byte[10]);
        assertEquals("设备状态数据解析失败", call("ble.getCardInfo", null).getString("msg"));

        // The card ignores the binding query, so the first call stays pending and the second is
        // refused as busy.
        card.ignored.add(0x02);
        page.call("ble.getCardBindingInfo", null);
        assertEquals("查询绑定信息处理中，请稍后再试", call("ble.getCardBindingInfo", null).getString("msg"));
    }

    @Test
    public void framesSplitAcrossNotificationsAndBadCrcsAreHandled() throws Exception {
        connect();
        // The card ignores 0x01, so the test supplies the reply frames itself.
        card.ignored.add(0x01);
        String sn = page.call("ble.getSerialNumber", null);
        byte[] bad = FakeCard.frame(0x01, "BAD".getBytes(StandardCharsets.UTF_8));
        bad[bad.length - 1] ^= 0x55;
        byte[] good = FakeCard.frame(0x01, "SN-GOOD".getBytes(StandardCharsets.UTF_8));
        // One notification holds a stray 0x77, a frame whose last byte is flipped to break its
        // CRC, and the first 4 bytes of a good frame; no answer may come from this.
        card.notifyRaw(FakeCard.COMMAND, FakeCard.concat(new byte[]{0x77}, bad, Arrays.copyOf(good, 4)));
        Page.idle();
        assertTrue(page.answers(sn).isEmpty());
        // The rest of the good frame completes it, and only then does the serial number call
        // answer.
        card.notifyRaw(FakeCard.COMMAND, Arrays.copyOfRange(good, 4, good.length));
        assertEquals("SN-GOOD", page.await(sn).getString("result"));
    }

    @Test
    public void bindAndUnbind() throws Exception {
        connect();
        // Binding writes the id into the card's binder field, which reads back both trimmed and
        // through getCardBindingInfo.
        assertTrue(call("ble.bindCard", json("id", "user-123")).getBoolean("success"));
        assertEquals("user-123", new String(card.binder, StandardCharsets.UTF_8).trim());
        assertEquals("user-123", call("ble.getCardBindingInfo", null).getString("binder"));

        // Unbinding with delete_files true sends 0x03 with byte 16 set to 1 and clears the card's
        // binder.
        assertTrue(call("ble.unbindCard", json("delete_files", true)).getBoolean("success"));
        Page.waitUntil(() -> card.lastCommand(0x03)[16] == 1, "unbind");
        assertEquals(0, card.binder[0]);

        // An empty id fails before anything is sent; a reply of 1 to 0x03 is reported as the card
        // refusing.
        assertEquals("ID 不能为空", call("ble.bindCard", json()).getString("msg"));
        card.replies.put(0x03, new byte[]{1});
        assertEquals("设备拒绝操作或操作失败", call("ble.bindCard", json("id", "x")).getString("msg"));
    }

    @Test
    public void recordingIsCachedHandedOnAndSavedAsOgg() throws Exception {
        connect();
        ByteArrayOutputStream handedOn = new ByteArrayOutputStream();
        // Collects every realtime byte the plugin passes on, for comparison with what the card
        // sent.
        ZOVBleRealTimeDataTransfer.getInstance().setListener(data -> handedOn.write(data, 0, data.length));

        assertEquals("REC_0001", call("ble.startRecord", null).getString("file_name"));
        // Five 88-byte records; the first notification ends at byte 200, inside the third record,
        // which spans 176 to 263, so reassembly across notifications is exercised.
        byte[] audio = new byte[88 * 5];
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        card.notifyRaw(FakeCard.REALTIME, Arrays.copyOf(audio, 200));
        card.notifyRaw(FakeCard.REALTIME, Arrays.copyOfRange(audio, 200, audio.length));
        assertTrue(call("ble.pauseRecord", null).getBoolean("success"));
        assertEquals("REC_0001", call("ble.resumeRecord", null).getString("file_name"));

        JSONObject stopped = call("ble.stopRecord", json("save_local_file", true));
        assertEquals(4096, stopped.getInt("size"));
        File ogg = new File(stopped.getString("file_path"));
        assertEquals(new File(app.getFilesDir(), "zov/audios/guest/REC_0001.ogg"), ogg);
        // Ogg Opus pages: flags, granule, segments and first bytes. OpusHead alone (BOS), OpusTags
        // alone at granule 0, then the five records ending at 5 * 960 (EOS).
        byte[] bytes = Files.readAllBytes(ogg.toPath());
        List<String> pages = new ArrayList<>();
        for (int at = 0; at < bytes.length; ) {
            // Ogg page header: segment count at byte 26, lacing values from byte 27, and the
            // payload right after; the page's payload size is the sum of the lacing values.
            int segments = bytes[at + 26] & 0xFF, data = at + 27 + segments, size = 0;
            for (int i = 0; i < segments; i++) size += bytes[at + 27 + i] & 0xFF;
            // The granule position is the little-endian 64-bit value at bytes 6 to 13; byte 5
            // holds the header flags, 2 for the first page and 4 for the last.
            long granule = ByteBuffer.wrap(bytes, at + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            pages.add(new String(bytes, at, 4, StandardCharsets.US_ASCII) + " " + bytes[at + 5] + " " + granule
                    + " " + segments + " " + new String(bytes, data, 8, StandardCharsets.US_ASCII));
            // Jumps to the next page; a wrongly summed size would misread every later page.
            at = data + size;
        }
        // The audio page has five segments, one per record, and its payload starts with bytes 8 to
        // 15 of the sent audio.
        assertEquals(Arrays.asList("OggS 2 0 1 OpusHead", "OggS 0 0 1 OpusTags",
                "OggS 4 4800 5 " + new String(audio, 8, 8, StandardCharsets.US_ASCII)), pages);
        // The listener receives the bytes exactly as sent, across both notifications and the pause
        // and resume.
        assertArrayEquals(audio, handedOn.toByteArray());
        ZOVBleRealTimeDataTransfer.getInstance().removeListener();
    }

    @Test
    public void recordingRules() throws Exception {
        // Before connecting, stop fails.
        assertEquals("停止录音失败，请重试", call("ble.stopRecord", null).getString("msg"));
        connect();
        // A pushed 0x08 with status byte 0 and a file name surfaces as onRecordStateDidChange with
        // status 2 and that name.
        card.push(0x08, FakeCard.concat(new byte[]{0}, FakeCard.name14("REC_0009")));
        JSONObject pushed = page.awaitEvents("ble.onRecordStateDidChange", 1).get(0);
        assertEquals(2, pushed.getInt("status"));
        assertEquals("REC_0009", pushed.getString("file_name"));

        // The card info call is what brings the new recording state to the plugin here;
        // startRecord then refuses with status 1.
        card.recordingState = 1;
        call("ble.getCardInfo", null);
        JSONObject busy = call("ble.startRecord", null);
        assertFalse(busy.getBoolean("success"));
        assertEquals(1, busy.getInt("status"));

        card.recordingState = 0;
        call("ble.getCardInfo", null);
        // A nonzero reply code to 0x06 appears in the failure message; a reply of 1 to 0x07 makes
        // stop fail.
        card.replies.put(0x06, new byte[]{3});
        assertEquals("录音失败: 3", call("ble.startRecord", null).getString("msg"));
        card.replies.put(0x07, new byte[]{1});
        assertEquals("停止录音失败，请重试", call("ble.stopRecord", null).getString("msg"));

        // Stopped on the card itself: the realtime cache ends too.
        card.replies.clear();
        call("ble.startRecord", null);
        // A pushed 0x07 with status 0, the file name, a 4-byte value and 2 more bytes reports the
        // card stopping on its own.
        card.push(0x07, FakeCard.concat(new byte[]{0}, FakeCard.name14("REC_0001"), new byte[]{0, 0, 0x10, 0}, new byte[2]));
        Page.idle();
        card.notifyRaw(FakeCard.REALTIME, new byte[88]);
        Page.idle();
        // 88 realtime bytes after that stop leave the cache file empty; File.length is also 0 when
        // the file is absent.
        assertEquals(0, new File(app.getCacheDir(), "realtime_cache/REC_0001.opus").length());

        // A link drop before the card replies answers the start, so a later one is not refused as busy.
        card.ignored.add(0x06);
        String start = page.call("ble.startRecord", null);
        card.drop();
        // The pending start is answered with the link-lost message once the card drops.
        assertEquals("蓝牙连接已断开", page.await(start).getString("msg"));
    }

    @Test
    public void cardFilesAreListedFetchedAndDeleted() throws Exception {
        connect();
        // Twelve 88-byte records make 1056 bytes, with the pattern i*7.
        byte[] raw = new byte[88 * 12];
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i * 7);
        card.files.put("REC_0002", raw);

        // The listing answers twice: the file entry, then a total of 1.
        List<JSONObject> listed = page.await(page.call("ble.getFileList", null), 2);
        assertEquals("REC_0002", listed.get(0).getString("file_name"));
        assertEquals(raw.length, listed.get(0).getInt("size"));
        assertEquals(1, listed.get(1).getInt("total"));

        JSONObject fetched = call("ble.fetchFileViaBle", json("file_name", "REC_0002"));
        File dir = new File(app.getFilesDir(), "zov/audios/guest");
        assertEquals(new File(dir, "REC_0002.ogg").getAbsolutePath(), fetched.getString("file_path"));
        assertArrayEquals(raw, Files.readAllBytes(new File(dir, "REC_0002.opus").toPath()));
        // The last progress event reports 1056 of 1056 bytes.
        List<JSONObject> progress = page.events("ble.onFileSyncProgress");
        assertEquals(raw.length, progress.get(progress.size() - 1).getLong("received_bytes"));
        assertEquals(raw.length, progress.get(progress.size() - 1).getLong("total_bytes"));

        assertEquals("设备拒绝文件获取请求", call("ble.fetchFileViaBle", json("file_name", "NOPE")).getString("msg"));
        // A fetch that is started and then stopped is answered with the stopped message rather
        // than left pending.
        String fetch = page.call("ble.fetchFileViaBle", json("file_name", "REC_0002"));
        assertTrue(call("ble.stopFetchFile", null).getBoolean("success"));
        assertEquals("文件传输已停止", page.await(fetch).getString("msg"));
        assertTrue(call("ble.deleteFile", json("file_name", "REC_0002")).getBoolean("success"));
        // The 0x0D command is polled for, and its payload is exactly the name as name14 builds it.
        Page.waitUntil(() -> card.received(0x0D), "0x0D");
        assertArrayEquals(FakeCard.name14("REC_0002"), card.lastCommand(0x0D));
    }

    @Test
    public void progressStillQueuedAtTeardownIsDropped() throws Exception {
        connect();
        // 1000 bytes, so the fetch is still running when the test acts.
        card.files.put("REC_0004", new byte[1000]);
        page.call("ble.fetchFileViaBle", json("file_name", "REC_0004"));
        Page.waitUntil(() -> card.received(0x0B), "0x0B");
        // The chunk's delivery posts its progress; the screen goes before that runs.
        card.notifyRaw(FakeCard.OFFLINE, new byte[176]);
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        page.controller.destroy();
        Page.idle();
    }

    @Test
    public void fetchWithAnOffsetSendsIt() throws Exception {
        connect();
        card.files.put("REC_0003", new byte[300]);
        call("ble.fetchFileViaBle", json("file_name", "REC_0003", "seek_offset", 1024));
        // 1024 is 0x400, so the offset bytes 14 to 17 of 0x0B read 00 00 04 00.
        assertArrayEquals(new byte[]{0, 0, 4, 0}, Arrays.copyOfRange(card.lastCommand(0x0B), 14, 18));
        assertEquals("请先连接外设", callDisconnected("ble.fetchFileViaBle", json("file_name", "REC_0003")));
    }

    /**
     * Disconnects first, then returns the msg from the method's failure answer.
     */
    private String callDisconnected(String method, JSONObject arg) throws Exception {
        call("ble.disconnect", null);
        return call(method, arg).getString("msg");
    }

    @Test
    public void cardSettingsAreSentAndTheirRefusalsReported() throws Exception {
        // Settings called while unconnected fail with their own message.
        assertEquals("未连接设备", call("ble.formatDevice", null).getString("msg"));
        connect();
        assertTrue(call("ble.setNoiseReduction", json("level", 3)).getBoolean("success"));
        assertArrayEquals(new byte[]{3}, card.lastCommand(0x17));
        // Level 17 is outside 0 to 16 and is rejected.
        assertEquals("降噪等级无效，范围 0~16", call("ble.setNoiseReduction", json("level", 17)).getString("msg"));
        assertTrue(call("ble.setLEDStatus", json("status", 1)).getBoolean("success"));
        assertArrayEquals(new byte[]{1}, card.lastCommand(0x11));
        assertTrue(call("ble.setUSBSupport", json("enabled", 0)).getBoolean("success"));
        assertArrayEquals(new byte[]{0}, card.lastCommand(0x13));
        // The six time values are sent as given, one byte each; a two-element array is rejected.
        assertTrue(call("ble.setDeviceTime", json("time", new JSONArray("[26,12,17,10,30,5]"))).getBoolean("success"));
        assertArrayEquals(new byte[]{26, 12, 17, 10, 30, 5}, card.lastCommand(0x04));
        assertEquals("时间参数无效", call("ble.setDeviceTime", json("time", new JSONArray("[26,12]"))).getString("msg"));
        assertTrue(call("ble.formatDevice", null).getBoolean("success"));
        assertTrue(card.received(0x10));
        assertTrue(call("ble.factoryReset", null).getBoolean("success"));
        assertTrue(card.received(0x12));
        // A reply of 1 to 0x10 is reported as the card refusing to format.
        card.replies.put(0x10, new byte[]{1});
        assertEquals("设备拒绝格式化", call("ble.formatDevice", null).getString("msg"));
    }

    @Test
    public void listLocalAudiosNewestFirstAndOnlyUnderAudios() throws Exception {
        // With no userId, the guest folder is the one listed.
        File dir = new File(app.getFilesDir(), "zov/audios/guest");
        dir.mkdirs();
        File older = new File(dir, "a.ogg");
        File newer = new File(dir, "b.ogg");
        Files.write(older.toPath(), new byte[3]);
        Files.write(newer.toPath(), new byte[5]);
        // Explicit modification times fix the order, so b.ogg, the newer file, comes first.
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);

        JSONArray files = call("ble.listLocalAudios", null).getJSONArray("files");
        assertEquals("b.ogg", files.getJSONObject(0).getString("file_name"));
        assertEquals(5, files.getJSONObject(0).getInt("size"));
        assertEquals("a.ogg", files.getJSONObject(1).getString("file_name"));
        // Another user's folder is empty here, and a userId climbing out with .. is refused with
        // an error.
        assertEquals(0, call("ble.listLocalAudios", json("userId", "bob")).getJSONArray("files").length());
        assertEquals("userId 参数无效", call("ble.listLocalAudios", json("userId", "../../x")).getString("msg"));
    }

    @Test
    public void cardPushesUpdateTheCardInfo() throws Exception {
        connect();
        call("ble.getCardInfo", null);
        // Counting the existing events lets later waits index only the new ones.
        int before = page.events("ble.onCardInfoDidChange").size();

        // In this 12-byte push, battery 42 sits at index 1 and noise level 7 at index 5.
        card.push(0x0F, new byte[]{0, 42, 1, 0, 10, 7, 0, 1, 0, 1, 1, 0});
        JSONObject changed = page.awaitEvents("ble.onCardInfoDidChange", before + 1).get(before);
        assertEquals(42, changed.getInt("batteryLevel"));
        assertEquals(7, changed.getInt("noiseReductionLevel"));

        // Pushes of 0xA0 and 0xA1 with no payload set recordingStatus to 3 and 0; 0x15 takes it
        // from its first byte, 2.
        card.push(0xA0, new byte[0]);
        assertEquals(3, page.awaitEvents("ble.onCardInfoDidChange", before + 2).get(before + 1).getInt("recordingStatus"));
        card.push(0xA1, new byte[0]);
        assertEquals(0, page.awaitEvents("ble.onCardInfoDidChange", before + 3).get(before + 2).getInt("recordingStatus"));
        card.push(0x15, FakeCard.concat(new byte[]{2}, new byte[19]));
        assertEquals(2, page.awaitEvents("ble.onCardInfoDidChange", before + 4).get(before + 3).getInt("recordingStatus"));
        // A 5-byte 0x0F push produces no event, so the count stays at before plus 4.
        card.push(0x0F, new byte[5]);
        Page.idle();
        assertEquals(before + 4, page.events("ble.onCardInfoDidChange").size());
    }
}
