/*
 * Estimates transfer speed and time remaining from timestamped cumulative byte counts kept over
 * roughly the last 3 seconds. Speed is the byte difference between the oldest and newest samples
 * divided by their time gap.
 */
package com.velredor.ai.card.ble.util;

import java.util.LinkedList;

public class TransferSpeedCalculator {
    private static final long WINDOW_MS = 3000L; // 使用 3 秒滑动窗口
    private final LinkedList<Sample> samples = new LinkedList<>();

    public void reset() {
        samples.clear();
    }

    /**
     * totalBytes must be the running total so far, not the size of one chunk.
     */
    public void addSample(long totalBytes) {
        long now = System.currentTimeMillis();
        samples.addLast(new Sample(now, totalBytes));
        // At least one sample always remains, so a gap longer than 3 s still leaves the newest
        // sample as a base.
        while (samples.size() > 1 && now - samples.getFirst().timestamp > WINDOW_MS) {
            samples.removeFirst();
        }
    }

    public double getSpeed() {
        if (samples.size() < 2) return 0;
        Sample first = samples.getFirst();
        Sample last = samples.getLast();
        long timeDiff = last.timestamp - first.timestamp;
        if (timeDiff <= 0) return 0;
        // For example, 0 bytes at t and 30000 bytes at t+1500 ms gives 20000 B/s.
        return (last.bytes - first.bytes) * 1000.0 / timeDiff; // B/s
    }

    /**
     * Returns -1 when the speed is 10 B/s or less, 0 when nothing remains, and otherwise whole
     * seconds, truncated.
     */
    public long getRemainingTime(long totalBytes, long doneBytes) {
        double speed = getSpeed();
        if (speed <= 10) return -1; // 速度过低，无法预估
        long remaining = totalBytes - doneBytes;
        if (remaining <= 0) return 0;
        return (long)(remaining / speed); // 秒
    }

    private static class Sample {
        final long timestamp;
        final long bytes;
        Sample(long t, long b) {
            timestamp = t;
            bytes = b;
        }
    }
}
