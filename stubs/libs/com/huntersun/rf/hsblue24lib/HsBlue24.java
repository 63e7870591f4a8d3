// Stand-in for com.huntersun.rf.hsblue24lib.HsBlue24 (vendor 2.4G radio library, no package served).
package com.huntersun.rf.hsblue24lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/**
 * Sends and receives radio frames over Bluetooth LE.
 *
 * A frame on air is a non-connectable LE advertisement whose manufacturer-specific data, under
 * company id {@link #MANUFACTURER_ID} (0xFFFF, the id kept for tests and internal use), is
 * <pre>
 *     [n: one byte][radio address: n bytes][payload bytes]
 * </pre>
 * startTx advertises such a frame. startRx scans and turns every advertisement into an RxResult:
 * with a frame, getUserId() is the radio address and getUserData() the payload; without one,
 * getUserId() is null and getUserData() holds the raw advertisement bytes.
 */
public class HsBlue24 {
    public static final int MANUFACTURER_ID = 0xFFFF;

    private static HsBlue24 sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStopTx = new Runnable() {
        @Override
        public void run() {
            stopTx();
        }
    };
    private AdvertiseCallback mAdvertiseCallback;
    private ScanCallback mScanCallback;

    /**
     * One shared instance. The radio is the default Bluetooth adapter, so the context is not kept.
     */
    public static synchronized HsBlue24 getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HsBlue24();
        }
        return sInstance;
    }

    /**
     * True when the phone has Bluetooth LE and can advertise (Android 5.0 and up, adapter on).
     */
    public boolean isRequiredFeatureSupported() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isMultipleAdvertisementSupported();
    }

    /**
     * Starts advertising the frame for addr and payload, replacing any frame being sent. It stops
     * by itself after ms milliseconds; 0 sends until stopTx. Nothing is sent while Bluetooth is off.
     */
    public synchronized void startTx(byte[] addr, byte[] payload, int ms) {
        stopTx();
        BluetoothAdapter adapter = adapter();
        BluetoothLeAdvertiser advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return;
        }
        byte[] frame = new byte[1 + addr.length + payload.length];
        frame[0] = (byte) addr.length;
        System.arraycopy(addr, 0, frame, 1, addr.length);
        System.arraycopy(payload, 0, frame, 1 + addr.length, payload.length);
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, frame)
                .build();
        mAdvertiseCallback = new AdvertiseCallback() {
        };
        advertiser.startAdvertising(settings, data, mAdvertiseCallback);
        if (ms > 0) {
            mHandler.postDelayed(mStopTx, ms);
        }
    }

    public synchronized void stopTx() {
        mHandler.removeCallbacks(mStopTx);
        if (mAdvertiseCallback == null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        BluetoothLeAdvertiser advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser != null) {
            advertiser.stopAdvertising(mAdvertiseCallback);
        }
        mAdvertiseCallback = null;
    }

    /**
     * Scans until stopRx and hands each advertisement that passes the filters to callBack, on the
     * thread the scanner reports on. An empty filter list lets everything through; otherwise a
     * result passes when one filter matches it.
     */
    public synchronized void startRx(final List<RxFilter> filters, final RxCallBack callBack) {
        stopRx();
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                RxResult rxResult = toRxResult(result);
                if (passes(filters, rxResult)) {
                    callBack.onRxResult(rxResult);
                }
            }
        };
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        scanner.startScan(null, settings, mScanCallback);
    }

    public synchronized void stopRx() {
        if (mScanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        mScanCallback = null;
    }

    private static BluetoothAdapter adapter() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : BluetoothAdapter.getDefaultAdapter();
    }

    private static boolean passes(List<RxFilter> filters, RxResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (RxFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the frame layout described at the top of this class back out of a scan result.
     */
    private static RxResult toRxResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        String name = record == null ? null : record.getDeviceName();
        byte[] address = HsString.ParseHexString(device.getAddress());
        byte[] frame = record == null ? null : record.getManufacturerSpecificData(MANUFACTURER_ID);
        if (frame != null && frame.length > 0 && (frame[0] & 0xff) <= frame.length - 1) {
            int n = frame[0] & 0xff;
            return new RxResult(name, address, Arrays.copyOfRange(frame, 1, 1 + n), result.getRssi(),
                    Arrays.copyOfRange(frame, 1 + n, frame.length));
        }
        byte[] raw = record == null ? new byte[0] : record.getBytes();
        return new RxResult(name, address, null, result.getRssi(), raw);
    }
}
