package com.sylavo.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of the BLE scanners. A scan runs in periods: at the end of each period the callback gets
 * onBLEStopScanning while the scan is still flagged, then the scan is stopped and started again,
 * so devices that were not seen in a whole period can be reported as gone.
 */
public abstract class BLEScanner {

    /**
     * Milliseconds of one scan period. Android refuses more than five scan starts in 30 s, so a
     * period must stay above 6 s.
     */
    private static final int SCAN_PERIOD = 10000;

    public interface BLEScannerCallback {
        void onBLEFailure(BLEState error);

        void onBLEStartToScan();

        void onBLEStopScanning();

        void onBLEScanResult(BluetoothDevice device, int rssi);
    }

    public enum BLEState {
        BLEState_Disabled,
    }

    protected final BluetoothAdapter mBluetoothAdapter;
    protected final BLEScannerCallback mCallback;
    protected boolean mScanning = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScanPeriodRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScanning && mCallback != null) {
                mCallback.onBLEStopScanning();
            }
            // A scan stopped without its remaining periods starts again here.
            stopScanningBLEDevice(false);
            scanBLEDevice();
        }
    };

    public BLEScanner(BluetoothAdapter adapter, BLEScannerCallback callback) {
        mBluetoothAdapter = adapter;
        mCallback = callback;
    }

    /**
     * Subclasses start the platform scan and then call this, which flags the scan and schedules
     * the end of the period.
     */
    public void scanBLEDevice() {
        mScanning = true;
        mHandler.removeCallbacks(mScanPeriodRunnable);
        mHandler.postDelayed(mScanPeriodRunnable, SCAN_PERIOD);
    }

    /**
     * @param stopRemainingItems true ends the scan for good; false stops only the current period,
     *                           and the scan starts again when the period ends.
     */
    public void stopScanningBLEDevice(boolean stopRemainingItems) {
        mScanning = false;
        if (stopRemainingItems) {
            mHandler.removeCallbacks(mScanPeriodRunnable);
        }
    }

    public boolean isScanning() {
        return mScanning;
    }
}
