package com.sylavo.lib.protocol.receiver;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.lib.protocol.packetanalyzer.EEPROMPacketAnalyzer;

import java.util.ArrayList;

/**
 * A receiver that downloads readings: subclasses read a header first (negative steps) that gives
 * the amount, then the readings from step 0 on.
 */
public abstract class ReadingReceiver extends EEPROMReceiver {
    /** Negative while the header is read; 0 and up once the amount is known. */
    protected int mEEPROMStep = -1;
    protected int mRecordingType;
    protected int mReadingAmount = 0;
    protected int mReadingCount = 0;
    /** The readings of the last reply only. */
    protected final ArrayList<ReadingInfo> mReadingList = new ArrayList<>();
    /** Set when the receiver stops after it started receiving, i.e. at the end of its memory. */
    private boolean mStopped = false;

    public ReadingReceiver(APPAProtocol protocol, int recordingType) {
        super(protocol);
        mRecordingType = recordingType;
    }

    @Override
    public void prepareReceiveEEPROM(enumReceivingMode mode) {
        super.prepareReceiveEEPROM(mode);
        mEEPROMStep = -1;
        mReadingAmount = 0;
        mReadingCount = 0;
        mReadingList.clear();
        mStopped = false;
    }

    @Override
    public void stopReceiveEEPROM() {
        if (isReceiving()) mStopped = true;
        super.stopReceiveEEPROM();
    }

    public int getReadingAmount() { return mReadingAmount; }
    public void setReadingAmount(int amount) { mReadingAmount = amount; }
    public int getReadingCount() { return mReadingCount; }
    public int getRecordingType() { return mRecordingType; }
    public ArrayList<ReadingInfo> getReadings() { return mReadingList; }

    /** True once the header is read and the amount known. */
    public boolean isLogDownloadStarted() {
        return mEEPROMStep >= 0;
    }

    /**
     * Info mode: the amount is known. Log mode: every reading arrived, or the receiver stopped at
     * the end of its memory.
     */
    public boolean isTransmissionCompleted() {
        if (isInfoDownloadMode()) return isLogDownloadStarted();
        return mStopped || (isLogDownloadStarted() && mReadingCount >= mReadingAmount);
    }

    /** Takes 5-byte records from the buffer until none is left or the amount is reached. */
    public void popReadingFromBuffer(EEPROMPacketAnalyzer analyzer) {
        mReadingList.clear();
        while (mReadingCount < mReadingAmount) {
            ReadingInfo reading = analyzer.popEEPROMBuffer();
            if (reading == null) break;
            mReadingList.add(reading);
            mReadingCount++;
        }
    }
}
