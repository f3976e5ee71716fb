/*
 * Adds firmware updating to a meter that logs recording types 1 and 2. After each device-info
 * packet it requests hardware, bootloader and icon versions, then compares them with two firmware
 * images bundled as raw resources. checkFirmwareVersion builds mNewFirmwareList. In working mode 0
 * it only announces new firmware; in modes 2 and 3 it starts the bootloader OTA itself; otherwise
 * MSG_ACTIVATE_OTA_PROCEDURE starts the OTA. As OTAExecutorCallback, the module then feeds the
 * chosen image to CommonOTAExecutor in chunks from mFirmwareStream and keeps a running CRC-32 in
 * mFirmwareChecksum.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;
import android.os.Message;

import com.sylavo.app.appaconnect.R;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ota.CommonOTAExecutor;
import com.sylavo.lib.protocol.ota.FirmwareInfo;
import com.sylavo.lib.protocol.ota.OTAExecutorCallback;
import com.sylavo.lib.protocol.packetanalyzer.InfoPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.VersionPacketAnalyzer;
import com.sylavo.lib.protocol.receiver.DataLogReceiver_DM7002;
import com.sylavo.lib.protocol.receiver.ReadingReceiver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class APPADMMModule_DM7002 extends APPADMMModule implements OTAExecutorCallback{	
	
	/**
	 * Bundled images. checkFirmwareVersion filters each one by hardware version, target code and
	 * firmware version, but in working mode 3 takes both unconditionally.
	 */
	public static ResourceFirmwareInfo AvailableFirmwareList[] = new ResourceFirmwareInfo[2];
	
	static{
		AvailableFirmwareList[0] = new ResourceFirmwareInfo(0x001E, (byte)0x02, 0x0001, 0x02050000, 0x1E030, 0x10000, R.raw.dm7002_application_2_5_0);
		AvailableFirmwareList[1] = new ResourceFirmwareInfo(0x001E, (byte)0x03, 0x0001, 0x02050000, 0x01000, 0x30000, R.raw.dm7002_icon_2_5_0);
	}
	
	protected int mBackgroundActionStep = 0;
	
	protected int mHardwareVersion = 0x00;
	protected int mBootloaderVersion = 0x00;	
	protected int mIconVersion = 0x00;

	protected ArrayList<FirmwareInfo> mNewFirmwareList = new ArrayList<FirmwareInfo>();
	
	protected InputStream mFirmwareStream = null;	
	/**
	 * Starting value passed to crc32_forward; openFirmwareFile resets it so each image's checksum
	 * starts fresh.
	 */
	protected int mFirmwareChecksum = -1;

	APPADMMModule_DM7002(APPADMMDevice p_APPADMMDevice, Context p_Context, APPAProtocol p_APPAProtocol) {
		super(p_APPADMMDevice, p_Context, p_APPAProtocol);		
	}	

	@Override
	boolean isLogDataAvailable(int recordingType){
		if(recordingType == 1 || 
				recordingType == 2) return true;	
		else return false;
	}
	
	@Override
	ReadingReceiver createReadingReceiver(int recordingType) {		
		if(recordingType == 1 || 
				recordingType == 2)
			return new DataLogReceiver_DM7002(mProtocol, recordingType);
		else return null;
	}
	
	@Override
	public boolean onDataReceived(){
		boolean handled = super.onDataReceived();
		
		switch(mProtocol.getLastControlCode()){
			case 0x00: //device info
				if(mProtocol.getPacketAnalyzer() instanceof InfoPacketAnalyzer) {
					// Version reads are requested unless OTA is active in a working mode other
					// than 2 or 3. Type 3 is requested last, so if replies arrive in order, the
					// check its reply triggers already has the hardware and bootloader versions.
					if(!isOTAMode() || mAPPADMMDevice.getWorkingMode() == 2 || mAPPADMMDevice.getWorkingMode() == 3){
						mAPPADMMDevice.sendReadProtocolVersionCMD();
						
						mAPPADMMDevice.sendReadBatteryLifeCMD();								
						mAPPADMMDevice.sendReadVersionsCMD((byte)0);
						mAPPADMMDevice.sendReadVersionsCMD((byte)2);
						mAPPADMMDevice.sendReadVersionsCMD((byte)1);
						mAPPADMMDevice.sendReadVersionsCMD((byte)3);
					}

					// Reports the info packet as handled whatever the base returned.
					return true;
				}
				break;
			case 0x06: //versions
				if(mProtocol.getPacketAnalyzer() instanceof VersionPacketAnalyzer) {
					VersionPacketAnalyzer versionPA = (VersionPacketAnalyzer) mProtocol.getPacketAnalyzer();
					if(versionPA != null){
						// Type 2 replies are not stored here.
						switch(versionPA.getVersionType())
						{
							case 0:
								mHardwareVersion = versionPA.getVersions();
								break;
							case 1:
								mBootloaderVersion = versionPA.getVersions();
								break;
							case 3:{
								mIconVersion = versionPA.getVersions();
								checkFirmwareVersion();
							}
							break;
						}
					}
				}
			break;
		}
		
		return handled;
	}	

	@Override	
	public boolean handleMessage(Message p_Message)
	{
		// MSG_ACTIVATE_OTA_PROCEDURE starts an update only if checkFirmwareVersion found images;
		// transfer stops first, and the message still reaches the base handler.
		if(p_Message.what == DMMDevice.MSG_ACTIVATE_OTA_PROCEDURE && !mNewFirmwareList.isEmpty()){
			stopTransferringData();
			mOTAExecutor = new CommonOTAExecutor(mProtocol, mNewFirmwareList, this);
			// processOTAResponse(null) primes the executor, and its first command is sent only if
			// that call returns true.
			if(mOTAExecutor.processOTAResponse(null))
				mAPPADMMDevice.sendProtocolCMD(mOTAExecutor.getProtocolCMD());
		}	

		return super.handleMessage(p_Message);
	}
	
	@Override
	void onExecuteRepeatedDeviceAction() {	
		super.onExecuteRepeatedDeviceAction();			
	}					
	
	void checkFirmwareVersion(){
		// The list is rebuilt on every call, so a later version reply replaces earlier results.
		mNewFirmwareList.clear();
		
		// With a bootloader version below 0x10000 the list stays empty, so nothing is announced or
		// started.
		if(mBootloaderVersion >= 0x10000){
			if(mAPPADMMDevice.getWorkingMode() == 3){
				mNewFirmwareList.addAll(Arrays.asList(APPADMMModule_DM7002.AvailableFirmwareList));
			}
			else 
				for(FirmwareInfo checkedFirmware : APPADMMModule_DM7002.AvailableFirmwareList){
					if(mHardwareVersion == checkedFirmware.getHardwareVersion()){
						// Example: a matching target-3 image is added only when mIconVersion is
						// lower than its firmware version, and a target-2 image only when the
						// device firmware is older. Other target codes are skipped.
						switch(checkedFirmware.getTargetCode()){
							case 3:
								if(mIconVersion < checkedFirmware.getFirmwareVersion())
									mNewFirmwareList.add(checkedFirmware);
								break;
							case 2:
								if(mAPPADMMDevice.getFirmwareVersion() < checkedFirmware.getFirmwareVersion())
									mNewFirmwareList.add(checkedFirmware);
								break;
						}
					}
				}
		}
		
		if(mNewFirmwareList.isEmpty() == false){
			switch(mAPPADMMDevice.getWorkingMode()){
				case 0:
					mAPPADMMDevice.sendMessage_OnNewFirmwareAvailable();
					break;
				case 2:
				case 3:			
					// Skips when OTA is already active, so a repeated version reply does not
					// restart the update.
					if(isOTAMode() == false)	{
						mOTAExecutor = new CommonOTAExecutor(mProtocol, mNewFirmwareList, this);
						mOTAExecutor.enterBootloaderOTAMode();						
		
						mAPPADMMDevice.sendProtocolCMD(mOTAExecutor.getProtocolCMD());
					}
					break;
			}
			
		}
	}
	
	public void activateOTAMode(){
	}
	
	@Override
	public void openFirmwareFile(FirmwareInfo p_FirmwareInfo) {
		// Closes the previous stream before opening the next image, ignoring close errors.
		if(mFirmwareStream != null){
			try {
				mFirmwareStream.close();
			} catch (Exception e) {}
		}			
		
		ResourceFirmwareInfo firmwareInfo = (ResourceFirmwareInfo) p_FirmwareInfo;
		mFirmwareStream = mContext.getResources().openRawResource(firmwareInfo.getResourceID());	
		
		mFirmwareChecksum = -1;			
	}

	@Override
	public void closeFirmwareFile(FirmwareInfo p_FirmwareInfo) {
		try {
			mFirmwareStream.close();
		} catch (Exception e) {}

		// Cleared even if close failed, so a later getTargetFirmwareData fails into its catch and
		// returns null.
		mFirmwareStream = null;		
	}

	@Override
	public byte[] getTargetFirmwareData(FirmwareInfo p_FirmwareInfo, int size) {
		byte[] firmwareDataChunk = new byte[size];
		try {
			int dataByteRead = mFirmwareStream.read(firmwareDataChunk);
			// A short read is trimmed so the transfer and checksum cover only bytes actually read.
			// Example: with 100 bytes left and size 256, a 100-byte chunk is returned.
			if(dataByteRead < size){
				byte[] resultDataChunk = new byte[dataByteRead];
				System.arraycopy(firmwareDataChunk, 0, resultDataChunk, 0, dataByteRead);
				firmwareDataChunk = resultDataChunk;					
			}
			
			// The CRC is chained across chunks, so chunks must be read in order, and
			// getFirmwareChecksum is complete only after the last one.
			mFirmwareChecksum = APPAProtocol.crc32_forward(mFirmwareChecksum, firmwareDataChunk);
		} catch (Exception e) {
			// The end of the image (-1) or a read error gives no data, so no zero-filled chunk
			// is sent as firmware.
			closeFirmwareFile(p_FirmwareInfo);
			firmwareDataChunk = null;
		}
		return firmwareDataChunk;
	}

	@Override
	public int getFirmwareChecksum(FirmwareInfo p_FirmwareInfo) {
		return mFirmwareChecksum;
	}

	@Override
	public void reconnectDevice() {
		mAPPADMMDevice.reconnectBTDevice();
	}	
}
