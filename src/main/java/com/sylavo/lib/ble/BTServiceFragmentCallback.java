package com.sylavo.lib.ble;

import java.util.ArrayList;

/**
 * Replies of BLEService, handed on by BTServiceFragment's BLEServiceHandler.
 */
public interface BTServiceFragmentCallback {
    void onBLEServiceBind();

    void onBluetoothEnabled();

    /**
     * Also called when the Bluetooth adapter cannot be initialized.
     */
    void onBluetoothDisabled();

    void onBLERequiredPermissionDenied();

    void onRemoteDeviceFound(String btAddress, String deviceName);

    void onRemoteDeviceDisappear(String btAddress);

    void onGetConnectedDevice(ArrayList<String> connectedDevice);

    void onFailToConnectDevice(String deviceAddress, String deviceName);
}
