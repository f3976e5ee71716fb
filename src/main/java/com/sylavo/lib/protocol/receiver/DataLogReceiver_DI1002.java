/*
 * Downloads logged records from a device that answers with structured replies instead of raw
 * EEPROM blocks, in one of three modes. LIST_INFO asks for info on each recording type in turn,
 * SINGLE_INFO asks for one type, and DOWNLOAD_DATA sends a start command, reads the type's info
 * and then requests blocks of records by offset. getProtocolCMD and processEEPROMBuffer alternate,
 * sharing the step, listIndex and the counters. setModuleType must be called before
 * prepareReceiveEEPROM, because that is where the starting step is chosen. Records are grouped by
 * displayCount, so several raw records make one reading.
 */
package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;

public class DataLogReceiver_DI1002 extends DataLogReceiver {

    private static final int EEPROM_BUFFER_LENGTH = 128;
    private static final byte MAX_LENGTH_ONE_COMMAND = 64;

    /**
     * Set once every list entry has been answered (LIST_INFO) or the single info reply arrives
     * (SINGLE_INFO).
     */
    public boolean isGetListInfoFinish = false;
    private int listIndex;

    private ModuleType moduleType = ModuleType.DOWNLOAD_DATA;
    /**
     * mReadingSetCount counts records in the current group; realAmount and realReadingCount count
     * raw records, and realReadingCount is also the offset of the next request.
     */
    private int mReadingSetCount = 0;
    private int realAmount = 0;
    private int realReadingCount = 0;
    /**
     * Number of raw records that form one reading, set from the recording type by setDisplayCount.
     */
    private int displayCount = 1;
    /**
     * LIST_INFO walks this array from the end, so type 8 is queried first and type 3 last.
     */
    private final int[] recordingTypes = {3, 12, 10, 13, 11, 5, 4, 9, 6, 7, 8};
    {
        listIndex = recordingTypes.length - 1;
    }

    public enum ModuleType {
        LIST_INFO,
        SINGLE_INFO,
        DOWNLOAD_DATA
    }

