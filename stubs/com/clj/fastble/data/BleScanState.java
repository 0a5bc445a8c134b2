/* Stand-in for FastBle's BleScanState (FastBle is not served here). */
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
