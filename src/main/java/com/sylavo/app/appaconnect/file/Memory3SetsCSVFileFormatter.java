/*
 * Turns a recording's stored readings into CSV lines in which each data row groups three
 * consecutive readings. A row holds an index, the first reading's function, then the reading and
 * unit of each of the three. The constructor loads the readings and treats an empty result as
 * null. getNextContent returns the title line first, which also builds the row template, and then
 * one row per triple. hasNextContent reports whether a full triple is still left.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;
import java.util.Locale;

public class Memory3SetsCSVFileFormatter extends CSVFileFormatter {
	/**
	 * The first format fills each %s with the separator and turns %%s into %s, giving eight quoted
	 * fields for the title.
	 */
	private static final String CSV_MEMORY_COLUMN_TITLE = "\"%%s\""+ "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"";
	private static final String CSV_MEMORY_ROW_FORMAT = "\"%%d\""+ "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"" + "%s" + "\"%%s\"";

	protected String mCSVColumnTitleFormat;
	protected String mCSVRowFormat;

	protected ArrayList<ReadingInfo> mReadingArray;
	/**
	 * -1 means the title is not out yet; after that this is the position of the next unread
	 * reading.
	 */
	protected int mDataIndex = -1;
	
	public Memory3SetsCSVFileFormatter(Context context,
			SQLiteDAO sqliteDAO, RecordingInfo recordingInfo) {
		super(context, sqliteDAO, recordingInfo);
		mReadingArray = mSQLiteDAO.getRecordingReadings(mRecordingInfo.mRecordingID);
		// An empty list is stored as null, so hasNextContent returns false and no title is
		// written.
		if(mReadingArray == null || mReadingArray.isEmpty()) {
			mReadingArray = null;
		}
	}
	
	@Override
	public boolean hasNextContent() {
		if(mReadingArray == null) {
			return false;
		}
		// With 7 readings, the title and two rows leave the index at 6, and 6 + 3 > 7, so the
		// seventh reading is skipped. At -1, one or two readings still let the title through.
		if(mDataIndex + 3 <= mReadingArray.size()) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getNextContent() {
		// The index reaches the size only after all readings have been consumed, which needs a
		// count divisible by three.
		if(mDataIndex == mReadingArray.size()) {
			return null;
		}
		// The title must come first because getTitle builds mCSVRowFormat.
		if(mDataIndex == -1) {
			mDataIndex++;
			return getTitle();
		}
		
		ReadingInfo reading1 = mReadingArray.get(mDataIndex++);
		ReadingInfo reading2 = mReadingArray.get(mDataIndex++);
		ReadingInfo reading3 = mReadingArray.get(mDataIndex++);
		// The index is already past all three readings, so dividing by three gives a 1-based row:
		// readings 3, 4 and 5 leave the index at 6, which makes row 2.
		return String.format(Locale.getDefault(), mCSVRowFormat, mDataIndex/3,
				reading1.getFunctionString(mDesiredLocaleContext),
				reading1.getReadingString(mDesiredLocaleContext), reading1.getUnitString(mDesiredLocaleContext),
				reading2.getReadingString(mDesiredLocaleContext), reading2.getUnitString(mDesiredLocaleContext),
				reading3.getReadingString(mDesiredLocaleContext), reading3.getUnitString(mDesiredLocaleContext));
	}
	
	private String getTitle() {
		// Both templates are rebuilt here from the separator held by the superclass.
		mCSVColumnTitleFormat = String.format(Locale.getDefault(), CSV_MEMORY_COLUMN_TITLE,
				mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
		mCSVRowFormat = String.format(Locale.getDefault(), CSV_MEMORY_ROW_FORMAT,
				mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
		return String.format(Locale.getDefault(), mCSVColumnTitleFormat,
				mDesiredLocaleContext.getString(R.string.index),
				mDesiredLocaleContext.getString(R.string.function),
				mDesiredLocaleContext.getString(R.string.reading), mDesiredLocaleContext.getString(R.string.unit),
				mDesiredLocaleContext.getString(R.string.reading), mDesiredLocaleContext.getString(R.string.unit),
				mDesiredLocaleContext.getString(R.string.reading), mDesiredLocaleContext.getString(R.string.unit));
	}
}
