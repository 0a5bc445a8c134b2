/*
 * Builds outgoing frames and pulls incoming frames out of the byte stream for the voice card's BLE
 * link, with a CRC check in both directions. buildPacket produces app-to-device frames.
 * parseAndDrainBuffer reads the bytes gathered so far in a caller-owned ByteArrayOutputStream,
 * returns the complete frames whose CRC matches, and writes the unused tail back so later
 * notifications can finish it. Both sides use crc16IBM over head through payload, stored low byte
 * first. The UUID methods tell the BLE core which characteristic to write, which ones to subscribe
 * to, and how to label each notification's channel.
 */
package com.velredor.ai.card.ble.xlxcard;

import android.util.Log;

import com.velredor.ai.card.ble.core.BleDataChannel;
import com.velredor.ai.card.ble.core.BleDeviceProfile;
import com.velredor.ai.card.ble.core.BleParsedPacket;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * VoiceCard 蓝牙插件 — 自包含协议实现。
 * <p>
 * 当前协议：带 CRC 校验的简单帧协议。
 * <pre>
 *   [HEAD:2B][VER:1B][CMD:1B][LEN:1B][PAYLOAD:NB][CRC:2B]
 *   HEAD:  app→device: 0x3A 0x10   device→app: 0x10 0x3A
 *   VER:   0x01
 *   LEN:   PAYLOAD 字节数
 *   CRC:   CRC16-IBM (小端)
 * </pre>
 */
public class VoiceCardBleProfile implements BleDeviceProfile {

    private static final String TAG = "VoiceCardProfile";

    // ========== UUID ==========

    public static final String SERVICE_UUID = "0000F5D0-0000-1000-8000-00805f9b34fb";
    public static final String CHAR_WRITE_UUID = "0000F5D1-0000-1000-8000-00805f9b34fb";
    /**
     * Only the second and third notify characteristics get their own channel; notifications on the
     * first one fall through to COMMAND in dataChannelForCharacteristicUUID.
     */
    public static final String CHAR_NOTIFY1_UUID = "0000F5D2-0000-1000-8000-00805f9b34fb";
    public static final String CHAR_NOTIFY2_UUID = "0000F5D3-0000-1000-8000-00805f9b34fb";
    public static final String CHAR_NOTIFY3_UUID = "0000F5D4-0000-1000-8000-00805f9b34fb";

    // ========== 协议帧常量 ==========

    public static final byte HEAD_APP_TO_DEVICE_0 = 0x3A;
    /**
     * The device-to-app head is the same two bytes in reverse order, so the parser skips frames
     * that echo the app's own head.
     */
    public static final byte HEAD_APP_TO_DEVICE_1 = 0x10;
    public static final byte HEAD_DEVICE_TO_APP_0 = 0x10;
    public static final byte HEAD_DEVICE_TO_APP_1 = 0x3A;
    public static final byte PROTOCOL_VERSION = 0x01;

    // ========== BleDeviceProfile 实现 ==========

    @Override
    public String serviceUUID() {
        return SERVICE_UUID;
    }

    @Override
    public String writeCharacteristicUUID() {
        return CHAR_WRITE_UUID;
    }

    @Override
    public List<String> notifyCharacteristicUUIDs() {
        // The list order has no effect on channel mapping, which matches each UUID on its own.
        return Arrays.asList(CHAR_NOTIFY1_UUID, CHAR_NOTIFY2_UUID, CHAR_NOTIFY3_UUID);
    }

    @Override
    public BleDataChannel dataChannelForCharacteristicUUID(String uuid) {
        // A null UUID, NOTIFY1 and any unknown UUID all map to COMMAND, and matching ignores case,
        // so lowercase UUID strings from the stack still match.
        if (uuid == null) return BleDataChannel.COMMAND;
        if (uuid.equalsIgnoreCase(CHAR_NOTIFY3_UUID)) return BleDataChannel.OFFLINE;
        if (uuid.equalsIgnoreCase(CHAR_NOTIFY2_UUID)) return BleDataChannel.REALTIME;
        return BleDataChannel.COMMAND;
    }

    @Override
    public byte[] buildPacket(byte command, byte[] payload) {
        int payloadLen = (payload != null) ? payload.length : 0;
        // Seven fixed bytes (2 head, version, command, length, 2 CRC) plus the payload; for a
        // 2-byte payload the frame is 9 bytes.
        ByteBuffer buf = ByteBuffer.allocate(7 + payloadLen);

        buf.put(HEAD_APP_TO_DEVICE_0);
        buf.put(HEAD_APP_TO_DEVICE_1);
        buf.put(PROTOCOL_VERSION);
        buf.put(command);
        buf.put((byte) payloadLen);

        if (payload != null && payloadLen > 0) {
            buf.put(payload);
        }

        // 计算 CRC：校验范围 [HEAD + VER + CMD + LEN + PAYLOAD]
        byte[] buffer = new byte[5 + payloadLen];
        // The CRC covers the first 5 + payloadLen bytes already written, which is everything
        // except the two CRC bytes; with a 2-byte payload that is bytes 0 to 6.
        System.arraycopy(buf.array(), 0, buffer, 0, buffer.length);
        int crcValue = crc16IBM(buffer);
        // 小端写入 CRC
        buf.put((byte) (crcValue & 0xFF));
        buf.put((byte) ((crcValue >> 8) & 0xFF));

        return buf.array();
    }

