/*
 * Downloads a data log from four EEPROMs like the 506B receiver, but with three header steps
 * instead of two. Step -3 reads the log rate, step -2 reads a 2-byte pointer at 0xEF7A, and step
 * -1 reads 8 bytes at the address that pointer gives, taking the reading count from the last 4
 * bytes. getProtocolCMD and processEEPROMBuffer alternate, sharing mEEPROMStep and mEEPROMAddress,
 * and the address decoded in one reply is used by the next command. Data steps read 64-byte blocks
 * from 0x1000, with a 16-byte last block per EEPROM, until the expected count is reached.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;

public class DataLogReceiver_506B_V600 extends DataLogReceiver {

    private static final int START_ADDRESS_EEPROM = 0x1000;
    private static final byte EEPROM_AMOUNT = 4;

    private static final int EEPROM_BUFFER_LENGTH = 128;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;
    private static final byte LAST_LENGTH_LAST_COMMAND = 16;

    private static final int MAX_STEPS_ONE_EEPROM = 782;

    public DataLogReceiver_506B_V600(APPAProtocol protocol) {
        super(protocol, 1);
    }

    @Override
    public void prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode mode) {
        super.prepareReceiveEEPROM(mode);
        // start from the first EEPROM, reading the header first
        this.mEEPROMIndex = 0;
        // Step -3 is the log rate, -2 the pointer word, -1 the reading count; data blocks start at
        // step 0.
        this.mEEPROMStep = -3;
        mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
    }

    @Override
    public byte[] getProtocolCMD() {
        // 取 log 間隔
        if (mEEPROMStep == -3) {
            mEEPROMAddress = 0x000A;
            mReceivingLength = 2;

            // tell protocol we want to receive EEPROM (0~3)
            return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
        }
        // 取最後一筆資料位置
        else if (mEEPROMStep == -2) {
            // The two bytes read here hold an address that processEEPROMBuffer stores in
            // mEEPROMAddress for step -1.
            mEEPROMAddress = 0xEF7A;
            mReceivingLength = 0x02;

            // tell protocol we want to receive EEPROM (0~3)
            return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
        }
        // 取資料筆數
        else if (mEEPROMStep == -1) {
            // mEEPROMAddress is deliberately not set here: the read uses the address decoded from
            // the reply to step -2.
            mReceivingLength = 0x08;

            // tell protocol we want to receive EEPROM (0~3)
            return APPAProtocol.createEEPROMCMD(mEEPROMIndex, mEEPROMAddress, mReceivingLength);
        } else if (!isTransmissionCompleted()) {
            if (mEEPROMIndex < EEPROM_AMOUNT && mEEPROMStep < MAX_STEPS_ONE_EEPROM) {
                mEEPROMAddress = START_ADDRESS_EEPROM + mEEPROMStep * MAX_LENGTH_ONE_COMMAND;
                // Only step 781 reads 16 bytes, ending each EEPROM at 781*64+16 = 50000 bytes.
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
            if (mEEPROMStep == -3) {
                setDataLogRate(analyzer.popEEPROMBuffer_uint16_Reverse());
                if (getDataLogRate() > 1000 || getDataLogRate() < 0) {
                    // A rate outside 0..1000 keeps step -3, so the rate is requested again.
                    mEEPROMStep = -3;
                } else {
                    mEEPROMStep = -2;
                }
                return;
            }
            // 取最後一筆資料位置
            else if (mEEPROMStep == -2) {
                // Overwrites the address with the decoded pointer, which step -1 then reads from.
                mEEPROMAddress = analyzer.popEEPROMBuffer_Integer(2);
                mEEPROMStep = -1;
                return;
            }
            // 取資料筆數
            else if (mEEPROMStep == -1) {
                // The first 4 of the 8 bytes are discarded; the next 4 give the reading count.
                analyzer.popEEPROMBuffer_Integer(4);
                setReadingAmount(analyzer.popEEPROMBuffer_Integer(4));
                if (getReadingAmount() > 40000 || getReadingAmount() < 0) {
                    // An out-of-range count returns to step -2, so the pointer is read again
                    // before the count is retried.
                    mEEPROMStep = -2;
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
            // After step 781 the step wraps to 0 on the next EEPROM; after the fourth EEPROM the
            // receive stops.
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
