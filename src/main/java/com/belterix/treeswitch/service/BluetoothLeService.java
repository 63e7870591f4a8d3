package com.belterix.treeswitch.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Firmware-update link to the tree switch the app is connected to. It does not connect by itself:
 * it works on the BluetoothGatt that BleManager holds for the first connected device, and turns
 * that gatt's callbacks into local broadcasts:
 * ACTION_GATT_CONNECTED / ACTION_GATT_DISCONNECTED on a state change, ACTION_GATT_SERVICES_DISCOVERED,
 * ACTION_DATA_AVAILABLE for a notification (extras "uuid": the characteristic's UUID in lower case,
 * "value": its bytes), ACTION_READ_Descriptor_OVER after a descriptor write (int extra "value":
 * the gatt status, 0 on success).
 */
public class BluetoothLeService extends Service {

    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_READ_DESCRIPTOR_OVER = "com.example.bluetooth.le.ACTION_READ_Descriptor_OVER";

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /** True from a write through writeCharacteristic until the gatt reports a write done. */
    private volatile boolean busy = false;

    /**
     * Gets the callbacks of BleManager's links as they arrive, on the gatt's own thread, so
     * waitIdle on a worker thread sees a write end without the main thread's help.
     */
    private final BluetoothGattCallback gattListener = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(ACTION_GATT_CONNECTED));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                busy = false;
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            busy = false;
        }

        // Android 13 and later call this overload, older versions the one below; a forwarder
        // passes on whichever it got, so each notification arrives once.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcastData(characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            broadcast(new Intent(ACTION_READ_DESCRIPTOR_OVER).putExtra("value", status));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BleManager.getInstance().addGattListener(gattListener);
    }

    @Override
    public void onDestroy() {
        BleManager.getInstance().removeGattListener(gattListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * False when the phone has no Bluetooth adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null;
    }

    /**
     * The gatt of the first device BleManager has connected, or null when none is connected.
     */
    public BluetoothGatt getBluetoothGatt() {
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices == null || devices.isEmpty()) {
            return null;
        }
        return BleManager.getInstance().getBluetoothGatt(devices.get(0));
    }

    public boolean isConnected() {
        return getBluetoothGatt() != null;
    }

    /**
     * Takes the link down; BleManager then reports the disconnect to the app as for any other.
     */
    public void disconnect() {
        BluetoothGatt gatt = getBluetoothGatt();
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Starts writing value to the characteristic. False when no device is connected or the gatt
     * refuses the write (for instance while another operation is still running).
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt gatt = getBluetoothGatt();
        if (gatt == null) {
            return false;
        }
        characteristic.setValue(value);
        // Set before the write, since the gatt may report it done before writeCharacteristic
        // returns.
        busy = true;
        if (!gatt.writeCharacteristic(characteristic)) {
            busy = false;
            return false;
        }
        return true;
    }

    /**
     * Waits up to ms milliseconds for the last write to be done. True when it is. Meant for a
     * worker thread.
     */
    public boolean waitIdle(int ms) {
        // Counted in 1 ms sleeps rather than read from a clock.
        int left = ms;
        while (busy && left-- > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return !busy;
    }

    private void broadcastData(BluetoothGattCharacteristic characteristic, byte[] value) {
        broadcast(new Intent(ACTION_DATA_AVAILABLE)
                .putExtra("uuid", characteristic.getUuid().toString())
                .putExtra("value", value));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
