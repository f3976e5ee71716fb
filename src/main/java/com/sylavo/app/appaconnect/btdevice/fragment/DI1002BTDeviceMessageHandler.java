package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Bundle;
import android.os.Message;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceMessageHandler;
import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Routes each Bluetooth message to the DI1002 callback by msg.what, reading its arguments from the
 * message's data Bundle under fixed keys. A msg.what value with no case below is dropped without a
 * call.
 */
public class DI1002BTDeviceMessageHandler implements BTDeviceMessageHandler {

    @Override
    public void handleMessage(Message msg, BTDeviceHandlerCallback deviceCallback) {
        // Throws ClassCastException if the callback is any other BTDeviceHandlerCallback type, so
        // this handler only works when paired with a DI1002 callback.
        DI1002BTDeviceHandlerCallback dmmCallback = (DI1002BTDeviceHandlerCallback) deviceCallback;
        // Missing keys do not fail: Bundle getters return 0 or false for primitives and null for
        // strings and arrays, and those defaults are passed on to the callback.
        Bundle message = msg.getData();
        switch (msg.what) {
            case 4360: // packet sent
                dmmCallback.onPacketSent(message.getByteArray("PacketByte"));
                break;
            case 4361: // packet received
                dmmCallback.onPacketReceived(message.getByteArray("PacketByte"));
                break;
            case 16399: // battery life received
                // The battery callback always runs before the packet callback for the same
                // message.
                dmmCallback.onBatteryLifeReceived(
                        message.getInt("BatteryLevelType"), message.getInt("BatteryLevel"));
                // The battery message is also reported as a received packet
                dmmCallback.onPacketReceived(message.getByteArray("PacketByte"));
                break;
            case 16398: // protocol version received
                dmmCallback.onProtocolVersionReceived(message.getString("ProtocolVersion"));
                break;
            case 16386: // new main reading
                // The typed getParcelable overload exists only from API 33. The untyped one is
                // deprecated there but is the only choice on older versions.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    dmmCallback.onNewMainReading(message.getParcelable("MainReading", ReadingInfo.class));
                } else {
                    dmmCallback.onNewMainReading(message.getParcelable("MainReading"));
                }
                break;
            case 16397: // AP6001 output: the output voltage is the main reading
                dmmCallback.onNewMainReading(message.getParcelable("OutputVoltage"));
                break;
            case 16388: // device name changed
                dmmCallback.onBTDeviceNameChanged(message.getString("NewName"));
                break;
            case 16401: // new firmware available
                dmmCallback.onNewFirmwareAvailable();
                break;
            case 16400: // OTA status received
                dmmCallback.onOTAStatusReceived(
                        message.getInt("OTAModeStatus"),
                        message.getInt("OTAProgress"));
                break;
            case 16390: // downloaded list info
                dmmCallback.onDmmDownloadedListInfo(
                        message.getInt("RecordingType"),
                        message.getInt("RecordingAmount"),
                        message.getInt("RecordingRate"),
                        message.getBoolean("IsDownloadListInfoFinish"));
                break;
            case 16389: // download progress updated
                dmmCallback.onDownloadProgressUpdated(
                        message.getLong("RecordingID"), message.getInt("RecordingAmount"),
                        message.getInt("RecordingCount"), message.getInt("RecordingType"));
                break;
            case 16391: // download error occurred
                dmmCallback.onDownloadErrorOccurred(
                        message.getLong("RecordingID"), message.getInt("RecordingAmount"),
                        message.getInt("RecordingCount"), message.getInt("RecordingType"),
                        message.getInt("ErrorCode"));
                break;
            case 16393: // new record of record by app
                dmmCallback.onNewRecordOfRecordByApp(message.getLong("RecordingID"));
                break;
            case 16394: // stop record by app
                dmmCallback.onStopRecordByApp(message.getLong("RecordingID"));
                break;
            case 16392: // transmission error occurred
                dmmCallback.onTransmissionErrorOccurred();
                break;
            case 16395: // new harmonics
                dmmCallback.onNewHarmonics(message.getFloat("THD"), message.getFloatArray("Harmonics"));
                break;
        }
    }
}