    public DataLogReceiver_DI1002(APPAProtocol protocol, int recordingType) {
        super(protocol, recordingType);
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    @Override
    public void prepareReceiveEEPROM(EEPROMReceiver.enumReceivingMode mode) {
        super.prepareReceiveEEPROM(mode);
        // A reused receiver starts its download and its list pass again from the beginning.
        mReadingSetCount = 0;
        realAmount = 0;
        realReadingCount = 0;
        listIndex = recordingTypes.length - 1;
        isGetListInfoFinish = false;

        // Info modes start at step -1; a download starts at -2 so the start command is sent first.
        switch (moduleType) {
            case LIST_INFO:
            case SINGLE_INFO:
                this.mEEPROMStep = -1;
                break;
            case DOWNLOAD_DATA:
                this.mEEPROMStep = -2;
                break;
        }
        mProtocol.createEEPROMBuffer(EEPROM_BUFFER_LENGTH);
    }

    @Override
    public byte[] getProtocolCMD() {
        switch (moduleType) {
            case LIST_INFO:
                // isGetListInfoFinish is set once listIndex drops below 0. After that no further
                // commands are produced.
                if (listIndex >= 0 && !isGetListInfoFinish) {
                    mRecordingType = recordingTypes[listIndex];
                    return APPAProtocol.createReadLogInfoCMD((byte)mRecordingType);
                } else {
                    return null;
                }
            case SINGLE_INFO:
                // Uses mRecordingType from the constructor or from the last info reply.
                return APPAProtocol.createReadLogInfoCMD((byte)mRecordingType);

            case DOWNLOAD_DATA:
                // The reply to this start command lands in the else branch of processEEPROMBuffer,
                // which moves the step to -1.
                if (mEEPROMStep == -2) {
                    return APPAProtocol.createSendCMD();
                }
                // 取資料類型與筆數
                else if (mEEPROMStep == -1) {
                    return APPAProtocol.createReadLogInfoCMD((byte)mRecordingType);
                } else if (!isTransmissionCompleted()) {
                    int count = getCount(); // 0=> finish
                    if (count > 0) {
                        this.startReceiveEEPROM();
                        // request the next block of readings
                        return APPAProtocol.createReadLogDataCMD((byte)mRecordingType, realReadingCount, count);
                    } else {
                        // end of EEPROM
                        stopReceiveEEPROM();
                    }
                }
                return null;

            default:
                return null;
        }


    }

    /**
     * Block size for mRecordingType: 10 or 9 records, each a multiple of that type's displayCount,
     * so a full block holds whole groups.
     */
    private int getCount() {
        int count;
        switch (mRecordingType) {
            case 3:
            case 10:
            case 11:
            case 12:
            case 4:
            case 9:
                count = 10;
                break;
            case 13:
            case 5:
            case 6:
            case 7:
            case 8:
                count = 9;
                break;
            default:
                count = 10;
        }

        // 剩餘筆數不足一個區塊時，只取剩餘的筆數
        if (realAmount < realReadingCount + count) {
            return realAmount - realReadingCount;
        } else {
            return count;
        }
    }

    @Override
    public void processEEPROMBuffer() {
        EEPROMPacketAnalyzer analyzer;
        Integer totalAmount;
        int count;
        Integer itemCount;
        Integer datatype, index;

        switch (moduleType) {
            case LIST_INFO:
                analyzer = (EEPROMPacketAnalyzer) mProtocol.getPacketAnalyzer();
                // 資料的 Type、個數
                int type = analyzer.popEEPROMBuffer_Integer(1);
                setDisplayCount(type);

                // listIndex is decremented here, on the response, not when the command is built.
                if (--listIndex < 0) {
                    isGetListInfoFinish = true;
                }

                mRecordingType = type;
                totalAmount = analyzer.popEEPROMBuffer_Integer(4);
                if (totalAmount == null) return;
                // Rounds up to whole readings: a total of 7 with displayCount 3 gives (7+2)/3 = 3.
                setReadingAmount((totalAmount + (displayCount - 1)) / displayCount);
                break;
            case SINGLE_INFO:
                analyzer = (EEPROMPacketAnalyzer) mProtocol.getPacketAnalyzer();
                // 資料的 Type、個數
                int recordingType = analyzer.popEEPROMBuffer_Integer(1);
                setDisplayCount(recordingType);
                isGetListInfoFinish = true;

                mRecordingType = recordingType;
                totalAmount = analyzer.popEEPROMBuffer_Integer(4);
                if (totalAmount == null) return;
                setReadingAmount((totalAmount + (displayCount - 1)) / displayCount);
                break;
            case DOWNLOAD_DATA:
                analyzer = (EEPROMPacketAnalyzer) mProtocol.getPacketAnalyzer();
                if (analyzer != null) {
                    // 取資料類型與筆數
                    if (mEEPROMStep == -1) {
                        setDisplayCount(analyzer.popEEPROMBuffer_Integer(1));

                        totalAmount = analyzer.popEEPROMBuffer_Integer(4);
                        if (totalAmount == null) return;
                        setReadingAmount((totalAmount + (displayCount - 1)) / displayCount);
                        // realAmount keeps the raw record total, which bounds the block requests.
                        realAmount = totalAmount;
                        mEEPROMStep = 0;
                    } else if (mEEPROMStep == 0) {
                        datatype = analyzer.popEEPROMBuffer_Integer(1);
                        index = analyzer.popEEPROMBuffer_Integer(4);
                        itemCount = analyzer.popEEPROMBuffer_Integer(2);
                        if (datatype == null || index == null || itemCount == null) return;

                        count = getDownloadCount(datatype);

                        // check datatype and offset
                        if (datatype != mRecordingType || index != realReadingCount || itemCount != count) {
                            stopReceiveEEPROM();
                            return;
                        }

                        popReadingFromBuffer(analyzer, datatype);
                        if (isTransmissionCompleted()) {
                            stopReceiveEEPROM();
                        }
                    } else {
                        // Reached only by the reply to the start command at step -2.
                        mEEPROMStep = -1;
                    }
                }
        }
    }

    /**
     * Same block size rule as getCount, but keyed by the type in the reply so the reply's item
     * count can be checked.
     */
    private int getDownloadCount(Integer datatype) {
        int count;
        switch (datatype) {
            case 3:
            case 10:
            case 11:
            case 12:
            case 4:
            case 9:
                count = 10;
                break;
            case 13:
            case 5:
            case 6:
            case 7:
            case 8:
                count = 9;
                break;
            default:
                count = 10;
        }

        // 剩餘筆數不足一個區塊時，只取剩餘的筆數
        if (realAmount < realReadingCount + count) {
            return realAmount - realReadingCount;
        } else {
            return count;
        }
    }

    /**
     * Adds each record to mReadingList and increments mReadingCount only after displayCount
     * records, so a reading counts once per full group.
     */
    private void popReadingFromBuffer(EEPROMPacketAnalyzer analyzer, int datatype) {
        mReadingList.clear();
        while (true) {
            ReadingInfo readingSet = analyzer.popEEPROMBuffer_DI1002(datatype);
            // The loop stops when the reply runs out or the expected number of readings is
            // reached.
            if (readingSet == null || mReadingCount == mReadingAmount) {
                // no data
                break;
            }

            mReadingList.add(readingSet);
            realReadingCount++;
            mReadingSetCount++;
            if (mReadingSetCount == displayCount) {
                mReadingCount++;
                mReadingSetCount = 0;
            }
        }
    }

    /**
     * Types not listed here leave displayCount unchanged from its previous value.
     */
    private void setDisplayCount(int type) {
        switch (type) {
            case 3:
                displayCount = 2;
                break;
            case 12:
            case 9:
            case 4:
            case 10:
            case 11:
                displayCount = 1;
                break;
            case 13:
            case 6:
            case 5:
            case 7:
            case 8:
                displayCount = 3;
                break;
        }
    }

}
