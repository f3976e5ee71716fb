/*
 * Configures the pointer-based auto-save reader for recording type 5, with data that spans both
 * memories. The pointer is read at address 23, and three records make one reading.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;

public class AutoSaveReceiver_AP0112_InsulationResistance extends AutoSaveReceiver_AP0112
{


	public AutoSaveReceiver_AP0112_InsulationResistance(APPAProtocol protocol)
	{
		super(protocol, 5);
	}


	private static final int DATA_START_ADDRESS = 0xAE80;

	private static final byte EEPROM_INDEX = 0;

	/**
	 * 326 blocks of 64 bytes from 0xAE80 end exactly at 0x10000, so the data continues in memory
	 * 1.
	 */
	private static final int EEPROM_0_MAX_STEPS = 326;

	/**
	 * Memory 1 is read from address 0 for 124 blocks, so its last block starts at 123 * 64 = 7872
	 * and ends at 0x1F00.
	 */
	private static final int EEPROM_1_MAX_STEPS = 124;

	private static final int AMOUNT_POINTER_ADDRESS = 23;

	private int mReadingSetCount = 0;

	@Override
	void increaseReadingCountIfCondition()
	{
		// Every third record increments mReadingCount, so three records make one reading.
		if (++mReadingSetCount == 3)
		{
			mReadingCount++;
			mReadingSetCount = 0;
		}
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
		return index == 0 ? DATA_START_ADDRESS : (index == 1 ? 0 : 0xFFFF);
	}

	@Override
	int getEEPROMMaxStep(int index)
	{
		return index == 0 ? EEPROM_0_MAX_STEPS : EEPROM_1_MAX_STEPS;
	}
}
