/*
 * Decodes an 18-byte Wi-Fi block into an SSID and an ns string. Each field is read as UTF-8, and
 * control characters are stripped from both ends. The result can be exported as a map.
 */
package com.velredor.ai.card.ble.model;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 卡片 WiFi 配置信息
 */
public class CardWifiConfig {

    public String ssid;   // SSID (10 字节)
    public String ns;     // ns (8 字节)

    /**
     * 从 18 字节数据解析
     * @param data [0-9] SSID(10), [10-17] ns(8)
     */
    public static CardWifiConfig parse(byte[] data) {
        // Returns null rather than a partial object when fewer than 18 bytes arrive, or when
        // either field is empty after trimming. Bytes past index 17 are ignored.
        if (data == null || data.length < 18) return null;
        String ssid = readString(data, 0, 10);
        String ns = readString(data, 10, 8);
        if (ssid == null || ssid.isEmpty() || ns == null || ns.isEmpty()) {
            return null;
        }
        CardWifiConfig config = new CardWifiConfig();
        config.ssid = ssid;
        config.ns = ns;
        return config;
    }

    /**
     * Returns null if the slice would run past the array. Otherwise it copies exactly length
     * bytes, so a multi-byte UTF-8 character cut at the field edge decodes to a replacement
     * character.
     */
    private static String readString(byte[] data, int offset, int length) {
        if (data.length < offset + length) return null;
        byte[] buf = new byte[length];
        System.arraycopy(data, offset, buf, 0, length);
        return trimControlChars(new String(buf, StandardCharsets.UTF_8));
    }

    /**
     * Only leading and trailing control characters are removed; interior ones stay. For example,
     * "ab" followed by eight NUL bytes becomes "ab", and a field of ten NULs becomes "", which
     * parse rejects.
     */
    private static String trimControlChars(String value) {
        if (value == null) return null;
        int end = value.length();
        while (end > 0 && Character.isISOControl(value.charAt(end - 1))) end--;
        int start = 0;
        while (start < end && Character.isISOControl(value.charAt(start))) start++;
        return value.substring(start, end);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // Null fields are exported as empty strings, so the map always has both keys.
        map.put("ssid", ssid != null ? ssid : "");
        map.put("ns", ns != null ? ns : "");
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
