// Stand-in for com.huntersun.rf.hsblue24lib.RxFilter (vendor 2.4G radio library, no package served).
package com.huntersun.rf.hsblue24lib;

import java.util.Arrays;

/**
 * Lets through only the frames sent to one radio address (the received user id).
 */
public class RxFilter {
    private final byte[] mUserId;

    public RxFilter(byte[] userId) {
        mUserId = userId;
    }

    boolean matches(RxResult result) {
        return Arrays.equals(mUserId, result.getUserId());
    }
}
