package com.sylavo.app.appaconnect;

import android.os.Bundle;

import com.sylavo.lib.ble.BTDeviceHandler;

/**
 * What a BTDeviceFragment asks of the controller that hosts it.
 */
public interface BTDeviceFragmentCallback {

    /**
     * Removes the fragment of this address when its device handler is gone.
     */
    void checkDeviceAvailable(String btAddress);

    BTDeviceHandler getBLEHandler(String btAddress);

    void updateBTDeviceAliasName(String btAddress, String deviceName);

    /**
     * Sends a request to BLEService; data carries the device address.
     */
    void sendServiceMessage(int messageType, Bundle data);

    void disconnectBTDevice(String deviceAddress);

    BTDeviceFragmentController getBTDeviceFragmentController();
}
