/*
 * Carries one Bluetooth device record between components as a Parcelable: names, address, UUID,
 * timestamps, id, type, signal strength and the BluetoothDevice itself. The parcel constructor and
 * writeToParcel read and write the same ten fields in the same order, and CREATOR rebuilds objects
 * through that constructor.
 */
package com.belterix.treeswitch.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class NameManagerBean implements Parcelable {
    private String deviceName;//设备名称
    private String newdeviceName;//修改的设备名称
    private String deviceAddress;
    private String deviceUUID;
    private String addTime;
    private String updateTime;
    private int _id;
    private String deviceType;//设备类型
    private int Signal;//信号强度

    public NameManagerBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: _id, the seven strings,
     * Signal, then device. Reordering or adding a field on one side only shifts every later read
     * onto the wrong value.
     */
    protected NameManagerBean(Parcel in) {
        _id = in.readInt();
        deviceName = in.readString();
        newdeviceName = in.readString();
        deviceAddress = in.readString();
        deviceUUID = in.readString();
        addTime = in.readString();
        updateTime = in.readString();
        deviceType = in.readString();
        Signal = in.readInt();
        // The class loader of BluetoothDevice is needed to unmarshal that nested Parcelable; a
        // null device written by writeParcelable reads back as null.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getNewdeviceName() {
        return newdeviceName;
    }

    public void setNewdeviceName(String newdeviceName) {
        this.newdeviceName = newdeviceName;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public int getSignal() {
        return Signal;
    }

    public void setSignal(int signal) {
        Signal = signal;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Declared after the getters above, but it is the last field written to and read from the
     * parcel.
     */
    private BluetoothDevice device;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * This write order is the contract with the parcel constructor, so keep the two in step
     * whenever fields change.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(deviceName);
        dest.writeString(newdeviceName);
        dest.writeString(deviceAddress);
        dest.writeString(deviceUUID);
        dest.writeString(addTime);
        dest.writeString(updateTime);
        dest.writeString(deviceType);
        dest.writeInt(Signal);
        // The flags are passed on so the nested BluetoothDevice is written in the same context as
        // this object.
        dest.writeParcelable(device, flags);
    }

    @Override
    public int describeContents() {
        // 0 marks that the contents hold no special objects such as file descriptors.
        return 0;
    }

    /**
     * Android looks up this field by the name CREATOR when unmarshalling; newArray returns an
     * array of the given size with every entry null.
     */
    public static final Creator<NameManagerBean> CREATOR = new Creator<NameManagerBean>() {
        @Override
        public NameManagerBean createFromParcel(Parcel in) {
            return new NameManagerBean(in);
        }

        @Override
        public NameManagerBean[] newArray(int size) {
            return new NameManagerBean[size];
        }
    };

    public static final Creator<NameManagerBean> CREATE = new Creator<NameManagerBean>() {
        @Override
        public NameManagerBean createFromParcel(Parcel in) {
            return new NameManagerBean(in);
        }

        @Override
        public NameManagerBean[] newArray(int size) {
            return new NameManagerBean[size];
        }
    };
}
