/*
 * Single-byte command codes for the card protocol, grouped by purpose: device info, recording
 * lifecycle, file management, device configuration, screen, Wi-Fi file transfer and notifications
 * pushed by the device.
 */
package com.velredor.ai.card.ble.facade;

/**
 * BLE command code constants.
 */
public final class BleCmd {

    /**
     * The class holds only constants, so the private constructor blocks instantiation.
     */
    private BleCmd() {}

    // Device info
    public static final byte GET_SN             = 1;
    public static final byte GET_BIND_INFO      = 2;
    public static final byte BIND_CARD          = 3;
    public static final byte SET_TIME           = 4;
    public static final byte GET_INFO           = 5;

    // Recording lifecycle
    public static final byte START_RECORD       = 6;
    public static final byte STOP_RECORD        = 7;
    public static final byte PAUSE_RECORD       = 8;
    public static final byte RESUME_RECORD      = 9;

    // File management
    public static final byte GET_FILE_LIST      = 10;
    public static final byte GET_FILE_DATA      = 11;
    public static final byte STOP_GET_FILE      = 12;
    public static final byte DELETE_FILE        = 13;
    public static final byte NOTIFY_CARD_CHANGE = 15;
    public static final byte FORMAT_DEVICE      = 16;

    // Device configuration
    public static final byte SET_INDICATOR_LIGHT = 17;
    public static final byte FACTORY_RESET      = 18;
    public static final byte SET_USB_SUPPORT    = 19;
    public static final byte SET_VOICE_CONTROL  = 20;
    public static final byte GET_RECORD_INFO    = 21;
    public static final byte SET_SEGMENT_TIME   = 22;
    public static final byte SET_NOISE_REDUCTION = 23;
    public static final byte SET_PHONE_TYPE     = 24;

    // Notifications pushed by the device
    public static final byte NOTIFY_VOICE_CONTROL_STATUS = 25;

    // Screen
    public static final byte SCREEN_ALWAYS_ON_SWITCH = 26;

    // Wi-Fi file transfer
    public static final byte WIFI_TRANSFER_SWITCH = 27;
    /**
     * Each value must stay distinct, because one byte identifies one command or notification; the
     * codes are not contiguous, so check a new code against every existing value.
     */
    public static final byte NOTIFY_WIFI_INFO            = 31;
    public static final byte OTA_PREPARE                 = 32;
    public static final byte WIFI_CLOSE                  = 33;

    /** 0xA0/0xA1 pair ("start saying / finish saying"). */
    public static final byte NOTIFY_SPEAK_START = (byte) 0xA0;
    /**
     * Java bytes are signed, so (byte) 0xA0 holds -96 and 0xA1 holds -95; a code read as an int
     * must be masked with 0xFF or cast to byte before it compares equal to these constants.
     */
    public static final byte NOTIFY_SPEAK_END   = (byte) 0xA1;
}
