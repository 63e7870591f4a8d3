// Stand-in for com.huntersun.rf.hsblue24lib.RxResult (vendor 2.4G radio library, no package served).
package com.huntersun.rf.hsblue24lib;

/**
 * One received advertisement, read as HsBlue24 describes: the sender's advertised name and
 * Bluetooth address, the radio address of its frame (null without a frame), the signal strength
 * and the frame's payload.
 */
public class RxResult {
    private final String mDeviceName;
    private final byte[] mDeviceAddress;
    private final byte[] mUserId;
    private final int mRssi;
    private final byte[] mUserData;

    RxResult(String deviceName, byte[] deviceAddress, byte[] userId, int rssi, byte[] userData) {
        mDeviceName = deviceName;
        mDeviceAddress = deviceAddress;
        mUserId = userId;
        mRssi = rssi;
        mUserData = userData;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /** The 6 bytes of the sender's Bluetooth address, most significant first. */
    public byte[] getDeviceAddress() {
        return mDeviceAddress;
    }

    public byte[] getUserId() {
        return mUserId;
    }

    public int getRssi() {
        return mRssi;
    }

    public byte[] getUserData() {
        return mUserData;
    }
}
