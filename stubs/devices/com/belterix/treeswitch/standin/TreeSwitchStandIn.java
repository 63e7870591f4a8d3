// Stand-in for a real tree switch in radio range, for tests under Robolectric's Bluetooth shadows.
package com.belterix.treeswitch.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.GattAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A tree switch as the phone sees it over the air. It is a device, not app code: it knows nothing
 * of the commands. Each characteristic holds a value that reads return and writes replace, and
 * every write is kept per characteristic. A grade 1 switch has the PWM, mode, version, clock-time
 * and current-time characteristics; a grade 0 switch has only the text characteristic, holding
 * a "$SL..." status line.
 *
 * <p>It plugs into the shadows through android.bluetooth objects only: its BluetoothDevice is the
 * adapter's remote device for its MAC, with a connection interceptor. A new gatt to it gets the
 * switch's services and a link that hands every answer of the shadow gatt to the app after
 * LATENCY_MS. While in range it sends its advertisement to each active LE scan whose filters
 * match it, every ADVERTISING_INTERVAL_MS. Everything runs on the main looper, so tests move it
 * on with shadowOf(getMainLooper()).idleFor(...).
 *
 * <p>It also has the firmware-update service: a write to its identify characteristic is answered
 * with a notification of the identify reply (setIdentifyReply), once the app has switched
 * notifications on through the characteristic's descriptor. Blocks written to the update
 * characteristic are only kept; nothing is flashed.
 */
public class TreeSwitchStandIn {

    /** How long an answer takes over the air. */
    public static final long LATENCY_MS = 20;
    public static final long ADVERTISING_INTERVAL_MS = 100;
    /** A connection attempt to a switch out of range fails after this long. */
    public static final long CONNECT_TIMEOUT_MS = 30000;
    /** The status Android reports for a connection attempt that failed. */
    private static final int GATT_ERROR = 133;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, List<byte[]>> writes = new HashMap<>();
    private final List<BluetoothGatt> clients = new ArrayList<>();
    private int rssi = -60;
    /** Identify characteristic of the firmware-update service. */
    public static final String UPDATE_IDENTIFY_UUID = "f000ffc1-0451-4000-b000-000000000000";
    private static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private byte[] identifyReply = {0, 0};
    private boolean inRange;
    private boolean refusingWrites;
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            advertiseOnce();
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** A switch advertising Constant.deviceNames[0]; grade is 0 or 1. mac is upper case. */
    public TreeSwitchStandIn(String mac, int grade) {
        this(Constant.deviceNames[0], mac, grade);
    }

