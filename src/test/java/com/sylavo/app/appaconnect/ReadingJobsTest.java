/*
 * Checks the live reading screens: a DI1002's value and line chart, a 150B's harmonics view while
 * the meter is in that function, an AP6001's output and a recording of it, and a DM7002's battery
 * and protocol version line. Each test sets what the stub meter answers, connects, runs the app
 * and reads the screen text or view fields back.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stub.meter.AppLauncher;
import com.sylavo.stub.meter.Meter;
import com.sylavo.stub.meter.MeterReading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

    @Test
    public void readingsUpdateTheScreenAndTheLineChart() {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        app.mMeter.setReading(0, new MeterReading(12345, 3, 1, 1), null);
        View screen = app.connect().requireView();
        assertTrue(app.screen(), app.screen().contains("ACV\n12.345\nV\n"));

        app.mMeter.setReading(0, new MeterReading(20000, 3, 1, 1), null);
        JobSupport.run(2000);
        assertTrue(app.screen(), app.screen().contains("ACV\n20.000\nV\n"));
        // The chart's points are read from its private field mYData; the first point is the first
        // reading and the last the newest, so 12.345 then 20.
        float[] chart = ReflectionHelpers.getField(screen.findViewById(R.id.DMMchart), "mYData");
        assertEquals(12.345f, chart[0], 0);
        assertEquals(20f, chart[chart.length - 1], 0);

        // Another function starts the chart over at its value.
        app.mMeter.setReading(0, new MeterReading(-2000, 2, 1, 2), null);
        JobSupport.run(2000);
        assertTrue(app.screen(), app.screen().contains("DCV\n-20.00\nV\n"));
        chart = ReflectionHelpers.getField(screen.findViewById(R.id.DMMchart), "mYData");
        // After the function change the new value sits at index 0, so the earlier points were
        // dropped.
        assertEquals(-20f, chart[0], 0);

        View chartLayout = screen.findViewById(R.id.layout_line_chart);
        app.menu(R.string.hide_line_chart);
        // menu() already runs pending work after each tap, so the visibility can be checked
        // directly.
        assertEquals(View.GONE, chartLayout.getVisibility());
        app.menu(R.string.show_line_chart);
        assertEquals(View.VISIBLE, chartLayout.getVisibility());

        // A reading built with the over-range flag set shows the message layout with OL in place
        // of the value.
        app.mMeter.setReading(0, new MeterReading(0, 0, 1, 2, 0, true, false, false), null);
        JobSupport.run(2000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_message).getVisibility());
        assertEquals("OL", AppLauncher.screenText(screen.findViewById(R.id.textView_Message)).trim());
    }

    @Test
    public void aHarmonicsFunctionShowsTheHarmonicsUntilTheMeterLeavesIt() {
        JobSupport app = new JobSupport(Meter.MODEL_150B);
        // Harmonics ACV at 230.1 V; THD 3.2 %, then the harmonics in 0.1 %.
        app.mMeter.setReading(0, new MeterReading(2301, 1, 1, 57), null).setHarmonics(32, 1000, 25, 12, 8)
                .setLatency(30);
        View screen = app.connect().requireView();
        // While the loop runs, reading polling waits: the meter is asked for harmonics alone.
        app.mMeter.getReceivedCommands().clear();
        JobSupport.run(2000);
        assertFalse(app.mMeter.getReceivedCommands().isEmpty());
        for (byte[] command : app.mMeter.getReceivedCommands()) {
            assertEquals(0x1B, command[2]);
        }
        assertTrue(app.screen(), app.screen().contains("Harmonics\n3.2\n%\n"));
        float[] chart = ReflectionHelpers.getField(screen.findViewById(R.id.DMMchart), "mYData");
        // After the THD of 32, setHarmonics got 1000, 25, 12 and 8 in 0.1 % steps, so the chart
        // holds 100, 2.5, 1.2 and 0.8.
        assertArrayEquals(new float[] {100f, 2.5f, 1.2f, 0.8f}, chart, 1e-4f);

        // Out of the function the meter answers no harmonics, and readings come back.
        app.mMeter.setReading(0, new MeterReading(2301, 1, 1, 1), null).setHarmonics();
        JobSupport.run(2000);
        assertTrue(app.screen(), app.screen().contains("ACV\n230.1\nV\n"));
        // The harmonics label must be gone entirely, not only replaced by the reading.
        assertFalse(app.screen(), app.screen().contains("Harmonics"));
    }

    @Test
    public void theAP6001ShowsItsOutput() {
        JobSupport app = new JobSupport(Meter.MODEL_AP6001);
        app.mMeter.setOutput(false, 1234, 567);
        app.connect();
        JobSupport.run(2000);
        // With smart output off, the voltage 1234 shows as 12.34 V.
        assertTrue(app.screen(), app.screen().contains("DCV\n12.34\nV\n"));

        // In smart output mode the current is recorded beside the voltage.
        app.mMeter.setOutput(true, 1234, 567);
        JobSupport.run(2000);
        app.menu(R.string.start_to_record);
        JobSupport.enter("Output");
        JobSupport.run(1500);
        SQLiteDAO dao = new SQLiteDAO(app.mActivity);
        RecordingInfo recording = dao.getRecordings().get(0);
        // Recording type 7 is stored for this output recording, and the voltage comes first: 1234
        // at index 0, the current 567 at index 1.
        assertEquals(7, recording.mRecordingType);
        List<ReadingInfo> readings = dao.getRecordingReadings(recording.mRecordingID);
        assertEquals(1234, readings.get(0).getReading());
        assertEquals(567, readings.get(1).getReading());
    }

    @Test
    public void theDM7002ShowsBatteryAndProtocolVersion() {
        JobSupport app = new JobSupport(Meter.MODEL_DM7002);
        app.mMeter.setBattery(2, 55).setProtocolVersion(2, 3);
        app.connect();
        // setBattery(2, 55) shows as life 55 of type 2, and setProtocolVersion(2, 3) as version
        // 2.3.
        assertTrue(app.screen(), app.screen().contains("Supported Protocol Version: 2.3\nBattery Life: 55 (type: 2)\n"));
    }
}
