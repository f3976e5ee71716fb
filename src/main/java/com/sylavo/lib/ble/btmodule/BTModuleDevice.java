/*
 * Extends BTDevice so that, after service discovery, the first driver whose createBTModule accepts
 * the GATT connection becomes the device's BTModule. GATT events go to that module first and then
 * to BTDevice, except descriptor reads, which reach BTDevice first. On disconnect the module is
 * notified and dropped, so the next discovery chooses a driver again. The BTModuleCallback methods
 * are empty, so module events have no effect unless a subclass overrides them.
 */
package com.sylavo.lib.ble.btmodule;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.btmodule.driver.BTModule_RYB080I_lite;
import com.sylavo.lib.ble.btmodule.driver.BTModule_bde;
import com.sylavo.lib.ble.btmodule.driver.BTModule_eSignal;

/**
 * A <code>BTDevice</code> that contains a module (<code>BTModule</code>)</br>
 * from {@link com.sylavo.lib.ble.btmodule.driver  driver} classes.</br>
 * Available modules:
 * <ul>
 * <li>{@link BTModule_bde bde}</li>
 * <li>{@link BTModule_RYB080I_lite ryb080I lite}</li>
 * <li>{@link BTModule_eSignal esignal}</li>
 * </ul>
 */

public class BTModuleDevice extends BTDevice implements BTModuleCallback {

    /**
     * Null until a driver matches and again after a disconnect; every forward checks it first.
     */
    protected BTModule mBTModule;

    @Override
    protected void onGattDisconnected() {
        if (mBTModule != null) {
            mBTModule.onGattDisconnected();
            // Cleared before super runs, so the module is gone by the time BTDevice handles the
            // disconnect.
            mBTModule = null;
        }
        super.onGattDisconnected();
    }

    @Override
    protected void onGattServicesDiscovered() {
        // Order decides the match: eSignal is tried first, then RYB080I lite, then bde. The first
        // createBTModule that returns true wins, and the later drivers are never asked. Fresh
        // instances are built on every discovery.
        BTModule eSignal = new BTModule_eSignal();
        BTModule ryb080ILite = new BTModule_RYB080I_lite();
        BTModule bde = new BTModule_bde();

        if (eSignal.createBTModule(mBluetoothGatt, this, mContext)) {
            mBTModule = eSignal;
            eSignal.onGattServicesDiscovered();
            // Reached only on a match; when no driver matches, onWrongDevice runs instead.
            setTemporaryDisconnected(false);
        } else if (ryb080ILite.createBTModule(mBluetoothGatt, this, mContext)) {
            mBTModule = ryb080ILite;
            ryb080ILite.onGattServicesDiscovered();
            setTemporaryDisconnected(false);
        } else if (bde.createBTModule(mBluetoothGatt, this, mContext)) {
            mBTModule = bde;
            bde.onGattServicesDiscovered();
            setTemporaryDisconnected(false);
        } else {
            onWrongDevice();
        }
    }

    // Called when none of the modules matches the discovered services
    public void onWrongDevice() {
    }

    @Override
    protected void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        //If one of the GATT MODULE is available
        if (mBTModule != null)
            mBTModule.onGattCharacteristicRead(characteristic, value, status);

        super.onGattCharacteristicRead(characteristic, value, status);
    }

    @Override
    protected void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mBTModule != null)
            mBTModule.onGattCharacteristicChanged(characteristic, value);

        super.onGattCharacteristicChanged(characteristic, value);
    }

    @Override
    protected void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        //If one of the GATT MODULE is available
        if (mBTModule != null)
            mBTModule.onGattCharacteristicWrite(characteristic);

        super.onGattCharacteristicWrite(characteristic);
    }

    @Override
    protected void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (mBTModule != null)
            mBTModule.onGattDescriptorWrite(descriptor);

        super.onGattDescriptorWrite(descriptor);
    }

    @Override
    protected void onGattDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value) {
        // Unlike the other events, BTDevice sees the descriptor read before the module does.
        super.onGattDescriptorRead(descriptor, value);

        if (mBTModule != null)
            mBTModule.onGattDescriptorRead(descriptor, value);
    }

    @Override
    public void processCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {

    }

    @Override
    public void onReceivingData(byte[] value) {

    }

    @Override
    public void finishBTModuleInitialization() {
    }

    @Override
    public void onBluetoothNameChanged() {

    }

    @Override
    public void onBTModuleErrorOccurred() {

    }
}
