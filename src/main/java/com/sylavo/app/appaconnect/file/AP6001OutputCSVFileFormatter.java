/*
 * Pairs consecutive stored readings, voltage at each even index and current at the odd index after
 * it, into one CSV row with one timestamp per pair.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Smart output of an AP6001, recorded by the app as voltage then current:
 * index, time, voltage, unit, current, unit.
 */
public class AP6001OutputCSVFileFormatter extends RecordByAppCSVFileFormatter {

    public AP6001OutputCSVFileFormatter(Context context, SQLiteDAO sqliteDAO, RecordingInfo recordingInfo) {
        super(context, sqliteDAO, recordingInfo);
        // With two readings per row, MemoryCSVFileFormatter moves mDataIndex by 2 and divides by 2
        // for the row number, so readings 0 and 1 form row 1 and readings 2 and 3 form row 2; with
        // five readings the fifth is left out.
        mReadingsPerRow = 2;
    }

    @Override
    protected String[] getTitle() {
        return new String[] {getString(R.string.index), getString(R.string.csv_time),
                getString(R.string.voltage), getString(R.string.unit),
                getString(R.string.csv_current), getString(R.string.unit)};
    }

    @Override
    protected String[] getRow(int rowNumber, int first) {
        ReadingInfo voltage = mReadingArray.get(first);
        ReadingInfo current = mReadingArray.get(first + 1);
        return new String[] {String.valueOf(rowNumber), getTime(rowNumber),
                voltage.getReadingString(mDesiredLocaleContext), voltage.getUnitString(mDesiredLocaleContext),
                current.getReadingString(mDesiredLocaleContext), current.getUnitString(mDesiredLocaleContext)};
    }
}
