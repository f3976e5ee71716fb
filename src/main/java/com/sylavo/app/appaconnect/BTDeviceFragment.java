package com.sylavo.app.appaconnect;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.sylavo.lib.ble.BTDeviceHandler;

/**
 * Screen of one connected device. The controller adds it under the device address as tag and sets
 * its callback and device handler again whenever the activity starts.
 */
public abstract class BTDeviceFragment extends Fragment {
    private static final String BUNDLE_BT_DEVICE_ADDRESS = "BTDeviceAddress";
    private static final String BUNDLE_BT_DEVICE_ALIAS_NAME = "BTDeviceAliasName";

    protected BTDeviceFragmentCallback mBTDeviceFragmentCallback;
    protected BTDeviceHandler mBTDeviceHandler;
    protected String mBTDeviceAddress;
    protected String mBTDeviceAliasName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the FragmentManager gets its device back from the saved state.
        if (savedInstanceState != null) {
            mBTDeviceAddress = savedInstanceState.getString(BUNDLE_BT_DEVICE_ADDRESS);
            mBTDeviceAliasName = savedInstanceState.getString(BUNDLE_BT_DEVICE_ALIAS_NAME);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Device messages that came before this screen was set as the handler's callback are
        // handed on now that the views can show them.
        if (mBTDeviceHandler != null) {
            mBTDeviceHandler.processPendingMessage();
        }
        // The device may have gone while the activity was stopped; the controller then removes
        // this fragment.
        if (mBTDeviceFragmentCallback != null) {
            mBTDeviceFragmentCallback.checkDeviceAvailable(mBTDeviceAddress);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_BT_DEVICE_ADDRESS, mBTDeviceAddress);
        outState.putString(BUNDLE_BT_DEVICE_ALIAS_NAME, mBTDeviceAliasName);
    }

    public void setBTDeviceFragmentCallback(BTDeviceFragmentCallback callback) {
        mBTDeviceFragmentCallback = callback;
    }

    public void setBTDeviceHandler(BTDeviceHandler btDeviceHandler) {
        mBTDeviceHandler = btDeviceHandler;
    }

    public void setBTDeviceAddress(String address) {
        mBTDeviceAddress = address;
    }

    public void setBTDeviceAliasName(String aliasName) {
        mBTDeviceAliasName = aliasName;
    }

    /**
     * Called by the controller before it removes the fragment of a disconnected device.
     */
    public abstract void onBTDeviceDisconnected();

    public abstract void triggerUIAction(int actionID);
}
