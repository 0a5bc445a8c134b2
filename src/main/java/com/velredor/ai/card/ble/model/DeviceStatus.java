/*
 * Decodes a fixed 52-byte device status report into typed fields and exports them as a flat map.
 * Every byte-coded setting is mapped through its own enum's from(), which falls back to a
 * catch-all constant for unrecognised codes. parse reads the bytes strictly in order from one
 * ByteBuffer, so each field's offset depends on the widths of all the fields before it. sn,
 * binderID and wifiConfig are never filled by parse; they stay null unless a caller assigns them.
 */
package com.velredor.ai.card.ble.model;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备状态数据类
 * 从设备返回的至少 52 字节二进制数据解析
 */
public class DeviceStatus {

    /**
     * Read as a signed 32-bit int, so a top byte of 0x80 or more gives a negative value.
     */
    public int totalMemoryMB;          // 总内存 (MB)
    public int freeMemoryMB;           // 可用空间 (MB)
    public ChargingState chargingState; // 充电状态
    public int batteryPercent;         // 电池百分比
    public RecordingState recordingState; // 录音状态
    public String version;             // 设备版本号 (如 "V1.0.1")
    public SwitchStatus usbSupport;     // 是否支持 USB
    public DeviceMode currentMode;     // 当前模式
    public TriStateStatus lightStatus; // 指示灯状态
    public String deviceModel;         // 设备型号 (21 字节)
    public int autoPowerOffTime;       // 自动关机时间
    public int noiseReductionLevel;    // 降噪等级
    public TriStateStatus voiceActivatedRecording; // 声控录音
    public SegmentationTime segmentationTime;       // 分段时间
    public TriStateStatus backlightStatus;          // 背光状态
    public USBStatus usbStatus;        // USB 状态
    public SwitchStatus wifiSupport;    // 是否支持 WiFi
    public String wifiVersion;         // WiFi 版本号 (如 "V1.0.1")
    public MicCount micCount;          // 麦克风数量
    public RecordingType recordingType; // 录音类型
    public MotorFunction motorFunction; // 电机功能
    public WIFIDeviceID wifiDeviceId;   // WiFi 设备 ID
    /**
     * Not part of the 52-byte layout; toMap exports null as "".
     */
    public String sn;                   // 设备 SN
    public String binderID;             // 绑定用户 ID
    /**
     * Not set by parse; toMap adds a nested "wifi" map only when this is non-null.
     */
    public CardWifiConfig wifiConfig;   // WiFi 配置信息

    /**
     * 充电状态
     */
    public enum ChargingState {
        NOT_CHARGING(0),
        CHARGING(1),
        FULL(2),
        /**
         * No masked byte (0–255) can equal -1, so UNKNOWN is reached only through the fallback in
         * from().
         */
        UNKNOWN(-1);

        public final int value;
        ChargingState(int value) { this.value = value; }

