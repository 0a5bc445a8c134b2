/*
 * Simulates the voice card on top of Robolectric's Bluetooth shadows. A test builds a FakeCard,
 * calls advertise to put a scan result in front of the app, and calls acceptConnection once the
 * app has opened a GATT connection. From then on, each chunk the app writes passes through Relay
 * into onWrite, which reassembles frames and records them in commands. answer then replies with
 * framed notifications on the command characteristic. Tests steer replies through replies,
 * ignored, files, binder, recordingState and the WiFi fields, and read back what the app sent with
 * received and lastCommand.
 */
package com.velredor.ai.card.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.velredor.ai.card.ble.xlxcard.VoiceCardBleProfile;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The card, played through Robolectric's Bluetooth shadows as ../shared/CARD.md describes: it
 * advertises, accepts the GATT connection, reads the app's framed commands and answers them.
 */
public class FakeCard {
    public static final UUID SERVICE = UUID.fromString(VoiceCardBleProfile.SERVICE_UUID);
    public static final UUID COMMAND = UUID.fromString(VoiceCardBleProfile.CHAR_NOTIFY1_UUID);
    public static final UUID REALTIME = UUID.fromString(VoiceCardBleProfile.CHAR_NOTIFY2_UUID);
    public static final UUID OFFLINE = UUID.fromString(VoiceCardBleProfile.CHAR_NOTIFY3_UUID);
    /**
     * The standard Client Characteristic Configuration descriptor, added to each notify
     * characteristic so the app can enable notifications on it.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final BluetoothDevice device;
    public final String sn;
    public final byte[] mac = {(byte) 0xAB, 0x01, 0x02, 0x03, 0x04, (byte) 0xCD};
    /** Files on the card by name. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Every command the app sent, as [cmd, payload...]. */
    public final List<byte[]> commands = new ArrayList<>();
    /** Replaces the default answer of a command with this payload. */
    public final Map<Integer, byte[]> replies = new HashMap<>();
    /** Commands the card leaves unanswered. */
    public final Set<Integer> ignored = new HashSet<>();
    /**
     * Sixteen zero bytes until a 0x03 command replaces them; returned as the 0x02 answer.
     */
    public byte[] binder = new byte[16];
    /**
     * Reported at offset 10 of the status reply and changed by the commands 0x06 to 0x09.
     */
    public int recordingState;
    public String wifiSsid = "XNOTE_1234";
    public String wifiPassword = "12345678";

