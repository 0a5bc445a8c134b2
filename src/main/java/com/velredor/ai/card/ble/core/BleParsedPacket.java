/*
 * Holds one parsed frame: a command byte, its payload and its channel; a null payload becomes an
 * empty array and a null channel becomes COMMAND.
 */
package com.velredor.ai.card.ble.core;

public class BleParsedPacket {
    public final byte cmd;
    public final byte[] data;
    public final BleDataChannel channel;

    public BleParsedPacket(byte cmd, byte[] data, BleDataChannel channel) {
        this.cmd = cmd;
        this.data = data == null ? new byte[0] : data;
        this.channel = channel == null ? BleDataChannel.COMMAND : channel;
    }

    public static BleParsedPacket of(byte cmd, byte[] data, BleDataChannel channel) {
        return new BleParsedPacket(cmd, data, channel);
    }
}
