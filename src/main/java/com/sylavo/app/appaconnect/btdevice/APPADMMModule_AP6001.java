/*
 * Serves a device that keeps no log and instead streams output readings. While continuous reading
 * mode is on, the repeated action polls with the AP6001 data command. Each reply with control code
 * -74 refreshes mAP6001PacketAnalyzer, syncs the device's slave function mode and posts a Bundle
 * of the output values. The cached analyzer also drives recording by the app: its smart-output
 * flag picks recording type 7 or 6 and decides whether current is attached along with voltage.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;
import android.os.Bundle;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.AP6001PacketAnalyzer;

public class APPADMMModule_AP6001 extends APPADMMModule{

	/**
	 * Stays null until the first -74 packet arrives. getRecordingTypeOfRecordByApp and
	 * onRecordNewReadingByApp dereference it, so they presume such a packet has already come in.
	 */
	AP6001PacketAnalyzer mAP6001PacketAnalyzer = null;

	APPADMMModule_AP6001(APPADMMDevice p_APPADMMDevice, Context p_Context, APPAProtocol p_APPAProtocol) {
		super(p_APPADMMDevice, p_Context, p_APPAProtocol);		
	}

	@Override
	boolean isLogDataAvailable(int recordingType) {
		return false;
	}

	@Override
	void onExecuteRepeatedDeviceAction() {
		//request AP6001 data on every fourth call
		if(isContinuousReadingReceivingMode()){
			// The base action is not called, so this polling is the only repeated work. Example:
			// with a max of 3, calls 1 to 3 only count, and call 4 sends the request and resets
			// the count to 0.
			mGetReadingCounter++;
			if(mGetReadingCounter > mGetReadingMaxCounter){
				mGetReadingCounter = 0;
				mAPPADMMDevice.sendProtocolCMD(APPAProtocol.getReadAP6001DataCMD());
			}
		}
	}

	@Override
	protected int getRecordingTypeOfRecordByApp()
	{
		if(mAP6001PacketAnalyzer.isSmartOutputMode_AP6001()) return 7;
		else return 6;
	}

	@Override
	void onRecordNewReadingByApp(APPAProtocol p_APPAProtocol) {	
		mAPPADMMDevice.attachRecordReading(mAP6001PacketAnalyzer.getOutputVoltage_AP6001());

		if(mAP6001PacketAnalyzer.isSmartOutputMode_AP6001()) 
			mAPPADMMDevice.attachRecordReading(mAP6001PacketAnalyzer.getOutputCurrent_AP6001());
	}

	@Override
	public boolean onDataReceived(){

		if(mProtocol.getLastControlCode() == -74){
			mAP6001PacketAnalyzer = (AP6001PacketAnalyzer)mProtocol.getPacketAnalyzer();
			if(mAP6001PacketAnalyzer != null){
				// Smart output maps to function mode 0 and any other mode to 1; the device is
				// updated only when the mode changes.
				int newFunctionMode = mAP6001PacketAnalyzer.isSmartOutputMode_AP6001() ? 0 : 1;
				if(newFunctionMode != mAPPADMMDevice.getSlaveFunctionMode()){
					mAPPADMMDevice.setSlaveFunctionMode(newFunctionMode);}
				onAP6001DataReceived();
			}
		}

		// Returns false in every case, including after a -74 packet is handled.
		return false;
	}

	public void onAP6001DataReceived() {

		// Packs every analyzer value into one Bundle keyed by DMMDevice constants; battery level
		// goes in as a byte and the mode flag as a boolean.
		Bundle bundle = new Bundle();
		bundle.putParcelable(DMMDevice.BUNDLE_OUTPUT_VOLTAGE,mAP6001PacketAnalyzer.getOutputVoltage_AP6001());
		bundle.putParcelable(DMMDevice.BUNDLE_OUTPUT_CURRENT,mAP6001PacketAnalyzer.getOutputCurrent_AP6001());
		bundle.putParcelable(DMMDevice.BUNDLE_MAX_OUTPUT_VOLTAGE,mAP6001PacketAnalyzer.getMaxOutputVoltage_AP6001());
		bundle.putParcelable(DMMDevice.BUNDLE_MIN_OUTPUT_VOLTAGE,mAP6001PacketAnalyzer.getMinOutputVoltage_AP6001());
		bundle.putParcelable(DMMDevice.BUNDLE_MAX_OUTPUT_CURRENT,mAP6001PacketAnalyzer.getMaxOutputCurrent_AP6001());
		bundle.putParcelable(DMMDevice.BUNDLE_MIN_OUTPUT_CURRENT,mAP6001PacketAnalyzer.getMinOutputCurrent_AP6001());
		bundle.putByte(DMMDevice.BUNDLE_BATTERY_LEVEL,mAP6001PacketAnalyzer.getBatteryLevel_AP6001());
		bundle.putBoolean(DMMDevice.BUNDLE_SMART_OUTPUT_MODE,mAP6001PacketAnalyzer.isSmartOutputMode_AP6001());

		mAPPADMMDevice.sendMessage_OnAP6001SpecifiedDataReceived(bundle);
	}	

}
