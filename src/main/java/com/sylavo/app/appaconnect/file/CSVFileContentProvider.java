/*
 * Builds the CSV export for one stored recording. getFileName derives the file name from the
 * recording's name and date. CreateFile picks a formatter from the recording type code and then
 * hands off to the superclass, while hasNextContent and getNextContent forward to that formatter.
 * The formatter is set only inside CreateFile, so both content methods rely on CreateFile having
 * run first with a known type.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;

import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.app.appaconnect.SystemReference;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CSVFileContentProvider extends FileContentProvider {
	
	private static final String CSV_FILE_NAME_FORMAT = "%s_%s.csv";
	
	/**
	 * Reused by every getFileName call; it only carries the recording date through to the
	 * formatter.
	 */
	private final Calendar recordCalendar = Calendar.getInstance();
	private CSVFileFormatter fileFormatter = null;
	private final Context mContext;
	
	public CSVFileContentProvider(SQLiteDAO sqliteDAO, long recordingID, Context context) {
		super(sqliteDAO, recordingID);
		mContext = context;
	}

	@Override
	public String getFileName() {
		recordCalendar.setTime(mRecordingInfo.mRecordingDate);
		// Uses the app's fixed date locale rather than the device default, so the digits and
		// separators in the name do not vary with device settings.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", SystemReference.SQLITE_DATE_LOCALE);
		final String recordingDateString = dateFormat.format(recordCalendar.getTime());
		// Each of \ / : * ? " < > | becomes an underscore because these characters are not allowed
		// in file names on common file systems; a name "Run:1" gives
		// "Run_1_<yyyy_MM_dd_HH_mm_ss>.csv".
		final String recordingNameString = mRecordingInfo.mRecordingName.replaceAll("[\\\\/:*?\"<>|]", "_");
		return String.format(CSV_FILE_NAME_FORMAT, recordingNameString, recordingDateString);
	}
	
	@Override
	public boolean CreateFile(File file) throws IOException {
		// Pick the formatter matching the recording type code
		switch(mRecordingInfo.mRecordingType) {
		case 0:
			fileFormatter = new RecordByAppCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
			break;
		case 1:
			fileFormatter = new DataLogCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
			break;
		case 2:
			fileFormatter = new MemoryCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
			break;
		case 3:
		case 4:
		case 5:
		case 10:
		case 11:
			fileFormatter = new Memory3SetsCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);			
			break;
		case 6:
			fileFormatter = new AP6001CSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
			break;
		case 7:
			fileFormatter = new AP6001OutputCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
			break;
		case 8:
			fileFormatter = new Memory2SetsCSVFileFormatter(mContext, mSQLiteDAO, mRecordingInfo);
			break;
		// Unknown codes such as 9, or anything above 11, return false before the superclass runs
		// and leave fileFormatter unset.
		default:
            return false;
		}
		// Reached only once a formatter has been assigned, which the two content methods below
		// read.
		return super.CreateFile(file);
	}

	@Override
	protected boolean hasNextContent() {
		// fileFormatter is null until CreateFile has matched a known recording type.
		return fileFormatter.hasNextContent();
	}

	@Override
	protected String getNextContent() {
		return fileFormatter.getNextContent();
	}
}
