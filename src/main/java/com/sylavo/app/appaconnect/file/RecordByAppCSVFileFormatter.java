/*
 * Adds a time column to the memory formatter. Each row's timestamp is worked out from the
 * recording's start date and refresh rate, not stored with each reading. The AP6001 formatters
 * reuse getTime for their own columns, and DataLogCSVFileFormatter replaces it with the elapsed
 * time.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.app.appaconnect.SystemReference;
import com.sylavo.lib.protocol.ReadingInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Readings the app took every refresh rate seconds: index, time, function, reading, unit.
 */
public class RecordByAppCSVFileFormatter extends MemoryCSVFileFormatter {

    public RecordByAppCSVFileFormatter(Context context, SQLiteDAO sqliteDAO, RecordingInfo recordingInfo) {
        super(context, sqliteDAO, recordingInfo);
    }

    @Override
    protected String[] getTitle() {
        return new String[] {getString(R.string.index), getString(R.string.csv_time), getString(R.string.function),
                getString(R.string.reading), getString(R.string.unit)};
    }

    @Override
    protected String[] getRow(int rowNumber, int first) {
        ReadingInfo reading = mReadingArray.get(first);
        return new String[] {String.valueOf(rowNumber), getTime(rowNumber), reading.getFunctionString(mDesiredLocaleContext),
                reading.getReadingString(mDesiredLocaleContext), reading.getUnitString(mDesiredLocaleContext)};
    }

    /**
     * The app takes its first reading one refresh rate after the recording date.
     */
    protected String getTime(int rowNumber) {
        // Row n is n refresh rates after the start: with a refresh rate of 2 s, row 1 is 2000 ms
        // after mRecordingDate and row 5 is 10000 ms after it.
        Date time = new Date(mRecordingInfo.mRecordingDate.getTime() + rowNumber * mRecordingInfo.mRefreshRate * 1000L);
        // The US locale keeps ASCII digits whatever language the CSV context uses; the time of day
        // is shown in the device's default time zone.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", SystemReference.SQLITE_DATE_LOCALE).format(time);
    }
}
