package com.sylavo.lib.protocol.ota;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.PacketAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class <code>OTAExecutor</code>
 * Base OTA Executor Class
 * 
 */
public abstract class OTAExecutor{
	protected APPAProtocol mProtocol;
	/**
	 * The constructor copies the entries into this list, so later changes to the caller's list do
	 * not reach the executor.
	 */
	protected ArrayList<FirmwareInfo> mFirmwareInfo = new ArrayList<FirmwareInfo>();
	protected int mTotalSentPacketCount;
	protected int mTotalPacketAmount;
	/**
	 * Both per-firmware arrays follow the order of mFirmwareInfo and are sized once at
	 * construction.
	 */
	protected int[] mFirmwarePacketAmount;
	/**
	 * A value of -1 means the info packet is not yet accepted; otherwise it is the index of the
	 * next segment to send.
	 */
	protected int[] mFirmwareSentPacketCount;
	protected enumOTAStep mOTAStep;
	/**
	 * This index equals mFirmwareInfo.size() once every checksum has been accepted.
	 */
	protected int mTargetFirmware;
	protected OTAExecutorCallback mCallback;
	
	/**
	 * This enum is used to keep the current step of OTA upgrade procedure<br>
	 * <code>OTA_STEP_NONE<br>
	 * OTA_STEP_ENTER_OTA_MODE<br>
	 * OTA_STEP_CHECK_OTA_MODE_BY_INFO_PACKET<br>
	 * OTA_STEP_SEND_FIRMWARE_PACKET<br>
	 * OTA_STEP_START_UPGRADE<br>
	 * OTA_STEP_COMPLETE<br></code> 
	 */
	public enum enumOTAStep {OTA_STEP_NONE, OTA_STEP_ENTER_OTA_MODE, OTA_STEP_CHECK_OTA_MODE_BY_INFO_PACKET, OTA_STEP_SEND_FIRMWARE_PACKET, OTA_STEP_START_UPGRADE, OTA_STEP_COMPLETE};
	
	/**
	 * Constructor for <code>OTAExecutor</code> class
	 * @param protocol Protocol class implements {@link APPAProtocol}
	 * @param firmwareInfo Firmware information array with {@link FirmwareInfo} class
	 * @param callback Callback class implements {@link OTAExecutorCallback}
	 */
	public OTAExecutor(APPAProtocol protocol, ArrayList<FirmwareInfo> firmwareInfo, OTAExecutorCallback callback){
		mProtocol = protocol;
		mFirmwareInfo.addAll(firmwareInfo);
		mTotalSentPacketCount = 0;
		mTotalPacketAmount = 0;
		// An empty list gives zero-length arrays and a total of 0.
		mFirmwarePacketAmount = new int[firmwareInfo.size()];
		mFirmwareSentPacketCount = new int[firmwareInfo.size()];
		mOTAStep = enumOTAStep.OTA_STEP_NONE;
		mTargetFirmware = 0;
		mCallback = callback;
		
		int i = 0;
		for(FirmwareInfo info : mFirmwareInfo){
			// The total counts one info packet plus the segments for each firmware, and checksum
			// packets are not counted. For example, 130-byte and 64-byte firmwares give 1+3+1+1 =
			// 6.
			mTotalPacketAmount += 1; //Send Info Packet
			// This is ceiling division by the 64-byte segment size: 130 bytes gives (130+63)/64 =
			// 3, 128 gives 2 and 0 gives 0.
			mFirmwarePacketAmount[i] = (info.getFirmwareLength() + 63) / 64;
			mTotalPacketAmount += mFirmwarePacketAmount[i]; //Send Firmware Segment
			mFirmwareSentPacketCount[i] = -1;
			i++;
		}
	}
	
	/** 
	 * Preparing OTA procedure (does nothing by default)
	 */
	public void prepareOTAProcedure(){
	}
	
	/** 
	 * Resetting OTA procedure to the beginning step (This function call be called only if want to redo with the same firmware file list)
	 */
	public void resetOTAProcedure(){
		// The firmware list and packet totals are kept, and only progress is rewound.
		mOTAStep = enumOTAStep.OTA_STEP_NONE;
		Arrays.fill(mFirmwareSentPacketCount, -1); 
		mTargetFirmware = 0;
		mTotalSentPacketCount = 0;
	}
	
	/**
	 * Getting total package amount for this OTA upgrade procedure
	 * @return Total package amount
	 */
	public int getTotalPackageAmount(){
		return mTotalPacketAmount;
	}
	
	/**
	 * Getting total package count which has been sent
	 * @return Sent package count
	 */
	public int getTotalSentPackageCount(){
		return mTotalSentPacketCount;
	}
	
	/**
	 * This function is to let you to decide to enter the bootloader mode directly<br>
	 * (This is designed for the case that the target device can not enter the bootloader mode by the protocol)
	 */
	public void enterBootloaderOTAMode(){
		// Skips the OTA mode entry and info polling steps, so firmware info is sent next.
		mOTAStep = enumOTAStep.OTA_STEP_SEND_FIRMWARE_PACKET;
	}
	
	/**
	 * Checking if current OTA procedure is completed or not
	 * @return true: OTA procedure are completed<br>
	 * 			false: OTA procedure are not completed
	 */
	public boolean isOTAProcedureCompleted(){
		return (mOTAStep == enumOTAStep.OTA_STEP_COMPLETE);
	}

	/**
	 * Abstract function <code>getProtocolCMD</code> to get the protocol command
	 * @return Protocol command in byte array
	 */
	public abstract byte[] getProtocolCMD();

	/**
	 * Abstract function <code>isTransmissionCompleted</code> to return if the transmission is completed
	 * @return true: transmission completed<br>
	 * 			false: transmission not completed
	 */
	public abstract boolean isTransmissionCompleted();
	
	/**
	 * Abstract function <code>isRepeatedCommandNeedToBeSent</code> to return if this repeated command should be sent
	 * @return true: Repeated command needs to be sent<br>
	 * 			false: Repeated command is no longer needed
	 */
	public abstract boolean isRepeatedCommandNeedToBeSent();
	
	/**
	 * Abstract function <code>processOTAResponse</code> to handle OTA procedure response
	 * @return true: response processed<br>
	 * 			false: response not processed
	 */
	public abstract boolean processOTAResponse(PacketAnalyzer analyzer);
}
