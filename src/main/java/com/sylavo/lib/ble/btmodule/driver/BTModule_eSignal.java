/*
 * Drives a BLE module on service FFF0 that receives data on FFF1, sends on FFF2, and may offer a
 * settings characteristic FFF4 for a password-protected rename. When FFF4 exists, setup enables
 * its notifications first, and the descriptor read that follows chains into enabling FFF1.
 * Renaming takes one of two paths. Without FFF4, FFF1 notifications are turned off, the name
 * command is written to FFF2 once the disable is confirmed, and notifications are turned back on
 * afterwards. With FFF4, the password goes to FFF4, and the device's success reply triggers the
 * name write on FFF4. bIsSettingBluetoothName and mSettingNameCmd carry the rename across these
 * callbacks.
 */
package com.sylavo.lib.ble.btmodule.driver;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.util.Log;

import com.sylavo.lib.ble.btmodule.BTModule;
import com.sylavo.lib.ble.btmodule.BTModuleCallback;

import java.util.Arrays;
import java.util.UUID;

/**
 * eSignal Device
 *
 ******************* Steps For Changing Bluetooth Name *********************
 * Commands :
 * 		1. 0x70, 0x30, 0x30, 0x30, 0x30 password ("p0000")
 * 		2. 0x87, 0x00, BT_Name (change BT Name command > name)
 * STEP 1     : Sending password command -- 0x70, 0x30, 0x30, 0x30, 0x30
 * STEP 1-1   : Password is Correct   --  Receive "Successful!<CR><LF>"
 * STEP 2     : Sending name command -- 0x87, 0x00, BT_Name
 *
 */

public class BTModule_eSignal extends BTModule {

	private static final String TAG = BTModule_eSignal.class.getSimpleName();
	
	/**
	 * UUID
	 */
	public static final UUID UUID_MODULE_CUSTOM_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

	/**
	 * Characteristic for sending update settings (password and name)
	 */
	protected UUID UUID_CUSTOM_SETTING_CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Commands
	 */
	private static final byte[] BLE_SET_BLUETOOTH_NAME_CMD = { (byte) 0x87, 0x00 };
	/**
	 * The device answers this password with BLE_SETTING_PASSWORD_RESPONSE, a text ending in CR LF,
	 * sent as a notification on the settings characteristic.
	 */
	private static final byte[] BLE_SETTING_PASSWORD_CMD = { 'p', '0', '0', '0', '0' };
	private static final byte[] BLE_SETTING_PASSWORD_RESPONSE = { 'S', 'u', 'c', 'c', 'e', 's', 's', 'f', 'u', 'l', '!', 0x0D, 0x0A };
	
	protected BluetoothGattCharacteristic customSettingCharacteristic;
	/**
	 * Set only once the name command is about to be written, so the earlier password write's
	 * completion callback does not end the rename.
	 */
	private boolean bIsSettingBluetoothName = false;
	/**
	 * Built by startWriteBluetoothName and kept so writeBluetoothName can send it later from a
	 * callback.
	 */
	private byte[] mSettingNameCmd;
	
