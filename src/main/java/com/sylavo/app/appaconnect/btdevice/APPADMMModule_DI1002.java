/*
 * Downloads logs for recording types 3 through 13 and supports two info modes, selected by
 * moduleType. In DOWNLOAD_DATA the module defers to the base class. In SINGLE_INFO and LIST_INFO,
 * repeated actions resend the current receiver's command while in log download mode. Each EEPROM
 * read is then processed here and reported through sendMessage_OnDownloadedListInfo. When the
 * receiver reports isGetListInfoFinish, both the module and the receiver switch back to
 * DOWNLOAD_DATA and the receiver is dropped.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.receiver.DataLogReceiver;
import com.sylavo.lib.protocol.receiver.DataLogReceiver_DI1002;
import com.sylavo.lib.protocol.receiver.ReadingReceiver;

public class APPADMMModule_DI1002 extends APPADMMModule{

	/**
	 * Starts in DOWNLOAD_DATA. Only setModuleType changes it, and the info path switches it back
	 * on its own once the list info is finished.
	 */
	private DataLogReceiver_DI1002.ModuleType moduleType = DataLogReceiver_DI1002.ModuleType.DOWNLOAD_DATA;

	APPADMMModule_DI1002(APPADMMDevice p_APPADMMDevice, Context p_Context, APPAProtocol p_APPAProtocol) {
		super(p_APPADMMDevice, p_Context, p_APPAProtocol);
	}

	@Override
	boolean isLogDataAvailable(int recordingType) {

		switch(recordingType)
		{
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			return true;
		}

		return false;
	}

	@Override
	ReadingReceiver createReadingReceiver(int recordingType) {
		switch(moduleType)
		{
		case DOWNLOAD_DATA:
			switch(recordingType)
			{
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				return new DataLogReceiver_DI1002(mProtocol, recordingType);
			}
			// A type outside 3 to 13 falls through to null in DOWNLOAD_DATA.
			break;
		// In the info modes any recording type gets a receiver.
		case SINGLE_INFO:
		case LIST_INFO:
			return new DataLogReceiver_DI1002(mProtocol, recordingType);
		}
		return null;
	}

	public void setModuleType(DataLogReceiver_DI1002.ModuleType type){ moduleType = type; }

	@Override
	protected boolean processReadEEPROMCMD() {

		switch(moduleType)
		{
		case DOWNLOAD_DATA:
			super.processReadEEPROMCMD();
			break;
		case SINGLE_INFO:
		case LIST_INFO:
			if(mReadingReceiver != null){

				mReadingReceiver.processEEPROMBuffer();

				// The rate stays 0 for receivers that are not DataLogReceiver instances.
				int readingRate = 0;
				if(mReadingReceiver instanceof DataLogReceiver)
					readingRate = ((DataLogReceiver) mReadingReceiver).getDataLogRate();

				if(mReadingReceiver instanceof DataLogReceiver_DI1002) {
					DataLogReceiver_DI1002 receiver = (DataLogReceiver_DI1002) mReadingReceiver;
					mAPPADMMDevice.sendMessage_OnDownloadedListInfo(mReadingReceiver.getRecordingType(),
							mReadingReceiver.getReadingAmount(), readingRate, receiver.isGetListInfoFinish);
					if (receiver.isGetListInfoFinish) {
						setModuleType(DataLogReceiver_DI1002.ModuleType.DOWNLOAD_DATA);
						receiver.setModuleType(DataLogReceiver_DI1002.ModuleType.DOWNLOAD_DATA);
						mReadingReceiver = null;
					}
				}
			}
			break;
		}

		return false;
	}

	@Override
	void onExecuteRepeatedDeviceAction() {

		//ReadSingleDataLog or GetDataLogListInfo
		switch(moduleType)
		{
		case DOWNLOAD_DATA:
			super.onExecuteRepeatedDeviceAction();
			break;
		case SINGLE_INFO:
		case LIST_INFO:
			if(this.isLogDownloadMode()){
				// Dereferences mReadingReceiver without a check, so a receiver must already be set
				// whenever download mode is on in an info mode.
				mAPPADMMDevice.sendProtocolCMD(mReadingReceiver.getProtocolCMD());
			}
			break;
		}		
	}	
}
