/*
 * Configures the pointer-based auto-save reader for recording type 6. Memory 0 has zero steps, so
 * reading starts in memory 1 at 0x1F00 for 450 blocks of 64 bytes, ending at 0x1F00 + 28800 =
 * 0x8F80. The pointer is read at address 26.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;

public class AutoSaveReceiver_AP0112_PI extends AutoSaveReceiver_AP0112
{

	public AutoSaveReceiver_AP0112_PI(APPAProtocol protocol)
	{
		super(protocol, 6);
	}

	private static final int DATA_START_ADDRESS = 0x1F00;

	private static final byte EEPROM_INDEX = 1;

	private static final int EEPROM_0_MAX_STEPS = 0;

	private static final int EEPROM_1_MAX_STEPS = 450;

	private static final int AMOUNT_POINTER_ADDRESS = 26;

	private int mReadingSetCount = 0;

	@Override
	void increaseReadingCountIfCondition()
	{
		// Three records make one reading. mReadingSetCount is set to 0 only at construction, so
		// its count carries across receives.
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
		return index == 1 ? DATA_START_ADDRESS : 0xFFFF;
	}

	@Override
	int getEEPROMMaxStep(int index)
	{
		return index == 0 ? EEPROM_0_MAX_STEPS : EEPROM_1_MAX_STEPS;
	}


}
