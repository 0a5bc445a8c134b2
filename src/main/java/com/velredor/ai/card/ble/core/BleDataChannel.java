/*
 * Names the three streams that incoming device notifications are sorted into.
 */
package com.velredor.ai.card.ble.core;

public enum BleDataChannel {
    COMMAND,
    REALTIME,
    OFFLINE
}
