package com.sylavo.app.appaconnect.file;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;

/**
 * Gives the lines of one recording's CSV file: the title first, then the rows.
 */
public abstract class CSVFileFormatter {

    protected final Context mDesiredLocaleContext;
    protected final SQLiteDAO mSQLiteDAO;
    protected final RecordingInfo mRecordingInfo;
    /**
     * The separator chosen in the settings.
     */
    protected final String mCSVSeparator;

    public CSVFileFormatter(Context context, SQLiteDAO sqliteDAO, RecordingInfo recordingInfo) {
        mDesiredLocaleContext = context;
        mSQLiteDAO = sqliteDAO;
        mRecordingInfo = recordingInfo;
        mCSVSeparator = PreferenceManager.getDefaultSharedPreferences(context).getString("csv_separator", ",");
    }

    public abstract boolean hasNextContent();

    public abstract String getNextContent();
}
