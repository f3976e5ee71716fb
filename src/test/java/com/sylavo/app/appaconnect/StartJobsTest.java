/*
 * Covers what the main screen shows at start: the toolbar, the three drawer items, the bound BLE
 * service and a scan list of meters in range. It also covers the single message that replaces the
 * list when a permission is missing or Bluetooth is off, and the action that message starts when
 * clicked. In every test that sets up the system and meters by hand, AppLauncher.system and
 * Meter.inRange run before AppLauncher.open. Screen assertions compare the whole text, one newline
 * after each piece, so any extra or missing view fails them.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;
import com.sylavo.lib.ble.BTServiceFragment;
import com.sylavo.stub.meter.AppLauncher;
import com.sylavo.stub.meter.Meter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Test
    public void startShowsToolbarDrawerAndScanList() {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        assertNotNull(app.mActivity.getSupportActionBar());
        Menu drawer = ((NavigationView) app.mActivity.findViewById(R.id.nav_view)).getMenu();
        // Drawer titles are checked in menu order.
        assertEquals("Instruments Recordings Settings", drawer.getItem(0).getTitle() + " "
                + drawer.getItem(1).getTitle() + " " + drawer.getItem(2).getTitle());
        BTServiceFragment service = (BTServiceFragment) app.mActivity.getSupportFragmentManager()
                .findFragmentByTag("BTServiceFragment");
        // A non-null boundLeService shows the fragment found by that tag has finished binding to
        // the BLE service.
        assertNotNull(service.boundLeService);
        // The scan list shows the title, then the meter's name and address.
        assertEquals("Meter Connect\nMeter BLE\n" + AppLauncher.ADDRESS + "\n", app.screen());
    }

    /** The main message area's first message view. */
    private static View message(MainActivity activity) {
        // The first child of the message area is the message view the tests click to trigger its
        // action.
        return ((ViewGroup) activity.findViewById(R.id.main_message_Layout)).getChildAt(0);
    }

    /** MainActivity opened with a meter in range, the user denying location in the permission request. */
    private static MainActivity openDenyingLocation() {
        AppLauncher.system();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new Meter(Meter.MODEL_DI1002).inRange(AppLauncher.ADDRESS, "Meter BLE");
        // The meter is placed in range before the activity opens, so a scan could find it if
        // permissions allowed.
        MainActivity activity = AppLauncher.open().get();
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        return activity;
    }

    /** Answers the last permission request: the first permission as given, the others granted. */
    private static void answerPermissionRequest(MainActivity activity, int first) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission after the
        // first is answered as granted.
        int[] results = new int[request.requestedPermissions.length];
        results[0] = first;
        // Delivers the answer to the activity the way the platform would after the permission
        // dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // One second of scheduled work lets the activity update its screen after the answer.
        AppLauncher.run(1000);
    }

    @Test
    public void deniedPermissionShowsMessageThatOpensAppSettings() {
        MainActivity activity = openDenyingLocation();
        String text = AppLauncher.screenText(activity.getWindow().getDecorView());
        assertTrue(text, text.contains(activity.getString(R.string.no_nearby_devices_notifications_permission)));
        // The meter's address is absent: no scan list shows while location is denied.
        assertFalse(text.contains(AppLauncher.ADDRESS));
        message(activity).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The message opens this app's own details page, identified by a package: URI.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void bluetoothOffShowsMessageUntilItComesOn() {
        AppLauncher.system();
        // Bluetooth is turned off before the activity opens, so the first screen shows only the
        // Bluetooth message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new Meter(Meter.MODEL_DI1002).inRange(AppLauncher.ADDRESS, "Meter BLE");
        MainActivity activity = AppLauncher.open().get();
        AppLauncher.run(1000);
        String off = activity.getString(R.string.please_turn_on_bluetooth);
        assertEquals("Meter Connect\n" + off + "\n", AppLauncher.screenText(activity.getWindow().getDecorView()));
        message(activity).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Enabling the adapter is paired with the STATE_ON broadcast, the state change the app
        // reacts to.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppLauncher.run(1000);
        assertEquals("Meter Connect\nMeter BLE\n" + AppLauncher.ADDRESS + "\n",
                AppLauncher.screenText(activity.getWindow().getDecorView()));

        // Off a second time: the message shows again.
        bluetooth(activity, false);
        assertTrue(AppLauncher.screenText(activity.getWindow().getDecorView()).contains(off));
    }

    /**
     * Sets the adapter state and broadcasts the matching ACTION_STATE_CHANGED, then runs a second
     * of work so the screen follows.
     */
    private static void bluetooth(MainActivity activity, boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
                BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        AppLauncher.run(1000);
    }

    /** With a permission missing and Bluetooth off, granting the permission leaves the Bluetooth message, which asks to enable Bluetooth. */
    @Test
    public void theMessageLeftAfterAnotherGoesKeepsItsOwnAction() {
        MainActivity activity = openDenyingLocation();
        bluetooth(activity, false);
        String text = AppLauncher.screenText(activity.getWindow().getDecorView());
        assertTrue(text, text.contains(activity.getString(R.string.please_turn_on_bluetooth)));

        // The grant is made in the shadow first, so permission checks after the answer see it as
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        // Only the Bluetooth message remains, and the click below shows it still requests enabling
        // Bluetooth.
        assertEquals("Meter Connect\n" + activity.getString(R.string.please_turn_on_bluetooth) + "\n",
                AppLauncher.screenText(activity.getWindow().getDecorView()));
        message(activity).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void resumingTheScanListAddsNoBackStackEntry() {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        int entries = app.mActivity.getSupportFragmentManager().getBackStackEntryCount();
        // Three pause/stop and restart/resume cycles; the back stack count must end where it
        // started.
        for (int i = 0; i < 3; i++) {
            app.mController.pause().stop();
            JobSupport.run(1000);
            app.mController.restart().resume();
            JobSupport.run(1000);
        }
        assertEquals(entries, app.mActivity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Meter Connect\nMeter BLE\n" + AppLauncher.ADDRESS + "\n", app.screen());
    }

    @Test
    public void scanListsMetersInRangeButNotUnsupportedOnes() {
        // An instrument is stored for this address as a DI1002, while the meter advertising there
        // is a DM7002; only the other meter may appear in the list.
        new SQLiteDAO(RuntimeEnvironment.getApplication()).addInstrument("00:11:22:AA:BB:DD", "Old BLE",
                Meter.MODEL_DI1002, 0, "com.sylavo.app.appaconnect.btdevice.APPADMMDevice");
        new Meter(Meter.MODEL_DM7002).inRange("00:11:22:AA:BB:DD", "Old BLE");
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        assertEquals("Meter Connect\nMeter BLE\n" + AppLauncher.ADDRESS + "\n", app.screen());
        app.mMeter.outOfRange();
        // After the meter leaves range, 25 seconds of simulated time must empty the list down to
        // the title.
        JobSupport.run(25000);
        assertEquals("Meter Connect\n", app.screen());
    }

    @Test
    public void permissionMessageShowsWithoutRequestWhenRationaleIsDue() {
        AppLauncher.system();
        // With BLUETOOTH_SCAN denied and a rationale due, the app is expected to show the message
        // without requesting the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        MainActivity activity = AppLauncher.open().get();
        AppLauncher.run(1000);
        // No permission request was made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("Meter Connect\n" + activity.getString(R.string.no_nearby_devices_notifications_permission)
                + "\n", AppLauncher.screenText(activity.getWindow().getDecorView()));
    }
}
