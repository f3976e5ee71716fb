/*
 * Extends the firmware metadata with a resource ID, which getResourceID returns; all other fields
 * are passed unchanged to the FirmwareInfo constructor.
 */
package com.sylavo.app.appaconnect.btdevice;

import com.sylavo.lib.protocol.ota.FirmwareInfo;

public class ResourceFirmwareInfo extends FirmwareInfo {


    int mResourceID;

    public ResourceFirmwareInfo(int modelID, byte targetCode, int hardwareVersion,
                                int firmwareVersion, int length, int startAddress, int resourceID) {
        super(modelID, targetCode, hardwareVersion, firmwareVersion, length, startAddress);

        mResourceID = resourceID;
    }


    public int getResourceID() {
        return mResourceID;
    }


}
