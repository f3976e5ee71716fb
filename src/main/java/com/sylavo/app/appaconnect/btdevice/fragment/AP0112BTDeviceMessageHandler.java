/*
 * Unpacks each message's bundle into typed arguments and calls the matching method of the AP0112
 * screen's callback. APPABTDeviceHandler picks this handler when the screen's callback implements
 * AP0112BTDeviceHandlerCallback, and BTDeviceHandler calls it either at once or later from its
 * pending queue.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Bundle;
import android.os.Message;

import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceMessageHandler;

/**
 * Routes the device messages of the AP0112 record list screen to AP0112BTDeviceHandlerCallback,
 * with the same codes and bundle keys as the other message handlers. Other codes are dropped.
 */
public class AP0112BTDeviceMessageHandler implements BTDeviceMessageHandler {

    @Override
    public void handleMessage(Message msg, BTDeviceHandlerCallback btDeviceHandlerCallback) {
        // The cast holds only because APPABTDeviceHandler chooses this handler from the same
        // callback's type; a callback of any other type would throw ClassCastException here.
        AP0112BTDeviceHandlerCallback callback = (AP0112BTDeviceHandlerCallback) btDeviceHandlerCallback;
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case BTDevice.MSG_ON_PACKET_SENT: // Sent packet report
                callback.onPacketSent(bundle.getByteArray(BTDevice.BUNDLE_PACKET_BYTE_ARRAY));
                break;
            case BTDevice.MSG_ON_PACKET_RECEIVED: // Received packet report
                callback.onPacketReceived(bundle.getByteArray(BTDevice.BUNDLE_PACKET_BYTE_ARRAY));
                break;
            case DMMDevice.MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED: // Download progress
                // Bundle.getLong and getInt give 0 for a missing key, so a message without these
                // keys reports recording 0 with zero counts instead of failing.
                callback.onDownloadProgressUpdated(bundle.getLong(DMMDevice.BUNDLE_RECORDING_ID),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_AMOUNT),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_COUNT),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_TYPE));
                break;
            case DMMDevice.MSG_ON_DMM_LOG_INFO_DOWNLOADED: // Saved amount of one recording type
                callback.onDmmLogInfoDownloaded(bundle.getInt(DMMDevice.BUNDLE_RECORDING_TYPE),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_AMOUNT),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_RATE));
                break;
            case DMMDevice.MSG_ON_DOWNLOAD_ERROR: // Download error
                // The first four arguments are the same as in the progress report, so the screen
                // gets the recording and its progress together with the error code.
                callback.onDownloadErrorOccurred(bundle.getLong(DMMDevice.BUNDLE_RECORDING_ID),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_AMOUNT),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_COUNT),
                        bundle.getInt(DMMDevice.BUNDLE_RECORDING_TYPE),
                        bundle.getInt(DMMDevice.BUNDLE_ERROR_CODE));
                break;
            case DMMDevice.MSG_ON_TRANSMISSION_ERROR: // Transmission error
                callback.onTransmissionErrorOccurred();
                break;
            // Any other code is ignored; connection, information and wrong-device messages are
            // handled earlier by BTDeviceHandler and APPABTDeviceHandler.
            default:
        }
    }
}
