package com.sylavo.app.appaconnect.btdevice.fragment;

import android.os.Message;

import com.sylavo.app.appaconnect.btdevice.APPADMMDevice;
import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.ble.BTDeviceHandlerCallback;
import com.sylavo.lib.ble.BTDeviceInfo;
import com.sylavo.lib.ble.BTDeviceMessageHandler;

/**
 * Device handler of a meter connected as APPADMMDevice. The information reply tells the controller
 * that the meter is supported, a wrong device that it is not; every other message goes to the
 * message handler that matches the callback of the meter's screen.
 */
public class APPABTDeviceHandler extends BTDeviceHandler {
    private int mModelID = 0;

    public APPABTDeviceHandler(BTDeviceInfo deviceInfo) {
        super(deviceInfo.mDeviceAddress, deviceInfo.mDeviceName, APPADMMDevice.class.getName());
    }

    /**
     * @return the model ID of the last information reply, 0 before it
     */
    public int getModelID() {
        return mModelID;
    }

    @Override
    public void setBTDeviceHandlerCallback(BTDeviceHandlerCallback callback) {
        super.setBTDeviceHandlerCallback(callback);
        mBTDeviceMessageHandler = createMessageHandler(callback);
    }

    /**
     * DI1002BTDeviceHandlerCallback declares the same callbacks as APPABTDeviceHandlerCallback
     * and more, so it is matched first.
     */
    private static BTDeviceMessageHandler createMessageHandler(BTDeviceHandlerCallback callback) {
        if (callback instanceof DI1002BTDeviceHandlerCallback) {
            return new DI1002BTDeviceMessageHandler();
        } else if (callback instanceof AP0112BTDeviceHandlerCallback) {
            return new AP0112BTDeviceMessageHandler();
        } else if (callback instanceof APPABTDeviceHandlerCallback) {
            return new APPABTDeviceMessageHandler();
        }
        return null;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DMMDevice.MSG_ON_DMM_INFORMATION:
                mModelID = msg.getData().getInt(DMMDevice.BUNDLE_MODEL_ID);
                if (mBTDeviceHandlerConnectionCallback != null) {
                    mBTDeviceHandlerConnectionCallback.onBTDeviceSupported(this);
                }
                break;
            case DMMDevice.MSG_ON_WRONG_DEVICE:
                if (mBTDeviceHandlerConnectionCallback != null) {
                    mBTDeviceHandlerConnectionCallback.onBTDeviceNotSupported(this);
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
