/*
 * Drives a firmware upgrade as a step machine on the inherited mOTAStep: getProtocolCMD builds the
 * command for the current step, and processOTAResponse moves the step on from the device's parsed
 * reply. Each firmware in the list is sent in turn as an info packet, then 64-byte segments, then
 * a checksum, and a start-upgrade command follows the last accepted checksum. The per-firmware
 * sent count acts as a sub-step: -1 means the info packet is due, 0 up to the packet amount minus
 * one selects the next segment, and equal to the amount means the checksum is due.
 */
package com.sylavo.lib.protocol.ota;

import android.util.Log;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.FirmwareChecksumPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.FirmwareInfoPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.FirmwareSegmentPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.InfoPacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.OTAModePacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.PacketAnalyzer;
import com.sylavo.lib.protocol.packetanalyzer.StartUpgradePacketAnalyzer;

import java.util.ArrayList;

/**
 * Class <code>CommonOTAExecutor</code>
 * OTA Executor Class for firmware packages
 * 
 */
public class CommonOTAExecutor extends OTAExecutor{

	
	
	/**
	 * The base constructor sets the step to OTA_STEP_NONE, which has no command, so nothing is
	 * sent until processOTAResponse moves the step on.
	 */
	public CommonOTAExecutor(APPAProtocol protocol, ArrayList<FirmwareInfo> firmwares, OTAExecutorCallback callback) {
		super(protocol, firmwares, callback);
	}
	
	
	@Override
	public byte[] getProtocolCMD() {
		switch(mOTAStep){
		case OTA_STEP_ENTER_OTA_MODE:
			return APPAProtocol.getEnterOTAModeCMD();
			
		case OTA_STEP_CHECK_OTA_MODE_BY_INFO_PACKET:
			return APPAProtocol.getReadInformationCMD();
			
		case OTA_STEP_SEND_FIRMWARE_PACKET:
			// The file is opened here, before the first segment read for this firmware.
			if(mFirmwareSentPacketCount[mTargetFirmware] == -1){
				mCallback.openFirmwareFile(mFirmwareInfo.get(mTargetFirmware));
				// For example, a 130-byte firmware gives (130 + 63) / 64 = 3 packets, so segments
				// 0, 1 and 2 are sent and a count of 3 selects the checksum.
				return APPAProtocol.createFirmwareInfoCMD(mFirmwareInfo.get(mTargetFirmware).mTargetCode, mFirmwareInfo.get(mTargetFirmware).getFirmwareLength(), mFirmwareInfo.get(mTargetFirmware).getFirmwareVersion(), 64);
			} else if(mFirmwareSentPacketCount[mTargetFirmware] == mFirmwarePacketAmount[mTargetFirmware])
				return APPAProtocol.createSendFirmwareChecksumCMD(mFirmwareInfo.get(mTargetFirmware).mTargetCode, mCallback.getFirmwareChecksum(mFirmwareInfo.get(mTargetFirmware)));
			else{
				byte[] data = mCallback.getTargetFirmwareData(mFirmwareInfo.get(mTargetFirmware), 64);
				// A null read from the callback yields a null command rather than a segment.
				if(data == null)
					return null;
				else
					return APPAProtocol.createSendFirmwareSegmentCMD(mFirmwareInfo.get(mTargetFirmware).mTargetCode, mFirmwareSentPacketCount[mTargetFirmware], data);
			}
			
		case OTA_STEP_START_UPGRADE:
			return APPAProtocol.getStartUpgradeCMD();
		}
		
		// OTA_STEP_NONE and OTA_STEP_COMPLETE have no command.
		return null;
	}

	@Override
	public boolean isTransmissionCompleted() {
		return true;
	}
	

