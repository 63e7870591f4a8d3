// Stand-in for FastBle's com.clj.fastble.BleManager (the library is not served by any registry).
// It scans with the adapter's BluetoothLeScanner, connects with connectGatt and discovers the
// services, then reads, writes and reads the RSSI through the BluetoothGatt. Every callback
// reaches the app on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one process-wide manager whose scan, links and pending operations all live on the
 * main-thread handler: the scanner and gatt threads only post work to it, and the gatt listeners
 * are the one path called off that thread. A scan runs alone; starting a second one, or starting
 * with the adapter off, reports started(false). A link sits in links from connectGatt until close,
 * and it enters connections only once service discovery succeeds, so isConnected, reads, writes
 * and RSSI reads see only discovered links. Each operation waits in its link's pending map under
 * its key until the gatt answer, a refused start or the operateTimeout timer takes it; only the
 * first of these reaches the callback.
 */
public class BleManager {

    private static final String TAG = "BleManager";
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Application context;
    private boolean logEnabled = true;
    private int maxConnectCount = 7;
    private long operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Scan scan;
    /** Links whose services are discovered, by MAC, oldest first. */
    private final LinkedHashMap<String, Connection> connections = new LinkedHashMap<>();
    /** Every link not yet closed, connecting ones included. */
    private final List<Connection> links = new ArrayList<>();

    /** Also get every callback of the links' gatts, as it arrives on the gatt's own thread. */
    private final List<BluetoothGattCallback> gattListeners = new CopyOnWriteArrayList<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /** When one more link would pass this count, the oldest is disconnected. */
    public BleManager setMaxConnectCount(int count) {
        maxConnectCount = count;
        return this;
    }

