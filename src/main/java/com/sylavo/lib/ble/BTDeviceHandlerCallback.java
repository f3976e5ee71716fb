package com.sylavo.lib.ble;

/**
 * Marks the receiver of a device's messages. Each BTDeviceMessageHandler casts it to the callback
 * type of its device.
 */
public interface BTDeviceHandlerCallback {
}