    /**
     * Delayed steps of a file transfer run on the main looper, so they happen only as the test
     * advances it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattService service;

    public FakeCard(String address, String name, String sn) {
        this.address = address;
        this.sn = sn;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** One advertisement: flags, manufacturer data 8A 31 + mac + SN, and the name. */
    public void advertise(int rssi) {
        byte[] snBytes = sn.getBytes(StandardCharsets.UTF_8);
        // Three bytes of flags structure come first. A manufacturer structure follows, whose
        // length byte counts the type byte, the two id bytes, the mac and the SN. For SN "SN01"
        // that length is 13 and the record is 17 bytes.
        ByteBuffer record = ByteBuffer.allocate(3 + 4 + mac.length + snBytes.length);
        record.put(new byte[]{2, 1, 6});
        record.put((byte) (3 + mac.length + snBytes.length)).put((byte) 0xFF).put((byte) 0x8A).put((byte) 0x31);
        record.put(mac).put(snBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, 0L);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /** Accepts the connection the app just asked for: offers the service and connects. */
    public void acceptConnection() {
        // Takes the newest GATT the app opened on this device, so it must run after the app
        // connects; with none the index is -1 and the call throws.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // One writable characteristic takes the app's commands; three notify characteristics each
        // get a CCCD and have notifications allowed by the shadow.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(VoiceCardBleProfile.CHAR_WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : new UUID[]{COMMAND, REALTIME, OFFLINE}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        // Relay replaces the app's callback before the connection is reported, so every later
        // callback, including each write completion, passes through it.
        shadow.setGattCallback(new Relay());
        shadow.notifyConnection(address);
    }

    /** The card goes out of range. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Sends a framed command notification. */
    public void push(int cmd, byte[] payload) {
        notifyRaw(COMMAND, frame(cmd, payload));
    }

    public void notifyRaw(UUID characteristic, byte[] data) {
        // Calls the app's callback directly on the caller's thread, so the app has handled the
        // notification before this returns.
        app.onCharacteristicChanged(gatt, service.getCharacteristic(characteristic), data);
    }

    public boolean received(int cmd) {
        return lastCommand(cmd) != null;
    }

    /** The payload of the last command of that code the app sent, or null. */
    public byte[] lastCommand(int cmd) {
        for (int i = commands.size() - 1; i >= 0; i--) {
            // Searches newest first and masks the code, so codes of 0x80 and above match; the
            // returned copy drops the code byte.
            if ((commands.get(i)[0] & 0xFF) == cmd) return Arrays.copyOfRange(commands.get(i), 1, commands.get(i).length);
        }
        return null;
    }

    /** A card-to-app frame: 10 3A 01 CMD LEN payload CRC(low, high). */
    public static byte[] frame(int cmd, byte[] payload) {
        // Seven bytes of overhead: the 52-byte status reply becomes a 59-byte frame, with the
        // length at index 4 and a CRC over the first 57 bytes stored low byte first at 57 and 58.
        // The length field is one byte, so payloads stay within 255.
        byte[] out = new byte[7 + payload.length];
        out[0] = 0x10;
        out[1] = 0x3A;
        out[2] = 0x01;
        out[3] = (byte) cmd;
        out[4] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 5, payload.length);
        int crc = VoiceCardBleProfile.crc16IBM(Arrays.copyOf(out, 5 + payload.length));
        out[5 + payload.length] = (byte) crc;
        out[6 + payload.length] = (byte) (crc >> 8);
        return out;
    }

    /** A 52-byte 0x05 reply. */
    public byte[] status() {
        // Big-endian fields adding up to 52 bytes (4+4+3+3+3+21+2+8+4), with the recording state
        // at offset 10.
        ByteBuffer b = ByteBuffer.allocate(52);
        b.putInt(8192).putInt(4096);                  // total, free MB
        b.put((byte) 1).put((byte) 87).put((byte) recordingState);
        b.put(new byte[]{1, 2, 3});                   // version
        b.put((byte) 1).put((byte) 0).put((byte) 1);  // usb support, mode, light
        b.put(Arrays.copyOf("ZOV-C1".getBytes(StandardCharsets.UTF_8), 21));
        b.put((byte) 30).put((byte) 5);               // auto power off, noise level
        b.put(new byte[]{0, 1, 1, 0, 1, 1, 0, 0});    // voice, segment, backlight, usb status, wifi, wifi version
        b.put(new byte[]{2, 1, 0, 1});                // mics, type, motor, wifi id
        return b.array();
    }

