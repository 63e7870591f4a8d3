// Stand-in for com.huntersun.rf.hsblue24lib.RxCallBack (vendor 2.4G radio library, no package served).
package com.huntersun.rf.hsblue24lib;

/**
 * Receives what HsBlue24.startRx picks up. Subclasses override onRxResult.
 */
public class RxCallBack {
    /**
     * Hook for subclasses: called once for each received advertisement that passes the filters.
     */
    public void onRxResult(RxResult result) {
    }
}
