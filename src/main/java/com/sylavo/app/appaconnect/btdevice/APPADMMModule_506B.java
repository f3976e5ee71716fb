/*
 * Module for model IDs 4, 6 and 1536. Type 2 downloads use the auto save receiver, and type 1 data
 * logs pick one of two receivers by firmware version. Every other type is refused by
 * isLogDataAvailable, and all other behaviour comes from the base class.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.content.Context;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.receiver.AutoSaveReceiver_506B;
import com.sylavo.lib.protocol.receiver.DataLogReceiver_506B;
import com.sylavo.lib.protocol.receiver.DataLogReceiver_506B_V600;
import com.sylavo.lib.protocol.receiver.ReadingReceiver;

public class APPADMMModule_506B extends APPADMMModule {
	protected int mBackgroundActionStep = 0;

    APPADMMModule_506B(APPADMMDevice theDevice, Context context, APPAProtocol protocol) {
        super(theDevice, context, protocol);
    }

    @Override
    ReadingReceiver createReadingReceiver(int recordingType) {
        switch (recordingType) {
            case 2:
                return new AutoSaveReceiver_506B(mProtocol);

            case 1:
				// Only firmware strictly above 600 gets the V600 receiver; version 600 itself uses
				// the older one.
				if (mAPPADMMDevice.getFirmwareVersion() > 600)
                	return new DataLogReceiver_506B_V600(mProtocol);
				else
					return new DataLogReceiver_506B(mProtocol);

            default:
                return null;
        }
    }

    @Override
    void onExecuteRepeatedDeviceAction() {
        super.onExecuteRepeatedDeviceAction();
    }

    @Override
    boolean isLogDataAvailable(int recordingType) {
        return (recordingType == 1
                || recordingType == 2);
    }
}
