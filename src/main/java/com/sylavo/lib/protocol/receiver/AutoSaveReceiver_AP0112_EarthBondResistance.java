/*
 * Configures the pointer-based auto-save reader for recording type 15. The pointer is read at
 * address 20, and data is 150 blocks of 64 bytes in memory 0 from 0x8900, ending at 0x8900 + 9600
 * = 0xAE80. Each record counts as one reading, and memory 1 gets zero steps.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;

public class AutoSaveReceiver_AP0112_EarthBondResistance extends AutoSaveReceiver_AP0112
{

	public AutoSaveReceiver_AP0112_EarthBondResistance(APPAProtocol protocol)
	{
		super(protocol, 15);
	}


	private static final int DATA_START_ADDRESS = 0x8900;

	private static final byte EEPROM_INDEX = 0;

	private static final int MAX_STEPS = 150;

	private static final int AMOUNT_POINTER_ADDRESS = 20;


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