        /**
         * Linear scan over the constants. Any code without a match, such as 3 or 200, becomes
         * UNKNOWN instead of throwing.
         */
        public static ChargingState from(int value) {
            for (ChargingState s : values()) {
                if (s.value == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * 录音状态
     */
    public enum RecordingState {
        IDLE(0),
        RECORDING(1),
        PAUSED(2),
        SPEAKING(3),
        UNKNOWN(-1);

        public final int value;
        RecordingState(int value) { this.value = value; }

        public static RecordingState from(int value) {
            for (RecordingState s : values()) {
                if (s.value == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * 开关状态
     */
    public enum SwitchStatus {
        DISABLED(0),
        ENABLED(1),
        UNKNOWN(-1);

        public final int value;
        SwitchStatus(int value) { this.value = value; }

        public static SwitchStatus from(int value) {
            for (SwitchStatus s : values()) {
                if (s.value == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * 设备当前模式
     */
    public enum DeviceMode {
        /**
         * Codes start at 1, so a status byte of 0 decodes to UNKNOWN.
         */
        NORMAL(1),
        PHONE(2),
        UNKNOWN(-1);

        public final int value;
        DeviceMode(int value) { this.value = value; }

        public static DeviceMode from(int value) {
            for (DeviceMode s : values()) {
                if (s.value == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * 三态状态 (0=关, 1=开, 255=不支持)
     */
    public enum TriStateStatus {
        OFF(0),
        ON(1),
        NOT_SUPPORTED(255);

        public final int value;
        TriStateStatus(int value) { this.value = value; }

        /**
         * Unlike the other enums, this one has no UNKNOWN constant. Any unmatched code maps to
         * NOT_SUPPORTED, so a byte of 7 is indistinguishable from 255.
         */
        public static TriStateStatus from(int value) {
            for (TriStateStatus s : values()) {
                if (s.value == value) return s;
            }
            return NOT_SUPPORTED;
        }
    }

    /**
     * 分段时间
     */
    public enum SegmentationTime {
        /**
         * Codes are indexes, not durations: 0 means 30 minutes and 3 means 3 hours.
         */
        TIME_30M(0),
        TIME_1H(1),
        TIME_2H(2),
        TIME_3H(3),
        UNKNOWN(-1);

        public final int value;
        SegmentationTime(int value) { this.value = value; }

        public static SegmentationTime from(int value) {
            for (SegmentationTime s : values()) {
                if (s.value == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * USB 状态
     */
    public enum USBStatus {
        DISCONNECTED(0),
        CONNECTED(1),
        UNKNOWN(-1);

        public final int value;
        USBStatus(int value) { this.value = value; }

        public static USBStatus from(int value) {
            for (USBStatus s : values()) {
                if (s.value == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * 麦克风数量
     */
    public enum MicCount {
        SINGLE(0),
        DUAL(1),
        UNKNOWN(-1);

        public final int value;
        MicCount(int value) { this.value = value; }

        public static MicCount from(int value) {
            for (MicCount s : values()) {
                if (s.value == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * 录音类型
     */
    public enum RecordingType {
        MP3(0),
        OPUS(1),
        UNKNOWN(-1);

        public final int value;
        RecordingType(int value) { this.value = value; }

        public static RecordingType from(int value) {
            for (RecordingType s : values()) {
                if (s.value == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * 电机功能
     */
    public enum MotorFunction {
        /**
         * Here 1 is ENABLED and 2 is DISABLED, which differs from SwitchStatus, where 0 is
         * DISABLED.
         */
        NOT_SUPPORTED(0),
        ENABLED(1),
        DISABLED(2),
        UNKNOWN(-1);

        public final int value;
        MotorFunction(int value) { this.value = value; }

        public static MotorFunction from(int value) {
            for (MotorFunction s : values()) {
                if (s.value == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * WiFi 设备 ID
     */
    public enum WIFIDeviceID {
        NOT_SUPPORTED(0),
        TELINK(1),
        ESP32C3(2),
        UNKNOWN(-1);

        public final int value;
        WIFIDeviceID(int value) { this.value = value; }

        public static WIFIDeviceID from(int value) {
            for (WIFIDeviceID s : values()) {
                if (s.value == value) return s;
            }
            return UNKNOWN;
        }
    }

    /**
     * 从原始二进制数据解析设备状态
     *
     * @param data 至少 52 字节数据
     * @return 解析后的 DeviceStatus，数据不足时返回 null
     */
    public static DeviceStatus parse(byte[] data) {
        // Only the first 52 bytes are read; longer input is accepted and the rest is ignored.
        if (data == null || data.length < 52) {
            Log.e("DeviceStatus", "数据长度不足 52 字节，无法解析: " + (data != null ? data.length : "null"));
            return null;
        }

        DeviceStatus status = new DeviceStatus();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Multi-byte integers are big-endian; for example, bytes 00 00 10 00 give 4096. Every
        // single-byte read below is masked with 0xFF, so 0xFF becomes 255 rather than -1. This is
        // what lets TriStateStatus match its 255 code.
        buffer.order(ByteOrder.BIG_ENDIAN);

        // [0-3] 总内存
        status.totalMemoryMB = buffer.getInt();

        // [4-7] 可用内存
        status.freeMemoryMB = buffer.getInt();

        // [8] 充电状态
        status.chargingState = ChargingState.from(buffer.get() & 0xFF);

        // [9] 电池电量
        status.batteryPercent = buffer.get() & 0xFF;

        // [10] 录音状态
        status.recordingState = RecordingState.from(buffer.get() & 0xFF);

        // [11-13] 版本号 (3 字节, e.g., 0x01 0x00 0x01 -> "V1.0.1")
        int vMajor = buffer.get() & 0xFF;
        int vMinor = buffer.get() & 0xFF;
        int vPatch = buffer.get() & 0xFF;
        // Each byte is printed as a plain decimal number, so 0x01 0x00 0x0A gives "V1.0.10".
        status.version = String.format("V%d.%d.%d", vMajor, vMinor, vPatch);

        // [14] USB 支持
        status.usbSupport = SwitchStatus.from(buffer.get() & 0xFF);

        // [15] 当前模式
        status.currentMode = DeviceMode.from(buffer.get() & 0xFF);

        // [16] 指示灯状态
        status.lightStatus = TriStateStatus.from(buffer.get() & 0xFF);

        // [17-37] 设备型号 (21 字节)
        byte[] modelBytes = new byte[21];
        // Fills all 21 bytes and moves the buffer position from 17 to 38. The single-byte reads
        // that follow depend on this exact width.
        buffer.get(modelBytes);
        try {
            // trim() removes leading and trailing characters at or below U+0020, which includes
            // NUL padding. Malformed UTF-8 is replaced rather than raising an error, so the catch
            // only covers the checked exception that comes from naming the charset by string.
            status.deviceModel = new String(modelBytes, "UTF-8").trim();
        } catch (Exception e) {
            status.deviceModel = "";
        }

        // [38] 自动关机时间
        status.autoPowerOffTime = buffer.get() & 0xFF;

        // [39] 降噪等级
        status.noiseReductionLevel = buffer.get() & 0xFF;

        // [40] 声控录音
        status.voiceActivatedRecording = TriStateStatus.from(buffer.get() & 0xFF);

        // [41] 分段时间
        status.segmentationTime = SegmentationTime.from(buffer.get() & 0xFF);

        // [42] 背光状态
        status.backlightStatus = TriStateStatus.from(buffer.get() & 0xFF);

        // [43] USB 状态
        status.usbStatus = USBStatus.from(buffer.get() & 0xFF);

        // [44] WiFi 支持
        status.wifiSupport = SwitchStatus.from(buffer.get() & 0xFF);

        // [45-47] WiFi 版本号 (3 字节)
        int wv1 = buffer.get() & 0xFF;
        int wv2 = buffer.get() & 0xFF;
        int wv3 = buffer.get() & 0xFF;
        // Same decimal-per-byte formatting as the device version, taken from bytes 45–47.
        status.wifiVersion = String.format("V%d.%d.%d", wv1, wv2, wv3);

        // [48] 麦克风数量
        status.micCount = MicCount.from(buffer.get() & 0xFF);

        // [49] 录音类型
        status.recordingType = RecordingType.from(buffer.get() & 0xFF);

        // [50] 电机功能
        status.motorFunction = MotorFunction.from(buffer.get() & 0xFF);

        // [51] WiFi 设备 ID
        status.wifiDeviceId = WIFIDeviceID.from(buffer.get() & 0xFF);

        // At this point the buffer position is exactly 52. Any change in the widths above shifts
        // every later field.
        return status;
    }

    /**
     * 获取简要状态描述
     */
    @Override
    public String toString() {
        // Prints enum names, and deviceModel as-is, so a status built without parse shows "null"
        // for unset fields.
        return "<DeviceStatus: Model: " + deviceModel + ", Battery: " + batteryPercent + "%, "
                + "Charge: " + chargingState + ", Recording: " + recordingState + ", "
                + "Capacity: " + freeMemoryMB + "/" + totalMemoryMB + " MB>";
    }

    /**
     * 转换为 Map
     */
    public Map<String, Object> toMap() {
        // The keys are renamed for consumers: memory becomes totalCapacity and remainingCapacity,
        // charge and recording states become chargeStatus and recordingStatus, and binderID
        // becomes "binder". Enums are exported as their integer codes, so UNKNOWN appears as -1.
        Map<String, Object> map = new HashMap<>();
        map.put("sn", sn != null ? sn : "");
        map.put("totalCapacity", totalMemoryMB);
        map.put("remainingCapacity", freeMemoryMB);
        // A null enum is exported as 0, which is also a real code (here NOT_CHARGING). A missing
        // value therefore looks the same as code 0 in the map.
        map.put("chargeStatus", chargingState != null ? chargingState.value : 0);
        map.put("batteryLevel", batteryPercent);
        map.put("recordingStatus", recordingState != null ? recordingState.value : 0);
        map.put("version", version != null ? version : "");
        map.put("usbSupport", usbSupport != null ? usbSupport.value : 0);
        // For currentMode, 0 is not a mode code, so a null field exports a value that from() would
        // read back as UNKNOWN.
        map.put("currentMode", currentMode != null ? currentMode.value : 0);
        map.put("lightStatus", lightStatus != null ? lightStatus.value : 0);
        map.put("deviceModel", deviceModel != null ? deviceModel : "");
        map.put("autoPowerOffTime", autoPowerOffTime);
        map.put("noiseReductionLevel", noiseReductionLevel);
        map.put("voiceActivatedRecording", voiceActivatedRecording != null ? voiceActivatedRecording.value : 0);
        map.put("segmentationTime", segmentationTime != null ? segmentationTime.value : 0);
        map.put("backlightStatus", backlightStatus != null ? backlightStatus.value : 0);
        map.put("usbStatus", usbStatus != null ? usbStatus.value : 0);
        map.put("wifiSupport", wifiSupport != null ? wifiSupport.value : 0);
        map.put("wifiVersion", wifiVersion != null ? wifiVersion : "");
        map.put("micCount", micCount != null ? micCount.value : 0);
        map.put("recordingType", recordingType != null ? recordingType.value : 0);
        map.put("motorFunction", motorFunction != null ? motorFunction.value : 0);
        map.put("wifiDeviceId", wifiDeviceId != null ? wifiDeviceId.value : 0);
        map.put("binder", binderID != null ? binderID : "");
        // The "wifi" key is left out entirely, rather than set to an empty map, when no config has
        // been assigned.
        if (wifiConfig != null) map.put("wifi", wifiConfig.toMap());
        return map;
    }
}
