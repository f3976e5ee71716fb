package com.sylavo.app.appaconnect.btdevice.fragment;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.protocol.ReadingInfo;

/**
 * These are the same callbacks as APPABTDeviceHandlerCallback plus two for meter log listings. It
 * extends only BTDeviceHandlerCallback, so a class implementing both interfaces satisfies each
 * shared signature with one method.
 */
public interface DI1002BTDeviceHandlerCallback extends BTDeviceHandlerCallback {
    void onNewMainReading(final ReadingInfo mainReadingInfo);
    void onNewHarmonics(float originalTHD, float[] harmonicsArray);
    void onTransmissionErrorOccurred();
    void onDownloadProgressUpdated(long timestampPos, int recordingAmount, int speed, int recordingType);
    void onDownloadErrorOccurred(long timestampPos, int recordingAmount, int speed, int recordingType, int errorCode);
    void onPacketReceived(byte[] packet);
    void onPacketSent(byte[] packet);
    void onBatteryLifeReceived(int batteryLifeSource, int newBatteryLifeLevel);
    void onProtocolVersionReceived(final String protocolVersion);
    void onNewFirmwareAvailable();
    void onOTAStatusReceived(int otaReportMode, int otaStatus);
    void onBTDeviceNameChanged(String newDeviceAliasName);
    void onNewRecordOfRecordByApp(long index);
    void onStopRecordByApp(long totalTime);
    /**
     * Reports how many records the meter holds for one recording type.
     */
    void onDmmLogInfoDownloaded(int recordingType, int amount, int cur);
    void onDmmDownloadedListInfo(int recordingType, int startIndex, int amount, boolean amountUpdated);
}
