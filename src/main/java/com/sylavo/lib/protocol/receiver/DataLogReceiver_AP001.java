/*
 * Downloads a data log using a 16-byte header and then fixed 64-byte blocks. The header is read
 * from EEPROM 0 at 0x630 and holds rate and count pairs. Data blocks are then read from EEPROM 3
 * starting at 0x8000. getProtocolCMD builds each read from mEEPROMStep and processEEPROMBuffer
 * advances it after each reply. The overridden popReadingFromBuffer skips 3 bytes after each
 * reading and stops at the expected count.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;

public class DataLogReceiver_AP001 extends DataLogReceiver {

    private static final int START_ADDRESS_EEPROM = 0x8000;

    private static final int EEPROM_BUFFER_LENGTH = 128;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;
    /**
     * The last block is as long as the others, so 500 steps read 500*64 = 32000 bytes from 0x8000.
     */
    private static final byte LAST_LENGTH_LAST_COMMAND = 64;

    private static final int MAX_STEPS_ONE_EEPROM = 500;

    public DataLogReceiver_AP001(APPAProtocol protocol) {
        super(protocol, 1);
    }

    @Override
    public void prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode mode) {
        super.prepareReceiveEEPROM(mode);
        // start from the first EEPROM, reading the header first
        this.mEEPROMIndex = 0;
        this.mEEPROMStep = -1;
        mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
    }

    @Override
    public byte[] getProtocolCMD() {
        // 取 log 間隔與資料筆數
        if (mEEPROMStep == -1) {
            // The header is always read from EEPROM 0, whatever index was used before.
            mEEPROMIndex = 0;
            mEEPROMAddress = 0x630;
            mReceivingLength = 16;

            // tell protocol we want to receive EEPROM (0~3)
            return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
        } else if (!isTransmissionCompleted()) {
            if (mEEPROMStep < MAX_STEPS_ONE_EEPROM) {
                mEEPROMAddress = START_ADDRESS_EEPROM + mEEPROMStep * MAX_LENGTH_ONE_COMMAND;
                mReceivingLength = (mEEPROMStep != MAX_STEPS_ONE_EEPROM - 1) ? MAX_LENGTH_ONE_COMMAND : LAST_LENGTH_LAST_COMMAND;

                this.startReceiveEEPROM();
                // tell protocol we want to receive EEPROM (0~3)
                return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
            } else {
                // end of EEPROM
                stopReceiveEEPROM();
            }
        }
        return null;
    }

    @Override
    public void processEEPROMBuffer() {
        EEPROMPacketAnalyzer analyzer = (EEPROMPacketAnalyzer) mProtocol.getPacketAnalyzer();
        if (analyzer != null) {
            // 取 log 間隔與資料筆數
            if (mEEPROMStep == -1) {
                Integer logRate = null;
                Integer totalAmount = null;

                // The 16 bytes are four pairs of 2-byte rate and count. Each valid pair overwrites
                // the last, so the last valid pair wins; if none is valid, the earlier values
                // stay.
                for (int i = 0; i < 4; i++) {
                    logRate = analyzer.popEEPROMBuffer_Integer(2);
                    totalAmount = analyzer.popEEPROMBuffer_Integer(2);

                    if (logRate != null && totalAmount != null && logRate != -1 && totalAmount != -1) {
                        setDataLogRate(logRate);
                        setReadingAmount(totalAmount);
                    }
                }

                mEEPROMStep = 0;
                // Data blocks come from EEPROM index 3, which stays set for every later step.
                mEEPROMIndex = 3;

                return;
            }

            popReadingFromBuffer(analyzer);
            if (isTransmissionCompleted()) {
                stopReceiveEEPROM();
                return;
            }
            mEEPROMStep++;
            // Only one EEPROM is read, so the receive stops after 500 blocks.
            if (mEEPROMStep == MAX_STEPS_ONE_EEPROM) {
                mEEPROMStep = 0;
                stopReceiveEEPROM();
            }
        }
    }

    @Override
    public void popReadingFromBuffer(EEPROMPacketAnalyzer analyzer) {
        // Pops readings until the reply runs out or mReadingCount reaches mReadingAmount, so the
        // list holds only this reply's readings.
        mReadingList.clear();
        while (true) {
            ReadingInfo readingSet = analyzer.popEEPROMBuffer();
            // A reading popped after the count is reached is dropped without being added.
            if (readingSet == null || mReadingCount == mReadingAmount) {
                // no data
                break;
            }

            // skip the 3 bytes following each reading
            analyzer.popEEPROMBuffer(3);

            mReadingList.add(readingSet);
            mReadingCount++;
        }
    }

}
