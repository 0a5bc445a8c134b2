/*
 * Describes a peripheral's protocol: its service and characteristic UUIDs, the channel each notify
 * characteristic feeds, and how command frames are built and parsed.
 */
package com.velredor.ai.card.ble.core;

import java.io.ByteArrayOutputStream;
import java.util.List;

public interface BleDeviceProfile {
    String serviceUUID();
    String writeCharacteristicUUID();
    List<String> notifyCharacteristicUUIDs();
    BleDataChannel dataChannelForCharacteristicUUID(String characteristicUUID);
    byte[] buildPacket(byte command, byte[] payload);
    List<BleParsedPacket> parseAndDrainBuffer(ByteArrayOutputStream buffer);
}
