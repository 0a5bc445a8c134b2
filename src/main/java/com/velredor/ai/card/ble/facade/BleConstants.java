/*
 * String keys for the maps carried by BLE requests and responses, covering scan hits, connection
 * and authorization state, binding, and file transfer parameters.
 */
package com.velredor.ai.card.ble.facade;

/** Shared BLE bridge constants. */
public final class BleConstants {

    private BleConstants() {}

    public static final String KEY_RESULT = "result";
    public static final String KEY_RSSI = "rssi";
    public static final String KEY_MAC = "mac";
    public static final String KEY_NAME = "name";
    public static final String KEY_SN = "sn";
    public static final String KEY_BINDER = "binder";
    public static final String KEY_CONNECTED = "isConnected";
    public static final String KEY_POWER_ON = "powerOn";
    public static final String KEY_AUTHORIZED = "authorized";
    public static final String KEY_IDENTIFIER = "identifier";
    public static final String KEY_STATE = "state";
    public static final String KEY_STATUS = "status";
    /**
     * NativeBleAdapter writes its parameter keys as literals that equal KEY_IDENTIFIER,
     * KEY_FILE_NAME and KEY_SAVE_DIR, so renaming a value here also needs those literals changed.
     */
    public static final String KEY_FILE_PATH = "file_path";
    public static final String KEY_FILE_NAME = "file_name";
    public static final String KEY_SAVE_DIR = "save_dir";
}
