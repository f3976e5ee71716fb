/*
 * Hooks BTDevice calls on a disconnect and on a reconnect request; both do nothing by default.
 */
package com.sylavo.lib.ble;

public abstract class BTDeviceCallback {

    public void onDisconnected(BTDevice btDevice) {}

    public void reconnectBTDevice(BTDevice btDevice) {}

}
