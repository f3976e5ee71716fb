/*
 * Reads auto-save readings like the 150B variant, but with different addresses and a second
 * memory. Step -1 reads a 2-byte amount at address 0x0e and decodes it with the reversed 16-bit
 * pop. Steps 0 to 39 read 64-byte blocks from 0x500, with a 4-byte final block, first in memory 0
 * and then in memory 1. getProtocolCMD and processEEPROMBuffer must alternate, and
 * prepareReceiveEEPROM must run first.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;

public class AutoSaveReceiver_506B extends AutoSaveReceiver
{

	public AutoSaveReceiver_506B(APPAProtocol protocol)
	{
		super(protocol, 2);
	}


	private static final int START_ADDRESS_EEPROM = 0x500;

	private static final byte EEPROM_AMOUNT = 2;

	private static final byte MAX_LENGTH_ONE_COMMAND = 64;

	private static final byte LAST_LENGTH_LAST_COMMAND = 4;

	/**
	 * In each memory the last block starts at 0x500 + 39 * 64 = 0xEC0 and is 4 bytes long.
	 */
	private static final int MAX_STEPS_ONE_EEPROM = 40;

	private static final int EEPROM_BUFFER_LENGTH = 128;


	@Override
	public void prepareReceiveEEPROM(enumReceivingMode mode)
	{
		super.prepareReceiveEEPROM(mode);
		mEEPROMIndex = 0x00;
		mEEPROMStep = -1;
		mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
	}

	@Override
	public byte[] getProtocolCMD()
	{

		if (mEEPROMStep == -1)
		{
			mEEPROMIndex = 0;
			mEEPROMAddress = 0x0e;
			mReceivingLength = 2;
			return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
		}
		else
		if (isTransmissionCompleted() == false)
		{
			if (mEEPROMIndex < EEPROM_AMOUNT && mEEPROMStep < MAX_STEPS_ONE_EEPROM)
			{
				// The address does not depend on mEEPROMIndex, so memory 1 is read at the same
				// offsets as memory 0, from 0x500 upward.
				mEEPROMAddress = START_ADDRESS_EEPROM + (mEEPROMStep * MAX_LENGTH_ONE_COMMAND);
				mReceivingLength = (mEEPROMStep == MAX_STEPS_ONE_EEPROM - 1) ? LAST_LENGTH_LAST_COMMAND : MAX_LENGTH_ONE_COMMAND;
				startReceiveEEPROM();
				return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);

			} else stopReceiveEEPROM();
		}
		return null;
	}

	@Override
	public void processEEPROMBuffer()
	{
		EEPROMPacketAnalyzer packetAnalyzer = (EEPROMPacketAnalyzer) mProtocol.getPacketAnalyzer();
		if (packetAnalyzer != null)
		{
			if (mEEPROMStep == -1)
			{
				// Unlike the 150B variant, the two amount bytes are decoded through the reversed
				// 16-bit pop.
				Integer buffer = packetAnalyzer.popEEPROMBuffer_uint16_Reverse();
				if (buffer == null) return;

				setReadingAmount(buffer);

				mEEPROMStep = 0;
			}
			else
			{
				popReadingFromBuffer(packetAnalyzer);
				if (isTransmissionCompleted())
				{
					stopReceiveEEPROM();
				}
				else
				{
					mEEPROMStep++;
					// After 40 blocks the next memory starts again at step 0, and after the second
					// memory the index equals EEPROM_AMOUNT and the receive stops, so at most 80
					// block commands are sent.
					if (mEEPROMStep == MAX_STEPS_ONE_EEPROM)
					{
						mEEPROMIndex++;
						mEEPROMStep = 0;
						if (mEEPROMIndex == EEPROM_AMOUNT)
							stopReceiveEEPROM();
					}
				}
			}
		}
	}

}
