/*
 * Lists the device events a UI component receives: readings, harmonics, sent and received packets,
 * download progress and errors, battery, protocol version, firmware, OTA status, name changes and
 * record-by-app start and stop. APPABTDeviceMessageHandler unpacks a Message bundle into one call
 * of these methods.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.protocol.ReadingInfo;

public interface APPABTDeviceHandlerCallback extends BTDeviceHandlerCallback {
    void onNewMainReading(final ReadingInfo mainReadingInfo);
    void onNewHarmonics(float originalTHD, float[] harmonicsArray);
    void onTransmissionErrorOccurred();
    /**
     * recordingAmount is the total and recordingCount is the number done so far. A fragment treats
     * equal values as completion.
     */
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
}
