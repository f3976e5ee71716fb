/*
 * Scans for Bluetooth LE devices through the older BluetoothAdapter startLeScan/stopLeScan API and
 * passes each found device and its RSSI to the shared callback. A scan starts only when there is
 * an adapter and no scan is already running. Disabled Bluetooth is reported as a failure, and
 * stopping always halts the LE scan before the base class does its part.
 */
package com.sylavo.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BLEScanner_Kitkat extends BLEScanner {
    /**
     * Kept as one field because stopLeScan must receive the same callback instance that
     * startLeScan was given; the scan record bytes are ignored.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            if(mCallback != null) {
                mCallback.onBLEScanResult(device, rssi);
            }
        }
    };

    public BLEScanner_Kitkat(BluetoothAdapter adapter, BLEScannerCallback callback) {
        super(adapter, callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void scanBLEDevice() {
        if(mBluetoothAdapter != null && !mScanning) {
            if(mBluetoothAdapter.isEnabled()) {
                // onBLEStartToScan fires only when startLeScan returns true; a start that fails
                // reports nothing.
                if(mBluetoothAdapter.startLeScan(mLeScanCallback)) {
                    if(mCallback != null) {
                        mCallback.onBLEStartToScan();
                    }
                }
            } else{
                if(mCallback != null) {
                    mCallback.onBLEFailure(BLEState.BLEState_Disabled);
                }
            }
            // The base class step runs in both the enabled and the disabled branch.
            super.scanBLEDevice();
        }
    }

    @Override
    public void stopScanningBLEDevice(boolean stopRemainingItems) {
        if(mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        super.stopScanningBLEDevice(stopRemainingItems);
    }
}
