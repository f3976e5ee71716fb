package com.sylavo.lib.ble;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Receives the messages of one BTDevice; BTServiceFragment hands it to BLEService as the
 * connection's Messenger. Connection events go to the connection callback. Every other message
 * goes through the message handler to the device callback, and waits in a queue while either is
 * missing, until processPendingMessage.
 */
public class BTDeviceHandler extends Handler {

    private final String mDeviceAddress;
    private final String mBTDeviceClassName;
    private String mDeviceAliasName;

    protected BTDeviceHandlerConnectionCallback mBTDeviceHandlerConnectionCallback;
    protected BTDeviceHandlerCallback mBTDeviceHandlerCallback;
    /**
     * Set by the subclass to the message handler that matches the device callback's type.
     */
    protected BTDeviceMessageHandler mBTDeviceMessageHandler;

    private final Queue<Message> mPendingMessages = new ArrayDeque<>();

    /**
     * @param btDeviceClassName name of the BTDevice subclass that BLEService creates for the
     *                          address
     */
    public BTDeviceHandler(String deviceAddress, String deviceAliasName, String btDeviceClassName) {
        super(Looper.getMainLooper());
        mDeviceAddress = deviceAddress;
        mDeviceAliasName = deviceAliasName;
        mBTDeviceClassName = btDeviceClassName;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public String getDeviceAliasName() {
        return mDeviceAliasName;
    }

    public void setDeviceAliasName(String deviceAliasName) {
        mDeviceAliasName = deviceAliasName;
    }

    /**
     * A new bundle on every call, so callers may add their own keys.
     */
    public Bundle getBTBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, mDeviceAddress);
        bundle.putString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME, mBTDeviceClassName);
        return bundle;
    }

    public void setBTDeviceHandlerConnectionCallback(BTDeviceHandlerConnectionCallback callback) {
        mBTDeviceHandlerConnectionCallback = callback;
    }

    /**
     * Messages kept so far stay queued until processPendingMessage.
     */
    public void setBTDeviceHandlerCallback(BTDeviceHandlerCallback callback) {
        mBTDeviceHandlerCallback = callback;
    }

    /**
     * Hands the kept messages, oldest first, to the device callback. Nothing happens while the
     * callback or the message handler is missing.
     */
    public void processPendingMessage() {
        while (mBTDeviceHandlerCallback != null && mBTDeviceMessageHandler != null && !mPendingMessages.isEmpty()) {
            mBTDeviceMessageHandler.handleMessage(mPendingMessages.poll(), mBTDeviceHandlerCallback);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case BTDevice.MSG_ON_DEVICE_CONNECTED:
                if (mBTDeviceHandlerConnectionCallback != null)
                    mBTDeviceHandlerConnectionCallback.onBTDeviceConnected(this, msg.getData());
                break;
            case BTDevice.MSG_ON_DEVICE_DISCONNECTED:
                if (mBTDeviceHandlerConnectionCallback != null)
                    mBTDeviceHandlerConnectionCallback.onBTDeviceDisconnected(this);
                break;
            default:
                if (mBTDeviceHandlerCallback != null && mBTDeviceMessageHandler != null) {
                    mBTDeviceMessageHandler.handleMessage(msg, mBTDeviceHandlerCallback);
                } else {
                    // The looper recycles msg after this call, so a copy is kept.
                    mPendingMessages.add(Message.obtain(msg));
                }
                break;
        }
    }
}
