/*
 * Checks downloads of a DI1002's saved records by type: the list shows each type with its count,
 * tapping a type and naming it stores its records, and a download can be stopped from its
 * notification or the menu and survives the activity being recreated. openRecordList builds the
 * meter and opens the list, download taps the second row and names the recording, and
 * runUntilShown and logDataCommands watch progress and the 0x1D requests sent.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.sylavo.app.appaconnect.btdevice.APPADMMModule;
import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stub.meter.AppLauncher;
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
public class MemoryDownloadJobTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the system notification manager lets the tests read the notifications the app
     * posts.
     */
    private final ShadowNotificationManager mNotifications =
            shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    private JobSupport mApp;

    /** DI1002 with 45 two-wire resistance records (type 12, second row) and 2 capacitance records. */
    private void openRecordList() {
        mApp = new JobSupport(Meter.MODEL_DI1002);
        MeterReading[] records = new MeterReading[45];
        // Values run from 100 to 144, so each stored reading can be matched to its index.
        for (int i = 0; i < records.length; i++) records[i] = new MeterReading(100 + i, 1, 3, 5);
        mApp.mMeter.setLogRecords(12, 0, records);
        mApp.mMeter.setLogRecords(4, 0, new MeterReading(7, 0, 2, 9), new MeterReading(8, 0, 2, 9));
        mApp.connect();
        mApp.menu(R.string.download_memory);
        JobSupport.run(2000);
    }

    private void download(String name) {
        ListView list = mApp.deviceScreen().requireView().findViewById(R.id.listView_log_list);
        // Row 1 is the two-wire resistance type, the second row of the list; the run lets the
        // naming dialog appear before text is typed into it.
        shadowOf(list).performItemClick(1);
        JobSupport.run(0);
        JobSupport.enter(name);
    }

    @Test
    public void downloadsATypeOfTheListIntoARecording() {
        openRecordList();
        assertTrue(mApp.screen().contains(mContext.getString(R.string.r2w) + "\n(45)\n"));
        assertTrue(mApp.screen().contains(mContext.getString(R.string.capacitance) + "\n(2)\n"));
        download("Mem");
        JobSupport.run(1000);
        assertEquals(mContext.getString(R.string.download_completely),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        SQLiteDAO dao = new SQLiteDAO(mContext);
        RecordingInfo recording = dao.getRecordings().get(0);
        assertEquals("Mem", recording.mRecordingName);
        // The meter's type 12 is mapped through the module's converter table to the stored
        // recording type.
        assertEquals(APPADMMModule.SQLITEDAO_RECORDING_TYPE_CONVERTER[12], recording.mRecordingType);
        List<ReadingInfo> readings = dao.getRecordingReadings(recording.mRecordingID);
        assertEquals(45, readings.size());
        for (int i = 0; i < 45; i++) assertEquals(100 + i, readings.get(i).getReading());
    }

    @Test
    public void theNotificationCancelAndStopDownloadingStopTheDevice() throws Exception {
        openRecordList();
        // Slower replies keep the download in progress long enough to act while it shows 10 of 45.
        mApp.mMeter.setLatency(30);
        download("Cancelled");
        assertTrue(runUntilShown("10 / 45"));
        Notification notification = mNotifications.getAllNotifications().get(0);
        // The first action of the download notification is sent as its pending intent, then the
        // service start it asks for is delivered.
        notification.actions[0].actionIntent.send();
        AppLauncher.deliverServiceStarts();
        // The count of 0x1D requests is taken once the cancel is handled; if it does not grow over
        // the next two seconds, the meter is no longer asked for log data.
        int sent = logDataCommands();
        JobSupport.run(2000);
        assertEquals(sent, logDataCommands());
        assertTrue(mNotifications.getAllNotifications().isEmpty());

        mApp.menu(R.string.stop_downloading);
        JobSupport.run(3000);
        download("Stopped");
        assertTrue(runUntilShown("10 / 45"));
        // Stopping from the menu in the middle of a second download must likewise end the 0x1D
        // requests.
        mApp.menu(R.string.stop_downloading);
        sent = logDataCommands();
        JobSupport.run(2000);
        assertEquals(sent, logDataCommands());
    }

    @Test
    public void aDownloadKeepsItsProgressWhenTheScreenIsRecreated() {
        openRecordList();
        mApp.mMeter.setLatency(30);
        download("Turned");
        assertTrue(runUntilShown("10 / 45"));
        // recreate() builds a new activity; the device screen found in it must still show the
        // progress bar and keep the reading layout hidden.
        MainActivity activity = mApp.mController.recreate().get();
        JobSupport.run(0);
        View screen = activity.getSupportFragmentManager().findFragmentByTag(AppLauncher.ADDRESS).requireView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_progress_bar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_dmm).getVisibility());
    }

    /** Runs the app in small steps until the screen shows the text, for up to five seconds. */
    private boolean runUntilShown(String text) {
        // Checks every 10 ms and stops as soon as the text shows; after 500 steps it gives up, and
        // the return value tells which happened.
        for (int t = 0; t < 5000 && !mApp.screen().contains(text); t += 10) JobSupport.run(10);
        return mApp.screen().contains(text);
    }

    /** Commands 0x1D (read log data) the meter received. */
    private int logDataCommands() {
        int count = 0;
        for (byte[] command : mApp.mMeter.getReceivedCommands()) {
            // Byte 2 of each received command holds its command code.
            if (command[2] == 0x1D) count++;
        }
        return count;
    }
}