	@Override
	public boolean isRepeatedCommandNeedToBeSent() {
		
		// Only the two mode-entry steps ask for repeated sending.
		switch(mOTAStep){
		case OTA_STEP_ENTER_OTA_MODE:
		case OTA_STEP_CHECK_OTA_MODE_BY_INFO_PACKET:
			return true;
		}
		
		return false;
	}
	
	
	@Override
	public boolean processOTAResponse(PacketAnalyzer analyzer) {
		
		if(analyzer instanceof OTAModePacketAnalyzer){
			switch(((OTAModePacketAnalyzer)analyzer).getStatus()){
			case 3: // accepted, firmware can be sent directly
				mOTAStep = enumOTAStep.OTA_STEP_SEND_FIRMWARE_PACKET;
				break;
				
			case 2: // accepted, device reboots into OTA mode
				mOTAStep = enumOTAStep.OTA_STEP_CHECK_OTA_MODE_BY_INFO_PACKET;
				Log.i("OTA Executor", "OTA_STATUS_ACCEPTED_REBOOT");
				mCallback.reconnectDevice();
				break;
				
			case 1: // warning message shown on device
				Log.i("OTA Executor", "OTA_STATUS_WARNING_MSG_SHOWN");
				break;
				
			case 254: // OTA rejected (-2 as a signed byte)
				// The step is left unchanged on rejection.
				return false;
			}
		}else if(analyzer instanceof InfoPacketAnalyzer){
			// Any other working mode keeps the check step, so the information command is built
			// again.
			if(((InfoPacketAnalyzer)analyzer).getWorkingMode() == 2)
				mOTAStep = enumOTAStep.OTA_STEP_SEND_FIRMWARE_PACKET;
		}else if(analyzer instanceof FirmwareInfoPacketAnalyzer){
			switch(((FirmwareInfoPacketAnalyzer)analyzer).getStatus()){
			case 1:
				// A count of 0 makes the next getProtocolCMD send segment 0 instead of the info
				// packet.
				mFirmwareSentPacketCount[mTargetFirmware] = 0;
				break;
				
			case 253:
				// The sent count is not touched here.
				mOTAStep = enumOTAStep.OTA_STEP_ENTER_OTA_MODE;
				break;
			}
		}else if(analyzer instanceof FirmwareSegmentPacketAnalyzer){
			switch(((FirmwareSegmentPacketAnalyzer)analyzer).getStatus()){
			case 251: // resend from the packet index reported by the device
				mFirmwareSentPacketCount[mTargetFirmware] = ((FirmwareSegmentPacketAnalyzer)analyzer).getPacketIndex();
				// The callback reads sequentially, so the file is reopened and read up to that index.
				mCallback.openFirmwareFile(mFirmwareInfo.get(mTargetFirmware));
				// For example, index 5 discards five 64-byte reads, so the next read returns
				// segment 5.
				for(int i = 0; i < mFirmwareSentPacketCount[mTargetFirmware]; i++)
					mCallback.getTargetFirmwareData(mFirmwareInfo.get(mTargetFirmware), 64);
				break;
				
			case 1:
				// Only an acknowledged segment advances the count; after the last one, the count
				// equals the amount and the checksum is sent.
				mFirmwareSentPacketCount[mTargetFirmware]++;
				break;
				
			case 253:
				mOTAStep = enumOTAStep.OTA_STEP_ENTER_OTA_MODE;
				break;
			}
		}else if(analyzer instanceof FirmwareChecksumPacketAnalyzer){
			switch(((FirmwareChecksumPacketAnalyzer)analyzer).getStatus()){
			case 1:
				// The next firmware still has a count of -1, so its info packet comes next.
				mTargetFirmware++;
				if(mTargetFirmware == mFirmwareInfo.size())
					mOTAStep = enumOTAStep.OTA_STEP_START_UPGRADE;
				break;
				
			case 254:
				mOTAStep = enumOTAStep.OTA_STEP_SEND_FIRMWARE_PACKET;
				// A count of -1 makes the next getProtocolCMD reopen the file and resend the info
				// packet.
				mFirmwareSentPacketCount[mTargetFirmware] = -1;
				break;
				
			case 253:
				mOTAStep = enumOTAStep.OTA_STEP_SEND_FIRMWARE_PACKET;
				mFirmwareSentPacketCount[mTargetFirmware] = -1;
				break;
			}
		}else if(analyzer instanceof StartUpgradePacketAnalyzer){
				switch(((StartUpgradePacketAnalyzer)analyzer).getStatus()){
				case 128: // upgrade completed
					mOTAStep = enumOTAStep.OTA_STEP_COMPLETE;
					break;
					
				case 254:
					// Nothing was installed, so every firmware is sent again from its info packet.
					resetOTAProcedure();
					// This overrides the OTA_STEP_NONE that resetOTAProcedure sets.
					mOTAStep = enumOTAStep.OTA_STEP_ENTER_OTA_MODE;
					break;
				}
				
				if(((StartUpgradePacketAnalyzer)analyzer).getStatus() >= 0){
					switch( ((StartUpgradePacketAnalyzer)analyzer).getStatus()){				
					}
				}
		}
		
		// A reply handled while still at OTA_STEP_NONE starts the procedure at mode entry.
		switch(mOTAStep){
		case OTA_STEP_NONE:
			mOTAStep = enumOTAStep.OTA_STEP_ENTER_OTA_MODE;
			break;
		}
		
		// The only false result is an OTA mode status of 254 (-2).
		return true;
	}
}
