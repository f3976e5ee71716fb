package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceMessageHandler;
import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Turns service Message codes into callbacks, reading the arguments from the message's data bundle
 * by key. Codes not listed are ignored. Missing keys reach the callback as 0, false or null under
 * the Bundle defaults.
 */
public class APPABTDeviceMessageHandler implements BTDeviceMessageHandler {

    @Override
    public void handleMessage(Message msg, BTDeviceHandlerCallback btDeviceHandlerCallback) {
        // This throws ClassCastException unless the callback implements
        // APPABTDeviceHandlerCallback.
        APPABTDeviceHandlerCallback appaBtDeviceHandlerCallback = (APPABTDeviceHandlerCallback) btDeviceHandlerCallback;
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case BTDevice.MSG_ON_PACKET_SENT: // Sent packet report
                appaBtDeviceHandlerCallback.onPacketSent(bundle.getByteArray("PacketByte"));
                break;
            case BTDevice.MSG_ON_PACKET_RECEIVED: // Received packet report
                appaBtDeviceHandlerCallback.onPacketReceived(bundle.getByteArray("PacketByte"));
                break;
            case DMMDevice.MSG_ON_DMM_READING: // New main reading
                // The class-typed getParcelable exists only from Android 13. Older releases must
                // use the untyped overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    appaBtDeviceHandlerCallback.onNewMainReading(bundle.getParcelable("MainReading", ReadingInfo.class));
                else
                    appaBtDeviceHandlerCallback.onNewMainReading(bundle.getParcelable("MainReading"));
                break;
            case DMMDevice.MSG_ON_DMM_NAME_CHANGED: // Bluetooth device name changed
                appaBtDeviceHandlerCallback.onBTDeviceNameChanged(bundle.getString("NewName"));
                break;
            case DMMDevice.MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED: // Download progress
                appaBtDeviceHandlerCallback.onDownloadProgressUpdated(bundle.getLong("RecordingID"),
                    bundle.getInt("RecordingAmount"),
                    bundle.getInt("RecordingCount"),
                    bundle.getInt("RecordingType")
                );
                break;
            case DMMDevice.MSG_ON_DOWNLOAD_ERROR: // Download error
                appaBtDeviceHandlerCallback.onDownloadErrorOccurred(bundle.getLong("RecordingID"),
                    bundle.getInt("RecordingAmount"),
                    bundle.getInt("RecordingCount"),
                    bundle.getInt("RecordingType"),
                    bundle.getInt("ErrorCode")
                );
                break;
            case DMMDevice.MSG_ON_TRANSMISSION_ERROR: // Transmission error
                appaBtDeviceHandlerCallback.onTransmissionErrorOccurred();
                break;
            case DMMDevice.MSG_ON_RECORDING_NEW_READING_BY_APP: // Record by app started
                appaBtDeviceHandlerCallback.onNewRecordOfRecordByApp(bundle.getLong("RecordingID"));
                break;
            case DMMDevice.MSG_ON_STOP_RECORD_BY_APP: // Record by app stopped
                appaBtDeviceHandlerCallback.onStopRecordByApp(bundle.getLong("RecordingID"));
                break;
            case DMMDevice.MSG_ON_DMM_HARMONICS: // Harmonics
                appaBtDeviceHandlerCallback.onNewHarmonics(bundle.getFloat("THD"),
                    bundle.getFloatArray("Harmonics"));
                break;
            case DMMDevice.MSG_ON_BATTERY_LIFE_RECEIVED: // Battery life
                appaBtDeviceHandlerCallback.onBatteryLifeReceived(
                    bundle.getInt("BatteryLevelType"),
                    bundle.getInt("BatteryLevel")
                );
                break;
            case DMMDevice.MSG_ON_PROTOCOL_VERSION_RECEIVED: // Protocol version
                appaBtDeviceHandlerCallback.onProtocolVersionReceived(bundle.getString("ProtocolVersion"));
                break;
            case DMMDevice.MSG_ON_NEW_FIRMWARE_AVAILABLE: // New firmware available
                appaBtDeviceHandlerCallback.onNewFirmwareAvailable();
                break;
            case DMMDevice.MSG_ON_OTA_STATUS_RECEIVED: // OTA status
                appaBtDeviceHandlerCallback.onOTAStatusReceived(
                    bundle.getInt("OTAModeStatus"),
                    bundle.getInt("OTAProgress")
                );
                break;
            default:
        }
    }
}
