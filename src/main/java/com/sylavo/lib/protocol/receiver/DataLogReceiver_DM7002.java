/*
 * Downloads logged readings by command and offset rather than by raw EEPROM address. Step -1
 * requests the log info for mRecordingType, whose reply gives the reading count and, when flagged,
 * the log rate. Later calls request blocks of up to 10 readings starting at mReadingCount, and
 * each reply header is checked against what was requested before its readings are popped.
 * getProtocolCMD and processEEPROMBuffer must alternate so that the request and the check use the
 * same mReadingCount.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;

public class DataLogReceiver_DM7002 extends DataLogReceiver {

    private static final int EEPROM_BUFFER_LENGTH = 128;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;

    public DataLogReceiver_DM7002(APPAProtocol protocol, int recordingType) {
        super(protocol, recordingType);
    }

    @Override
    public void prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode mode) {
        super.prepareReceiveEEPROM(mode);
        // read the log information first
        this.mEEPROMStep = -1;
        mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
    }

    @Override
    public byte[] getProtocolCMD() {
        // 取資料筆數與 log 間隔
        if (mEEPROMStep == -1) {
            return APPAProtocol.createReadLogInfoCMD((byte) mRecordingType);

        } else if (!isTransmissionCompleted()) {
            // 如果下面個數相等，count = 0 => finish
            final byte maxLength = 10;
            // Example: 23 readings with 20 received give count 3; when all are received count is 0
            // and the receive stops.
            final int count = (mReadingAmount < mReadingCount + maxLength) ? (mReadingAmount - mReadingCount) : maxLength;

            if (count > 0) {
                this.startReceiveEEPROM();
                // request the next block of readings
                return APPAProtocol.createReadLogDataCMD((byte) mRecordingType, mReadingCount, count);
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
        Integer datatype, index, itemCount;
        int count;

        if (analyzer != null) {
            // 取資料筆數與 log 間隔
            if (mEEPROMStep == -1) {
                // A leading byte of 1 means the log rate follows the count; any other value means
                // only the count is present.
                if (analyzer.popEEPROMBuffer_Integer(1) == 1) {
                    setReadingAmount(analyzer.popEEPROMBuffer_Integer(4));
                    setDataLogRate(analyzer.popEEPROMBuffer_Integer(4));
                } else {
                    setReadingAmount(analyzer.popEEPROMBuffer_Integer(4));
                }
                mEEPROMStep = 0;
            } else {
                datatype = analyzer.popEEPROMBuffer_Integer(1);
                index = analyzer.popEEPROMBuffer_Integer(4);
                itemCount = analyzer.popEEPROMBuffer_Integer(2);
                if (datatype == null || index == null || itemCount == null) return;

                // Same formula as the request, so the header is checked against the block size
                // that was asked for, provided mReadingCount is unchanged between request and
                // reply.
                count = (mReadingAmount < mReadingCount + 10) ? (mReadingAmount - mReadingCount) : 10;

                // check datatype and offset
                if (datatype != mRecordingType || index != mReadingCount || itemCount != count) {
                    // On a mismatch the list is cleared so no readings from the bad reply are
                    // kept.
                    mReadingList.clear();
                    stopReceiveEEPROM();
                    return;
                }

                popReadingFromBuffer(analyzer);
                if (isTransmissionCompleted()) {
                    stopReceiveEEPROM();
                }
            }
        }
    }
}
