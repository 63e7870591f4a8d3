// Stand-in for FastBle's com.clj.fastble.data.BleDevice (the library is not served by any
// registry): a scanned device with the RSSI it was seen at, plus the app's nickname and
// firmware-generation flag.
package com.clj.fastble.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {

    private final BluetoothDevice mDevice;
    private final int mRssi;
    private String nickName;
    private boolean newVersion;

    public BleDevice(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice == null ? null : mDevice.getName();
    }

    public String getMac() {
        return mDevice == null ? null : mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The device travels as its MAC address and comes back as the adapter's remote device. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMac());
        dest.writeInt(mRssi);
        dest.writeString(nickName);
        dest.writeByte((byte) (newVersion ? 1 : 0));
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            String mac = in.readString();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BleDevice device = new BleDevice(mac == null || adapter == null ? null : adapter.getRemoteDevice(mac), in.readInt());
            device.nickName = in.readString();
            device.newVersion = in.readByte() != 0;
            return device;
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
