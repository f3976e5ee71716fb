/*
 * Checks downloads of a meter's data log and saved memory from the device screen menu: each
 * download is named in a dialog and must store a recording of the expected type holding
 * consecutive reading values in order.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stub.meter.Meter;
import com.sylavo.stub.meter.MeterReading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLogJobTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Builds count records whose values climb by one from first, e.g. records(3, 500) gives 500,
     * 501, 502; the other arguments are the same for all, so only the value tells records apart.
     */
    private static MeterReading[] records(int count, int first) {
        MeterReading[] records = new MeterReading[count];
        for (int i = 0; i < count; i++) records[i] = new MeterReading(first + i, 2, 1, 3);
        return records;
    }

    /** Taps the menu item, names the recording and checks what the download stored. */
    private void download(JobSupport app, int item, String name, int type, int first, int count) {
        app.menu(item);
        JobSupport.enter(name);
        JobSupport.run(3000);
        SQLiteDAO dao = new SQLiteDAO(mContext);
        // Takes the recording at index 0, so the check relies on the newest recording being listed
        // first, as the 506B test's second download shows.
        RecordingInfo recording = dao.getRecordings().get(0);
        assertEquals(name, recording.mRecordingName);
        assertEquals(type, recording.mRecordingType);
        List<ReadingInfo> readings = dao.getRecordingReadings(recording.mRecordingID);
        assertEquals(count, readings.size());
        for (int i = 0; i < count; i++) assertEquals(first + i, readings.get(i).getReading());
    }

    @Test
    public void dataLogAndMemoryOf506B() {
        JobSupport app = new JobSupport(Meter.MODEL_506B);
        // Log type 1 holds 12 records from 500 and type 2 holds 7 from 900; the data log item must
        // store recording type 1 and the memory item type 2.
        app.mMeter.setLogRecords(1, 5, records(12, 500)).setLogRecords(2, 0, records(7, 900));
        app.connect();
        download(app, R.string.download_data_log, "Log", 1, 500, 12);
        download(app, R.string.download_memory, "Saved", 2, 900, 7);
    }

    @Test
    public void memoryOfDM7002() {
        JobSupport app = new JobSupport(Meter.MODEL_DM7002);
        app.mMeter.setLogRecords(2, 0, records(23, 300));
        app.connect();
        download(app, R.string.download_memory, "Saved", 2, 300, 23);
    }
}
