package com.sylavo.app.appaconnect.btdevice.fragment;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;

/**
 * The device callbacks of the AP0112 record list screen: packet reports, the saved amount of each
 * recording type, and download progress and errors.
 */
public interface AP0112BTDeviceHandlerCallback extends BTDeviceHandlerCallback {
    void onDownloadErrorOccurred(long recordingID, int recordingAmount, int recordingCount, int recordingType, int errorCode);
    void onTransmissionErrorOccurred();
    void onPacketReceived(byte[] packet);
    void onPacketSent(byte[] packet);
    void onDmmLogInfoDownloaded(int recordingType, int recordingAmount, int recordingRate);
    void onDownloadProgressUpdated(long recordingID, int recordingAmount, int recordingCount, int recordingType);
}
