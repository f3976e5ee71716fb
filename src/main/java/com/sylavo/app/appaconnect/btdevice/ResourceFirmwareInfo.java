package com.sylavo.app.appaconnect.btdevice;

import com.sylavo.lib.protocol.ota.FirmwareInfo;

public class ResourceFirmwareInfo extends FirmwareInfo {


    /**
     * Firmware resource ID added to the base FirmwareInfo fields, which are passed through
     * unchanged.
     */
    int mResourceID;

    public ResourceFirmwareInfo(int progressOffset, byte direction, int resourceNumber,
                                int relocationAddress, int fileOffset, int bootCodeNumber, int resourceID) {
        super(progressOffset, direction, resourceNumber, relocationAddress, fileOffset, bootCodeNumber);

        mResourceID = resourceID;
    }


    public int getResourceID() {
        return mResourceID;
    }


}
