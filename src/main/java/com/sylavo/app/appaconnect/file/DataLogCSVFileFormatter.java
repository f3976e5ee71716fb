package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;

import java.util.Locale;

/**
 * A data log downloaded from the meter. Its time offset is the log rate in seconds, and the time
 * column is the time elapsed since the first reading.
 */
public class DataLogCSVFileFormatter extends RecordByAppCSVFileFormatter {

    public DataLogCSVFileFormatter(Context context, SQLiteDAO sqliteDAO, RecordingInfo recordingInfo) {
        super(context, sqliteDAO, recordingInfo);
    }

    @Override
    protected String getTime(int rowNumber) {
        long seconds = (rowNumber - 1) * (long) mRecordingInfo.mTimeOffset;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
