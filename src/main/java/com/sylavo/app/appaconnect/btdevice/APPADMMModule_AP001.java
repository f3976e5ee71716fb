/*
 * Binds the base module to a device that offers logged data only for recording type 1, and
 * supplies a DataLogReceiver_AP001 over the shared protocol for it.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.receiver.DataLogReceiver_AP001;
import com.sylavo.lib.protocol.receiver.ReadingReceiver;

public class APPADMMModule_AP001 extends APPADMMModule{
	APPADMMModule_AP001(APPADMMDevice p_APPADMMDevice, Context p_Context, APPAProtocol p_APPAProtocol) {
		super(p_APPADMMDevice, p_Context, p_APPAProtocol);
	}		
	
	@Override
	boolean isLogDataAvailable(int recordingType){
		// Every other type reports no log data, which matches the null receiver returned below.
		if(recordingType == 1) return true;	
		else return false;
	}
	
	@Override
	ReadingReceiver createReadingReceiver(int recordingType) {		
		// Any other recording type yields null, so callers must handle a missing receiver.
		if(recordingType == 1)
			return new DataLogReceiver_AP001(mProtocol);
		else return null;
	}	
}
