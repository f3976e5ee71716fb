/*
 * Two events for the host: the device the user tapped, and the list being hidden.
 */
package com.sylavo.lib.ble;

/**
 * Events of ScanBTDeviceFragment.
 */
public interface ScanBTDeviceFragmentCallback {
    void onBTDeviceSelected(BTDeviceInfo deviceInfo);

    void onScanBTDeviceFragmentHidden();
}
