package com.sylavo.app.appaconnect;

import com.sylavo.lib.ble.BTDeviceInfo;

/**
 * A meter found by the scan, connected as APPADMMDevice.
 */
public class APPABTDeviceInfo extends BTDeviceInfo {

    public APPABTDeviceInfo(String btAddress, String deviceName) {
        super(btAddress, deviceName);
    }
}
