package com.sylavo.lib.protocol.ota;

/**
 * Class <code>OTAExecutorCallback</code>
 * Callback for ota operation class
 * 
 */
public interface OTAExecutorCallback{
	/**
	 * Open the firmware file for transmitting
	 * @param fileInfo FirmwareInfo file info class
	 */
	public void openFirmwareFile(FirmwareInfo fileInfo);
	
	/**
	 * Close the firmware file that totally sent
	 */
	public void closeFirmwareFile(FirmwareInfo fileInfo);
	
	/**
	 * Get the checksum of the firmware file
	 * @param fileInfo FirmwareInfo file info class
	 * @return the checksum of firmware
	 */
	public int getFirmwareChecksum(FirmwareInfo fileInfo);
	
	/**
	 * Get the firmware data form the firmware file
	 * @param fileInfo FirmwareInfo file info class
	 * @param length Number of bytes to read
	 * @return the firmware byte array
	 */
	public byte[] getTargetFirmwareData(FirmwareInfo fileInfo, int length);
	
	/**
	 * Reconnect to target device
	 */
	public void reconnectDevice();
}
