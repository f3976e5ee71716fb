/*
 * Drives a BLE module reached through service FFF0, with notifications on FFF4 and commands
 * written to FFF1. createBTModule stores the GATT handle, callback and context, checks the exact
 * properties of both characteristics and asks for notifications on FFF4. Setup then finishes
 * through the GATT callbacks: a completed descriptor write on FFF4 triggers a descriptor read.
 * Only a read that returns the enable-notification value marks transmission available and reports
 * initialization finished. Renaming the device is not supported.
 */
package com.sylavo.lib.ble.btmodule.driver;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.sylavo.lib.ble.btmodule.BTModule;
import com.sylavo.lib.ble.btmodule.BTModuleCallback;

import java.util.Arrays;
import java.util.UUID;

public class BTModule_RYB080I_lite extends BTModule {

	private static final String TAG = BTModule_RYB080I_lite.class.getSimpleName();
	
	/**
	 * UUID
	 */
	public static final UUID UUID_MODULE_CUSTOM_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

	public BTModule_RYB080I_lite() {
		UUID_CUSTOM_SERVICE = UUID_MODULE_CUSTOM_SERVICE;
		UUID_CUSTOM_READ_CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
		UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	}
	
	@Override
	public boolean createBTModule(BluetoothGatt gatt, BTModuleCallback callback, Context context) {
		
		mBluetoothGatt = gatt;
		mCallback = callback;
		this.mContext = context;

		BluetoothGattService customService = gatt.getService(UUID_CUSTOM_SERVICE);//FFF0
		if(customService != null){
			customReadCharacteristic = customService.getCharacteristic(UUID_CUSTOM_READ_CHARACTERISTIC);//FFF4
			customWriteCharacteristic = customService.getCharacteristic(UUID_CUSTOM_WRITE_CHARACTERISTIC);//FFF1
			if((customReadCharacteristic != null) && (customWriteCharacteristic != null)){
				int read_property = customReadCharacteristic.getProperties();
				int write_property = customWriteCharacteristic.getProperties();
				
				// Properties are compared for exact equality, not as bit masks. FFF4 must be 0x10
				// (notify only) and FFF1 must be 0x0A (read 0x02 | write 0x08), so a read
				// characteristic reporting notify|read, 0x12, is rejected.
				if(read_property == (BluetoothGattCharacteristic.PROPERTY_NOTIFY) && write_property == (BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE)){

						if(setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true)) {
							return true;
						} else {
						// Both references are dropped so no half-bound characteristic is left
						// behind when notifications cannot be requested.
						customReadCharacteristic = null;
							customWriteCharacteristic = null;
						return false;
					}
				} else {
					customReadCharacteristic = null;
					customWriteCharacteristic = null;
				}
			}
		}		
		// Reached when the service or either characteristic is missing, or when the properties do
		// not match.
		return false;
	}

	@Override
	public void onGattDisconnected() {
		// In this class only onGattDescriptorRead sets the flag back to true, so a reconnect must
		// go through setup again.
		mTransmissionAvailable = false;
	}

	@Override
	public boolean startWriteBluetoothName(String bleName) {
		return false;
	}

	@Override
	public boolean isDeviceNameModificationSupported() {
		return false;
	}

	@Override
	public void onGattServicesDiscovered() {

	}

	@Override
	public void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
	// Failed reads are dropped instead of being passed to processCharacteristic.
	if(status == BluetoothGatt.GATT_SUCCESS) {
	processCharacteristic(characteristic, value);
	}
	}

	@Override
	public void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
		
	}

	@Override
	public void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
	processCharacteristic(characteristic, value);
	}

	@Override
	public void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
		if(!hasBluetoothPermissions()) return;
		if(descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)){
			// The descriptor is read back to confirm what the device stored, and the answer
			// arrives in onGattDescriptorRead.
			mBluetoothGatt.readDescriptor(descriptor);
		}
	}

	@Override
	public void onGattDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value) {

		if(descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)){
			// Any other value, such as the disable value, leaves the module uninitialized, and no
			// callback fires.
			if(Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				mTransmissionAvailable = true;
				mCallback.finishBTModuleInitialization();
			}
		}
	}

}
