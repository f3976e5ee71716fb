package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Bundle;
import android.os.Message;

import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceMessageHandler;

/**
 * Routes the device messages of the AP0112 record list screen to AP0112BTDeviceHandlerCallback,
 * with the same codes and bundle keys as the other message handlers. Other codes are dropped.
 */
public class AP0112BTDeviceMessageHandler implements BTDeviceMessageHandler {

    @Override
    public void handleMessage(Message msg, BTDeviceHandlerCallback btDeviceHandlerCallback) {
        AP0112BTDeviceHandlerCallback callback = (AP0112BTDeviceHandlerCallback) btDeviceHandlerCallback;
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 4360: // Sent packet report
                callback.onPacketSent(bundle.getByteArray("PacketByte"));
                break;
            case 4361: // Received packet report
                callback.onPacketReceived(bundle.getByteArray("PacketByte"));
                break;
            case 16389: // Download progress
                callback.onDownloadProgressUpdated(bundle.getLong("RecordingID"),
                        bundle.getInt("RecordingAmount"),
                        bundle.getInt("RecordingCount"),
                        bundle.getInt("RecordingType"));
                break;
            case 16390: // Saved amount of one recording type
                callback.onDmmLogInfoDownloaded(bundle.getInt("RecordingType"),
                        bundle.getInt("RecordingAmount"),
                        bundle.getInt("RecordingRate"));
                break;
            case 16391: // Download error
                callback.onDownloadErrorOccurred(bundle.getLong("RecordingID"),
                        bundle.getInt("RecordingAmount"),
                        bundle.getInt("RecordingCount"),
                        bundle.getInt("RecordingType"),
                        bundle.getInt("ErrorCode"));
                break;
            case 16392: // Transmission error
                callback.onTransmissionErrorOccurred();
                break;
            default:
        }
    }
}
