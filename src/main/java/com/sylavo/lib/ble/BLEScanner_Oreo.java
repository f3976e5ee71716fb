/*
 * Runs BLEScanner's periodic scan on the platform's BluetoothLeScanner. Each start runs the
 * filtered scan and reports that it started, or reports Bluetooth as disabled. Each stop halts the
 * platform scan before the base class clears the flag. Results, whether single or batched, are
 * passed on as a device and its RSSI.
 */
package com.sylavo.lib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans with BluetoothLeScanner, one ScanFilter per service UUID. Callers check the scan
 * permission before starting or stopping.
 */
@SuppressLint("MissingPermission")
public class BLEScanner_Oreo extends BLEScanner {
    private final List<ScanFilter> mScanFilters = new ArrayList<>();
    private final ScanSettings mScanSettings = new ScanSettings.Builder().build();

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mCallback != null) {
                mCallback.onBLEScanResult(result.getDevice(), result.getRssi());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Batched results are unpacked, so the callback sees each one the same way as a
                // single result.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    };

    public BLEScanner_Oreo(BluetoothAdapter adapter, BLEScannerCallback callback, String[] serviceUUIDs) {
        super(adapter, callback);
        // Without UUIDs the filter list stays empty.
        if (serviceUUIDs != null) {
            for (String uuid : serviceUUIDs) {
                // ParcelUuid.fromString throws IllegalArgumentException for a malformed UUID
                // string, so one bad entry makes the constructor fail.
                mScanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build());
            }
        }
    }

    @Override
    public void scanBLEDevice() {
        // A second call while a period is running does nothing; the period runnable clears
        // mScanning through stopScanningBLEDevice before it calls this again.
        if (mBluetoothAdapter != null && !mScanning) {
            // Flagged before the start, because results may arrive inside startScan.
            super.scanBLEDevice();
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothAdapter.isEnabled() && scanner != null) {
                scanner.startScan(mScanFilters, mScanSettings, mScanCallback);
                if (mCallback != null) {
                    mCallback.onBLEStartToScan();
                }
            } else if (mCallback != null) {
                mCallback.onBLEFailure(BLEState.BLEState_Disabled);
            }
        }
    }

    @Override
    public void stopScanningBLEDevice(boolean stopRemainingItems) {
        if (mBluetoothAdapter != null) {
            // The scanner is null while Bluetooth is off.
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        }
        // Runs last, so the flag is cleared only after the platform scan has stopped; with false
        // the period timer keeps running.
        super.stopScanningBLEDevice(stopRemainingItems);
    }
}
