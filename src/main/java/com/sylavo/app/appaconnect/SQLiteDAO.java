/*
 * Stores the instruments met so far, the recordings and their readings in one SQLite database,
 * built from SCHEMA when the file is first created. Instruments are keyed by Bluetooth address and
 * are read and updated through it. Recordings get an ID from createNewRecording; readings are
 * attached to that ID one at a time or as a list in one transaction, and removeRecording deletes a
 * recording together with its readings. Dates are written and parsed as text with one pattern and
 * locale, so queryRecordings reads back what createNewRecording wrote. The owner must call close.
 */
package com.sylavo.app.appaconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylavo.lib.protocol.ReadingInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The instruments met so far and the recordings with their readings, in the app's database.
 */
public class SQLiteDAO extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dmm.db";
    /**
     * With version 1 and an empty onUpgrade, SCHEMA runs only when the database file is created.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * SQLite's own date format, written with SystemReference.SQLITE_DATE_LOCALE.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The schema. status: -1 unknown, 0 not supported, 1 supported. The readings of a recording
     * keep their order in reading._id, with what the formatters show of them (value, scale,
     * unit, function, reading type, over range).
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE instrument (bt_address TEXT PRIMARY KEY, name TEXT, model INTEGER NOT NULL,"
                    + " status INTEGER NOT NULL, bt_device_class TEXT NOT NULL)",
            "CREATE TABLE recording (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                    + " type INTEGER NOT NULL, refresh_rate INTEGER NOT NULL, date TEXT NOT NULL,"
                    + " time_offset INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE reading (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " recording_id INTEGER NOT NULL REFERENCES recording (_id), value INTEGER NOT NULL,"
                    + " scale INTEGER NOT NULL, unit INTEGER NOT NULL, function INTEGER NOT NULL,"
                    + " type INTEGER NOT NULL, ol INTEGER NOT NULL)",
            "CREATE INDEX reading_recording ON reading (recording_id, _id)",
    };

    /**
     * The order of these columns fixes the cursor indexes the readers use, e.g. index 2 is status.
     * The instrument name is stored but never read back.
     */
    private static final String[] INSTRUMENT_COLUMNS = {"bt_address", "model", "status", "bt_device_class"};
    private static final String[] RECORDING_COLUMNS = {"_id", "name", "type", "refresh_rate", "date", "time_offset"};
    private static final String[] READING_COLUMNS = {"value", "scale", "unit", "function", "type", "ol"};

    /**
     * One instrument row as getInstruments reads it, without the name.
     */
    public static class Instrument {
        public String mBTAddress;
        public int mModel;
        public int mStatus;
        public String mBTDeviceClass;
    }

    public SQLiteDAO(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            // Statements run in array order, so the reading table and its index come after the
            // recording table they refer to.
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* Instruments --------------------------------------------------------------------------------*/

    /**
     * Null when the address is not stored.
     */
    public Instrument[] getInstruments(String btAddress) {
        try (Cursor cursor = getReadableDatabase().query("instrument", INSTRUMENT_COLUMNS,
                "bt_address = ?", new String[] {btAddress}, null, null, null)) {
            // Null rather than an empty array marks an unknown address; createBTDeviceInfo tests
            // for null and then reads element 0.
            if (cursor.getCount() == 0) {
                return null;
            }
            // bt_address is the primary key, so at most one row comes back, and a non-null result
            // has length 1.
            Instrument[] instruments = new Instrument[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                instruments[i] = new Instrument();
                instruments[i].mBTAddress = cursor.getString(0);
                instruments[i].mModel = cursor.getInt(1);
                instruments[i].mStatus = cursor.getInt(2);
                instruments[i].mBTDeviceClass = cursor.getString(3);
            }
            return instruments;
        }
    }

    public void addInstrument(String btAddress, String name, int model, int status, String btDeviceClass) {
        ContentValues values = new ContentValues();
        values.put("bt_address", btAddress);
        values.put("name", name);
        values.put("model", model);
        values.put("status", status);
        values.put("bt_device_class", btDeviceClass);
        // A second insert for a stored address breaks the primary key: insert returns -1, which is
        // ignored here, and the stored row keeps its values. Changes to a stored instrument must
        // go through the update methods.
        getWritableDatabase().insert("instrument", null, values);
    }

    public void updateInstrumentStatus(String btAddress, int status) {
        updateInstrument(btAddress, "status", status);
    }

    public void updateInstrumentModelID(String btAddress, int model) {
        updateInstrument(btAddress, "model", model);
    }

    public void updateInstrumentBTDeviceClass(String btAddress, String btDeviceClass) {
        ContentValues values = new ContentValues();
        values.put("bt_device_class", btDeviceClass);
        updateInstrument(btAddress, values);
    }

    private void updateInstrument(String btAddress, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateInstrument(btAddress, values);
    }

    private void updateInstrument(String btAddress, ContentValues values) {
        // An address that is not stored matches no row, so nothing changes and no row is added.
        getWritableDatabase().update("instrument", values, "bt_address = ?", new String[] {btAddress});
    }

    /* Recordings ---------------------------------------------------------------------------------*/

    /**
     * The new recording's ID, or -1 when it could not be stored.
     */
    public long createNewRecording(String name, int type, int refreshRate, Date date) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        values.put("refresh_rate", refreshRate);
        // The date is written with the same pattern and locale that queryRecordings uses, so that
        // the text parses back.
        values.put("date", new SimpleDateFormat(DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE).format(date));
        // time_offset is not set here, so it keeps the column default 0 until
        // updateRecordingTimeOffset writes the log rate.
        return getWritableDatabase().insert("recording", null, values);
    }

    public void removeRecording(long recordingID) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(recordingID)};
        // Both deletes share one transaction, so the recording and all its readings go together or
        // not at all. Readings are deleted first, so none is left pointing at a removed recording.
        db.beginTransaction();
        try {
            db.delete("reading", "recording_id = ?", args);
            db.delete("recording", "_id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateRecordingTimeOffset(long recordingID, int timeOffset) {
        ContentValues values = new ContentValues();
        values.put("time_offset", timeOffset);
        getWritableDatabase().update("recording", values, "_id = ?", new String[] {String.valueOf(recordingID)});
    }

    /**
     * Null when the ID is not stored.
     */
    public RecordingInfo getRecordingInfo(long recordingID) {
        ArrayList<RecordingInfo> recordings = queryRecordings("_id = ?", new String[] {String.valueOf(recordingID)});
        // _id is the primary key, so the list holds at most one entry.
        return recordings.isEmpty() ? null : recordings.get(0);
    }

    /**
     * Every recording, the newest first.
     */
    public ArrayList<RecordingInfo> getRecordings() {
        return queryRecordings(null, null);
    }

    private ArrayList<RecordingInfo> queryRecordings(String selection, String[] selectionArgs) {
        ArrayList<RecordingInfo> recordings = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE);
        try (Cursor cursor = getReadableDatabase().query("recording", RECORDING_COLUMNS,
                selection, selectionArgs, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                RecordingInfo info = new RecordingInfo();
                info.mRecordingID = cursor.getLong(0);
                info.mRecordingName = cursor.getString(1);
                info.mRecordingType = cursor.getInt(2);
                info.mRefreshRate = cursor.getInt(3);
                info.mRecordingDate = dateFormat.parse(cursor.getString(4));
                info.mTimeOffset = cursor.getInt(5);
                recordings.add(info);
            }
        } catch (ParseException e) {
            // A date that does not parse aborts the whole query instead of returning a partial
            // list.
            throw new IllegalStateException(e);
        }
        return recordings;
    }

    /* Readings -----------------------------------------------------------------------------------*/

    public void attachRecordReading(long recordingID, ReadingInfo reading) {
        // Each call is a separate write. The list overload below wraps all its inserts in one
        // transaction, so they are committed together.
        getWritableDatabase().insert("reading", null, toContentValues(recordingID, reading));
    }

    public void attachRecordReading(long recordingID, ArrayList<ReadingInfo> readings) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ReadingInfo reading : readings) {
                db.insert("reading", null, toContentValues(recordingID, reading));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The readings of a recording in the order they were attached.
     */
    public ArrayList<ReadingInfo> getRecordingReadings(long recordingID) {
        ArrayList<ReadingInfo> readings = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("reading", READING_COLUMNS,
                "recording_id = ?", new String[] {String.valueOf(recordingID)}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ReadingInfo reading = new ReadingInfo();
                reading.setReading(cursor.getInt(0));
                reading.setScale(cursor.getInt(1));
                reading.setUnitIndex(cursor.getInt(2));
                reading.setFunctionIndex(cursor.getInt(3));
                reading.setReadingType(cursor.getInt(4));
                // Any nonzero ol marks the reading as over range; for 0, setReadingOL is not
                // called.
                if (cursor.getInt(5) != 0) {
                    reading.setReadingOL();
                }
                readings.add(reading);
            }
        }
        return readings;
    }

    private static ContentValues toContentValues(long recordingID, ReadingInfo reading) {
        ContentValues values = new ContentValues();
        values.put("recording_id", recordingID);
        values.put("value", reading.getReading());
        values.put("scale", reading.getScale());
        values.put("unit", reading.getUnitIndex());
        values.put("function", reading.getFunctionIndex());
        values.put("type", reading.getReadingType());
        // The boolean is stored as 1 or 0 in the INTEGER column, and getRecordingReadings reads a
        // nonzero value back as over range.
        values.put("ol", reading.isReadingOL());
        return values;
    }
}
