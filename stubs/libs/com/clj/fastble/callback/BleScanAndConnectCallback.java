// Stand-in for FastBle's com.clj.fastble.callback.BleScanAndConnectCallback (the library is not
// served by any registry): a scan that stops at the first match and connects to it.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback {

    public abstract void onScanStarted(boolean success);

    /** scanResult is the device that will be connected, or null when none was found. */
    public abstract void onScanFinished(BleDevice scanResult);
}
