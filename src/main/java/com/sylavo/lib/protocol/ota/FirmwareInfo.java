package com.sylavo.lib.protocol.ota;

/**
 * Class <code>FirmwareInfo</code>
 * Firmware information class for OTA firmware upgrade procedure
 * 
 */
public class FirmwareInfo{
	/** Firmware type */
	int mModelID;
	/** Firmware target code */
	byte mTargetCode;
	/** Firmware hardware version */
	int mHardwareVersion;
	/** Firmware version */
	int mFirmwareVersion;
	/** Firmware length */
	int mFirmwareLength;
	/** Firmware start address on flash memory */
	int mStartAddress;
	
	/**
	 * Constructor for <code>FirmwareInfo</code> class
	 * @param modelID Firmware type
	 * @param targetCode Firmware target code
	 * @param hardwareVersion Firmware hardware version
	 * @param firmwareVersion Firmware version
	 * @param length Firmware length
	 * @param startAddress Firmware start address on flash memory
	 */
	public FirmwareInfo(int modelID, byte targetCode, int hardwareVersion, int firmwareVersion, int length, int startAddress){
		// The fields are package-private, so CommonOTAExecutor reads mTargetCode directly as a
		// byte.
		mModelID = modelID;
		mTargetCode = targetCode;
		mHardwareVersion = hardwareVersion;
		mFirmwareVersion = firmwareVersion;
		// The length is in bytes, and OTAExecutor turns it into 64-byte packets.
		mFirmwareLength = length;
		mStartAddress = startAddress;
	}

	/**
	 * Getting firmware type 
	 * @return Firmware type
	 */
	public int getModelID() {
		return mModelID;
	}
	
	/**
	 * Getting firmware target code 
	 * @return Firmware target code
	 */
	public int getTargetCode() {
		// The byte is sign-extended to int, so target codes 0x80 to 0xFF are returned as negative
		// values.
		return mTargetCode;
	}

	/**
	 * Getting firmware hardware version 
	 * @return Firmware hardware version
	 */
	public int getHardwareVersion() {
		return mHardwareVersion;
	}

	/**
	 * Getting firmware version 
	 * @return Firmware version
	 */
	public int getFirmwareVersion() {
		return mFirmwareVersion;
	}

	/**
	 * Getting firmware length 
	 * @return Firmware length
	 */
	public int getFirmwareLength() {
		return mFirmwareLength;
	}

	/**
	 * Getting firmware start address 
	 * @return Firmware start address on flash memory
	 */
	public int getStartAddress() {
		return mStartAddress;
	}
}
