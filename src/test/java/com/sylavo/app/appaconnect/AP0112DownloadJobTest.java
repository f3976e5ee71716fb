/*
 * Checks on an AP0112 that the app first lists how many saved records each type holds, and that
 * confirming a tapped type downloads those records into one stored recording. downloadVoltages
 * builds the meter, connects, checks the list of counts, taps the first row and confirms the
 * dialog; the test then reads the progress bar, the final dialog and the database.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stub.meter.Meter;
import com.sylavo.stub.meter.MeterReading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AP0112DownloadJobTest {

    /** An AP0112 with two saved voltages (the second over range) and a capacitance, its voltages downloaded. */
    static JobSupport downloadVoltages() {
        JobSupport app = new JobSupport(Meter.MODEL_AP0112);
        // Two records under type 14, which the screen lists as Voltage (2); the second is built
        // with an extra flag set, and the test reads it back as an over-range (OL) reading.
        app.mMeter.setLogRecords(14, 0, new MeterReading(2301, 1, 0, 1),
                new MeterReading(12, 0, 0, 1, 0, true, false, false));
        app.mMeter.setLogRecords(4, 0, new MeterReading(47, 2, 0, 3));
        app.connect();
        JobSupport.run(2000);
        assertTrue(app.screen().contains("Voltage\n(2)\nEarth bond resistance\n(0)\nCapacitance\n(1)\n"));
        ListView list = app.deviceScreen().requireView().findViewById(R.id.listView_log_list);
        // Row 0 is Voltage, the first entry of the list checked just above; the positive button of
        // the dialog that follows starts its download.
        list.performItemClick(list.getChildAt(0), 0, 0);
        JobSupport.press(AlertDialog.BUTTON_POSITIVE);
        JobSupport.run(3000);
        return app;
    }

    @Test
    public void countsAreReadAndATappedTypeIsDownloadedIntoARecording() {
        JobSupport app = downloadVoltages();

        ProgressBar progress = app.deviceScreen().requireView().findViewById(R.id.downloadProgressBar);
        // Both values equal the two voltage records: the bar's maximum is the record count, and
        // its progress reached it.
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgress());
        assertEquals(app.mActivity.getString(R.string.download_completely),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        SQLiteDAO dao = new SQLiteDAO(app.mActivity);
        List<RecordingInfo> recordings = dao.getRecordings();
        assertEquals(1, recordings.size());
        // The recording name joins the meter's advertised name, the type label and the memory
        // string with dashes.
        assertEquals("Meter BLE-Voltage-" + app.mActivity.getString(R.string.MEMORY), recordings.get(0).mRecordingName);
        List<ReadingInfo> readings = dao.getRecordingReadings(recordings.get(0).mRecordingID);
        assertEquals(2, readings.size());
        assertEquals("230.1", readings.get(0).getReadingString(app.mActivity));
        assertTrue(readings.get(1).isReadingOL());
        dao.close();
    }
}
