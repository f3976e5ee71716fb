/*
 * Module for model ID 2. A download of type 1 (data log) or type 2 (auto save) each gets its own
 * receiver; isLogDataAvailable refuses every other type, for which createReadingReceiver would
 * return null.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.receiver.AutoSaveReceiver_150B;
import com.sylavo.lib.protocol.receiver.DataLogReceiver_150B;
import com.sylavo.lib.protocol.receiver.ReadingReceiver;

public class APPADMMModule_150B extends APPADMMModule
{

	APPADMMModule_150B(APPADMMDevice theDevice, Context context, APPAProtocol protocol) {
		super(theDevice, context, protocol);
	}

	/**
	 * The receiver gets the shared protocol object and reads packets from it during the download.
	 */
	@Override
	ReadingReceiver createReadingReceiver(int recordingType) {
        switch (recordingType) {
            case 2:
                return new AutoSaveReceiver_150B(mProtocol);

            case 1:
                return new DataLogReceiver_150B(mProtocol);

            default:
                return null;
        }
	}

	@Override
	boolean isLogDataAvailable(int recordingType) {
        return (recordingType == 1
                || recordingType == 2);
	}
	
}
