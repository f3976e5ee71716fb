package com.sylavo.app.appaconnect;

import java.util.Date;

/**
 * One row of the recording table of SQLiteDAO.
 */
public class RecordingInfo {
    public long mRecordingID;
    public String mRecordingName;
    public int mRecordingType;
    /**
     * Seconds between two readings recorded by the app; 0 for downloaded recordings.
     */
    public int mRefreshRate;
    public Date mRecordingDate;
    /**
     * Seconds between two readings of a downloaded data log (its log rate).
     */
    public int mTimeOffset;
}
