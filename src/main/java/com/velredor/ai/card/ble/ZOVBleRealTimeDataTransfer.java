/*
 * Routes real-time card byte packets to a single process-wide listener. A consumer attaches with
 * setListener, replacing any previous listener, and producers call dispatch. Null or empty packets
 * are dropped.
 */
package com.velredor.ai.card.ble;

/**
 * 卡片实时数据分发（单例）
 */
public class ZOVBleRealTimeDataTransfer {

    private static ZOVBleRealTimeDataTransfer instance;
    private RealTimeDataListener listener;

    /**
     * 数据回调接口
     */
    public interface RealTimeDataListener {
        void onRealTimeData(byte[] data);
    }

    private ZOVBleRealTimeDataTransfer() {}

    public static synchronized ZOVBleRealTimeDataTransfer getInstance() {
        if (instance == null) {
            instance = new ZOVBleRealTimeDataTransfer();
        }
        return instance;
    }

    public void setListener(RealTimeDataListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    public void dispatch(byte[] data) {
        // Reading the field once prevents a concurrent removeListener from nulling it between the
        // check and the call.
        RealTimeDataListener listener = this.listener;
        if (listener != null && data != null && data.length > 0) {
            listener.onRealTimeData(data);
        }
    }
}
