/*
 * Base for auto-save readers whose reading amount is found through a pointer, in three phases
 * driven by mEEPROMStep. At step -2 a 2-byte pointer is read from memory 0 at the subclass's
 * pointer address, and its absolute value plus 2 becomes the address of the amount. At step -1
 * that 2-byte amount is read. From step 0 onward, 64-byte blocks are read from each memory's start
 * address, one memory after another, up to the subclass's per-memory step count. getProtocolCMD
 * and processEEPROMBuffer must alternate, because each phase's reply sets the address or amount
 * that the next command uses.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;

/**
 * Đọc các loại bộ nhớ khác nhau dành cho Auto Save<br>
 */
public abstract class AutoSaveReceiver_AP0112 extends AutoSaveReceiver
{

	public AutoSaveReceiver_AP0112(APPAProtocol protocol, int recordingType)
	{
		super(protocol, recordingType);
	}

	private static final byte EEPROM_AMOUNT = 2;

	private static final byte MAX_LENGTH_ONE_COMMAND = 64;

	private static final int EEPROM_BUFFER_LENGTH = 128;

	public static final int READING_FORMAT_LENGTH = 6;

	/**
	 * Counts records since the last 4-byte skip. It is reset only in prepareReceiveEEPROM, so
	 * groups of ten span block boundaries.
	 */
	protected int mReadingStep;


	@Override
	public void prepareReceiveEEPROM(enumReceivingMode mode)
	{
		super.prepareReceiveEEPROM(mode);
		mEEPROMStep = -2;
		mReadingStep = 0;
		// Starting at the subclass's first data memory lets a subclass skip memory 0 when that
		// memory has zero steps.
		mEEPROMIndex = getFirstDataEEPROMIndex();
		mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
	}

	@Override
	public byte[] getProtocolCMD()
	{
		// Step -2 reads the pointer to the amount, step -1 reads the amount itself
		if (mEEPROMStep == -2)
		{
			mEEPROMAddress = getAmountPointerAddress();
			mReceivingLength = 2;
			// Both the pointer and the amount are always read from memory 0, independent of
			// mEEPROMIndex.
			return APPAProtocol.createEEPROMCMD((byte)0, mEEPROMAddress, mReceivingLength);
		}
		else if (mEEPROMStep == -1)
		{
			// mEEPROMAddress here is the pointer value plus 2, set by processEEPROMBuffer at step
			// -2.
			mReceivingLength = 2;
			return APPAProtocol.createEEPROMCMD((byte)0, mEEPROMAddress, mReceivingLength);
		}
		else
		if (isTransmissionCompleted() == false)
		{
			// A memory whose max step is 0 fails this test at once, so reading stops instead of
			// reading from it.
			if (mEEPROMIndex < EEPROM_AMOUNT && mEEPROMStep < getEEPROMMaxStep(mEEPROMIndex))
			{
				// Example: step 3 reads from the memory's start address + 192.
				mEEPROMAddress = (mEEPROMStep * MAX_LENGTH_ONE_COMMAND) + getFirstDataAddress(mEEPROMIndex);
				mReceivingLength = MAX_LENGTH_ONE_COMMAND;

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
			if (mEEPROMStep == -2)
			{
				Integer rawBuffer = packetAnalyzer.popEEPROMBuffer_Integer(2);
				if (rawBuffer == null) return;
				// A negative decoded value is made positive, so a pointer of -100 or 100 both lead
				// to the amount being read at address 102.
				Integer buffer = Math.abs(rawBuffer);

				mEEPROMAddress = buffer + 2;

				mEEPROMStep = -1;
			}
			else if (mEEPROMStep == -1)
			{
				Integer rawBuffer = packetAnalyzer.popEEPROMBuffer_Integer(2);
				if (rawBuffer == null) return;
				Integer buffer = Math.abs(rawBuffer);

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
					if (mEEPROMStep == getEEPROMMaxStep(mEEPROMIndex))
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

	/**
	 * Decides when a parsed record counts toward mReadingAmount: each record in some subclasses,
	 * and every third record in others.
	 */
	abstract void increaseReadingCountIfCondition();

	abstract int getAmountPointerAddress();

	abstract byte getFirstDataEEPROMIndex();

	abstract int getFirstDataAddress(int index);

	/**
	 * Gives the number of 64-byte blocks to read from a memory index; 0 means nothing is read
	 * there.
	 */
	abstract int getEEPROMMaxStep(int index);

	@Override
	public void popReadingFromBuffer(EEPROMPacketAnalyzer packetAnalyzer)
	{
		ReadingInfo readingInfo;
		// The list holds only the readings parsed from the current reply.
		mReadingList.clear();
		while (true)
		{
			readingInfo = packetAnalyzer.popEEPROMBuffer_AP0112(mRecordingType);
			if (readingInfo == null) break; //break while(true)
			// Once the count reaches the amount, parsing stops and any bytes still in the buffer
			// are ignored.
			if (mReadingCount != mReadingAmount)
			{
				mReadingStep++;
				// Skip the 4 trailing bytes after every 10 readings
				if (mReadingStep >= 10)
				{
					// Example: records 1 to 9 pass untouched; when the 10th record has been popped
					// the counter reaches 10, the next 4 bytes are dropped, and the counter
					// returns to 0.
					packetAnalyzer.popEEPROMBuffer(4);
					mReadingStep = 0;
				}

				mReadingList.add(readingInfo);

				// In subclasses that count every third record, mReadingCount grows slower than the
				// list.
				increaseReadingCountIfCondition();
			}
			else break; //Break while(true)
		};
	}
}
