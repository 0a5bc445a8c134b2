package com.velredor.ai.card.ble.facade;

/**
 * Every bridge-facing listener signature in one place. All params are
 * primitives (String / long / double / boolean / BleResponse).
 */
public final class BleCallbacks {

    private BleCallbacks() {}

    /** Command-scoped result. */
    public interface ResultCallback {
        void onResult(BleResponse response);
    }

    /**
     * Streaming variant for commands that push intermediate hits (scan, file list).
     */
    public interface StreamCallback {
        /**
         * One call per result; done marks the final call of a stream. NativeBleAdapter passes the
         * callback to the facade as is, so the flag arrives unchanged.
         */
        void onResult(BleResponse hit, boolean done);
    }

    // ---------- Pushed events ----------

    public interface StateChangeListener {
        void onStateChange(BleResponse state);
    }

    public interface CardInfoListener {
        void onCardInfoDidChange(BleResponse info);
    }

    public interface DisconnectListener {
        void onDisconnected();
    }

    public interface RecordStateChangeListener {
        void onRecordStateDidChange(BleResponse data);
    }

    public interface FileSyncProgressListener {
        /**
         * The adapter forwards all five values unchanged to whichever listener is set when the
         * event fires.
         */
        void onProgress(String fileName, long receivedBytes, long totalBytes, double bytesPerSecond, long remainingSeconds);
    }
}