	public BTModule_eSignal() {
		UUID_CUSTOM_SERVICE = UUID_MODULE_CUSTOM_SERVICE;
		UUID_CUSTOM_READ_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
		UUID_CUSTOM_WRITE_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
		UUID_CUSTOM_SETTING_CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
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
			// The settings characteristic is optional. Its absence does not fail setup and only
			// selects the rename path.
			customSettingCharacteristic = customService.getCharacteristic(UUID_CUSTOM_SETTING_CHARACTERISTIC);
			if((customReadCharacteristic != null) && (customWriteCharacteristic != null)){
				int read_property = customReadCharacteristic.getProperties();
				int write_property = customWriteCharacteristic.getProperties();
				
				// Exact matches are required: FFF1 must be 0x14 (notify 0x10 |
				// write-without-response 0x04) and FFF2 must be 0x28 (indicate 0x20 | write 0x08).
				if(read_property == (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE ) 
						&& write_property == (BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE)){
					
					if(customSettingCharacteristic != null) {
						if(!setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_SETTING_CHARACTERISTIC, true)){
							customSettingCharacteristic = null;
							customReadCharacteristic = null;
							customWriteCharacteristic = null;
							return false;
						}
						// Only FFF4 has been requested so far, and onGattDescriptorRead enables
						// FFF1 once FFF4's descriptor has been read back.
						return true;
					} else {
						// Without a settings characteristic, FFF1 notifications are requested
						// directly, as in a single-stage setup.
						if(setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true)) {
							return true;
						} else {
							customReadCharacteristic = null;
							customWriteCharacteristic = null;
							customSettingCharacteristic = null;
							return false;
						}
					}
				} else {
					customReadCharacteristic = null;
					customWriteCharacteristic = null;
					// Returning false with every reference cleared marks this device as not
					// matching this driver.
					customSettingCharacteristic = null;
				}
			}
		}
		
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
		if(status == BluetoothGatt.GATT_SUCCESS) {
			processCharacteristic(characteristic, value);
		}
	}

	@Override
	public void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
		if(characteristic.getUuid().equals(UUID_CUSTOM_WRITE_CHARACTERISTIC) ||
		   characteristic.getUuid().equals(UUID_CUSTOM_SETTING_CHARACTERISTIC)){
			// Any completed write on FFF2 or FFF4 while a rename is in progress counts as the name
			// write finishing.
			if (bIsSettingBluetoothName) {
				endWriteBluetoothName();
			}
		}
	}

	@Override
	public void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
		processCharacteristic(characteristic, value);
	}

	@Override
	public void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
		if(!hasBluetoothPermissions()) return;
		if(descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC) ||
		   descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_SETTING_CHARACTERISTIC)){
			// Descriptor writes on both FFF1 and FFF4 are read back, because the next setup or
			// rename step runs from onGattDescriptorRead.
			mBluetoothGatt.readDescriptor(descriptor);
		}
	}

	@Override
	public void onGattDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value) {
		
		// FFF4's read-back value is not checked, and its only role is to trigger the second setup
		// stage.
		if(descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_SETTING_CHARACTERISTIC)){
			if(!setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true)){
				customReadCharacteristic = null;
				customWriteCharacteristic = null;
				customSettingCharacteristic = null;
				
				// Setup is abandoned here, because createBTModule has already returned true and
				// can no longer report failure.
				mCallback.onBTModuleErrorOccurred();
			}
			return;
		}
		
		if(descriptor.getCharacteristic().getUuid().equals(UUID_CUSTOM_READ_CHARACTERISTIC)){
			
			if(Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				mTransmissionAvailable = true;
				mCallback.finishBTModuleInitialization();
			} else if(Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)){
				if(bIsSettingBluetoothName){
					writeBluetoothName();
				}
			}
		}
	}

	
	@Override
	public void processCharacteristic(BluetoothGattCharacteristic characteristic,
			byte[] value) {
		
		// FFF4 traffic is consumed here and never reaches the base processCharacteristic. Only an
		// exact match of the 13-byte success reply starts the name write.
		if(customSettingCharacteristic != null) {
			if(characteristic.getUuid().equals(UUID_CUSTOM_SETTING_CHARACTERISTIC)){
				if(Arrays.equals(value, BLE_SETTING_PASSWORD_RESPONSE)){
					// The guard keeps a repeated success reply from sending the name command
					// twice.
					if (!bIsSettingBluetoothName) {
						writeBluetoothName();
					}
				}
				return;
			}
		}

		super.processCharacteristic(characteristic, value);
	}

	@Override
	public boolean startWriteBluetoothName(String bleName) {
		
		if(customReadCharacteristic != null) {
			
			// The name command is the two prefix bytes followed by one byte per character, keeping
			// the low 8 bits. For example, "AB" becomes {0x87, 0x00, 0x41, 0x42}, 4 bytes.
			byte[] nameCmd = new byte[BLE_SET_BLUETOOTH_NAME_CMD.length + bleName.length()];
			nameCmd[0] = BLE_SET_BLUETOOTH_NAME_CMD[0];
			nameCmd[1] = BLE_SET_BLUETOOTH_NAME_CMD[1];
			for(int i = 0; i < bleName.length(); ++i){
				nameCmd[i + BLE_SET_BLUETOOTH_NAME_CMD.length] = (byte) bleName.charAt(i);
			}
			mSettingNameCmd = nameCmd;
			
			if (customSettingCharacteristic == null) {
				// The flag is set before the disable request so that the disable value read back
				// in onGattDescriptorRead is taken as part of the rename.
				bIsSettingBluetoothName = true;
				if (setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, false)) {
					Log.i(TAG, "Set Characteristic Notification disabled successfully.");
					// Transmission stays off until endWriteBluetoothName, since FFF1 is not
					// notifying while the name changes.
					mTransmissionAvailable = false;
				} else {
					bIsSettingBluetoothName = false;
				}
			} else {
				// With FFF4 present the password is sent first, and the name follows only when the
				// device's success reply reaches processCharacteristic.
				if (!writeSettingPasswordCMD()) {
					Log.i(TAG, "Cannot write Bluetooth Name.....");
					bIsSettingBluetoothName = false;
				}
			}
			// True only means the read characteristic exists, and the rename's outcome is reported
			// through onBluetoothNameChanged.
			return true;
		}
		return false;
	}
	
	/* 
	 * Write Bluetooth Name cmd to Module
	 */
	private void writeBluetoothName() {
		if(mSettingNameCmd != null){
			bIsSettingBluetoothName = true;
			// The name goes to the same characteristic the path started on: FFF2 without a
			// settings characteristic, FFF4 with one.
			if (customSettingCharacteristic == null) {
				mBluetoothGatt.writeCharacteristic(customWriteCharacteristic, mSettingNameCmd, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			} else {
				mBluetoothGatt.writeCharacteristic(customSettingCharacteristic, mSettingNameCmd, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			}
			
			Log.i(TAG, "Set Bluetooth Name...");
		}
	}
	
	/**
	 * Called when the name write completes; it re-enables transmission, turns read notifications
	 * back on where the name change turned them off, and reports the change.
	 */
	private void endWriteBluetoothName() {
		bIsSettingBluetoothName = false;
		mTransmissionAvailable = true;
		// Only the path without FFF4 turned FFF1 notifications off, so only that path turns them
		// back on.
		if (customSettingCharacteristic == null) {
			setCharacteristicNotification(UUID_CUSTOM_SERVICE, UUID_CUSTOM_READ_CHARACTERISTIC, true);
		}
		mCallback.onBluetoothNameChanged();
	}
	
	private boolean writeSettingPasswordCMD() {
		if(customSettingCharacteristic != null) {
			// The password goes out only when the link is idle; clearing mTransmissionAvailable
			// holds back other traffic until endWriteBluetoothName restores it.
			// A write the stack refuses (a status other than SUCCESS) leaves transmission as it was.
			if (mTransmissionAvailable && !mDataTransferring
					&& mBluetoothGatt.writeCharacteristic(customSettingCharacteristic, BLE_SETTING_PASSWORD_CMD, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS) {
				// This false also marks the rename as busy for the rest of the module until
				// endWriteBluetoothName runs.
				mTransmissionAvailable = false;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isDeviceNameModificationSupported() {
		return true;
	}

}
