/*
 * Hosts the app's main screen: it sets up the toolbar, an optional navigation drawer and a
 * notification channel, then hands the screen content to a FragmentController chosen by the
 * selected drawer item. Lifecycle, menu, back and activity-result callbacks go to that controller
 * when one exists and fall back to the framework otherwise. switchFragmentController is the only
 * place a controller is created or torn down, and only the instruments item creates one. Two
 * intent extras can hide the drawer or show an Up button. The BLE flag and the selected item
 * survive recreation through the saved-state bundle.
 */
package com.sylavo.app.appaconnect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";
    private static final String VAR_BLE_AVAILABLE = "BLE_Available";
    private static final String VAR_SELECTED_NAVIGATION_ITEM_ID = "NavigationItemID";
    /**
     * Public so that code starting this activity can put these extras into its Intent; both are
     * read once in onCreate and are false when absent.
     */
    public static final String VAR_NAVIGATION_DISABLED = "NavigationDisbled";
    public static final String VAR_CHILD_ACTIVITY = "ChildActivity";
    /**
     * Notifications must be posted with this exact id to land on the channel built in
     * createNotificationChannel.
     */
    public static final String STR_NOTIFICATION_DOWNLOAD_CHANNEL_ID = "DownloadID";


    private boolean mBLEAvailable = false;
    /**
     * Defaults to the instruments item, so a fresh start builds the instrument controller in
     * onCreate.
     */
    private int mSelectedNavigationItemID = R.id.nav_instruments;
    /**
     * Set in onResume so that a controller created later by a drawer selection is resumed at once
     * instead of waiting for the next onResume.
     */
    private boolean mActivityReady = false;
    private boolean mNavigationDisabled = false;
    private boolean mChildActivity = false;
    private FragmentController mFragController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static setup runs first, before any view or controller is built, and runs again on every
        // recreation of the activity.
        ProtocolString.setReadingInfo();
        TranslateString.setTranslate(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mNavigationDisabled = extras.getBoolean(VAR_NAVIGATION_DISABLED, false);
            mChildActivity = extras.getBoolean(VAR_CHILD_ACTIVITY, false);
        }
        createNotificationChannel();

        // Set user default values if not set already
        PreferenceManager.setDefaultValues(this, R.xml.fragment_settings, false);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getIdentifier returns 0 when no drawable named drawable_logo exists, and then the plain
        // title stays in the bar.
        int imageID = getResources().getIdentifier("drawable_logo", "drawable", getPackageName());
        if (imageID != 0) {

            Drawable drawable = getResources().getDrawable(imageID);
            //set the logo icon to the background of the title bar
            getSupportActionBar().setBackgroundDrawable(drawable);
            // The title text is hidden so that only the logo shows in the bar.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Enables the home button in the main toolbar as an "Up" button
        if (mChildActivity) { getSupportActionBar().setHomeButtonEnabled(true); getSupportActionBar().setDisplayHomeAsUpEnabled(true); }


        // With navigation disabled, no toggle or item listener is set, so onNavigationItemSelected
        // is never called; onBackPressed still looks for a drawer.
        if(!mNavigationDisabled) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            // syncState makes the toggle icon match the drawer's current open or closed state.
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            if (navigationView != null) {
                navigationView.setNavigationItemSelectedListener(this);
            }
        }

        // A fresh start asks the package manager for BLE support; a recreation reuses the saved
        // flag and the saved drawer item, so the same kind of controller is rebuilt.
        if(savedInstanceState == null) {
            mBLEAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            mBLEAvailable = savedInstanceState.getBoolean(VAR_BLE_AVAILABLE);
            mSelectedNavigationItemID = savedInstanceState.getInt(VAR_SELECTED_NAVIGATION_ITEM_ID);
        }

        if(mFragController == null) {
            // The saved bundle goes to the new controller so it can read back the state it wrote
            // in onSaveInstanceState.
            switchFragmentController(mSelectedNavigationItemID, savedInstanceState);
        } else {
            mFragController.onCreate(savedInstanceState, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityReady = true;
        if(mFragController != null) {
            mFragController.onResume(this);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        if(mFragController != null) {
            mFragController.onStart();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(mFragController != null) {
            mFragController.onStop();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // isFinishing is false when the system destroys the activity only to recreate it, such as
        // on rotation, so the controller is destroyed only when the activity is really going away.
        if(mFragController != null && isFinishing()) {
            mFragController.onDestroy();
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The controller writes into the same bundle as the activity's two values, so its keys
        // must not clash with VAR_BLE_AVAILABLE or VAR_SELECTED_NAVIGATION_ITEM_ID.
        if(mFragController != null) {
            mFragController.onSaveInstanceState(outState);
        }

        outState.putBoolean(VAR_BLE_AVAILABLE, mBLEAvailable);
        outState.putInt(VAR_SELECTED_NAVIGATION_ITEM_ID, mSelectedNavigationItemID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown, which is the case whenever there is no
        // controller.
        return (mFragController != null && mFragController.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        // While a controller exists, super is not consulted, so the controller alone decides how
        // Up and the other items behave.
        if(mFragController != null) {
            returnValue = mFragController.onOptionsItemSelected(item);
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an Instrument_FragController receives results; any other controller type, or none,
        // leaves them to the framework.
        if(mFragController != null && mFragController instanceof Instrument_FragController) {
            mFragController.onActivityResult(requestCode, resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns null unless the current controller is an Instrument_FragController, so callers must
     * check the result; the BT getter below follows the same rule.
     */
    public Instrument_FragController getDMM_FragController() {
        if(mFragController instanceof Instrument_FragController) {
            return (Instrument_FragController) mFragController;
        }

        return null;
    }

    public BTDeviceFragmentController getBTDeviceFragmentController() {
        if(mFragController instanceof BTDeviceFragmentController) {
            return (BTDeviceFragmentController) mFragController;
        }

        return null;
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and stops there. Otherwise the controller can consume
        // the press by returning false, and only true lets the activity's default back handling
        // run.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(mFragController != null) {
                if(mFragController.onBackPressed()) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Settings and the recording list open their own activities and keep the current
        // controller; any other item goes to switchFragmentController.
        if (id == R.id.nav_settings) {

            Intent intentSettings = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(intentSettings);
        } else if (id == R.id.nav_recordinglist) {

            Intent intentRecording = new Intent(MainActivity.this, RecordingActivity.class);
            startActivity(intentRecording);
        } else {
            switchFragmentController(id, null);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        // Returning true shows the tapped item as selected in the drawer.
        return true;
    }



    private void switchFragmentController(int navigationItemID, Bundle savedInstanceState) {

        // Selecting the item that is already active keeps the running controller; a different item
        // stops and destroys the old one first, so only one controller is ever held.
        if(mSelectedNavigationItemID != navigationItemID && mFragController != null) {
            mFragController.onStop();
            mFragController.onDestroy();
            mFragController = null;
        }
        mSelectedNavigationItemID = navigationItemID;
        if(mFragController == null) {
            // Only nav_instruments builds a controller; any other id leaves mFragController null,
            // and every callback above then falls back to the framework.
            if (navigationItemID == R.id.nav_instruments) {
                mFragController = new APPABTDeviceFragmentController();

                mFragController.onCreate(savedInstanceState, this);
                // A controller created after the activity resumed has missed that callback, so it
                // is resumed here; during onCreate mActivityReady is still false and the
                // activity's onResume reaches it later.
                if (mActivityReady) {
                    mFragController.onResume(this);
                }
            }

            // The menu is rebuilt so that onCreateOptionsMenu asks the new controller, or returns
            // false when there is none.
            invalidateOptionsMenu();
        }
    }


    public boolean isChildActivity() { return mChildActivity; }


    private void createNotificationChannel() {
        // The recording string serves as both the channel name and the description shown in the
        // system's notification settings.
        CharSequence name = getString(R.string.recording);
        String description = getString(R.string.recording);

        // Low importance lets notifications on this channel appear without making a sound.
        int importance = NotificationManager.IMPORTANCE_LOW;

        // Creating a channel whose id already exists does not add a second one, so calling this on
        // every onCreate keeps a single channel.
        NotificationChannel channel = new NotificationChannel(STR_NOTIFICATION_DOWNLOAD_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.enableVibration(false);
        channel.enableLights(true);

        // Register the channel with the system
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

    }
}
