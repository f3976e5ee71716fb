/*
 * Reads auto-save readings from device memory in two phases, driven by mEEPROMStep. getProtocolCMD
 * builds the read command for the current step and processEEPROMBuffer consumes the reply and
 * advances the step, so the two calls must alternate. Step -1 fetches a 2-byte reading amount at
 * address 0x31; steps 0 to 78 then read 64-byte blocks starting at address 64, with an 8-byte
 * final block. prepareReceiveEEPROM resets this state and must run before the first command.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;

public class AutoSaveReceiver_150B extends AutoSaveReceiver
{

	public AutoSaveReceiver_150B(APPAProtocol protocol)
	{
		super(protocol, 2);
	}

	private static final int START_ADDRESS_EEPROM = 64;

	private static final byte EEPROM_AMOUNT = 1;

	private static final byte MAX_LENGTH_ONE_COMMAND = 64;

	private static final byte LAST_LENGTH_LAST_COMMAND = 8;

	/**
	 * With 79 steps the last block starts at 64 + 78 * 64 = 5056, and since it is 8 bytes long it
	 * ends at 5064.
	 */
	private static final int MAX_STEPS_ONE_EEPROM = 79;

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
			// The amount is always read from memory 0, whatever index a previous run left behind.
			mEEPROMIndex = 0;
			mEEPROMAddress = 0x31;
			mReceivingLength = 2;
			return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
		}
		else
		if (isTransmissionCompleted() == false)
		{
			if (mEEPROMIndex < EEPROM_AMOUNT && mEEPROMStep < MAX_STEPS_ONE_EEPROM)
			{
				// Example: step 2 reads from 64 + 2 * 64 = 192.
				mEEPROMAddress = START_ADDRESS_EEPROM + (mEEPROMStep * MAX_LENGTH_ONE_COMMAND);
				mReceivingLength = (mEEPROMStep == MAX_STEPS_ONE_EEPROM - 1) ? LAST_LENGTH_LAST_COMMAND : MAX_LENGTH_ONE_COMMAND;
				startReceiveEEPROM();
				return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);

			} else stopReceiveEEPROM();
		}
		// Null means there is nothing left to request, either because the inherited completion
		// check passed or because the limits were just reached.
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
				Integer buffer = packetAnalyzer.popEEPROMBuffer_Integer(2);
				// Without a decoded amount the step stays at -1, so the next getProtocolCMD asks
				// for the amount again.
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
					// There is only one memory, so the index reaches EEPROM_AMOUNT right after the
					// 79th block, and that ends the receive.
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
