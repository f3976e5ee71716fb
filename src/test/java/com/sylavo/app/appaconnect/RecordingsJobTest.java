/*
 * End-to-end check that a recording downloaded from the stub meter appears in the recordings list
 * reached from the navigation drawer, and that tapping it shares a CSV.
 * AP0112DownloadJobTest.downloadVoltages supplies a connected app with one stored recording. The
 * intent started by the drawer item is then used to build a fresh RecordingActivity. The shared
 * stream is split into lines: a header followed by one line per downloaded reading.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.sylavo.stub.meter.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordingsJobTest {

    @Test
    public void theDrawerListsADownloadedRecordingAndSharesItAsCsv() throws IOException {
        JobSupport app = AP0112DownloadJobTest.downloadVoltages();
        ((DrawerLayout) app.mActivity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        NavigationView drawer = app.mActivity.findViewById(R.id.nav_view);
        // Fires the drawer item as if it were tapped; the intent it starts is what opens the
        // recordings screen below.
        drawer.getMenu().performIdentifierAction(R.id.nav_recordinglist, 0);
        Intent open = shadowOf(app.mActivity).getNextStartedActivity();
        RecordingActivity recordings = Robolectric.buildActivity(RecordingActivity.class, open).setup().get();

        ListView list = recordings.findViewById(R.id.recording_list);
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        String row = AppLauncher.screenText(list.getChildAt(0));
        // The row text ends with the MEMORY label and a newline, because screenText ends each text
        // with one.
        assertTrue(row, row.startsWith("Meter BLE-Voltage-") && row.endsWith(recordings.getString(R.string.MEMORY) + "\n"));

        shadowOf(list).performItemClick(0);
        Intent send = shadowOf(recordings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Left open: closing a descriptor fails under Robolectric on Java 17.
        InputStream in = recordings.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM));
        String[] csv = new String(in.readAllBytes()).split("\n");
        // Three lines: the header and two readings, 230.1 and an over-range reading shown as OL.
        assertEquals(3, csv.length);
        assertTrue(csv[1], csv[1].startsWith("\"1\",") && csv[1].contains(",\"230.1\","));
        assertTrue(csv[2], csv[2].startsWith("\"2\",") && csv[2].contains(",\"OL\","));
    }
}
