/*
 * Declares the device events for a second device family. These are the same fourteen methods as
 * APPABTDeviceHandlerCallback, plus two for log metadata. Because it does not extend that
 * interface, an object that implements only this one fails the cast in APPABTDeviceMessageHandler.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.protocol.ReadingInfo;

public interface DI1002BTDeviceHandlerCallback extends BTDeviceHandlerCallback {
    void onNewMainReading(final ReadingInfo mainReadingInfo);
    void onNewHarmonics(float originalTHD, float[] harmonicsArray);
    void onTransmissionErrorOccurred();
    void onDownloadProgressUpdated(long recordingID, int recordingAmount, int recordingCount, int recordingType);
    void onDownloadErrorOccurred(long recordingID, int recordingAmount, int recordingCount, int recordingType, int errorCode);
    void onPacketReceived(byte[] packet);
    void onPacketSent(byte[] packet);
    void onBatteryLifeReceived(int batteryLifeSource, int newBatteryLifeLevel);
    void onProtocolVersionReceived(final String protocolVersion);
    void onNewFirmwareAvailable();
    void onOTAStatusReceived(int otaModeStatus, int otaProgress);
    void onBTDeviceNameChanged(String newDeviceAliasName);
    void onNewRecordOfRecordByApp(long recordingID);
    void onStopRecordByApp(long recordingID);
    /**
     * Gives the number of stored recordings and the recording rate for one recording type code.
     */
    void onDmmLogInfoDownloaded(int recordingType, int recordingAmount, int recordingRate);
    /**
     * The last flag reports whether the device has finished sending its download list information.
     */
    void onDmmDownloadedListInfo(int recordingType, int recordingAmount, int recordingRate, boolean isDownloadListInfoFinish);
}
