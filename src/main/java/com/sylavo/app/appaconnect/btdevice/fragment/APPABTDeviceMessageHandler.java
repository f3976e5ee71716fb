/*
 * Turns a service Message into a call on a device callback by switching on msg.what and reading
 * the matching bundle keys. The generic callback is cast to APPABTDeviceHandlerCallback, so any
 * other callback throws ClassCastException. Message codes not listed fall to the default case and
 * are dropped. Each case makes exactly one callback call with the values read from the bundle.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceMessageHandler;
import com.sylavo.lib.protocol.ReadingInfo;

public class APPABTDeviceMessageHandler implements BTDeviceMessageHandler {

    @Override
    public void handleMessage(Message msg, BTDeviceHandlerCallback btDeviceHandlerCallback) {
        APPABTDeviceHandlerCallback appaBtDeviceHandlerCallback = (APPABTDeviceHandlerCallback) btDeviceHandlerCallback;
        // Message.getData creates an empty bundle when none is attached, so this is never null.
        // Missing int, long and float keys read as 0.
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case BTDevice.MSG_ON_PACKET_SENT: // Sent packet report
                appaBtDeviceHandlerCallback.onPacketSent(bundle.getByteArray(BTDevice.BUNDLE_PACKET_BYTE_ARRAY));
                break;
            case BTDevice.MSG_ON_PACKET_RECEIVED: // Received packet report
                appaBtDeviceHandlerCallback.onPacketReceived(bundle.getByteArray(BTDevice.BUNDLE_PACKET_BYTE_ARRAY));
                break;
            case DMMDevice.MSG_ON_DMM_READING: // New main reading
                // From API 33 the typed getParcelable overload is used; older platforms use the
                // untyped one. Both read the same key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    appaBtDeviceHandlerCallback.onNewMainReading(bundle.getParcelable(DMMDevice.BUNDLE_MAIN_READING, ReadingInfo.class));
                else
                    appaBtDeviceHandlerCallback.onNewMainReading(bundle.getParcelable(DMMDevice.BUNDLE_MAIN_READING));
                break;
            case DMMDevice.MSG_ON_DMM_NAME_CHANGED: // Bluetooth device name changed
                appaBtDeviceHandlerCallback.onBTDeviceNameChanged(bundle.getString(DMMDevice.BUNDLE_NEW_NAME));
                break;
            case DMMDevice.MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED: // Download progress
                // An event without the amount key reads amount 0. AP0112BTDeviceFragment then only
                // sets the bar's maximum to 0 and shows no message.
                appaBtDeviceHandlerCallback.onDownloadProgressUpdated(bundle.getLong(DMMDevice.BUNDLE_RECORDING_ID),
                    bundle.getInt(DMMDevice.BUNDLE_RECORDING_AMOUNT),
                    bundle.getInt(DMMDevice.BUNDLE_RECORDING_COUNT),
                    bundle.getInt(DMMDevice.BUNDLE_RECORDING_TYPE)
                );
                break;
            case DMMDevice.MSG_ON_DOWNLOAD_ERROR: // Download error
                // Carries the same four values as a progress event plus an error code, in the same
                // argument order.
                appaBtDeviceHandlerCallback.onDownloadErrorOccurred(bundle.getLong(DMMDevice.BUNDLE_RECORDING_ID),
                    bundle.getInt(DMMDevice.BUNDLE_RECORDING_AMOUNT),
                    bundle.getInt(DMMDevice.BUNDLE_RECORDING_COUNT),
                    bundle.getInt(DMMDevice.BUNDLE_RECORDING_TYPE),
                    bundle.getInt(DMMDevice.BUNDLE_ERROR_CODE)
                );
                break;
            case DMMDevice.MSG_ON_TRANSMISSION_ERROR: // Transmission error
                appaBtDeviceHandlerCallback.onTransmissionErrorOccurred();
                break;
            case DMMDevice.MSG_ON_RECORDING_NEW_READING_BY_APP: // Record by app started
                appaBtDeviceHandlerCallback.onNewRecordOfRecordByApp(bundle.getLong(DMMDevice.BUNDLE_RECORDING_ID));
                break;
            case DMMDevice.MSG_ON_STOP_RECORD_BY_APP: // Record by app stopped
                appaBtDeviceHandlerCallback.onStopRecordByApp(bundle.getLong(DMMDevice.BUNDLE_RECORDING_ID));
                break;
            case DMMDevice.MSG_ON_DMM_HARMONICS: // Harmonics
                // The THD value and the harmonics array come from separate keys. A missing array
                // key passes null.
                appaBtDeviceHandlerCallback.onNewHarmonics(bundle.getFloat(DMMDevice.BUNDLE_THD),
                    bundle.getFloatArray(DMMDevice.BUNDLE_HARMONICS));
                break;
            case DMMDevice.MSG_ON_BATTERY_LIFE_RECEIVED: // Battery life
                // The battery source type comes first, then the level, matching the interface's
                // argument order.
                appaBtDeviceHandlerCallback.onBatteryLifeReceived(
                    bundle.getInt(DMMDevice.BUNDLE_BATTERY_LIFE_TYPE),
                    bundle.getInt(DMMDevice.BUNDLE_BATTERY_LEVEL)
                );
                break;
            case DMMDevice.MSG_ON_PROTOCOL_VERSION_RECEIVED: // Protocol version
                appaBtDeviceHandlerCallback.onProtocolVersionReceived(bundle.getString(DMMDevice.BUNDLE_PROTOCOL_VERSION));
                break;
            case DMMDevice.MSG_ON_NEW_FIRMWARE_AVAILABLE: // New firmware available
                appaBtDeviceHandlerCallback.onNewFirmwareAvailable();
                break;
            case DMMDevice.MSG_ON_OTA_STATUS_RECEIVED: // OTA status
                // The OTA status is passed first and the progress second.
                appaBtDeviceHandlerCallback.onOTAStatusReceived(
                    bundle.getInt(DMMDevice.BUNDLE_OTA_STATUS),
                    bundle.getInt(DMMDevice.BUNDLE_OTA_PROGRESS)
                );
                break;
            // Unlisted codes, including the report requests the fragments send, are ignored here.
            default:
        }
    }
}
