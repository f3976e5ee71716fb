package com.sylavo.lib.ble.btmodule;

import android.bluetooth.BluetoothGattCharacteristic;

/**
* Callbacks from a {@link BTModule} to its owner.<br>
* Implemented by {@link BTModuleDevice}.
*/
public interface BTModuleCallback {
    /**
     * Gets every characteristic, including the read characteristic, which first goes to
     * onReceivingData.
     */
    void processCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value);

    void onReceivingData(byte[] value);

    void finishBTModuleInitialization();

    void onBluetoothNameChanged();

    void onBTModuleErrorOccurred();
}
