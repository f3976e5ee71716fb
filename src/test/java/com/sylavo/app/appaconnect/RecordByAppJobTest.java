/*
 * Checks recording by the app: with an interval preference of 2, a recording started from the menu
 * stores the meter's reading at that rate with a notification, stopping ends both, and
 * disconnecting while recording asks first. startRecording taps the menu item and names the
 * recording in its dialog.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.preference.PreferenceManager;

import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stub.meter.Meter;
import com.sylavo.stub.meter.MeterReading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordByAppJobTest {

    @Test
    public void recordsAReadingEveryIntervalAndWarnsBeforeDisconnecting() {
        Context context = RuntimeEnvironment.getApplication();
        // The interval is stored as a string preference and comes back as the recording's refresh
        // rate of 2; commit() writes it before the app starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("record_by_app_interval", "2").commit();
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        app.mMeter.setReading(0, new MeterReading(1234, 2, 1, 1), null);
        app.connect();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        SQLiteDAO dao = new SQLiteDAO(context);

        startRecording(app, "Bench");
        JobSupport.run(5000);
        RecordingInfo recording = dao.getRecordings().get(0);
        assertEquals("Bench", recording.mRecordingName);
        assertEquals(0, recording.mRecordingType);
        assertEquals(2, recording.mRefreshRate);
        List<ReadingInfo> readings = dao.getRecordingReadings(recording.mRecordingID);
        // Five seconds at a 2-second interval gives two stored readings, the second carrying the
        // meter's value 1234.
        assertEquals(2, readings.size());
        assertEquals(1234, readings.get(1).getReading());
        Notification notification = notifications.getAllNotifications().get(0);
        // The recording notification is posted on the download channel.
        assertEquals(MainActivity.STR_NOTIFICATION_DOWNLOAD_CHANNEL_ID, notification.getChannelId());

        app.menu(R.string.stop_recording);
        JobSupport.run(5000);
        // The count stays at 2 over five more seconds, so no reading is added once the stop is
        // handled.
        assertEquals(2, dao.getRecordingReadings(recording.mRecordingID).size());
        assertTrue(notifications.getAllNotifications().isEmpty());

        startRecording(app, "Second");
        app.menu(R.string.disconnect);
        // With a recording running, disconnect first shows a warning; the negative button keeps
        // the link, the positive one drops it and closes the device screen.
        assertEquals(context.getString(R.string.disconnect_warning_record_by_app),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        JobSupport.press(AlertDialog.BUTTON_NEGATIVE);
        JobSupport.run(1000);
        assertTrue(app.mMeter.isLinked());
        app.menu(R.string.disconnect);
        JobSupport.press(AlertDialog.BUTTON_POSITIVE);
        JobSupport.run(2000);
        assertFalse(app.mMeter.isLinked());
        assertNull(app.deviceScreen());
    }

    private static void startRecording(JobSupport app, String name) {
        app.menu(R.string.start_to_record);
        JobSupport.enter(name);
    }
}
