/*
 * Exports stored recordings of each recording type to CSV through CSVFileContentProvider. It
 * checks the file name, the row and column counts, the first and last rows, and the separator
 * taken from the "csv_separator" setting. store writes six readings as its doc describes, and
 * export builds the provider and returns the file only when CreateFile reports success. One
 * SQLiteDAO serves each test and is closed after it.
 */
package com.sylavo.app.appaconnect.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.lib.protocol.ReadingInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CSVFileContentProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SQLiteDAO mSQLiteDAO = new SQLiteDAO(mContext);

    @After
    public void closeDatabase() {
        mSQLiteDAO.close();
    }

    private static ReadingInfo reading(int value) {
        ReadingInfo reading = new ReadingInfo();
        reading.setReading(value);
        // Each reading gets scale 2, so getReadingString shows it with that scale applied.
        reading.setScale(2);
        return reading;
    }

    /**
     * Six readings stored as DMMDevice stores them: a downloaded batch, then one by one, with
     * the log rate as time offset. The last one is over range.
     */
    private long store(int type) {
        // The name "A/B" and the start 2024-01-02 03:04:05 (month 0 is January in
        // GregorianCalendar) give the file name A_B_2024_01_02_03_04_05.csv, the slash turned into
        // an underscore.
        long id = mSQLiteDAO.createNewRecording("A/B", type, 2, new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime());
        ArrayList<ReadingInfo> batch = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The batch holds -1234 to -1231; with the two single readings below, six readings in
            // all.
            batch.add(reading(-1234 + i));
        }
        mSQLiteDAO.attachRecordReading(id, batch);
        // The offset is set only after the batch is attached, before the two readings stored one
        // by one.
        mSQLiteDAO.updateRecordingTimeOffset(id, 30);
        mSQLiteDAO.attachRecordReading(id, reading(5));
        ReadingInfo overRange = reading(6);
        overRange.setReadingOL();
        mSQLiteDAO.attachRecordReading(id, overRange);
        return id;
    }

    private File export(long id) throws IOException {
        CSVFileContentProvider contentProvider = new CSVFileContentProvider(mSQLiteDAO, id, mContext);
        File file = new File(mContext.getCacheDir(), contentProvider.getFileName());
        // Returns null when CreateFile reports failure, which the unknown-type test relies on.
        return contentProvider.CreateFile(file) ? file : null;
    }

    @Test
    public void eachTypeExportsTitleAndRowsWithTheSeparatorOfTheSettings() throws IOException {
        // commit() writes the separator synchronously, so the exports below see ";".
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("csv_separator", ";").commit();
        String first = reading(-1234).getReadingString(mContext);
        ReadingInfo overRange = reading(6);
        overRange.setReadingOL();
        String last = overRange.getReadingString(mContext);
        // type, readings on a row, columns, first row, last cell of the last row but its unit
        Object[][] types = {
                {0, 1, 5, "\"1\";\"2024/01/02 03:04:07\";"},
                {1, 1, 5, "\"1\";\"0:00:00\";"},
                {2, 1, 4, "\"1\";"},
                {3, 3, 8, "\"1\";"},
                {6, 1, 4, "\"1\";\"2024/01/02 03:04:07\";\"" + first + "\";"},
                {7, 2, 6, "\"1\";\"2024/01/02 03:04:07\";\"" + first + "\";"},
                {8, 2, 6, "\"1\";"},
        };
        for (Object[] type : types) {
            File file = export(store((int) type[0]));
            assertEquals("A_B_2024_01_02_03_04_05.csv", file.getName());
            List<String> lines = Files.readAllLines(file.toPath());
            String message = "type " + type[0];
            // Rows are 6 divided by readings per row: type 3 gives 2 rows, types 7 and 8 give 3,
            // the others 6; the header adds one line.
            int rows = 6 / (int) type[1];
            assertEquals(message, 1 + rows, lines.size());
            for (String line : lines) {
                // Splitting on quote-separator-quote counts cells, e.g. 5 columns means four such
                // separators on every line, header included.
                assertEquals(message, (int) type[2], line.split("\";\"").length);
            }
            // Types 0, 6 and 7 start the first row with a time two seconds after the recording
            // start (03:04:07), type 1 with elapsed time 0:00:00.
            assertEquals(message, true, lines.get(1).startsWith((String) type[3]));
            assertEquals(message, true, lines.get(1).contains("\"" + first + "\""));
            assertEquals(message, true, lines.get(rows).startsWith("\"" + rows + "\""));
            // The last row carries the number of rows as its index and the over-range text.
            assertEquals(message, true, lines.get(rows).contains("\"" + last + "\""));
        }
        // For type 1 the second row's elapsed time is 0:00:30, a 30-second step matching the
        // offset stored in store.
        assertEquals(true, Files.readAllLines(export(store(1)).toPath()).get(2).startsWith("\"2\";\"0:00:30\";"));
    }

    @Test
    public void unknownTypeExportsNothing() throws IOException {
        // Type 9 is not in the table above; export returns null and no file is left in the cache
        // dir.
        long id = store(9);
        assertEquals(null, export(id));
        assertFalse(new File(mContext.getCacheDir(), new CSVFileContentProvider(mSQLiteDAO, id, mContext).getFileName()).exists());
    }
}