    public static byte[] name14(String name) {
        // Zero-padded, or cut, to 14 bytes, the width of a file name in list replies and file
        // requests.
        return Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 14);
    }

    private void onWrite(byte[] chunk) {
        inbox.write(chunk, 0, chunk.length);
        byte[] data = inbox.toByteArray();
        int at = 0;
        // A frame is complete once 7 bytes plus its length byte's value are buffered, and its
        // header and CRC are not checked. A 25-byte frame with length 18, written as chunks of 20
        // and 5, is parsed only on the second call.
        while (data.length - at >= 7 && data.length - at >= 7 + (data[at + 4] & 0xFF)) {
            int len = data[at + 4] & 0xFF;
            byte[] command = new byte[1 + len];
            command[0] = data[at + 3];
            System.arraycopy(data, at + 5, command, 1, len);
            commands.add(command);
            at += 7 + len;
            answer(command[0] & 0xFF, Arrays.copyOfRange(command, 1, command.length));
        }
        // Bytes after the last whole frame are kept for the next write.
        inbox.reset();
        inbox.write(data, at, data.length - at);
    }

    private void answer(int cmd, byte[] p) {
        // An ignored command gets no answer even when a reply override exists.
        if (ignored.contains(cmd)) return;
        if (replies.containsKey(cmd)) {
            push(cmd, replies.get(cmd));
            return;
        }
        switch (cmd) {
            case 0x01:
                push(cmd, sn.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x02:
                push(cmd, binder);
                break;
            case 0x03:
                // Expects 16 binder bytes followed by a flag. Flag 0 stores the bytes; any other
                // value resets the binder to zeros. The card answers 0 either way.
                binder = p[16] == 0 ? Arrays.copyOf(p, 16) : new byte[16];
                push(cmd, new byte[]{0});
                break;
            case 0x05:
                push(cmd, status());
                // After the status, a 0x1F notification of 18 bytes carries the SSID from offset 0
                // and eight password bytes from offset 10.
                byte[] wifi = new byte[18];
                System.arraycopy(wifiSsid.getBytes(StandardCharsets.UTF_8), 0, wifi, 0, wifiSsid.length());
                System.arraycopy(wifiPassword.getBytes(StandardCharsets.UTF_8), 0, wifi, 10, 8);
                push(0x1F, wifi);
                break;
            case 0x06:
            case 0x08:
            case 0x09:
                // 0x08 sets state 2, 0x06 and 0x09 set state 1, and 0x07 below sets it back to 0.
                recordingState = cmd == 0x08 ? 2 : 1;
                push(cmd, concat(new byte[]{0}, "REC_0001".getBytes(StandardCharsets.UTF_8)));
                break;
            case 0x07:
                recordingState = 0;
                push(cmd, concat(new byte[]{0}, name14("REC_0001"), new byte[]{0, 0, 0x10, 0}, new byte[2]));
                break;
            case 0x0A:
                // One frame per file in insertion order, then a lone 0 byte ends the list.
                for (Map.Entry<String, byte[]> f : files.entrySet()) {
                    push(cmd, concat(new byte[]{0}, name14(f.getKey()),
                            ByteBuffer.allocate(4).putInt(f.getValue().length).array(), new byte[]{1, 0}));
                }
                push(cmd, new byte[]{0});
                break;
            case 0x0B:
                // The request is a 14-byte name, trimmed of its zero padding, then a four-byte
                // big-endian offset at byte 14.
                sendFile(new String(p, 0, 14, StandardCharsets.UTF_8).trim(), ByteBuffer.wrap(p, 14, 4).getInt());
                break;
            default:
                push(cmd, new byte[]{0});
        }
    }

    /** 0x0B: [00][size], then the file's bytes on F5D4 a moment later, then [02]. */
    private void sendFile(String name, int offset) {
        byte[] file = files.get(name);
        if (file == null) {
            push(0x0B, new byte[]{1});
            return;
        }
        push(0x0B, concat(new byte[]{0}, ByteBuffer.allocate(4).putInt(file.length).array()));
        handler.postDelayed(() -> {
            // Chunks of 176 bytes start at the requested offset, but the size in the first answer
            // is always the whole file. A 400-byte file from offset 0 goes out as 176, 176 and 48
            // bytes.
            for (int i = offset; i < file.length; i += 176) {
                notifyRaw(OFFLINE, Arrays.copyOfRange(file, i, Math.min(file.length, i + 176)));
            }
            // The closing [02] is posted 50 ms after the chunks, so the app gets all data before
            // the end marker.
            handler.postDelayed(() -> push(0x0B, new byte[]{2}), 50);
        }, 50);
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** Passes the app's GATT callback through, reading each write on the way. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The value is copied before the app's callback runs, so this chunk survives even if
            // the app sets the next value on the same characteristic. The card's answers are
            // pushed only after the app has seen the write complete.
            byte[] chunk = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            onWrite(chunk);
        }
    }
}
