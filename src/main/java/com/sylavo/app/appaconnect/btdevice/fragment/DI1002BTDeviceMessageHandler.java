/*
 * Routes events posted by a Bluetooth multimeter to typed callback methods. handleMessage reads
 * msg.what, takes that event's values out of the message's Bundle by key, and calls the matching
 * method on the callback. The callback must be a DI1002BTDeviceHandlerCallback, because it is cast
 * before any case runs. Raw packet traffic uses message codes from BTDevice. Meter events such as
 * readings, battery, firmware, OTA status, recording downloads and harmonics use codes from
 * DMMDevice.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Bundle;
import android.os.Message;

import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceMessageHandler;
import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Has no fields, so one instance can handle messages for any number of devices.
 */
public class DI1002BTDeviceMessageHandler implements BTDeviceMessageHandler {

    /**
     * A msg.what that matches no case falls through the switch and is dropped, because there is no
     * default branch.
     */
    @Override
    public void handleMessage(Message msg, BTDeviceHandlerCallback deviceCallback) {
        // Throws ClassCastException if the caller passes any other BTDeviceHandlerCallback
        // implementation.
        DI1002BTDeviceHandlerCallback dmmCallback = (DI1002BTDeviceHandlerCallback) deviceCallback;
        // Missing keys do not throw. Bundle gives null for arrays, strings and parcelables, 0 for
        // int, long and float, and false for boolean. Those defaults go straight to the callback.
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case BTDevice.MSG_ON_PACKET_SENT: // packet sent
                dmmCallback.onPacketSent(bundle.getByteArray(BTDevice.BUNDLE_PACKET_BYTE_ARRAY));
                break;
            case BTDevice.MSG_ON_PACKET_RECEIVED: // packet received
                dmmCallback.onPacketReceived(bundle.getByteArray(BTDevice.BUNDLE_PACKET_BYTE_ARRAY));
                break;
            case DMMDevice.MSG_ON_BATTERY_LIFE_RECEIVED: // battery life received
                // Life type and level are delivered before the raw bytes, so the callback sees the
                // decoded values first.
                dmmCallback.onBatteryLifeReceived(
                        bundle.getInt(DMMDevice.BUNDLE_BATTERY_LIFE_TYPE), bundle.getInt(DMMDevice.BUNDLE_BATTERY_LEVEL));
                // The battery message is also reported as a received packet
                dmmCallback.onPacketReceived(bundle.getByteArray(BTDevice.BUNDLE_PACKET_BYTE_ARRAY));
                break;
            case DMMDevice.MSG_ON_PROTOCOL_VERSION_RECEIVED: // protocol version received
                dmmCallback.onProtocolVersionReceived(bundle.getString(DMMDevice.BUNDLE_PROTOCOL_VERSION));
                break;
            case DMMDevice.MSG_ON_DMM_READING: // new main reading
                // The class-checked getParcelable overload exists from API 33. Older releases only
                // have the untyped form, whose result is inferred as ReadingInfo from the
                // callback's parameter.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    dmmCallback.onNewMainReading(bundle.getParcelable(DMMDevice.BUNDLE_MAIN_READING, ReadingInfo.class));
                } else {
                    dmmCallback.onNewMainReading(bundle.getParcelable(DMMDevice.BUNDLE_MAIN_READING));
                }
                break;
            case DMMDevice.MSG_ON_AP6001_SPECIFIED_DATA_RECEIVED: // AP6001 output: the output voltage is the main reading
                // The output voltage goes to the same onNewMainReading used for meter readings,
                // read here with the untyped getParcelable on every API level.
                dmmCallback.onNewMainReading(bundle.getParcelable(DMMDevice.BUNDLE_OUTPUT_VOLTAGE));
                break;
            case DMMDevice.MSG_ON_DMM_NAME_CHANGED: // device name changed
                dmmCallback.onBTDeviceNameChanged(bundle.getString(DMMDevice.BUNDLE_NEW_NAME));
                break;
            case DMMDevice.MSG_ON_NEW_FIRMWARE_AVAILABLE: // new firmware available
                dmmCallback.onNewFirmwareAvailable();
                break;
            case DMMDevice.MSG_ON_OTA_STATUS_RECEIVED: // OTA status received
                dmmCallback.onOTAStatusReceived(
                        bundle.getInt(DMMDevice.BUNDLE_OTA_STATUS),
                        bundle.getInt(DMMDevice.BUNDLE_OTA_PROGRESS));
                break;
            case DMMDevice.MSG_ON_DMM_LOG_INFO_DOWNLOADED: // downloaded list info
                // Arguments are type, amount, rate and finish flag, an order that differs from the
                // progress and error cases below.
                dmmCallback.onDmmDownloadedListInfo(
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_TYPE),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_AMOUNT),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_RATE),
                        bundle.getBoolean(DMMDevice.BUNDLE_DOWNLOAD_LIST_INFO_FINISH_MODE));
                break;
            case DMMDevice.MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED: // download progress updated
                // The recording id is a long and comes first, then amount, count and type. The
                // error case below passes the same four values plus an error code.
                dmmCallback.onDownloadProgressUpdated(
                        bundle.getLong(DMMDevice.BUNDLE_RECORDING_ID), bundle.getInt(DMMDevice.BUNDLE_RECORDING_AMOUNT),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_COUNT), bundle.getInt(DMMDevice.BUNDLE_RECORDING_TYPE));
                break;
            case DMMDevice.MSG_ON_DOWNLOAD_ERROR: // download error occurred
                dmmCallback.onDownloadErrorOccurred(
                        bundle.getLong(DMMDevice.BUNDLE_RECORDING_ID), bundle.getInt(DMMDevice.BUNDLE_RECORDING_AMOUNT),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_COUNT), bundle.getInt(DMMDevice.BUNDLE_RECORDING_TYPE),
                        bundle.getInt(DMMDevice.BUNDLE_ERROR_CODE));
                break;
            case DMMDevice.MSG_ON_RECORDING_NEW_READING_BY_APP: // new record of record by app
                dmmCallback.onNewRecordOfRecordByApp(bundle.getLong(DMMDevice.BUNDLE_RECORDING_ID));
                break;
            case DMMDevice.MSG_ON_STOP_RECORD_BY_APP: // stop record by app
                dmmCallback.onStopRecordByApp(bundle.getLong(DMMDevice.BUNDLE_RECORDING_ID));
                break;
            case DMMDevice.MSG_ON_TRANSMISSION_ERROR: // transmission error occurred
                dmmCallback.onTransmissionErrorOccurred();
                break;
            case DMMDevice.MSG_ON_DMM_HARMONICS: // new harmonics
                // THD arrives as one float and the harmonics as a float array, which is null if
                // the key is absent.
                dmmCallback.onNewHarmonics(bundle.getFloat(DMMDevice.BUNDLE_THD), bundle.getFloatArray(DMMDevice.BUNDLE_HARMONICS));
                break;
        }
    }
}
