/*
 * Configures the pointer-based auto-save reader for recording type 14. The pointer is read at
 * address 14, and data is 150 blocks of 64 bytes in memory 0 from 0x3E00, ending at 0x3E00 + 9600
 * = 0x6380. Each record counts as one reading, and memory 1 gets zero steps.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;

public class AutoSaveReceiver_AP0112_Voltage extends AutoSaveReceiver_AP0112
{


	public AutoSaveReceiver_AP0112_Voltage(APPAProtocol protocol)
	{
		super(protocol, 14);
	}

	private static final int DATA_START_ADDRESS = 0x3E00;

	private static final byte EEPROM_INDEX = 0;

	private static final int MAX_STEPS = 150;

	private static final int AMOUNT_POINTER_ADDRESS = 14;


	@Override
	void increaseReadingCountIfCondition()
	{
		mReadingCount++;
	}

	@Override
	int getAmountPointerAddress()
	{
		return AMOUNT_POINTER_ADDRESS;
	}

	@Override
	byte getFirstDataEEPROMIndex()
	{
		return EEPROM_INDEX;
	}

	@Override
	int getFirstDataAddress(int index)
	{
		return index == 0 ? DATA_START_ADDRESS : 0xFFFF;
	}

	@Override
	int getEEPROMMaxStep(int index)
	{
		return index == 0 ? MAX_STEPS : 0;
	}
}