    public TreeSwitchStandIn(String name, String mac, int grade) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        scanRecord = ScanRecord.parseFromBytes(advertisement(name, UUID.fromString(GattAttributes.SERVICE_UUID)));
        BluetoothGattService control = addService(GattAttributes.SERVICE_UUID);
        if (grade == 1) {
            addCharacteristic(control, GattAttributes.CHARACTER_UUID_PWM_CONFIG, new byte[4]);
            addCharacteristic(control, GattAttributes.CHARACTER_UUID_MODE_CONFIG, "0".getBytes());
            addCharacteristic(control, GattAttributes.CHARACTER_UUID_VERSION_CONFIG, "A1.0.0".getBytes());
            addCharacteristic(control, GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG, new byte[0]);
            addCharacteristic(control, GattAttributes.CHARACTER_UUID_CURRENTTIME_CONFIG, new byte[0]);
        } else {
            addCharacteristic(control, GattAttributes.CHARACTER_UUID, "$SL00000000,,,,,,,#".getBytes());
        }
        BluetoothGattService update = addService(GattAttributes.UPDATE_SERVICE_UUID);
        addCharacteristic(update, UPDATE_IDENTIFY_UUID, new byte[0]);
        addCharacteristic(update, GattAttributes.UPDATE_CHARACTER_UUID, new byte[0]);
        for (BluetoothGattCharacteristic characteristic : update.getCharacteristics()) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
    }

    /** What the switch notifies on the identify characteristic after each write to it. */
    public void setIdentifyReply(byte... reply) {
        identifyReply = reply;
    }

    /** Starts advertising; connections are accepted from now on. */
    public void bringIntoRange() {
        inRange = true;
        handler.removeCallbacks(advertise);
        handler.post(advertise);
    }

    /** Stops advertising and drops every link, as when the switch goes out of range. */
    public void takeAway() {
        inRange = false;
        handler.removeCallbacks(advertise);
        for (BluetoothGatt gatt : new ArrayList<>(clients)) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
        clients.clear();
    }

    /** While refusing, each write on a link is turned down at once, as by a busy gatt. */
    public void refuseWrites(boolean refuse) {
        refusingWrites = refuse;
        for (BluetoothGatt gatt : clients) {
            shadowOf(gatt).setWriteCharacteristicResult(refuse ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
        }
    }

    public boolean isConnected() {
        for (BluetoothGatt gatt : clients) {
            if (shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed()) {
                return true;
            }
        }
        return false;
    }

    /** The RSSI of the next advertisements and of RSSI reads on the links. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        for (BluetoothGatt gatt : clients) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    /** The value the characteristic holds now, or null when the switch has no such one. */
    public byte[] getValue(String characteristicUuid) {
        BluetoothGattCharacteristic characteristic = characteristic(characteristicUuid);
        return characteristic == null ? null : characteristic.getValue();
    }

    public void setValue(String characteristicUuid, byte[] value) {
        characteristic(characteristicUuid).setValue(value);
    }

    /** Every value written to the characteristic, oldest first. */
    public List<byte[]> getWrites(String characteristicUuid) {
        List<byte[]> list = writes.get(UUID.fromString(characteristicUuid));
        return list == null ? new ArrayList<byte[]>() : new ArrayList<>(list);
    }

    private BluetoothGattService addService(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void addCharacteristic(BluetoothGattService service, String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /** Flags, the complete list of 128-bit service UUIDs, and the complete local name. */
    private static byte[] advertisement(String name, UUID serviceUuid) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        out.write(uuid.array(), 0, 16);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private void advertiseOnce() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(device, scanRecord, rssi, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private void onNewGattConnection(final BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        final Link link = new Link(shadow.getGattCallback(), shadow);
        shadow.setGattCallback(link);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        if (inRange) {
            shadow.setRssi(rssi);
            shadow.setWriteCharacteristicResult(refusingWrites ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
            clients.add(gatt);
            shadow.notifyConnection(device.getAddress());
        } else {
            link.answer(CONNECT_TIMEOUT_MS,
                    () -> link.app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /**
     * Sits between a shadow gatt and the app's callback. The shadow answers at once; the link
     * keeps each write and hands every answer on after the latency, unless the gatt was closed.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final ShadowBluetoothGatt shadow;

        Link(BluetoothGattCallback app, ShadowBluetoothGatt shadow) {
            this.app = app;
            this.shadow = shadow;
        }

        void answer(long delay, final Runnable answer) {
            handler.postDelayed(() -> {
                if (!shadow.isClosed()) {
                    answer.run();
                }
            }, delay);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                clients.remove(gatt);
            }
            answer(LATENCY_MS, () -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            answer(LATENCY_MS, () -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            answer(LATENCY_MS, () -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            List<byte[]> list = writes.get(characteristic.getUuid());
            if (list == null) {
                list = new ArrayList<>();
                writes.put(characteristic.getUuid(), list);
            }
            list.add(characteristic.getValue().clone());
            answer(LATENCY_MS, () -> app.onCharacteristicWrite(gatt, characteristic, status));
            BluetoothGattDescriptor config = characteristic.getDescriptor(NOTIFY_CONFIG);
            if (characteristic.getUuid().equals(UUID.fromString(UPDATE_IDENTIFY_UUID)) && config != null
                    && java.util.Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                final byte[] reply = identifyReply.clone();
                answer(LATENCY_MS, () -> {
                    characteristic.setValue(reply);
                    app.onCharacteristicChanged(gatt, characteristic, reply);
                });
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            answer(LATENCY_MS, () -> app.onDescriptorRead(gatt, descriptor, status, value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            answer(LATENCY_MS, () -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            answer(LATENCY_MS, () -> app.onReadRemoteRssi(gatt, rssi, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            answer(LATENCY_MS, () -> app.onMtuChanged(gatt, mtu, status));
        }
    }
}