    /** Milliseconds a read, write or RSSI read may take before it fails. */
    public BleManager setOperateTimeout(long timeout) {
        operateTimeout = timeout;
        return this;
    }

    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void disableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null && adapter.isEnabled()) {
            adapter.disable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scan == null ? BleScanState.STATE_IDLE : BleScanState.STATE_SCANNING;
    }

    public void scan(final BleScanCallback callback) {
        startScan(new Scan(scanRule) {
            @Override
            void started(boolean success) {
                callback.onScanStarted(success);
            }

            @Override
            void found(BleDevice device) {
                callback.onScanning(device);
            }

            @Override
            void finished() {
                callback.onScanFinished(devices);
            }
        });
    }

    /** Stops at the first device that matches the scan rule and connects to it. */
    public void scanAndConnect(final BleScanAndConnectCallback callback) {
        startScan(new Scan(scanRule) {
            @Override
            void started(boolean success) {
                callback.onScanStarted(success);
            }

            @Override
            void found(BleDevice device) {
                if (scan == this) {
                    finishScan();
                }
            }

            @Override
            void finished() {
                BleDevice device = devices.isEmpty() ? null : devices.get(0);
                callback.onScanFinished(device);
                if (device != null) {
                    connect(device, rule.isAutoConnect(), callback);
                }
            }
        });
    }

    /** A running scan ends at once and reports what it found. */
    public void cancelScan() {
        if (scan != null) {
            finishScan();
        }
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        connect(bleDevice, scanRule.isAutoConnect(), callback);
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && connections.containsKey(bleDevice.getMac());
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            devices.add(connection.bleDevice);
        }
        return devices;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return connection == null ? null : connection.gatt;
    }

    /**
     * FastBle's write sends data in 20-byte packets by default and fails at once when data is
     * null; this stub sends the whole array in one writeCharacteristic, and null data takes the
     * read path under the read key.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        operate(bleDevice, uuidService, uuidWrite, data, callback);
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        operate(bleDevice, uuidService, uuidRead, null, callback);
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        operate(bleDevice, null, null, null, callback);
    }

    /** The links go down at once; each then reports onDisConnected with isActiveDisConnected true. */
    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.disconnect();
        }
    }

    /** Stops the scan and closes every link without further callbacks. */
    public void destroy() {
        if (scan != null) {
            stopScan();
        }
        for (Connection connection : new ArrayList<>(links)) {
            connection.close();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Hands listener every callback of the links' gatts (state, services, writes, notifications,
     * descriptor writes) on the thread the gatt calls back on, before BleManager handles it.
     */
    public void addGattListener(BluetoothGattCallback listener) {
        gattListeners.add(listener);
    }

    public void removeGattListener(BluetoothGattCallback listener) {
        gattListeners.remove(listener);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }

    private void startScan(final Scan s) {
        BluetoothAdapter adapter = adapter();
        s.scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scan != null || s.scanner == null) {
            handler.post(() -> s.started(false));
            return;
        }
        scan = s;
        handler.post(() -> s.started(true));
        s.scanner.startScan(filters(s.rule),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), s);
        handler.postDelayed(s.timeout, s.rule.getScanTimeOut());
        log("scan started");
    }

    private Scan stopScan() {
        Scan s = scan;
        scan = null;
        handler.removeCallbacks(s.timeout);
        BluetoothAdapter adapter = adapter();
        if (adapter != null && adapter.isEnabled()) {
            s.scanner.stopScan(s);
        }
        log("scan finished, " + s.devices.size() + " found");
        return s;
    }

    private void finishScan() {
        final Scan s = stopScan();
        handler.post(s::finished);
    }

    /**
     * Service UUIDs, exact names and the MAC go into the scanner's filters, one filter for each
     * UUID and name pair. Fuzzy names are matched on each result instead.
     */
    private static List<ScanFilter> filters(BleScanRuleConfig rule) {
        UUID[] uuids = rule.getServiceUuids();
        String[] names = rule.isFuzzy() ? null : rule.getDeviceNames();
        String mac = rule.getDeviceMac();
        if (isEmpty(uuids) && isEmpty(names) && TextUtils.isEmpty(mac)) {
            return null;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : isEmpty(uuids) ? new UUID[]{null} : uuids) {
            for (String name : isEmpty(names) ? new String[]{null} : names) {
                ScanFilter.Builder builder = new ScanFilter.Builder();
                if (uuid != null) {
                    builder.setServiceUuid(new ParcelUuid(uuid));
                }
                if (name != null) {
                    builder.setDeviceName(name);
                }
                if (!TextUtils.isEmpty(mac)) {
                    builder.setDeviceAddress(mac);
                }
                filters.add(builder.build());
            }
        }
        return filters;
    }

    private static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    private abstract class Scan extends ScanCallback {
        final BleScanRuleConfig rule;
        final List<BleDevice> devices = new ArrayList<>();
        final Runnable timeout = () -> {
            if (scan == this) {
                finishScan();
            }
        };
        BluetoothLeScanner scanner;

        Scan(BleScanRuleConfig rule) {
            this.rule = rule;
        }

        abstract void started(boolean success);

        abstract void found(BleDevice device);

        abstract void finished();

        /** Each device is reported once per scan. */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (scan != this || !fuzzyNameMatches(device.getName())) {
                return;
            }
            for (BleDevice known : devices) {
                if (known.getMac().equals(device.getAddress())) {
                    return;
                }
            }
            final BleDevice bleDevice = new BleDevice(device, result.getRssi());
            devices.add(bleDevice);
            handler.post(() -> found(bleDevice));
        }

        private boolean fuzzyNameMatches(String name) {
            String[] names = rule.getDeviceNames();
            if (!rule.isFuzzy() || isEmpty(names)) {
                return true;
            }
            for (String part : names) {
                if (name != null && name.contains(part)) {
                    return true;
                }
            }
            return false;
        }
    }

    private void connect(BleDevice bleDevice, boolean autoConnect, final BleGattCallback callback) {
        Connection connection = new Connection(bleDevice, callback);
        handler.post(callback::onStartConnect);
        connection.gatt = bleDevice.getDevice().connectGatt(context, autoConnect, connection, BluetoothDevice.TRANSPORT_LE);
        if (connection.gatt == null) {
            handler.post(() -> callback.onConnectFail(new BleException("connectGatt failed")));
            return;
        }
        links.add(connection);
        log("connecting " + bleDevice.getMac());
    }

    private void operate(final BleDevice bleDevice, final String uuidService, final String uuidCharacteristic,
                         final byte[] data, final Object callback) {
        handler.post(() -> {
            Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
            if (connection == null) {
                fail(callback, new BleException("device not connected"));
            } else {
                connection.operate(uuidService, uuidCharacteristic, data, callback);
            }
        });
    }

    private static void fail(Object callback, BleException exception) {
        if (callback instanceof BleReadCallback) {
            ((BleReadCallback) callback).onReadFailure(exception);
        } else if (callback instanceof BleWriteCallback) {
            ((BleWriteCallback) callback).onWriteFailure(exception);
        } else {
            ((BleRssiCallback) callback).onRssiFailure(exception);
        }
    }

    /**
     * One link to one device. The gatt calls back on a binder thread; each callback is handed to
     * the main thread, where all the state lives. An operation waits under a key ("read" or
     * "write" plus the characteristic UUID, or "rssi") until its answer or its timeout.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        boolean closed;
        final Map<String, Object> pending = new HashMap<>();
        final Map<String, Runnable> timeouts = new HashMap<>();

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            for (BluetoothGattCallback listener : gattListeners) {
                listener.onConnectionStateChange(g, status, newState);
            }
            handler.post(() -> {
                if (closed) {
                    return;
                }
                log(bleDevice.getMac() + " state " + newState + ", status " + status);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) {
                        g.disconnect();
                        close();
                        callback.onConnectFail(new BleException("discoverServices failed"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean wasConnected = connected;
                    close();
                    if (wasConnected) {
                        callback.onDisConnected(activeDisconnect, bleDevice, g, status);
                    } else {
                        callback.onConnectFail(new BleException("connect failed, gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            for (BluetoothGattCallback listener : gattListeners) {
                listener.onServicesDiscovered(g, status);
            }
            handler.post(() -> {
                if (closed) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    g.disconnect();
                    close();
                    callback.onConnectFail(new BleException("service discovery failed, gatt status " + status));
                    return;
                }
                connected = true;
                connections.put(bleDevice.getMac(), this);
                if (connections.size() > maxConnectCount) {
                    connections.values().iterator().next().disconnect();
                }
                callback.onConnectSuccess(bleDevice, g, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            done("read" + characteristic.getUuid(), characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            done("read" + characteristic.getUuid(), value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            for (BluetoothGattCallback listener : gattListeners) {
                listener.onCharacteristicWrite(g, characteristic, status);
            }
            done("write" + characteristic.getUuid(), null, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            for (BluetoothGattCallback listener : gattListeners) {
                listener.onCharacteristicChanged(g, characteristic, value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            for (BluetoothGattCallback listener : gattListeners) {
                listener.onCharacteristicChanged(g, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            for (BluetoothGattCallback listener : gattListeners) {
                listener.onDescriptorWrite(g, descriptor, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            done("rssi", rssi, status);
        }

        void operate(String uuidService, String uuidCharacteristic, byte[] data, Object callback) {
            String key;
            boolean started;
            if (callback instanceof BleRssiCallback) {
                key = "rssi";
                start(key, callback);
                started = gatt.readRemoteRssi();
            } else {
                BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
                BluetoothGattCharacteristic characteristic =
                        service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
                if (characteristic == null) {
                    fail(callback, new BleException("characteristic not found: " + uuidCharacteristic));
                    return;
                }
                if (data == null) {
                    key = "read" + characteristic.getUuid();
                    start(key, callback);
                    started = gatt.readCharacteristic(characteristic);
                } else {
                    key = "write" + characteristic.getUuid();
                    start(key, callback);
                    characteristic.setValue(data);
                    started = gatt.writeCharacteristic(characteristic);
                }
            }
            if (!started) {
                fail(take(key), new BleException("gatt refused the operation"));
            }
        }

        private void start(final String key, Object callback) {
            pending.put(key, callback);
            Runnable timeout = () -> {
                Object timedOut = take(key);
                if (timedOut != null) {
                    fail(timedOut, new BleException("timeout"));
                }
            };
            Runnable old = timeouts.put(key, timeout);
            if (old != null) {
                handler.removeCallbacks(old);
            }
            handler.postDelayed(timeout, operateTimeout);
        }

        private Object take(String key) {
            Runnable timeout = timeouts.remove(key);
            if (timeout != null) {
                handler.removeCallbacks(timeout);
            }
            return pending.remove(key);
        }

        private void done(final String key, final Object value, final int status) {
            handler.post(() -> {
                Object waiting = take(key);
                if (waiting == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(waiting, new BleException("gatt status " + status));
                } else if (waiting instanceof BleReadCallback) {
                    ((BleReadCallback) waiting).onReadSuccess((byte[]) value);
                } else if (waiting instanceof BleWriteCallback) {
                    ((BleWriteCallback) waiting).onWriteSuccess();
                } else {
                    ((BleRssiCallback) waiting).onRssiSuccess((Integer) value);
                }
            });
        }

        /** Asks the link down; the disconnected state then closes it and tells the app. */
        void disconnect() {
            activeDisconnect = true;
            connections.remove(bleDevice.getMac());
            gatt.disconnect();
        }

        void close() {
            closed = true;
            links.remove(this);
            if (connections.get(bleDevice.getMac()) == this) {
                connections.remove(bleDevice.getMac());
            }
            gatt.close();
        }
    }
}
