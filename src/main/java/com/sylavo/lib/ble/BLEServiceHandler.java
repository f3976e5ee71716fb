/*
 * Runs on the main looper and turns each BLEService reply code into one call on the callback of
 * the fragment it currently points at, taking the device address and name from the message bundle.
 * Replies are dropped while that fragment is gone or has no callback.
 */
package com.sylavo.lib.ble;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Receives BLEService's replies for BTServiceFragment and hands them to the fragment's callback.
 * The fragment is held weakly and replaced when a retained fragment is started again.
 */
class BLEServiceHandler extends Handler {

    private WeakReference<BTServiceFragment> mBTServiceFragmentRef;

    BLEServiceHandler(BTServiceFragment fragment) {
        // The main looper makes every callback run on the UI thread, whichever thread created the
        // handler.
        super(Looper.getMainLooper());
        setBTServiceFragment(fragment);
    }

    void setBTServiceFragment(BTServiceFragment fragment) {
        mBTServiceFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        BTServiceFragment fragment = mBTServiceFragmentRef.get();
        BTServiceFragmentCallback callback = (fragment != null) ? fragment.getBTServiceFragmentCallback() : null;
        // Replies that arrive with no live fragment or callback are lost, not queued as
        // BTDeviceHandler's pending messages are.
        if (callback == null)
            return;

        Bundle bundle = msg.getData();
        switch (msg.what) {
            // A failed initialization is reported to the fragment in the same way as Bluetooth
            // being off.
            case BLEService.MSG_INITIALIZE_FAILURE:
            case BLEService.MSG_BLUETOOTH_DISABLED:
                callback.onBluetoothDisabled();
                break;
            case BLEService.MSG_CONNECT_FAILURE:
                callback.onFailToConnectDevice(bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS),
                        bundle.getString(BLEService.BUNDLE_DEVICE_NAME));
                break;
            case BLEService.MSG_DEVICE_CONNECTED_LIST:
                // For this code BUNDLE_DEVICE_ADDRESS holds a list of addresses rather than one;
                // codes with no case here are ignored.
                callback.onGetConnectedDevice(bundle.getStringArrayList(BLEService.BUNDLE_DEVICE_ADDRESS));
                break;
            case BLEService.MSG_BLUETOOTH_ENABLED:
                callback.onBluetoothEnabled();
                break;
            case BLEService.MSG_PERMISSION_DENIED:
                callback.onBLERequiredPermissionDenied();
                break;
            case BLEService.MSG_REMOTE_DEVICE_FOUND:
                callback.onRemoteDeviceFound(bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS),
                        bundle.getString(BLEService.BUNDLE_DEVICE_NAME));
                break;
            case BLEService.MSG_DEVICE_DISAPPEAR:
                callback.onRemoteDeviceDisappear(bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS));
                break;
        }
    }
}
