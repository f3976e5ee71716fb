/*
 * Reads data-log readings in two phases driven by mEEPROMStep. Step -1 fetches 4 bytes at address
 * 0x33: a 2-byte reading amount followed by a 2-byte log rate. Steps 0 to 781 then read 64-byte
 * blocks from 0x1400, with an 11-byte final block, into a 192-byte buffer. getProtocolCMD and
 * processEEPROMBuffer must alternate, and prepareReceiveEEPROM must run first.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;

public class DataLogReceiver_150B extends DataLogReceiver
{
	public DataLogReceiver_150B(APPAProtocol protocol)
	{
		super(protocol, 1);
	}

	private static final int START_ADDRESS_EEPROM = 0x1400;

	private static final byte EEPROM_AMOUNT = 1;

	private static final byte MAX_LENGTH_ONE_COMMAND = 64;

	/**
	 * The final block is 12 - 1 = 11 bytes.
	 */
	private static final byte LAST_LENGTH_LAST_COMMAND = 12 - 1;

	/**
	 * The last block starts at 0x1400 + 781 * 64 = 55104 and, with 11 bytes, ends at 55115.
	 */
	private static final int MAX_STEPS_ONE_EEPROM = 782;

	private static final int EEPROM_BUFFER_LENGTH = 192;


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
			// The header is always read from memory 0.
			mEEPROMIndex = 0;
			mEEPROMAddress = 0x033;
			// Four bytes cover both 2-byte values that step -1 decodes.
			mReceivingLength = 4;
			return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
		}
		else
		if (isTransmissionCompleted() == false)
		{
			if (mEEPROMIndex < EEPROM_AMOUNT && mEEPROMStep < MAX_STEPS_ONE_EEPROM)
			{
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
				// The amount comes first in the reply and the rate second, so the pop order must
				// match.
				Integer buffer = packetAnalyzer.popEEPROMBuffer_Integer(2);
				Integer datalogRateBuffer = packetAnalyzer.popEEPROMBuffer_Integer(2);
				// If either value is missing, the step stays at -1 and the header is requested
				// again.
				if (datalogRateBuffer == null || buffer == null) return;

				// A negative decoded rate is stored as 0 by setDataLogRate.
				setDataLogRate(datalogRateBuffer);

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
					// There is only one memory, so after 782 blocks the index reaches
					// EEPROM_AMOUNT and the receive stops.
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
