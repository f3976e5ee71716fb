package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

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
            case 4360: // Sent packet report
                appaBtDeviceHandlerCallback.onPacketSent(bundle.getByteArray("PacketByte"));
                break;
            case 4361: // Received packet report
                appaBtDeviceHandlerCallback.onPacketReceived(bundle.getByteArray("PacketByte"));
                break;
            case 16386: // New main reading
                // The class-typed getParcelable exists only from Android 13. Older releases must
                // use the untyped overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    appaBtDeviceHandlerCallback.onNewMainReading(bundle.getParcelable("MainReading", ReadingInfo.class));
                else
                    appaBtDeviceHandlerCallback.onNewMainReading(bundle.getParcelable("MainReading"));
                break;
            case 16388: // Bluetooth device name changed
                appaBtDeviceHandlerCallback.onBTDeviceNameChanged(bundle.getString("NewName"));
                break;
            case 16389: // Download progress
                // RecordingCount becomes the speed argument and RecordingID becomes timestampPos.
                appaBtDeviceHandlerCallback.onDownloadProgressUpdated(bundle.getLong("RecordingID"),
                    bundle.getInt("RecordingAmount"),
                    bundle.getInt("RecordingCount"),
                    bundle.getInt("RecordingType")
                );
                break;
            case 16391: // Download error
                appaBtDeviceHandlerCallback.onDownloadErrorOccurred(bundle.getLong("RecordingID"),
                    bundle.getInt("RecordingAmount"),
                    bundle.getInt("RecordingCount"),
                    bundle.getInt("RecordingType"),
                    bundle.getInt("ErrorCode")
                );
                break;
            case 16392: // Transmission error
                appaBtDeviceHandlerCallback.onTransmissionErrorOccurred();
                break;
            case 16393: // Record by app started
                appaBtDeviceHandlerCallback.onNewRecordOfRecordByApp(bundle.getLong("RecordingID"));
                break;
            case 16394: // Record by app stopped
                appaBtDeviceHandlerCallback.onStopRecordByApp(bundle.getLong("RecordingID"));
                break;
            case 16395: // Harmonics
                appaBtDeviceHandlerCallback.onNewHarmonics(bundle.getFloat("THD"),
                    bundle.getFloatArray("Harmonics"));
                break;
            case 16399: // Battery life
                appaBtDeviceHandlerCallback.onBatteryLifeReceived(
                    bundle.getInt("BatteryLevelType"),
                    bundle.getInt("BatteryLevel")
                );
                break;
            case 16398: // Protocol version
                appaBtDeviceHandlerCallback.onProtocolVersionReceived(bundle.getString("ProtocolVersion"));
                break;
            case 16401: // New firmware available
                appaBtDeviceHandlerCallback.onNewFirmwareAvailable();
                break;
            case 16400: // OTA status
                appaBtDeviceHandlerCallback.onOTAStatusReceived(
                    bundle.getInt("OTAModeStatus"),
                    bundle.getInt("OTAProgress")
                );
                break;
            default:
        }
    }
}
