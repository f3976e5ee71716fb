package com.sylavo.app.appaconnect;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.ble.BTDeviceHandlerConnectionCallback;
import com.sylavo.lib.ble.BTDeviceInfo;
import com.sylavo.lib.ble.BTDeviceViewModel;
import com.sylavo.lib.ble.BTServiceFragment;
import com.sylavo.lib.ble.BTServiceFragmentCallback;
import com.sylavo.lib.ble.ScanBTDeviceFragment;
import com.sylavo.lib.ble.ScanBTDeviceFragmentCallback;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Abstract class for managing bluetooth low energy communication with remote devices
 * by handling the callbacks of the following classes:
 * <ul>
 *   <li>BTServiceFragment</li>
 *   <li>ScanBTDeviceFragment</li>
 *   <li>BTDeviceHandler</li>
 *   <li>BTDeviceFragment</li>
 * </ul>
 *
 * This class is capable of managing a single or multiple BTDeviceFragment which the BTDeviceFragment
 * can be a fragment for monitoring and controlling the remote bluetooth low energy device.
 *
 * FragmentController can display message on the screen for requesting permission.
 *
 * NOTE: think of it as a controller that connects all BLE objects by controlling
 * input and output between them.
 *
 */
public abstract class BTDeviceFragmentController extends FragmentController
        implements BTServiceFragmentCallback, BTDeviceFragmentCallback,
        BTDeviceHandlerConnectionCallback, ScanBTDeviceFragmentCallback {

    /**
     * These tags are used to look the fragments up again after the activity is recreated.
     */
    private static final String TAG_BLE_FRAGMENT =
            BTServiceFragment.class.getSimpleName();
    private static final String TAG_SCAN_BT_DEVICE_FRAGMENT =
            ScanBTDeviceFragment.class.getSimpleName();

    public enum enumToggleMode {
        /**
         * Toggle the visibility of the scan fragment
         */
        TOGGLE_MODE_TOGGLE,
        /**
         * Show the scan fragment
         */
        TOGGLE_MODE_SHOW,
        /**
         * Hide the scan fragment
         */
        TOGGLE_MODE_HIDE
    }

    // Permissions that the App will need to scan for BT Devices and allow BT Pairing
    private String[] mRequiredPermissionsList;

    private ActivityResultLauncher<String[]> mRequestPermissionLauncher;

    private static final String BACK_STACK_SHOW_SEARCH_BLE_FRAG = "ShowSearchBLEFragment";
    private static final String HIDE_SEARCH_BLE_FRAGMENT = "HideSearchBLEFragment";

    /*** manages scanning for nearby BT device */
    protected BTServiceFragment mBTServiceFragment;
    /*** View model to store bluetooth pairing information */
    protected BTDeviceViewModel mBTDeviceViewModel;

    /*** select nearby Bluetooth device */
    protected ScanBTDeviceFragment mScanBTDeviceFragment;
    /**
     * Read on each device found and on each scan start.
     */
    protected boolean mAutoReconnection = false;

    /**
     * Starts as true so fragment removal is skipped until onStart runs.
     */
    private boolean mActivityStopped = true;
    private boolean isStateSaved = false;

    @Override
    public void onCreate(Bundle savedInstanceState, FragmentActivity activity) {
        mActivity = activity;
        mBTDeviceViewModel =
                new ViewModelProvider(mActivity).
                        get(BTDeviceViewModel.class);
        registerPermissionRequest();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // On a first launch, any back-stack entries are cleared before the fragments are added.
        if (savedInstanceState == null) {
            // avoid duplication after changing configuration
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Only create a new fragment when required.
        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
            mBTServiceFragment = BTServiceFragment.newInstance(
                    this, checkBluetoothPermission());

            mScanBTDeviceFragment = createScanBTDeviceFragment();
            fragmentManager
                    .beginTransaction()
                    .add(R.id.content_main, mBTServiceFragment, TAG_BLE_FRAGMENT)
                    .add(R.id.non_scroll_Layout, mScanBTDeviceFragment,
                            TAG_SCAN_BT_DEVICE_FRAGMENT)
                    .commit();
        } else {
            // Or set the fragment from restored state info
            mBTServiceFragment = (BTServiceFragment) fragmentManager
                    .findFragmentByTag(TAG_BLE_FRAGMENT);
            if (mBTServiceFragment != null) {
                mBTServiceFragment.setBTServiceFragmentListener(this);
            }
            mScanBTDeviceFragment = (ScanBTDeviceFragment) fragmentManager
                    .findFragmentByTag(TAG_SCAN_BT_DEVICE_FRAGMENT);
            if (savedInstanceState.getBoolean(HIDE_SEARCH_BLE_FRAGMENT)) {
                toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_HIDE);
            }
        }
        // Set on both paths so that a restored scan fragment reports to this controller again.
        if (mScanBTDeviceFragment != null) {
            mScanBTDeviceFragment.setScanBTDeviceFragmentCallback(this);
        }
    }

    @Override
    public void onResume(FragmentActivity activity) {
        mActivity = activity;
        // Clears the saved-state flag so scan fragment toggling is allowed again.
        isStateSaved = false;
        if (checkBluetoothPermission()) {
            // The scan fragment is shown only when no device handler exists, provided permissions
            // are granted.
            if (mBTServiceFragment.getBTHandlerList().size() == 0) {
                toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_SHOW);
            }
        }
    }

    @Override
    public void onStart() {
        mActivityStopped = false;
        // Assign activity to existing fragments
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // Device fragments are found by tag, and each tag is the handler's device address.
        // Callbacks and the handler are set again here, both for fragments restored by the
        // FragmentManager and for handlers that still exist.
        for (BTDeviceHandler handler : mBTServiceFragment.getBTHandlerList()) {
            BTDeviceFragment btDeviceFragment = (BTDeviceFragment)
                    fragmentManager.findFragmentByTag(handler.getDeviceAddress());
            if (btDeviceFragment != null) {
                btDeviceFragment.setBTDeviceFragmentCallback(this);
                btDeviceFragment.setBTDeviceHandler(handler);
                handler.setBTDeviceHandlerConnectionCallback(this);
            }
        }
    }

    @Override
    public void onStop() {
        // Scanning stops whenever the activity stops. Fragment removal is skipped from here until
        // onStart, since the plain commit() in removeBTDeviceFragment throws once the host stopped.
        mActivityStopped = true;
        mBTServiceFragment.stopDeviceScanning();
    }

    /***
     * required implementation of a popup menu
     * @param menuItem selected MenuItem
     * @return always returns false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // false means the item is not handled here.
        return false;
    }

    /***
     * required implementation of a popup menu
     * @param menu menu that will be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Set here as well as in onStop, since state may be saved before the activity stops.
        // removeBTDeviceFragment uses commit(), which throws IllegalStateException after the
        // state is saved, so removal is skipped from this point until onStart.
        mActivityStopped = true;
        // Once state is saved, toggleScanBTDeviceFragment posts nothing until onResume clears this
        // flag.
        isStateSaved = true;
    }

    @Override
    public void onDestroy() {
        // Do nothing
    }

    @Override
    public void onBluetoothEnabled() {
        // not interested
    }

    @Override
    public void onBluetoothDisabled() {
        // not interested
    }

    protected abstract String[] getSupportedBTServiceUUID();

    @Override
    public void onBLEServiceBind() {
        // Binding to the service starts a scan only while the scan fragment is on screen.
        if (mScanBTDeviceFragment != null) {
            // start BT scanning if the scan fragment is shown
            if (mScanBTDeviceFragment.isVisible()) {
                scanBTDevice();

            }
        }
    }

    /***
     *
     * @param btAddress discovered bluetooth device's address
     * @param deviceName discovered bluetooth device's name
     */
    @Override
    public void onRemoteDeviceFound(String btAddress, String deviceName) {

        BTDeviceInfo btDeviceInfo = createBTDeviceInfo(btAddress, deviceName);

        // Unsupported devices are dropped. With auto reconnection, supported devices are connected
        // directly instead of being listed.
        if (btDeviceInfo.mState == BTDeviceInfo.STATE_NOT_SUPPORTED) {
            return;
        } else if (mAutoReconnection && btDeviceInfo.mState == BTDeviceInfo.STATE_SUPPORTED) { // auto reconnection
            // create device handler and attempts to connect to the device
            BTDeviceHandler btDeviceHandler = createBTDeviceHandler(btDeviceInfo);
            connectBTDevice(btDeviceHandler);
        } else {
            if (mActivity != null) {
                if (mScanBTDeviceFragment != null) {
                    mScanBTDeviceFragment.addDevice(btDeviceInfo);
                }
            }
        }
    }

    protected abstract BTDeviceInfo createBTDeviceInfo(String btAddress, String deviceName);

    /***
     *
     * @param btAddress removed bluetooth device's address
     */
    @Override
    public void onRemoteDeviceDisappear(String btAddress) {
        // Removal is skipped while the scan fragment is hidden.
        if (mScanBTDeviceFragment != null && mScanBTDeviceFragment.isVisible()) {
            mScanBTDeviceFragment.removeDevice(btAddress);
        }
    }

    @Override
    public void onGetConnectedDevice(ArrayList<String> connectedDevice) {
    }

    @Override
    public void onFailToConnectDevice(String deviceAddress, String deviceName) {
    }

    @Override
    public void onBLERequiredPermissionDenied() {
        // Checking again either shows the permission message or launches the permission request
        // again.
        checkBluetoothPermission();
    }

    /**
     * Receives information about the selected Bluetooth device.
     *
     * @param deviceInfo information about selected BT device
     */
    @Override
    public void onBTDeviceSelected(BTDeviceInfo deviceInfo) {
    }

    /***
     * Show/Hide Search BLE Fragment
     */
    public void toggleScanBTDeviceFragment(enumToggleMode mode) {
        if (!isStateSaved) {
            // The work is posted to the main looper, so it runs after the current call returns.
            // isStateSaved is checked only when posting; visibility and mode are evaluated when
            // the posted work runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mScanBTDeviceFragment != null && mActivity != null) {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    // && binds tighter than ||, so this reads as (TOGGLE and visible) or HIDE.
                    // SHOW never enters this branch.
                    if (mode == enumToggleMode.TOGGLE_MODE_TOGGLE && mScanBTDeviceFragment.isVisible() ||
                            mode == enumToggleMode.TOGGLE_MODE_HIDE) {
                        mBTServiceFragment.stopDeviceScanning();
                        fm.beginTransaction().hide(mScanBTDeviceFragment).commitAllowingStateLoss();
                        // Drops the back-stack entry recorded when the fragment was shown, so Back
                        // has no show entry to reverse once it is hidden.
                        fm.popBackStack(BACK_STACK_SHOW_SEARCH_BLE_FRAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else if (mode == enumToggleMode.TOGGLE_MODE_TOGGLE && !mScanBTDeviceFragment.isVisible() ||
                            mode == enumToggleMode.TOGGLE_MODE_SHOW) {
                        // The show is recorded under BACK_STACK_SHOW_SEARCH_BLE_FRAG so that a
                        // Back press reverses it and the hide path can pop it by name. A list
                        // already shown (a resume) records no further entry.
                        if (!mScanBTDeviceFragment.isVisible()) {
                            fm.beginTransaction().show(mScanBTDeviceFragment).addToBackStack(
                                    BACK_STACK_SHOW_SEARCH_BLE_FRAG).commitAllowingStateLoss();
                        }
                        // The list is cleared before every new scan, so only devices found in this
                        // scan are listed.
                        mScanBTDeviceFragment.removeAllDevice();
                        scanBTDevice();
                    }
                }
            });
        }
    }

    @Override
    public void onScanBTDeviceFragmentHidden() {

    }

    /***
     * Callback from BTDeviceFragment to remove BT Device fragment
     *
     * @param btAddress MAC Address
     */
    @Override
    public void checkDeviceAvailable(String btAddress) {
        if (mBTServiceFragment.findBTHandlerByAddress(btAddress) == null) {
            removeBTDeviceFragment(btAddress);
        }
    }

    /***
     * Callback from BTDeviceFragment for retrieving the required BLE Handler
     * @param btAddress (Bluetooth) MAC Address of the request handler
     * @return BTDeviceHandler
     */
    @Override
    public BTDeviceHandler getBLEHandler(String btAddress) {
        return mBTServiceFragment.findBTHandlerByAddress(btAddress);
    }

    /*** Callback from BTDeviceFragment to update a device alias */
    @Override
    public void updateBTDeviceAliasName(String btAddress, String deviceName) {
        mBTDeviceViewModel.findDeviceInfo(btAddress).mDeviceName = deviceName;
    }

    @Override
    public void sendServiceMessage(int messageType, Bundle data) {
        // Messages are dropped if the service fragment is not set.
        if (mBTServiceFragment == null) {
            return;
        }
        mBTServiceFragment.sendServiceMessage(messageType, data);
    }

    @Override
    public void onBTDeviceConnected(BTDeviceHandler deviceHandler, Bundle deviceInfo) {
    }

    /***
     * Method should be called when a remote device disconnected
     * @param deviceHandler BTDeviceHandler is going to disconnect
     */
    @Override
    public void onBTDeviceDisconnected(BTDeviceHandler deviceHandler) {
        mBTServiceFragment.removeDevice(deviceHandler);
        if (mActivity == null) {
            return;
        }
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        BTDeviceFragment btDeviceFragment = (BTDeviceFragment) fragmentManager.findFragmentByTag(
                deviceHandler.getDeviceAddress());
        if (btDeviceFragment != null) {
            btDeviceFragment.onBTDeviceDisconnected();
        }
        removeBTDeviceFragment(deviceHandler.getDeviceAddress());
        // Once the last device handler is gone, the scan fragment is shown again.
        if (mBTServiceFragment.getBTHandlerList().isEmpty()) {
            toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_SHOW);
        }
    }

    /***
     * Callback from BTDeviceHandler to notify the device is supported.
     * BTDeviceFragment will be created when BLE Device is supported
     *
     * @param deviceHandler BTDeviceHandler for that device
     */
    @Override
    public void onBTDeviceSupported(BTDeviceHandler deviceHandler) {
        // Runs on the main looper. The activity may be finishing or destroyed by the time this
        // runs, so that is checked inside the posted work.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                // User has already ended the activity, ignore any response.
                return;
            }
            BTDeviceInfo btDeviceInfo = mBTDeviceViewModel
                    .findDeviceInfo(deviceHandler.getDeviceAddress());
            // If the address has no stored info, a new entry is created from the handler's alias
            // name and placed first in the view model.
            if (btDeviceInfo == null) {
                btDeviceInfo = createBTDeviceInfo(deviceHandler.getDeviceAddress(),
                        deviceHandler.getDeviceAliasName());
                mBTDeviceViewModel.addBTDeviceInfoAtFirst(btDeviceInfo);
            }
            btDeviceInfo.mState = APPABTDeviceInfo.STATE_SUPPORTED;
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            BTDeviceFragment btDeviceFragment = (BTDeviceFragment) fragmentManager.findFragmentByTag(
                    deviceHandler.getDeviceAddress());
            // The tag is the device address, so each address gets at most one device fragment,
            // even if this callback repeats.
            if (btDeviceFragment == null) {
                // Create the fragment for the supported device.
                btDeviceFragment = createBTDeviceFragment(deviceHandler);
                btDeviceFragment.setBTDeviceHandler(deviceHandler);
                btDeviceFragment.setBTDeviceFragmentCallback(this);
                fragmentManager.beginTransaction().add(getBTDeviceFragmentContainerViewId(),
                        btDeviceFragment, deviceHandler.getDeviceAddress()).commitAllowingStateLoss();
            }
        });
    }

    /***
     * Calls when BTDeviceHandler confirms the device is not supported. Closes the connection.
     *
     * @param deviceHandler BTDeviceHandler for that device
     */
    @Override
    public void onBTDeviceNotSupported(BTDeviceHandler deviceHandler) {
        // Unsupported devices are disconnected by address.
        disconnectBTDevice(deviceHandler.getDeviceAddress());
    }

    /**
     * Scan nearby BT devices. Only devices, with a specific UUID/service, will be found
     */
    protected void scanBTDevice() {
        if (mAutoReconnection) {
            // Auto reconnection uses continuous scanning. Otherwise a single scan is run.
            mBTServiceFragment.activateContinuousDeviceScan(getSupportedBTServiceUUID());
        } else {
            mBTServiceFragment.activateDeviceScan(getSupportedBTServiceUUID());
        }
    }

    protected abstract ScanBTDeviceFragment createScanBTDeviceFragment();

    /**
     * Connects the device through BTServiceFragment and hides the scan fragment.
     *
     * @param deviceHandler will be used to connect the remote device
     */
    protected void connectBTDevice(BTDeviceHandler deviceHandler) {
        if (mBTServiceFragment != null && deviceHandler != null) {
            mBTServiceFragment.connectDevice(deviceHandler);
            if (mScanBTDeviceFragment != null) {
                mScanBTDeviceFragment.removeDevice(deviceHandler.getDeviceAddress());
                // After a connect request, the device is taken off the list and scanning stops as
                // the scan fragment hides.
                toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_HIDE);
            }
        }
    }

    protected abstract BTDeviceHandler createBTDeviceHandler(BTDeviceInfo deviceInfo);

    @Override
    public void disconnectBTDevice(String deviceAddress) {
        // An unknown address does nothing.
        BTDeviceHandler btDeviceHandler = mBTServiceFragment.findBTHandlerByAddress(deviceAddress);
        if (btDeviceHandler != null) {
            mBTServiceFragment.disconnectDevice(btDeviceHandler);
        }
    }

    /**
     *
     * @return id of the view that contains the BTDeviceFragment
     */
    protected abstract int getBTDeviceFragmentContainerViewId();

    /**
     * Set true to force app to look for device with the BTService's UUID.
     */
    public void setAutoReconnection(boolean autoReconnection) {
        mAutoReconnection = autoReconnection;
        // Enabling starts a continuous scan right away. Disabling only changes later scans.
        if (autoReconnection) {
            mBTServiceFragment.activateContinuousDeviceScan(getSupportedBTServiceUUID());
        }
    }

    /**
     * Checks required App permissions (Bluetooth and Location Services) granted by the user:
     * the call is expected in the App activity.
     *
     * @return true, if all permissions are granted
     */
    private boolean checkBluetoothPermission() {
        // Permissions required by this App as determined in the Android Manifest file
        if (mRequiredPermissionsList == null) {
            // On API 31 (S) and later, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are added, giving 6
            // entries. Older releases get 4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mRequiredPermissionsList = new String[]{
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                };
            } else {
                mRequiredPermissionsList = new String[]{
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                };
            }
            // On API 33 (TIRAMISU) and later, POST_NOTIFICATIONS is appended, so 6 entries grow to
            // 7. The list is built once and then reused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mRequiredPermissionsList = Arrays.copyOf(mRequiredPermissionsList, mRequiredPermissionsList.length + 1);
                mRequiredPermissionsList[mRequiredPermissionsList.length - 1] = Manifest.permission.POST_NOTIFICATIONS;
            }
        }

        // Check all required permissions are granted.
        boolean hasPermission = true;
        boolean shouldShowRationale = false;
        // Every permission is checked. hasPermission is false if any one is missing, and the
        // rationale message is used if any missing one asks for it.
        for (int i = 0; i < mRequiredPermissionsList.length; i++) {
            if (ActivityCompat.checkSelfPermission(mActivity, mRequiredPermissionsList[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                // True if any missing permission should be explained to the user
                if (mActivity.shouldShowRequestPermissionRationale(mRequiredPermissionsList[i])) {
                    shouldShowRationale = true;
                }
            }
        }
        if (hasPermission) {
            showBluetoothPermissionMessage(false);
            return true;
        } else {
            // The scan fragment is hidden while permissions are missing. The permission message is
            // shown in place of the system request when a rationale is due. Otherwise the request
            // is launched.
            toggleScanBTDeviceFragment(enumToggleMode.TOGGLE_MODE_HIDE);
            if (shouldShowRationale) {
                showBluetoothPermissionMessage(true);
            } else {
                launchPermissionRequest();
            }
        }
        return false;
    }

    /*** Shows or hides the message about missing Bluetooth permissions. */
    protected abstract void showBluetoothPermissionMessage(boolean showStartPermissionFlow);

    private void registerPermissionRequest() {
        if (mRequestPermissionLauncher == null) {
            // registerForActivityResult has to be called before the activity reaches STARTED. That
            // is why it happens in onCreate, and it is registered only once.
            mRequestPermissionLauncher = mActivity.registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    isGranted -> {
                        // One denied permission is enough to show the permission message. The
                        // message is hidden only when every permission is granted.
                        boolean hasAnyDenied = isGranted.containsValue(false);
                        showBluetoothPermissionMessage(hasAnyDenied);
                    });
        }
    }

    private void launchPermissionRequest() {
        // Nothing is launched if registration has not happened.
        if (mRequestPermissionLauncher != null) {
            mRequestPermissionLauncher.launch(mRequiredPermissionsList);
        }
    }

    /**
     * Create BTDeviceFragment. Implemented by sub-class to return the required fragment
     *
     * @return BTDeviceFragment
     */
    protected abstract BTDeviceFragment createBTDeviceFragment(BTDeviceHandler deviceHandler);

    /***
     * Called when close a device
     */
    protected void removeBTDeviceFragment(String btAddress) {
        // Skipped while stopped or after state is saved, because the plain commit() below must not
        // run then.
        if (mActivity == null || mActivityStopped) {
            return;
        }
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        Fragment btDeviceFragment = fragmentManager.findFragmentByTag(btAddress);
        if (btDeviceFragment != null) {
            fragmentManager.beginTransaction().remove(btDeviceFragment).commit();
        }
        // The options menu is rebuilt after the device fragments change.
        mActivity.invalidateOptionsMenu();
    }

    /***
     * Returns this controller.
     */
    @Override
    public BTDeviceFragmentController getBTDeviceFragmentController() {
        return this;
    }

    /***
     * Return the BTDeviceFragment with matched BT address.
     *
     * @param btAddress MAC Address
     * @return BTDeviceFragment has same BT address
     */
    protected BTDeviceFragment getBTDeviceFragment(String btAddress) {
        // Without an activity there is no FragmentManager, so null is returned.
        if (mActivity == null) {
            return null;
        }
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        return (BTDeviceFragment) fragmentManager.findFragmentByTag(btAddress);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing happens here. Permission results are handled by mRequestPermissionLauncher.
    }

    @Override
    public boolean onBackPressed() {
        // returns false since this event is not consumed
        return false;
    }
}
