package com.sylavo.app.appaconnect;

import com.sylavo.lib.ble.BTDeviceInfo;

/**
 * A meter found by the scan, connected as APPADMMDevice.
 */
public class APPABTDeviceInfo extends BTDeviceInfo {

    /**
     * @param state the instrument status stored in the database, -1 while not known
     */
    public APPABTDeviceInfo(String btAddress, String deviceName, int state) {
        super(btAddress, deviceName, state);
    }
}
