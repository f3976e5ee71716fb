package com.sylavo.lib.ble;

/**
 * A device seen in a scan. mState is STATE_SUPPORTED, STATE_NOT_SUPPORTED or any other value
 * while it is not known yet; the two states match the instrument status the app stores.
 */
public class BTDeviceInfo {
    public static final int STATE_SUPPORTED = 1;
    public static final int STATE_NOT_SUPPORTED = 0;

    public String mDeviceAddress;
    public String mDeviceName;
    public int mState;

    public BTDeviceInfo(String deviceAddress, String deviceName, int state) {
        mDeviceAddress = deviceAddress;
        mDeviceName = deviceName;
        mState = state;
    }
}
