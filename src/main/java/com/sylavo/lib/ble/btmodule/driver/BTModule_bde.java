/*
 * Drives a BLE module whose service FFB0 exposes one characteristic, FFB2, used both to receive
 * notifications and to send data. createBTModule stores the GATT handle, callback and context,
 * checks the characteristic's exact properties and asks for notifications on it. Setup completes
 * asynchronously: a finished descriptor write triggers a descriptor read, and only the
 * enable-notification value read back sets transmission available and calls
 * finishBTModuleInitialization. Renaming the device is not supported.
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

public class BTModule_bde extends BTModule {
	
	/**
	 * UUID
	 */
	public static final UUID UUID_MODULE_CUSTOM_SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
	
	public BTModule_bde() {
		UUID_CUSTOM_SERVICE = UUID_MODULE_CUSTOM_SERVICE;
		// Read and write share one UUID, so both fields resolve to the same characteristic.
		UUID_CUSTOM_READ_CHARACTERISTIC = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
		UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
	}
	
	@Override
	public boolean createBTModule(BluetoothGatt gatt, BTModuleCallback callback, Context context) {
		
		mBluetoothGatt = gatt;
		mCallback = callback;
		this.mContext = context;

		BluetoothGattService customService = gatt.getService(UUID_CUSTOM_SERVICE);
		if(customService != null){
			
			customReadCharacteristic = customService.getCharacteristic(UUID_CUSTOM_READ_CHARACTERISTIC);
			customWriteCharacteristic = customService.getCharacteristic(UUID_CUSTOM_WRITE_CHARACTERISTIC);
			
			if((customReadCharacteristic != null) && (customWriteCharacteristic != null)){
				int read_property = customReadCharacteristic.getProperties();
				int write_property = customWriteCharacteristic.getProperties();
				
				// Because both lookups used FFB2, one properties value is tested twice. It must be
				// exactly 0x14 (notify 0x10 | write-without-response 0x04), and any extra bit such
				// as read 0x02 fails the match.
				if((read_property ==  (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE ))
						&& (write_property == (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE ))){
					
						if(setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true)) {
							return true;
						} else {
							// A failed notification request unbinds the characteristic so the
							// module is not left half set up.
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
		
		// Reached when the service or the characteristic is missing or its properties differ.
		return false;
	}

	@Override
	public void onGattDisconnected() {
		mTransmissionAvailable = false;
		
	}

	@Override
	public void onGattServicesDiscovered() {
		
	}

	@Override
	public void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
	// Reads that did not report GATT_SUCCESS are ignored.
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
			// The read-back result is handled in onGattDescriptorRead, which decides whether setup
			// is complete.
			mBluetoothGatt.readDescriptor(descriptor);
		}
	}

	@Override
	public void onGattDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value) {
		if(descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)){
			// Only the enable value completes setup, and a disable or unexpected value leaves
			// transmission unavailable.
			if(Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				mTransmissionAvailable = true;
				mCallback.finishBTModuleInitialization();
			}
		}
	}

	@Override
	public boolean startWriteBluetoothName(String bleName) {
		return false;
	}

	@Override
	public boolean isDeviceNameModificationSupported() {
		return false;
	}
	
}
