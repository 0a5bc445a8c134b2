/*
 * Holds the string UUIDs of a BLE service and its write and notify characteristics, an OTA service
 * and characteristic, and a protocol version byte. The class is marked deprecated, and its two
 * methods only forward to VoiceCardBleProfile.
 */
package com.velredor.ai.card.ble.protocol;

import com.velredor.ai.card.ble.xlxcard.VoiceCardBleProfile;

@Deprecated
public class RecordCardProtocol {

    public static final String SERVICE_UUID       = "0000F5D0-0000-1000-8000-00805f9b34fb";
    public static final String CHAR_WRITE         = "0000F5D1-0000-1000-8000-00805f9b34fb";
    public static final String CHAR_NOTIFY_CMD    = "0000F5D2-0000-1000-8000-00805f9b34fb";
    public static final String CHAR_NOTIFY_REALTIME = "0000F5D3-0000-1000-8000-00805f9b34fb";
    public static final String CHAR_NOTIFY_OFFLINE  = "0000F5D4-0000-1000-8000-00805f9b34fb";
    public static final String OTA_SERVICE_UUID   = "E606E15D-DA3D-6F45-5978-A7A5B8CEA2C0";
    public static final String OTA_CHAR_WRITE     = "E606E15D-DA3D-6F45-5978-A7A5B8CEA2C0";
    public static final byte   VERSION = 0x01;


    public static int crc16_IBM(byte[] data) {
        return VoiceCardBleProfile.crc16IBM(data);
    }

    /**
     * Creates a new VoiceCardBleProfile on every call and returns its buildPacket result for the
     * given command byte and payload, so no state is kept between calls here.
     */
    public static byte[] buildCmdPacket(byte cmd, byte[] payload) {
        return new VoiceCardBleProfile().buildPacket(cmd, payload);
    }

}
