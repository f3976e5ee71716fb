/*
 * Provides the shared base for Bluetooth meter devices. It registers the instrument in SQLite on
 * connect or on wrong-device detection, handles rename and app-recording commands in
 * handleMessage, and reports results through sendMessage using the MSG_ON_* codes and BUNDLE_*
 * keys. App recording runs a main-looper Runnable that asks the subclass for a reading at each
 * interval, ties it to the record list held in mRecordListID, and refreshes a notification whose
 * ID follows that list. A second Runnable, on a 100 ms period, drives subclass polling through
 * onExecuteRepeatedDeviceAction. On disconnection both loops are stopped before the superclass
 * handles the event.
 */
package com.sylavo.app.appaconnect.btdevice;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.ActivityCompat;

import com.sylavo.app.appaconnect.MainActivity;
import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.SQLiteDAO;
import com.sylavo.app.appaconnect.SystemReference;
import com.sylavo.lib.ble.BLEService;
import com.sylavo.lib.ble.BTDeviceCallback;
import com.sylavo.lib.ble.btmodule.BTModuleCallback;
import com.sylavo.lib.ble.btmodule.BTModuleDevice;
import com.sylavo.lib.protocol.ReadingInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class DMMDevice extends BTModuleDevice implements BTModuleCallback {

    private static final String TAG = "APPADMMDevice";

    /* DEVICE CALLBACK */
    public static final int MSG_ON_DMM_INFORMATION = 0x4001;
    /**
     * Codes in this group are sent outward through sendMessage to report events; the MSG_ codes
     * further down are commands received by handleMessage.
     */
    public static final int MSG_ON_DMM_READING = 0x4002;
    public static final int MSG_ON_DMM_NAME_CHANGED = 0x4004;
    public static final int MSG_ON_WRONG_DEVICE = 0x4003;
    public static final int MSG_ON_DMM_NEW_LOG_DATA_DOWNLOADED = 0x4005;
    public static final int MSG_ON_DMM_AUTO_SAVE = 0x4006;
    public static final int MSG_ON_DMM_LOG_INFO_DOWNLOADED = 0x4006;
    public static final int MSG_ON_DOWNLOAD_ERROR = 0x4007;
    public static final int MSG_ON_TRANSMISSION_ERROR = 0x4008;
    public static final int MSG_ON_RECORDING_NEW_READING_BY_APP = 0x4009;
    public static final int MSG_ON_STOP_RECORD_BY_APP = 0x400A;
    public static final int MSG_ON_DMM_HARMONICS = 0x400B;
    public static final int MSG_ON_START_UPGRADE = 0x400C;
    public static final int MSG_ON_AP6001_SPECIFIED_DATA_RECEIVED = 0x400D;
    public static final int MSG_ON_PROTOCOL_VERSION_RECEIVED = 0x400E;
    public static final int MSG_ON_BATTERY_LIFE_RECEIVED = 0x400F;
    public static final int MSG_ON_OTA_STATUS_RECEIVED = 0x4010;
    public static final int MSG_ON_NEW_FIRMWARE_AVAILABLE = 0x4011;

    /* MESSAGE */
    public static final int MSG_GET_DMM_INFORMATION = 0x3001;
    /**
     * Of the command codes, handleMessage here acts only on MSG_SET_BLUETOOTH_NAME,
     * MSG_START_RECORD_BY_APP and MSG_STOP_RECORDING_BY_APP; every other code is passed to
     * super.handleMessage.
     */
    public static final int MSG_GET_READING = 0x3002;
    public static final int MSG_GET_READING_CONTINUOUSLY = 0x3003;
    public static final int MSG_STOP_READING_CONTINUOUSLY = 0x3004;
    public static final int MSG_GET_DATA_LOG = 0x3005;
    public static final int MSG_STOP_DOWNLOADING_RECORDING = 0x3006;
    public static final int MSG_SET_BLUETOOTH_NAME = 0x3008;
    public static final int MSG_START_RECORD_BY_APP = 0x3009;    // start rec by app
    public static final int MSG_STOP_RECORDING_BY_APP = 0x300A;
    public static final int MSG_ACTIVATE_OTA_PROCEDURE = 0x300B;
    public static final int MSG_DI1002_DATA_INFO = 0x300C;
    /* bundle */
    public static final String BUNDLE_USE_OEM_NAME = "OEM_Name";

    /**
     * When a rename request carries BUNDLE_USE_OEM_NAME as the new name, startWriteBluetoothName
     * writes getDefaultModelName() instead of that literal text.
     */
    public static final String BUNDLE_NEW_NAME = "NewName";
    public static final String BUNDLE_RECORDING_NAME = "RecordName";
    public static final String BUNDLE_RECORDING_ID = "RecordingID";
    public static final String BUNDLE_RECORDING_TYPE = "RecordingType";
    public static final String BUNDLE_RECORDING_RATE = "RecordingRate";
    public static final String BUNDLE_RECORD_TYPE = "RecordType";
    public static final String BUNDLE_RECORD_INTERVAL = "RecordInterval";
    public static final String BUNDLE_RECORDING_COUNT = "RecordingCount";
    public static final String BUNDLE_RECORDING_AMOUNT = "RecordingAmount";


    public static final String BUNDLE_MODEL_NAME = "ModelName";
    public static final String BUNDLE_MODEL_ID = "ModelID";
    public static final String BUNDLE_SERIAL_NUMBER = "SerialNumber";
    public static final String BUNDLE_FIRMWARE_REVISION = "FirmwareRevision";
    public static final String BUNDLE_PROTOCOL_VERSION = "ProtocolVersion";

    public static final String BUNDLE_BATTERY_LEVEL = "BatteryLevel";
    public static final String BUNDLE_BATTERY_LIFE_TYPE = "BatteryLevelType";

    public static final String BUNDLE_MAIN_READING = "MainReading";
    public static final String BUNDLE_SUB_READING = "SubReading";
    public static final String BUNDLE_HARMONICS = "Harmonics";
    public static final String BUNDLE_THD = "THD";
    public static final String BUNDLE_ERROR_CODE = "ErrorCode";
    public static final String BUNDLE_DOWNLOAD_LIST_INFO_FINISH_MODE = "IsDownloadListInfoFinish";
    public static final String BUNDLE_MAX_OUTPUT_CURRENT = "MaxOutputCurrent";
    public static final String BUNDLE_MIN_OUTPUT_CURRENT = "MinOutputCurrent";
    public static final String BUNDLE_MAX_OUTPUT_VOLTAGE = "MaxOutputVoltage";
    public static final String BUNDLE_MIN_OUTPUT_VOLTAGE = "MinOutputVoltage";
    public static final String BUNDLE_OUTPUT_CURRENT = "OutputCurrent";
    public static final String BUNDLE_OUTPUT_VOLTAGE = "OutputVoltage";
    public static final String BUNDLE_SMART_OUTPUT_MODE = "SmartOutputMode";
    public static final String BUNDLE_OTA_STATUS = "OTAModeStatus";
    public static final String BUNDLE_OTA_PROGRESS = "OTAProgress";

    public static final String STR_BYTE_ARRAY = "ByteArray";

    /**
     * Error codes meant to travel under BUNDLE_ERROR_CODE; the 0x9000 range keeps them apart from
     * the message codes above.
     */
    public static final int ERROR_CODE_ERROR = 0x9001;
    public static final int ERROR_CODE_DISCONNECTED = 0x9002;
    public static final int ERROR_CODE_NO_DATA = 0x9003;

    /* OTA STATUS */
    public static final int OTA_STATUS_MSG_SHOWN = 1;
    public static final int OTA_STATUS_USER_ACCEPTED = 2;
    public static final int OTA_STATUS_USER_REJECTED = 3;
    public static final int OTA_STATUS_UPGRADING = 4;
    public static final int OTA_STATUS_COMPLETED = 5;

    private Handler mRepeatedDeviceActionHandler;
    private Runnable mRepeatedDeviceActionRunnable;
    /**
     * Period in milliseconds between runs of the repeated device action, used both for the first
     * post and for every repost.
     */
    private final int mRepeatedDeviceActionInterval = 100;
    /**
     * Starts at 0; setSlaveFunctionMode stops app recording whenever this value actually changes.
     */
    private int mSlaveFunctionMode = 0;
    protected SQLiteDAO mSQLiteDAO = null;
    /**
     * -1 means no record list is open; every recording helper and the app-recording Runnable test
     * for this sentinel.
     */
    private long mRecordListID = -1;
    private String mBluetoothName = "";
    /* NOTIFICATION */
    private Notification.Builder mNotificationBuilder = null;
    /**
     * Stays 0 until a record list exists; after that the notify methods copy the record list ID
     * into it, and cancelNotification uses whatever value it holds.
     */
    private int mNotificationID = 0;

    /* RECORDING BY APP */
    private final Handler mRecordByAppHandler = new Handler(Looper.getMainLooper());
    private Runnable mRecordByAppRunnable;
    /**
     * Holds milliseconds once recording starts (the interval in seconds times 1000); the initial 1
     * is overwritten before it is ever used.
     */
    private int mRecordByAppInterval = 1;
    private String mRecordByAppStartTime;
    private int mRecordByAppCount;
    private String mRecordListName;

    /**
     * Called once per recording tick, and only while a record list is open; the subclass should
     * obtain a reading and attach it to the list.
     */
    protected abstract void onRecordNewReadingByApp();


    protected abstract String getDefaultModelName();

    /**
     * If this returns false, startRecordByApp returns without creating a list, a notification or
     * any message.
     */
    protected abstract boolean isRecordByAppAvailable();

    public abstract void stopTransferringData();

    public int getSlaveFunctionMode() {
        return mSlaveFunctionMode;
    }

    /**
     * Setting the mode it already holds does nothing. A real change first stops any app recording,
     * which sends MSG_ON_STOP_RECORD_BY_APP and closes the record list.
     */
    public void setSlaveFunctionMode(int mode){
        if (mSlaveFunctionMode != mode){
            if (isRecordByAppExecuting()) {
                stopRecordByApp();
            }
            mSlaveFunctionMode = mode;
        }
    }

    @Override
    public void onWrongDevice() {
        super.onWrongDevice();
        // From Android 12 (API 31) on, reading the device name needs BLUETOOTH_CONNECT. Without
        // that permission the method returns early, so neither the database update nor
        // MSG_ON_WRONG_DEVICE happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (mContext != null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_DENIED){
                return;
            }
        }
        SQLiteDAO.Instrument[] instruments = mSQLiteDAO.getInstruments(getDeviceAddress());
        // A new address is inserted with 0 in the fourth argument, where onDeviceConnected writes
        // -1. For a known address, only the status and the stored class name are corrected, and
        // only if they differ.
        if (instruments == null){
            mSQLiteDAO.addInstrument(getDeviceAddress(), mBluetoothGatt.getDevice().getName(), 0,
                    0, this.getClass().getName());
        }else {
            if (instruments[0].mStatus != 0) {
                mSQLiteDAO.updateInstrumentStatus(instruments[0].mBTAddress, 0);
            }
            if (!instruments[0].mBTDeviceClass.equals(this.getClass().getName())){
                mSQLiteDAO.updateInstrumentBTDeviceClass(getDeviceAddress(), this.getClass().getName());
            }
        }
        sendMessage(MSG_ON_WRONG_DEVICE);
    }

    @Override
    public boolean connectBTDevice(Context context, BluetoothDevice device, Messenger callbackMessenger, BTDeviceCallback callback) {
        // The DAO is created before connecting because onDeviceConnected and onWrongDevice
        // dereference mSQLiteDAO.
        mSQLiteDAO = new SQLiteDAO(context);
        return super.connectBTDevice(context, device, callbackMessenger, callback);
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // Only unknown addresses are inserted, and on API 31+ only when BLUETOOTH_CONNECT is
        // granted. Without the permission the device connects but is not stored.
        if (mSQLiteDAO.getInstruments(getDeviceAddress()) == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    (mContext != null && ActivityCompat.checkSelfPermission(mContext,
                            Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)){
                mSQLiteDAO.addInstrument(getDeviceAddress(), mBluetoothGatt.getDevice().getName(), 0,
                        -1, this.getClass().getName());
            }
        }
    }

    @Override
    protected void onGattDisconnected() {
        // Both loops are stopped before super runs, so no polling tick or recording tick fires
        // against a closed GATT connection.
        disableRepeatedDeviceAction();
        stopRecordByApp();
        super.onGattDisconnected();
    }


    @Override
    public boolean isBackgroundDevice() {
        // A device counts as background only when no UI client is bound and the subclass's
        // background action or app recording is still running.
        return isUIClientUnbound() && (isBackgroundActionExecuting()
                || isRecordByAppExecuting());
    }

    public abstract boolean isBackgroundActionExecuting();


    @Override
    public void onBTModuleErrorOccurred() {
        sendMessage(MSG_ON_TRANSMISSION_ERROR);
    }

    @Override
    public void onBluetoothNameChanged() {
        Bundle bundle = new Bundle();
        // Reports mBluetoothName as resolved by startWriteBluetoothName, so the OEM sentinel
        // arrives as the default model name rather than as "OEM_Name".
        bundle.putString(BUNDLE_NEW_NAME, mBluetoothName);
        sendMessage(MSG_ON_DMM_NAME_CHANGED, bundle);
    }

    @Override
    public void onReceivingData(byte[] dataString) {

    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {

            case MSG_SET_BLUETOOTH_NAME:
                // A rename is ignored unless the module supports it. Data transfer and app
                // recording are halted first so the name write does not compete with them.
                if (mBTModule != null
                        && mBTModule.isDeviceNameModificationSupported()) {
                    stopTransferringData();
                    stopRecordByApp();
                    startWriteBluetoothName(bundle.getString(BUNDLE_NEW_NAME));
                }
                break;

            case MSG_START_RECORD_BY_APP:
                // BUNDLE_RECORD_INTERVAL is read in seconds; a missing key yields 0, which reposts
                // the tick without any delay.
                startRecordByApp(bundle.getString(BUNDLE_RECORDING_NAME), bundle.getInt(BUNDLE_RECORD_INTERVAL));
                break;

            case MSG_STOP_RECORDING_BY_APP:
                stopRecordByApp();
                break;


            default:
                super.handleMessage(msg);
        }
    }

    /* Record to SQLite ---------------------------------------------------------------------------*/
    boolean createNewRecordList(String recordName, int recordType, int refreshRate) {
        Calendar currentTime = Calendar.getInstance();
        // The DAO's returned ID becomes the current list. A return of -1 leaves the class in the
        // no-list state and makes this method return false.
        mRecordListID = mSQLiteDAO.createNewRecording(recordName, recordType, refreshRate,
                currentTime.getTime());

        return mRecordListID != -1;
    }

    void removeRecordList() {
        mSQLiteDAO.removeRecording(mRecordListID);
        // Resets the ID after deleting the rows, so later attach calls and recording ticks see
        // that no list is open.
        finishRecordList();
    }

    void finishRecordList() {
        mRecordListID = -1;

    }


    boolean isRecordListUpdating() {
        return mRecordListID != -1;
    }

    long getRecordListID() {
        return mRecordListID;
    }

    void updateRecordTimeOffset(int timeOffset) {
        mSQLiteDAO.updateRecordingTimeOffset(mRecordListID, timeOffset);
    }

    void attachRecordReading(ReadingInfo readingInfo) {
        mSQLiteDAO.attachRecordReading(mRecordListID, readingInfo);
    }

    void attachRecordReading(ArrayList<ReadingInfo> readingInfo) {
        mSQLiteDAO.attachRecordReading(mRecordListID, readingInfo);
    }

    /* Record By App ------------------------------------------------------------------------------*/
    public String getRecordListName() {
        return mRecordListName;
    }

    public void setRecordListName(String name) {
        mRecordListName = name;
    }

    /**
     * Returns early if recording is already running. The Runnable field is the guard, so a second
     * start request cannot create a second list.
     */
    private void startRecordByApp(String recordName, int interval) {

        if (mRecordByAppRunnable != null) {
            return;
        }
        if (!isRecordByAppAvailable()) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // The start time is kept as an HH:mm:ss string, shown in each notification update.
        mRecordByAppStartTime = new SimpleDateFormat("HH:mm:ss", SystemReference.SQLITE_DATE_LOCALE).format(calendar.getTime());

        createNotificationBuilder(mContext.getString(R.string.recording_readings));

        // Example: an interval of 5 gives 5000 ms between ticks. The record list itself is stored
        // with the raw value 5.
        mRecordByAppInterval = interval * 1000;
        mRecordListName = recordName;
        mRecordByAppCount = 0;

        // On failure, MSG_ON_STOP_RECORD_BY_APP is sent with ID -1 and mRecordByAppRunnable stays
        // null, so the recording counts as not running.
        if (!createNewRecordList(recordName, getRecordingTypeOfRecordByApp(), interval)) {
            Bundle bundle = new Bundle();
            bundle.putLong(BUNDLE_RECORDING_ID, mRecordListID);
            // handle err
            sendMessage(MSG_ON_STOP_RECORD_BY_APP, bundle);
            return;
        }

        createRecordByAppNotification();
        // Shows a count of 0 at once. The first reading comes only after one full interval,
        // because the Runnable is posted with a delay.
        notifyRecordByAppNotification("", mRecordByAppCount);

        mRecordByAppRunnable = new RecordByAppRunnable();
        mRecordByAppHandler.postDelayed(mRecordByAppRunnable, mRecordByAppInterval);

    }

    protected int getRecordingTypeOfRecordByApp() {
        return 0;
    }


    private class RecordByAppRunnable implements Runnable {

        @Override
        public void run() {
            // Once finishRecordList has reset the ID, the chain ends here without reposting, even
            // if the Runnable field is still set.
            if (mRecordListID == -1) {      // the record list has been finished.
                return;
            }
            onRecordNewReadingByApp();      // new reading

            // The count goes up only after the subclass has taken its reading, so the notification
            // shows completed readings.
            mRecordByAppCount++;
            notifyRecordByAppNotification("", mRecordByAppCount);    // update notification

            Bundle bundle = new Bundle();
            bundle.putLong(BUNDLE_RECORDING_ID, mRecordListID);
            sendMessage(MSG_ON_RECORDING_NEW_READING_BY_APP, bundle);   // update UI

            // create next Runnable
            mRecordByAppHandler.postDelayed(mRecordByAppRunnable, mRecordByAppInterval);
        }

    }

    /**
     * Does nothing unless recording is running. The stop message is built before finishRecordList
     * resets mRecordListID, so receivers get the real list ID rather than -1.
     */
    void stopRecordByApp() {

        if (mRecordByAppRunnable != null) {
            mRecordByAppHandler.removeCallbacks(mRecordByAppRunnable);
            mRecordByAppRunnable = null;

            Bundle bundle = new Bundle();
            bundle.putLong(BUNDLE_RECORDING_ID, mRecordListID);
            sendMessage(MSG_ON_STOP_RECORD_BY_APP, bundle);

            // Cancelled while mNotificationID still holds the list-based ID given to the recording
            // notification.
            cancelNotification();

            finishRecordList();
        }
    }

    private boolean isRecordByAppExecuting() {
        return mRecordByAppRunnable != null;
    }

    /// @name Bluetooth Module
    private void startWriteBluetoothName(String newName) {
        // Storing the name before the busy check lets onBluetoothNameChanged report it. The retry
        // passes the original argument, so the OEM sentinel is resolved only once the module is
        // idle.
        mBluetoothName = newName;
        // While the module is transferring, the method re-posts itself every 100 ms on the main
        // looper until the transfer ends, and only then writes.
        if (mBTModule.isDataTransferring()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> startWriteBluetoothName(newName), 100);
            return;
        }
        if (newName.equals(BUNDLE_USE_OEM_NAME)){
            mBluetoothName = getDefaultModelName();
        }

        mBTModule.startWriteBluetoothName(mBluetoothName);
    }

    /// @name Notification
    void createNotificationBuilder(String contentTitle) {
        // The builder is created on the download channel with auto-cancel off. Tapping it opens
        // MainActivity, and the title is given by the caller.
        mNotificationBuilder = new Notification.Builder(mContext, MainActivity.STR_NOTIFICATION_DOWNLOAD_CHANNEL_ID);
        mNotificationBuilder.setSmallIcon(R.mipmap.app_icon)
                .setAutoCancel(false);

        makeNotificationOpenMainActivity();
        mNotificationBuilder.setContentTitle(contentTitle);
    }

    private void makeNotificationOpenMainActivity() {
        if (mNotificationBuilder == null) {
            return;
        }
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is mNotificationID, so each record list gets its own PendingIntent. API
        // 31+ requires an explicit mutability flag, hence FLAG_IMMUTABLE there.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                mNotificationID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT);

        mNotificationBuilder.setContentIntent(pendingIntent);
    }

    void addCancelButtonToNotification(int message) {
        if (mNotificationBuilder == null) {
            return;
        }
        String strBTAddress = mBluetoothGatt.getDevice().getAddress();
        // Tapping Cancel starts BLEService with the given message code and this device's address
        // as intent extras; for recording the code is MSG_STOP_RECORDING_BY_APP.
        Message bleMsg = Message.obtain(null, message, 0, 0);
        Bundle bleBundle = new Bundle();
        bleBundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, strBTAddress);
        bleMsg.setData(bleBundle);
        Intent intent = new Intent(mContext, BLEService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(BLEService.EXTRA_DEVICE_ADDRESS, strBTAddress);
        intent.putExtra(BLEService.EXTRA_MESSAGE, bleMsg);

        PendingIntent cancelPendingIntent = PendingIntent.getService(mContext, mNotificationID, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Action cancelAction = new Notification.Action.Builder(
                Icon.createWithResource(
                        mContext, android.R.drawable.ic_notification_clear_all),
                mContext.getString(android.R.string.cancel),
                cancelPendingIntent).build();
        mNotificationBuilder.addAction(cancelAction);

    }

    void notifyDownloadNotification(String contentText, int maxSize, int currentSize) {
        if (mNotificationBuilder == null) {
            return;
        }
        // While a list is open, the notification ID follows the list ID, so each recording updates
        // its own notification.
        if (mRecordListID != -1) {
            mNotificationID = (int) mRecordListID;
        }

        // Example: name "Log1", text "x", max 200, current 50 gives "Log1\nx\n50 / 200". An empty
        // or null text and a max of 0 or less add nothing.
        String text = mRecordListName;
        if (contentText != null && contentText.length() > 0) {
            text += "\n" + contentText;
        }
        if (maxSize > 0) {
            text += "\n" + currentSize + " / " + maxSize;
        }


        mNotificationBuilder.setContentText(text);
        // Meaning of maxSize: -1 means cancelled (auto-cancel, progress left as it was), 0 means
        // preparing (indeterminate bar), and a positive value shows a determinate bar. Values
        // below -1 change only the text.
        if (maxSize == -1) {
            // Download cancelled
            mNotificationBuilder.setAutoCancel(true);
        } else if (maxSize == 0) {
            // Preparing for download
            mNotificationBuilder
                    .setProgress(0, 0, true)
                    .setAutoCancel(true);
        } else if (maxSize > 0) {
            // Downloading
            mNotificationBuilder
                    .setProgress(maxSize, currentSize, false)
                    .setAutoCancel(false);
        }
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(mNotificationID, mNotificationBuilder.build());
    }

    protected void createRecordByAppNotification() {
        // This replaces any earlier builder and its actions, then sets the tap intent again and
        // adds the Cancel action.
        createNotificationBuilder(mContext.getString(R.string.recording_readings));
        makeNotificationOpenMainActivity();
        addCancelButtonToNotification(MSG_STOP_RECORDING_BY_APP);

    }

    protected void notifyRecordByAppNotification(String contentText, int recordCount) {
        // After cancelNotification clears the builder, calls here are no-ops until a new builder
        // is created.
        if (mNotificationBuilder == null) {
            return;
        }
        if (mRecordListID != -1) {
            mNotificationID = (int) mRecordListID;
        }

        // Example: an empty contentText gives the formatted start-time and count line, a newline,
        // and then the list name.
        String text = (contentText != null && contentText.length() > 0) ? contentText + "\n" : "";
        text += String.format(mContext.getString(R.string.record_by_app_notification_msg),
                mRecordByAppStartTime, recordCount) + "\n" + mRecordListName;

        mNotificationBuilder.setContentText(text);
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(mNotificationID, mNotificationBuilder.build());
    }

    void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(mNotificationID);
        // Clearing the builder stops late recording ticks or download updates from bringing the
        // notification back.
        mNotificationBuilder = null;
    }

    /**
     * Enable the repeated device action so that it will periodically run the asynchronous {@code Runnable}.
     * The period is 100 milliseconds.
     */
    protected void enableRepeatedDeviceAction() {
        // The Runnable and Handler are created lazily on first use. Each call posts one more run,
        // with the first run coming 100 ms later.
        if (mRepeatedDeviceActionRunnable == null) {
            mRepeatedDeviceActionRunnable = new RepeatedDeviceActionRunnable();
        }
        if (mRepeatedDeviceActionHandler == null) {
            mRepeatedDeviceActionHandler = new Handler(mContext.getMainLooper());
        }
        mRepeatedDeviceActionHandler.postDelayed(mRepeatedDeviceActionRunnable, mRepeatedDeviceActionInterval);
    }

    /**
     * Disable the repeated device action.
     * After this is called, the {@code Runnable} will be stopped immediately.
     */
    protected void disableRepeatedDeviceAction() {
        if (mRepeatedDeviceActionHandler != null) {
            if (mRepeatedDeviceActionRunnable != null) {
                mRepeatedDeviceActionHandler.removeCallbacks(mRepeatedDeviceActionRunnable);
                mRepeatedDeviceActionRunnable = null;
            }
            mRepeatedDeviceActionHandler = null;
        }
    }

    /**
     * Called by the repeated device action {@code Runnable}
     * to run the repeated device action in the UI thread.
     * Subclasses should override this method to set up their repeated tasks.
     */
    protected abstract void onExecuteRepeatedDeviceAction();

    @Override
    public void finishBTModuleInitialization() {
    }


    private class RepeatedDeviceActionRunnable implements Runnable {

        @Override
        public void run() {
            onExecuteRepeatedDeviceAction();
            // Re-checking the field lets disableRepeatedDeviceAction, even when called from inside
            // onExecuteRepeatedDeviceAction, end the chain without a null Handler being used.
            if (mRepeatedDeviceActionRunnable != null) {
                mRepeatedDeviceActionHandler.postDelayed(mRepeatedDeviceActionRunnable, mRepeatedDeviceActionInterval);
            }
        }
    }

}
