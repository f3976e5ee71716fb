/*
 * Turns the stored AP6001 readings into CSV rows of one reading each, with the row counting and
 * timestamps of RecordByAppCSVFileFormatter but no function column.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Output voltage that the app recorded from an AP6001: index, time, voltage, unit.
 */
public class AP6001CSVFileFormatter extends RecordByAppCSVFileFormatter {

    public AP6001CSVFileFormatter(Context context, SQLiteDAO sqliteDAO, RecordingInfo recordingInfo) {
        super(context, sqliteDAO, recordingInfo);
    }

    @Override
    protected String[] getTitle() {
        return new String[] {getString(R.string.index), getString(R.string.csv_time),
                getString(R.string.voltage), getString(R.string.unit)};
    }

    @Override
    protected String[] getRow(int rowNumber, int first) {
        // mReadingsPerRow stays 1, so first is rowNumber - 1: row 3 uses the reading at index 2,
        // and its time is three refresh rates after the recording date.
        ReadingInfo voltage = mReadingArray.get(first);
        return new String[] {String.valueOf(rowNumber), getTime(rowNumber),
                voltage.getReadingString(mDesiredLocaleContext), voltage.getUnitString(mDesiredLocaleContext)};
    }
}
