/*
 * Turns a recording's stored readings into CSV lines in which each data row pairs two consecutive
 * readings. A row holds an index, the first reading's function, then the reading and unit of both
 * readings. The constructor loads the readings and treats an empty result as null. getNextContent
 * returns the title line first, which also builds the row template, and then one row per pair.
 * hasNextContent reports whether a full pair is still left.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;
import java.util.Locale;

public class Memory2SetsCSVFileFormatter extends CSVFileFormatter{
	/**
	 * Two-stage template: the first format puts the separator in each %s and turns each %%s into
	 * %s. With "," this gives six quoted %s fields joined by commas, ready for the actual values.
	 */
	private static final String CSV_MEMORY_COLUMN_TITLE = "\"%%s\""+ "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"";
	private static final String CSV_MEMORY_ROW_FORMAT = "\"%%d\""+ "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"";

	protected String mCSVColumnTitleFormat;
	protected String mCSVRowFormat;

	protected ArrayList<ReadingInfo> mReadingArray;
	/**
	 * -1 means the title is not out yet; after that this is the position of the next unread
	 * reading.
	 */
	protected int mDataIndex = -1;
	
	public Memory2SetsCSVFileFormatter(Context context,
			SQLiteDAO sqliteDAO, RecordingInfo recordingInfo) {
		super(context, sqliteDAO, recordingInfo);
		mReadingArray = mSQLiteDAO.getRecordingReadings(mRecordingInfo.mRecordingID);
		// An empty list is stored as null, so hasNextContent returns false and nothing is written,
		// not even a title.
		if(mReadingArray == null || mReadingArray.isEmpty()) {
			mReadingArray = null;
		}
	}
	
	@Override
	public boolean hasNextContent() {
		if(mReadingArray == null) {
			return false;
		}
		// Each row consumes two readings
		if(mDataIndex + 2 <= mReadingArray.size()) {
			return true;
		}
		// With 5 readings, the title and two rows leave the index at 4, and 4 + 2 > 5, so the
		// fifth reading is never written. At -1 a single reading still passes the check, so only
		// the title is emitted.
		return false;
	}
	
	@Override
	public String getNextContent() {
		// The index can equal the size only after every reading has been consumed, which needs an
		// even count.
		if(mDataIndex == mReadingArray.size()) {
			return null;
		}
		// The title must come before any row because getTitle is what fills in mCSVRowFormat.
		if(mDataIndex == -1) {
			mDataIndex++;
			return getTitle();
		}
		
		ReadingInfo reading1 = mReadingArray.get(mDataIndex++);
		ReadingInfo reading2 = mReadingArray.get(mDataIndex++);
		// The index has already moved past both readings, so halving it gives a 1-based row
		// number: readings 0 and 1 make row 1, and readings 2 and 3 make row 2.
		return String.format(Locale.getDefault(), mCSVRowFormat, mDataIndex/2,
				reading1.getFunctionString(mDesiredLocaleContext),
				reading1.getReadingString(mDesiredLocaleContext), reading1.getUnitString(mDesiredLocaleContext),
				reading2.getReadingString(mDesiredLocaleContext), reading2.getUnitString(mDesiredLocaleContext));
	}
	
	private String getTitle() {
		mCSVColumnTitleFormat = String.format(Locale.getDefault(), CSV_MEMORY_COLUMN_TITLE,
				mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
		mCSVRowFormat = String.format(Locale.getDefault(), CSV_MEMORY_ROW_FORMAT,
				mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
		return String.format(Locale.getDefault(), mCSVColumnTitleFormat,
				mDesiredLocaleContext.getString(R.string.index),
				mDesiredLocaleContext.getString(R.string.function),
				mDesiredLocaleContext.getString(R.string.reading), mDesiredLocaleContext.getString(R.string.unit),
				mDesiredLocaleContext.getString(R.string.reading), mDesiredLocaleContext.getString(R.string.unit));
	}
}
