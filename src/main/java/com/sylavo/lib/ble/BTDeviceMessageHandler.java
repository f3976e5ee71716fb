package com.sylavo.lib.ble;

import android.os.Message;

/**
 * Turns a device's messages into calls on its BTDeviceHandlerCallback.
 */
public interface BTDeviceMessageHandler {
    void handleMessage(Message msg, BTDeviceHandlerCallback callback);
}
