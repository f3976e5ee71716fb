package com.sylavo.app.appaconnect;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.sylavo.app.appaconnect.btdevice.fragment.AP0112BTDeviceFragment;
import com.sylavo.app.appaconnect.btdevice.fragment.APPABTDeviceHandler;
import com.sylavo.app.appaconnect.btdevice.fragment.DI1002BTDeviceFragment;
import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.ble.BTDeviceInfo;
import com.sylavo.lib.ble.ScanBTDeviceFragment;
import com.sylavo.lib.ble.btmodule.driver.BTModule_bde;
import com.sylavo.lib.ble.btmodule.driver.BTModule_eSignal;

/**
 * The controller of the instruments screen: meters are scanned, connected as APPADMMDevice and
 * shown in the screen of their model. Permission and Bluetooth messages go to the main message
 * area.
 */
public class APPABTDeviceFragmentController extends BTDeviceFragmentController {
    private static final String PREF_LINE_CHART_REFRESH_SPEED = "line_chart_refresh_speed";
    private static final String PREF_RECORD_BY_APP_INTERVAL = "record_by_app_interval";
    private static final String DEFAULT_LINE_CHART_REFRESH_SPEED = "1";
    private static final String DEFAULT_RECORD_BY_APP_INTERVAL = "1";

    /**
     * Model ID of the meter that gets the record list screen.
     */
    private static final int MODEL_ID_AP0112 = 23;

    /**
     * Instrument status in the database while not known, neither supported (1) nor not (0).
     */
    private static final int INSTRUMENT_STATUS_UNKNOWN = -1;

    private MessageFragmentController mMessageFragmentController;
    private SQLiteDAO mSQLiteDAO;

    @Override
    public void onCreate(Bundle savedInstanceState, FragmentActivity activity) {
        // The message area must be ready before super.onCreate checks the permissions.
        APPABTDeviceFragmentControllerViewModel viewModel =
                new ViewModelProvider(activity).get(APPABTDeviceFragmentControllerViewModel.class);
        mMessageFragmentController = new MessageFragmentController(viewModel);
        mMessageFragmentController.setActivity(activity);
        mSQLiteDAO = new SQLiteDAO(activity);
        super.onCreate(savedInstanceState, activity);
        // Restored message fragments get their listeners again.
        mMessageFragmentController.UpdateMessageFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSQLiteDAO.close();
    }

    @Override
    protected String[] getSupportedBTServiceUUID() {
        // BTModule_RYB080I_lite uses the same service as BTModule_eSignal.
        return new String[]{
                BTModule_eSignal.UUID_MODULE_CUSTOM_SERVICE.toString(),
                BTModule_bde.UUID_MODULE_CUSTOM_SERVICE.toString()
        };
    }

    /**
     * The state is the instrument status stored in the database, so a device stored as not
     * supported is left out of the scan list.
     */
    @Override
    protected BTDeviceInfo createBTDeviceInfo(String btAddress, String deviceName) {
        SQLiteDAO.Instrument[] instruments = mSQLiteDAO.getInstruments(btAddress);
        int state = (instruments != null) ? instruments[0].mStatus : INSTRUMENT_STATUS_UNKNOWN;
        return new APPABTDeviceInfo(btAddress, deviceName, state);
    }

    @Override
    protected ScanBTDeviceFragment createScanBTDeviceFragment() {
        return new ScanBTDeviceFragment();
    }

    @Override
    protected BTDeviceHandler createBTDeviceHandler(BTDeviceInfo deviceInfo) {
        APPABTDeviceHandler deviceHandler = new APPABTDeviceHandler(deviceInfo);
        deviceHandler.setBTDeviceHandlerConnectionCallback(this);
        return deviceHandler;
    }

    /**
     * Connects the meter tapped in the scan list.
     */
    @Override
    public void onBTDeviceSelected(BTDeviceInfo deviceInfo) {
        connectBTDevice(createBTDeviceHandler(deviceInfo));
    }

    @Override
    protected BTDeviceFragment createBTDeviceFragment(BTDeviceHandler deviceHandler) {
        if (((APPABTDeviceHandler) deviceHandler).getModelID() == MODEL_ID_AP0112) {
            return AP0112BTDeviceFragment.newInstance(deviceHandler.getDeviceAddress(),
                    deviceHandler.getDeviceAliasName());
        }
        return DI1002BTDeviceFragment.newInstance(deviceHandler.getDeviceAddress(),
                deviceHandler.getDeviceAliasName(), getLineChartRefreshSpeed());
    }

    @Override
    protected int getBTDeviceFragmentContainerViewId() {
        return R.id.content_main;
    }

    /**
     * The message names the permissions this Android release asks for.
     */
    @Override
    protected void showBluetoothPermissionMessage(boolean showStartPermissionFlow) {
        int message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            message = R.string.no_nearby_devices_notifications_permission;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            message = R.string.no_nearby_devices_permission;
        } else {
            message = R.string.no_location_permission;
        }
        if (showStartPermissionFlow) {
            mMessageFragmentController.pushMessage(message);
        } else {
            mMessageFragmentController.popMessage(message);
        }
        mMessageFragmentController.UpdateMessageFragment();
    }

    @Override
    public void onBluetoothDisabled() {
        mMessageFragmentController.pushMessage(R.string.please_turn_on_bluetooth);
        mMessageFragmentController.UpdateMessageFragment();
    }

    /**
     * The message goes, and a scan that could not start while Bluetooth was off starts again.
     */
    @Override
    public void onBluetoothEnabled() {
        mMessageFragmentController.popMessage(R.string.please_turn_on_bluetooth);
        mMessageFragmentController.UpdateMessageFragment();
        if (mScanBTDeviceFragment != null && mScanBTDeviceFragment.isVisible()) {
            mBTServiceFragment.stopDeviceScanning();
            scanBTDevice();
        }
    }

    /**
     * @return 0, 1 or 2, from the settings
     */
    public int getLineChartRefreshSpeed() {
        return Integer.parseInt(getPreferences().getString(PREF_LINE_CHART_REFRESH_SPEED,
                DEFAULT_LINE_CHART_REFRESH_SPEED));
    }

    /**
     * @return seconds between two readings recorded by the app, from the settings
     */
    public int getRecordingInterval() {
        return Integer.parseInt(getPreferences().getString(PREF_RECORD_BY_APP_INTERVAL,
                DEFAULT_RECORD_BY_APP_INTERVAL));
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mActivity);
    }
}
