// Stand-in for a Bluetooth LE meter (a device): its link, as the app's BluetoothGatt sees it.
// Robolectric's ShadowBluetoothGatt answers each request inside the call, while a Bluetooth stack
// answers later, and the app's module drivers depend on that order. For a BluetoothGatt that a
// Meter took over in connectGatt, this shadow posts every completion to the main looper and hands
// every write to the meter; any other BluetoothGatt keeps the stock behaviour. Registered through
// src/test/resources/robolectric.properties (shadows=...).
package com.sylavo.stub.meter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

@Implements(BluetoothGatt.class)
public class MeterGattShadow extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt mGatt;
    private Meter mMeter;
    private boolean mLinkUp;
    private Handler mHandler;

    void attach(Meter meter) {
        mMeter = meter;
    }

    BluetoothGatt gatt() {
        return mGatt;
    }

    boolean isLinkUp() {
        return mLinkUp;
    }

    void post(Runnable runnable, long delayMillis) {
        if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(() -> {
            // Nothing reaches a closed client.
            if (!isClosed()) runnable.run();
        }, delayMillis);
    }

    /** The link comes up, reported as the stack reports a connection. */
    void linkUp() {
        post(() -> {
            mLinkUp = true;
            getGattCallback().onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }, 0);
    }

    /** The link goes down (or a connection attempt ends) with the status the stack gives. */
    void linkDown(int status) {
        mLinkUp = false;
        post(() -> getGattCallback().onConnectionStateChange(mGatt, status, BluetoothProfile.STATE_DISCONNECTED), 0);
    }

    /** A notification from the meter; it arrives only while its CCC descriptor enables it. */
    void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        post(() -> {
            BluetoothGattDescriptor ccc = characteristic.getDescriptor(Meter.CCC);
            if (mLinkUp && ccc != null && ccc.getValue() != null
                    && !Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                getGattCallback().onCharacteristicChanged(mGatt, characteristic, value);
            }
        }, 0);
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (mMeter == null) return super.discoverServices();
        if (!mLinkUp) return false;
        post(() -> super.discoverServices(), 0);
        return true;
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        if (mMeter == null) return super.writeDescriptor(descriptor, value);
        if (!mLinkUp) return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        byte[] bytes = value.clone();
        post(() -> {
            descriptor.setValue(bytes);
            getGattCallback().onDescriptorWrite(mGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        }, 0);
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        if (mMeter == null) return super.readDescriptor(descriptor);
        if (!mLinkUp) return false;
        post(() -> getGattCallback().onDescriptorRead(mGatt, descriptor, BluetoothGatt.GATT_SUCCESS,
                descriptor.getValue()), 0);
        return true;
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (mMeter == null) return super.writeCharacteristic(characteristic, value, writeType);
        if (!mLinkUp) return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED;
        }
        if (mMeter.refuses(characteristic, value)) return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY;
        byte[] bytes = value.clone();
        Meter meter = mMeter;
        post(() -> {
            getGattCallback().onCharacteristicWrite(mGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            meter.onWrite(this, characteristic, bytes);
        }, 0);
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mMeter == null) return super.readCharacteristic(characteristic);
        if (!mLinkUp || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        byte[] value = characteristic.getValue() != null ? characteristic.getValue().clone() : new byte[0];
        post(() -> getGattCallback().onCharacteristicRead(mGatt, characteristic, value, BluetoothGatt.GATT_SUCCESS), 0);
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (mMeter == null) {
            super.disconnect();
        } else if (mLinkUp) {
            linkDown(BluetoothGatt.GATT_SUCCESS);
            mMeter.onLinkDown(this);
        }
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        if (mMeter != null) {
            mLinkUp = false;
            mMeter.onLinkDown(this);
            mMeter = null;
        }
    }
}
