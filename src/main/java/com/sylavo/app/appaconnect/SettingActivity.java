/*
 * Shows the app's preference screen under a toolbar with an up arrow: onCreate sets the layout and
 * the action bar, then puts SettingsFragment, which inflates the preferences of fragment_settings,
 * into settings_container, and the up arrow closes the screen.
 */
package com.sylavo.app.appaconnect;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings of res/xml/fragment_settings, stored in the default SharedPreferences where the
 * instruments screen reads them.
 */
public class SettingActivity extends AppCompatActivity {

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.fragment_settings, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar's action bar here only because
        // setSupportActionBar ran on the line before.
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the FragmentManager has restored the fragment already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen started this one; returning true tells the
        // framework that the up event was handled.
        finish();
        return true;
    }
}
