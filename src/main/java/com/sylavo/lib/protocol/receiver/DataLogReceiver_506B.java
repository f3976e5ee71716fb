/*
 * Downloads a data log from four EEPROMs through a step-driven state machine. getProtocolCMD
 * builds the next read command from mEEPROMIndex, mEEPROMStep and the base class counters, and
 * processEEPROMBuffer consumes the matching reply and advances the step, so the two calls must
 * alternate after prepareReceiveEEPROM. Two header steps read the log rate and then the reading
 * count as 2-byte words. Data steps then read consecutive blocks from 0x1000 until every expected
 * reading has been received or the last EEPROM ends.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;

public class DataLogReceiver_506B extends DataLogReceiver {

    private static final int START_ADDRESS_EEPROM = 0x1000;
    private static final byte EEPROM_AMOUNT = 4;

    private static final int EEPROM_BUFFER_LENGTH = 128;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;
    private static final byte LAST_LENGTH_LAST_COMMAND = 16;

    /**
     * Steps per EEPROM: 781 blocks of 64 bytes plus a final 16-byte block, so one EEPROM is read
     * as 781*64+16 = 50000 bytes starting at 0x1000.
     */
    private static final int MAX_STEPS_ONE_EEPROM = 782;

    public DataLogReceiver_506B(APPAProtocol protocol) {
        super(protocol, 1);
    }

    @Override
    public void prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode mode) {
        super.prepareReceiveEEPROM(mode);
        // start from the first EEPROM, reading the header first
        this.mEEPROMIndex = 0;
        // Step -2 reads the log rate and step -1 the reading count; steps from 0 upward are data
        // blocks.
        this.mEEPROMStep = -2;
        mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
    }

    @Override
    public byte[] getProtocolCMD() {
        // 取 log 間隔
        if (mEEPROMStep == -2) {
            mEEPROMAddress = 10;
            mReceivingLength = 2;

            // tell protocol we want to receive EEPROM (0~3)
            return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
        }
        // 取資料筆數
        else if (mEEPROMStep == -1) {
            mEEPROMAddress = 12;
            mReceivingLength = 2;

            // tell protocol we want to receive EEPROM (0~3)
            return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
        } else if (!isTransmissionCompleted()) {
            // Once the index or the step is past its range, the receive stops and null is returned
            // instead of a command.
            if (mEEPROMIndex < EEPROM_AMOUNT && mEEPROMStep < MAX_STEPS_ONE_EEPROM) {
                // Example: step 3 reads from 0x1000 + 3*64 = 0x10C0.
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
            // 取 log 間隔
            if (mEEPROMStep == -2) {
                setDataLogRate(analyzer.popEEPROMBuffer_uint16_Reverse());
                // A rate outside 0..1000 keeps the step at -2, so the next getProtocolCMD sends
                // the same header read again.
                if (getDataLogRate() > 1000 || getDataLogRate() < 0) {
                    mEEPROMStep = -2;
                } else {
                    mEEPROMStep = -1;
                }
                return;
            }
            // 取資料筆數
            else if (mEEPROMStep == -1) {
                setReadingAmount(analyzer.popEEPROMBuffer_uint16_Reverse());
                // A count outside 0..40000 keeps the step at -1, so the count is read again.
                if (getReadingAmount() > 40000 || getReadingAmount() < 0) {
                    mEEPROMStep = -1;
                } else {
                    mEEPROMStep = 0;
                }
                return;
            }

            popReadingFromBuffer(analyzer);
            if (isTransmissionCompleted()) {
                stopReceiveEEPROM();
                return;
            }
            mEEPROMStep++;
            // After step 781 the step wraps to 0 on the next EEPROM; once the fourth EEPROM is
            // done the receive stops.
            if (mEEPROMStep == MAX_STEPS_ONE_EEPROM) {
                mEEPROMIndex++;
                mEEPROMStep = 0;
                if (mEEPROMIndex == EEPROM_AMOUNT) {
                    // end of EEPROM
                    stopReceiveEEPROM();
                }
            }
        }
    }


}
