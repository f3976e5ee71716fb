package com.sylavo.app.appaconnect.file;

import android.content.Context;
import android.text.TextUtils;

import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;

/**
 * One reading on each row: index, function, reading, unit. The subclasses change the columns
 * through getTitle and getRow, and the readings of a row through mReadingsPerRow.
 */
public class MemoryCSVFileFormatter extends CSVFileFormatter {

    /**
     * Null when the recording has no reading, so not even a title is written.
     */
    protected ArrayList<ReadingInfo> mReadingArray;
    /**
     * -1 while the title row is pending, then the index of the next reading.
     */
    protected int mDataIndex = -1;
    protected int mReadingsPerRow = 1;

    public MemoryCSVFileFormatter(Context context, SQLiteDAO sqliteDAO, RecordingInfo recordingInfo) {
        super(context, sqliteDAO, recordingInfo);
        mReadingArray = mSQLiteDAO.getRecordingReadings(mRecordingInfo.mRecordingID);
        if (mReadingArray != null && mReadingArray.isEmpty()) {
            mReadingArray = null;
        }
    }

    @Override
    public boolean hasNextContent() {
        // Readings left over that do not fill a row are dropped.
        return mReadingArray != null
                && (mDataIndex == -1 || mDataIndex + mReadingsPerRow <= mReadingArray.size());
    }

    @Override
    public String getNextContent() {
        if (mDataIndex == -1) {
            mDataIndex = 0;
            return toCSVLine(getTitle());
        }
        int first = mDataIndex;
        mDataIndex += mReadingsPerRow;
        // mDataIndex has moved past the row, so this is the 1-based row number.
        return toCSVLine(getRow(mDataIndex / mReadingsPerRow, first));
    }

    protected String[] getTitle() {
        return new String[] {getString(R.string.index), getString(R.string.function),
                getString(R.string.reading), getString(R.string.unit)};
    }

    protected String[] getRow(int rowNumber, int first) {
        ReadingInfo reading = mReadingArray.get(first);
        return new String[] {String.valueOf(rowNumber), reading.getFunctionString(mDesiredLocaleContext),
                reading.getReadingString(mDesiredLocaleContext), reading.getUnitString(mDesiredLocaleContext)};
    }

    protected String getString(int resID) {
        return mDesiredLocaleContext.getString(resID);
    }

    /**
     * Quotes every column and joins them with the separator, as the other formatters do.
     */
    private String toCSVLine(String[] columns) {
        return "\"" + TextUtils.join("\"" + mCSVSeparator + "\"", columns) + "\"";
    }
}
