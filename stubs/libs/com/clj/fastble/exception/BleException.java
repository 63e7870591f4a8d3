// Stand-in for FastBle's com.clj.fastble.exception.BleException (the library is not served by
// any registry): why a scan, connection or GATT operation failed.
package com.clj.fastble.exception;

public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