    @Override
    public List<BleParsedPacket> parseAndDrainBuffer(ByteArrayOutputStream buffer) {
        List<BleParsedPacket> packets = new ArrayList<>();
        if (buffer == null) return packets;

        byte[] byteArray = buffer.toByteArray();

        // Seven bytes is the smallest possible frame, with an empty payload; anything shorter
        // stays in the buffer for the next call.
        while (byteArray.length >= 7) {
            // 校验帧头
            if (byteArray[0] != HEAD_DEVICE_TO_APP_0 || byteArray[1] != HEAD_DEVICE_TO_APP_1) {
                // 头不匹配，丢弃 1 字节继续找
                byteArray = Arrays.copyOfRange(byteArray, 1, byteArray.length);
                // Resyncs one byte at a time, so noise ahead of a frame head is thrown away
                // without losing the frame that follows it.
                continue;
            }

            byte cmd = byteArray[3];
            // Masked to 0 to 255, so a length byte of 0xFF gives a 262-byte frame and not a
            // negative size.
            int dataLen = byteArray[4] & 0xFF;
            int totalLen = 7 + dataLen; // HEAD(2)+VER(1)+CMD(1)+LEN(1)+DATA(N)+CRC(2)

            // A partial frame stops parsing so the rest can arrive in later notifications; the
            // bytes are kept, not dropped.
            if (byteArray.length < totalLen) {
                break;
            }

            // 校验 CRC（校验范围 [HEAD+VER+CMD+LEN+DATA]）
            int crcHigh = byteArray[6 + dataLen] & 0xFF;
            // The CRC sits just after the payload, low byte at 5 + dataLen and high at 6 +
            // dataLen; for dataLen 2 these are indexes 7 and 8.
            int crcLow = byteArray[5 + dataLen] & 0xFF;
            int receivedCrc = (crcHigh << 8) | crcLow;

            byte[] dataToCheck = Arrays.copyOfRange(byteArray, 0, 5 + dataLen);
            int calculatedCrc = crc16IBM(dataToCheck);

            if (receivedCrc == calculatedCrc) {
                // CRC 校验通过
                BleParsedPacket packet = BleParsedPacket.of(
                        cmd,
                        Arrays.copyOfRange(byteArray, 5, 5 + dataLen),
                        BleDataChannel.COMMAND
                );
                // Every parsed packet is tagged COMMAND, whichever characteristic delivered the
                // bytes.
                packets.add(packet);

                // 移除已处理数据
                byteArray = Arrays.copyOfRange(byteArray, totalLen, byteArray.length);
            } else {
                Log.w(TAG, String.format(
                        "CRC 校验失败! 期望 0x%04X, 实际 0x%04X，丢弃首字节", calculatedCrc, receivedCrc));
                // Dropping one byte and not the whole declared length means a corrupt length byte
                // cannot swallow a valid frame that starts later in the buffer.
                byteArray = Arrays.copyOfRange(byteArray, 1, byteArray.length);
            }
        }

        // 回写未处理的数据
        buffer.reset();
        // reset then write leaves only the unconsumed bytes, so the caller's buffer never holds a
        // frame that has already been returned.
        try {
            buffer.write(byteArray);
        } catch (Exception e) {
            Log.e(TAG, "回写缓冲区失败", e);
        }

        return packets;
    }

    // ========== CRC16-IBM 算法 ==========

    /**
     * CRC16-IBM 逐位计算（poly=0xA001, init=0x0000）
     */
    public static int crc16IBM(byte[] data) {
        // Zero start value with the reflected polynomial; an empty array returns 0.
        int crc = 0x0000;
        for (byte b : data) {
            // Each byte is XORed into the low 8 bits and shifted out one bit at a time, least
            // significant first.
            crc ^= (b & 0xFF);
            for (int j = 0; j < 8; j++) {
                // Tracing one byte 0x01: crc goes 0x0001, 0xA001, 0xF001, 0xD801, 0xCC01, 0xC601,
                // 0xC301, 0xC181, 0xC0C1, so crc16IBM({0x01}) returns 0xC0C1.
                crc = ((crc & 0x0001) != 0) ? (crc >> 1) ^ 0xA001 : (crc >> 1);
            }
        }
        return crc & 0xFFFF;
    }
}
