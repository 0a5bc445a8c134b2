/*
 * Result object passed to every callback: a success flag, a message and an optional payload map,
 * all held in final fields and built only through the static factories. toMap flattens them into
 * one map, and toJson turns that map into a JSON string for the bridge.
 */
package com.velredor.ai.card.ble.facade;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unified BLE response. Serializes to the following shape:
 * <pre>
 *   { "success": &lt;bool&gt;, "msg": &lt;string&gt;?, ...&lt;payload fields&gt; }
 * </pre>
 */
public final class BleResponse {

    private final boolean success;
    private final String message;
    private final Map<String, Object> payload;

    private BleResponse(boolean success, String message, Map<String, Object> payload) {
        this.success = success;
        // A null message becomes an empty string, so getMessage never returns null; toMap then
        // treats an empty message as absent.
        this.message = message == null ? "" : message;
        // The payload reference is stored as given and is the one getPayload returns, so later
        // changes to the caller's map show through.
        this.payload = payload;
    }

    public static BleResponse success() {
        return new BleResponse(true, null, null);
    }

    public static BleResponse success(Map<String, Object> payload) {
        return new BleResponse(true, null, payload);
    }

    public static BleResponse failure(String message) {
        return new BleResponse(false, message, null);
    }

    public static BleResponse of(boolean success, String message, Map<String, Object> payload) {
        return new BleResponse(success, message, payload);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    /** Serialize to a map. Payload field names stay as-is. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", success);
        if (message != null && !message.isEmpty()) {
            map.put("msg", message);
        }
        if (payload != null) {
            // Payload entries are added after success and msg, so a payload key named success or
            // msg replaces them; for example, success with payload {success: false} serializes
            // with success false.
            map.putAll(payload);
        }
        return map;
    }

    public String toJson() {
        try {
            return new JSONObject(toMap()).toString();
        } catch (Exception e) {
            // The fallback keeps only the success flag when the map cannot be serialized, dropping
            // msg and every payload field.
            return "{\"success\":" + success + "}";
        }
    }

    @Override
    public String toString() {
        return toJson();
    }
}
