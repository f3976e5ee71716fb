/*
 * Base class for drivers that talk to a Bluetooth LE module over a connected BluetoothGatt through
 * one custom read characteristic and one custom write characteristic. Subclasses locate those
 * characteristics and set mTransmissionAvailable. This class supplies a guarded read, a write that
 * allows one at a time, and notification enabling, and each returns false instead of proceeding
 * when permissions, characteristics or readiness are missing. Values received are routed through
 * processCharacteristic to the BTModuleCallback. Every Bluetooth call first checks runtime
 * permissions through mContext.
 */
package com.sylavo.lib.ble.btmodule;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.UUID;

public abstract class BTModule {
    /**
     * Default service and characteristic UUIDs, kept as instance fields rather than constants so
     * that a driver can replace them before looking up its characteristics.
     */
    public UUID UUID_CUSTOM_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    protected UUID UUID_CUSTOM_READ_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    protected UUID UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Descriptor that setCharacteristicNotification writes to turn notifications on the remote
     * device on or off.
     */
    public final static UUID UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1;

    protected BTModuleCallback mCallback;
    protected Context mContext;

    protected BluetoothGatt mBluetoothGatt;
    /**
     * Must be set by the subclass; while either is null, readData or writeData returns false.
     */
    protected BluetoothGattCharacteristic customReadCharacteristic, customWriteCharacteristic;

    /**
     * mTransmissionAvailable gates readData and writeData; mDataTransferring is the
     * write-in-progress flag that writeData checks and sets.
     */
    protected boolean mTransmissionAvailable = false, mDataTransferring = false;

    /**
     * Copy of the last value received from the custom read characteristic.
     */
    protected byte[] mReceivedData;

    public void setCallback(BTModuleCallback callback) {
        this.mCallback = callback;
    }

    public boolean isTransmissionAvailable() {
        return mTransmissionAvailable;
    }

    public boolean isDataTransferring() {
        return mDataTransferring;
    }

    public void setDataTransferring(boolean value) {
        mDataTransferring = value;
    }

    /**
     * Only one write at a time. mDataTransferring is set here and must be cleared through
     * setDataTransferring(false) once the write completes, or every later call returns false. A
     * write the stack refuses gets no completion, so it returns false with the flag cleared.
     */
    public boolean writeData(final byte[] value) {
        if (!hasBluetoothPermissions()) return false;
        if (customWriteCharacteristic == null || !mTransmissionAvailable || isDataTransferring())
            return false;

        setDataTransferring(true);

        boolean written;
        // From API 33 the value is passed with the call and the result is a status code. Earlier
        // APIs store the value and write type on the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            written = mBluetoothGatt.writeCharacteristic(customWriteCharacteristic,
                    value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            customWriteCharacteristic.setValue(value);
            customWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            written = mBluetoothGatt.writeCharacteristic(customWriteCharacteristic);
        }
        if (!written) setDataTransferring(false);
        return written;
    }


    public boolean readData() {
        if (!hasBluetoothPermissions()) return false;
        if (customReadCharacteristic == null || !mTransmissionAvailable) return false;

        // True means only that the read was started.
        return mBluetoothGatt.readCharacteristic(customReadCharacteristic);
    }

    public boolean setCharacteristicNotification(final UUID serviceUUID, final UUID characteristicUUID, boolean enable) {
        if (!hasBluetoothPermissions()) return false;
        // Returns false when the service or the characteristic is not present on the connected
        // device.
        BluetoothGattService serv = mBluetoothGatt.getService(serviceUUID);
        if (serv == null) return false;

        BluetoothGattCharacteristic charIndicate = serv.getCharacteristic(characteristicUUID);
        if (charIndicate == null) return false;

        boolean notificationSet;
        // Any exception thrown here, such as a SecurityException, is turned into false.
        try {
            notificationSet = mBluetoothGatt.setCharacteristicNotification(charIndicate, enable);
        } catch (Exception e) {
            return false;
        }
        if (!notificationSet) return false;

        // Enabling notifications locally does not make the device send updates; the descriptor
        // write tells the remote side. When the descriptor is missing, notifications stay enabled
        // locally but false is returned.
        BluetoothGattDescriptor descriptor = charIndicate.getDescriptor(UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (descriptor == null) {
            return false;
        }

        int status;

        // Both branches report only whether the descriptor write was started, not whether it
        // completed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            status = mBluetoothGatt.writeDescriptor(
                    descriptor,
                    enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return status == BluetoothStatusCodes.SUCCESS;
        }

        return writeDescriptorLegacy(descriptor, enable);
    }

    private boolean writeDescriptorLegacy(BluetoothGattDescriptor descriptor, boolean enable) {
        if (!hasBluetoothPermissions()) return false;
        descriptor.setValue(enable ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    public void processCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        // mCallback must already be set. The value is cloned so that later changes to the caller's
        // array do not alter mReceivedData. Every characteristic, custom or not, is also passed to
        // processCharacteristic on the callback.
        if (characteristic.getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)) {
            mReceivedData = value.clone();
            mCallback.onReceivingData(mReceivedData);
        }

        mCallback.processCharacteristic(characteristic, value);
    }

    public abstract boolean isDeviceNameModificationSupported();

    public abstract boolean startWriteBluetoothName(String name);

    public abstract boolean createBTModule(BluetoothGatt gatt, BTModuleCallback callback, Context context);

    public abstract void onGattServicesDiscovered();

    public abstract void onGattDescriptorWrite(BluetoothGattDescriptor descriptor);

    public abstract void onGattDescriptorRead(BluetoothGattDescriptor descriptor, byte[] data);

    public abstract void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] data, int status);

    public abstract void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic);

    public abstract void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] data);

    public abstract void onGattDisconnected();

    public boolean hasBluetoothPermissions() {
        if (mContext == null) return false;

        // From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted. When either is
        // missing, a permission request is issued and false is returned for this call, so the
        // operation has to be retried after the user answers. mContext must be an Activity for the
        // cast in the request to succeed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        /* On Android 12+, BLUETOOTH_CONNECT is required to talk to the GATT server.
           BLUETOOTH_SCAN is needed only if you want to scan, but in practice people request both. */
            boolean hasConnect = ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;

            if (!hasConnect) {
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                        },
                        REQUEST_BLUETOOTH_PERMISSIONS);
            }

            return hasConnect;
        } else {
            return true; // old APIs don't need runtime Bluetooth permissions
        }
    }

}
