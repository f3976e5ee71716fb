/*
 * Four callbacks, each given the reporting BTDeviceHandler; only the connect event also carries a
 * Bundle with the device's information.
 */
package com.sylavo.lib.ble;

import android.os.Bundle;

/**
 * Connection events of a BTDeviceHandler.
 */
public interface BTDeviceHandlerConnectionCallback {
    void onBTDeviceConnected(BTDeviceHandler deviceHandler, Bundle deviceInfo);

    void onBTDeviceDisconnected(BTDeviceHandler deviceHandler);

    void onBTDeviceSupported(BTDeviceHandler deviceHandler);

    void onBTDeviceNotSupported(BTDeviceHandler deviceHandler);
}
