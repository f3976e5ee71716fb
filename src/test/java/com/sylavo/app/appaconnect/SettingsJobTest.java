/*
 * Walks from the drawer into the settings screen, picks three list settings, checks the stored
 * values, then returns and starts a recording to see the chosen interval applied. The main
 * activity is paused and stopped while SettingActivity runs, then restarted and resumed
 * afterwards, following the lifecycle of moving between screens. Recorded data is read back
 * through SQLiteDAO.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.sylavo.stub.meter.Meter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /** Taps a setting and picks the entry at position in its list dialog. */
    private static void choose(PreferenceFragmentCompat settings, String key, int position) {
        // Clicking a list preference opens its dialog; run(0) lets the dialog appear before the
        // latest dialog is fetched, and the second run(0) lets the pick be stored.
        settings.findPreference(key).performClick();
        JobSupport.run(0);
        // The cast is to the appcompat AlertDialog, not android.app.AlertDialog.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(position);
        JobSupport.run(0);
    }

    @Test
    public void settingsFromTheDrawerSetTheRecordingInterval() {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        app.connect();
        ((NavigationView) app.mActivity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_settings, 0);
        Intent intent = shadowOf(app.mActivity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        app.mController.pause().stop();

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        JobSupport.run(0);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        // Positions 2, 2 and 1 store "2", "5" and ";", as the assertion below shows.
        choose(settings, "line_chart_refresh_speed", 2);
        choose(settings, "record_by_app_interval", 2);
        choose(settings, "csv_separator", 1);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("2 5 ;", preferences.getString("line_chart_refresh_speed", "") + " "
                + preferences.getString("record_by_app_interval", "") + " "
                + preferences.getString("csv_separator", ""));
        activity.finish();

        app.mController.restart().resume();
        JobSupport.run(1000);
        app.menu(R.string.start_to_record);
        JobSupport.press(AlertDialog.BUTTON_POSITIVE);
        // With the 5-second interval picked above, 11 seconds of simulated time should give the
        // two readings asserted below.
        JobSupport.run(11000);
        ArrayList<RecordingInfo> recordings = new SQLiteDAO(app.mActivity).getRecordings();
        // The last listed recording is taken as the one just started.
        RecordingInfo recording = recordings.get(recordings.size() - 1);
        // mRefreshRate holds the interval chosen in settings.
        assertEquals(5, recording.mRefreshRate);
        assertEquals(2, new SQLiteDAO(app.mActivity).getRecordingReadings(recording.mRecordingID).size());
    }
}
