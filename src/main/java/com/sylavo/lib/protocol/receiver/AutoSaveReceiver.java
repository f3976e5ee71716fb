package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;

/**
 * Đọc các loại bộ nhớ khác nhau dành cho Auto Save<br>
 */
public abstract class AutoSaveReceiver extends ReadingReceiver
{

	/**
	 * Only forwards both arguments; subclasses supply all EEPROM layout and stepping.
	 */
	public AutoSaveReceiver(APPAProtocol protocol, int recordingType)
	{
		super(protocol, recordingType);
	}


}
