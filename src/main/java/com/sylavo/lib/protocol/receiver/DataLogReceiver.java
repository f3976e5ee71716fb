/*
 * Adds a data-log rate to the reading receiver; subclasses fill it from the device reply.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;

/**
 * Đọc các loại bộ nhớ khác nhau dành cho DataLog<br>
 */
public abstract class DataLogReceiver extends ReadingReceiver
{
	private int mDataLogRate;

	public int getDataLogRate()
	{
		return mDataLogRate;
	}

	public void setDataLogRate(int value)
	{
		// Negative values are stored as 0, so -5 becomes 0.
		mDataLogRate = value < 0 ? 0 : value;
	}

	public DataLogReceiver(APPAProtocol protocol, int recordingType)
	{
		super(protocol, recordingType);
	}

	@Override
	public void prepareReceiveEEPROM(enumReceivingMode mode)
	{
		super.prepareReceiveEEPROM(mode);
		// The rate is 1 on each new receive until the device reports its own value.
		mDataLogRate = 1;
	}
}
