/*
 * Adds a background sweep to the base module that asks the meter, one recording type at a time,
 * for the amount of saved log data. The sweep runs only while no log download is active and no
 * receiver is set. onExecuteRepeatedDeviceAction starts it at step 0. Each finished EEPROM read
 * then reaches processReadEEPROMCMD, which advances mBackgroundActionStep and sends the next
 * request until the step reaches RECORDING_TYPE_COUNT. A next step runs only if the base read
 * handling has left mReadingReceiver null.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.receiver.AutoSaveReceiver_AP0112_Capacitance;
import com.sylavo.lib.protocol.receiver.AutoSaveReceiver_AP0112_DAR;
import com.sylavo.lib.protocol.receiver.AutoSaveReceiver_AP0112_EarthBondResistance;
import com.sylavo.lib.protocol.receiver.AutoSaveReceiver_AP0112_InsulationResistance;
import com.sylavo.lib.protocol.receiver.AutoSaveReceiver_AP0112_PI;
import com.sylavo.lib.protocol.receiver.AutoSaveReceiver_AP0112_Voltage;
import com.sylavo.lib.protocol.receiver.EEPROMReceiver;
import com.sylavo.lib.protocol.receiver.ReadingReceiver;

public class APPADMMModule_AP0112 extends APPADMMModule{

	/**
	 * Must match the number of steps mapped in getLogAmountBackground; a step at or past this
	 * value ends the sweep.
	 */
	private static final int RECORDING_TYPE_COUNT = 6; //number of different groups of log data	

	/**
	 * Sweep position. This class only increments it and never resets it, so once it passes the
	 * last step the sweep does not start again for this instance.
	 */
	protected int mBackgroundActionStep = 0;

	APPADMMModule_AP0112(APPADMMDevice p_APPADMMDevice, Context p_Context, APPAProtocol p_APPAProtocol) {
		super(p_APPADMMDevice, p_Context, p_APPAProtocol);
	}

	@Override
	boolean isLogDataAvailable(int recordingType){
		switch(recordingType)
		{
			case 4:
			case 15:
			case 5:
			case 7:
			case 6:
			case 14:
				return true;
		}

		return false;
	}

	@Override
	ReadingReceiver createReadingReceiver(int recordingType) {

		switch(recordingType)
		{
			case 4:
				return new AutoSaveReceiver_AP0112_Capacitance(mProtocol);
			case 15:
				return new AutoSaveReceiver_AP0112_EarthBondResistance(mProtocol);
			case 5:
				return new AutoSaveReceiver_AP0112_InsulationResistance(mProtocol);
			case 7:
				return new AutoSaveReceiver_AP0112_DAR(mProtocol);
			case 6:
				return new AutoSaveReceiver_AP0112_PI(mProtocol);
			case 14:
				return new AutoSaveReceiver_AP0112_Voltage(mProtocol);
		}

		return null;
	}

	@Override
	void onExecuteRepeatedDeviceAction() {
		super.onExecuteRepeatedDeviceAction();

		if(!this.isLogDownloadMode() && mReadingReceiver == null)
		{
			//start the background query of the saved log amounts
			if(mBackgroundActionStep == 0) this.getLogAmountBackground();
		}
	}

	@Override
	protected boolean processReadEEPROMCMD() {
		super.processReadEEPROMCMD();

		//Auto Get List Status

		if(!this.isLogDownloadMode() && mReadingReceiver == null)
		{
			// Example: the read for step 0 finishes, the step becomes 1 and type 15 is requested.
			// After the step 5 read, the step becomes 6, fails the bound, and false is returned.
			// True comes back only when a new request was sent.
			mBackgroundActionStep++;
			if(mBackgroundActionStep < RECORDING_TYPE_COUNT && getLogAmountBackground()) return true;
		}

		return false;
	}

	//get amount of saved log data
	private boolean getLogAmountBackground()
	{
		if(!isLogDownloadMode() && mReadingReceiver == null)
		{
			// Steps 0 to 5 map to types 14, 15, 4, 5, 6 and 7. Any other step leaves
			// mReadingReceiver null, so nothing is sent and false is returned.
			if(mBackgroundActionStep == 0) mReadingReceiver = createReadingReceiver(14);
			else if(mBackgroundActionStep == 1) mReadingReceiver = createReadingReceiver(15);
			else if(mBackgroundActionStep == 2) mReadingReceiver = createReadingReceiver(4);
			else if(mBackgroundActionStep == 3) mReadingReceiver = createReadingReceiver(5);
			else if(mBackgroundActionStep == 4) mReadingReceiver = createReadingReceiver(6);
			else if(mBackgroundActionStep == 5) mReadingReceiver = createReadingReceiver(7);

			if(mReadingReceiver != null){
				// The receiver is prepared in download-info mode before its command is built, so
				// the request asks for info rather than the records.
				mReadingReceiver.prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode.RECEIVING_MODE_DOWNLOAD_INFO);
			
				mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
				return true;
			}
		}

		return false;		
	}	

}
