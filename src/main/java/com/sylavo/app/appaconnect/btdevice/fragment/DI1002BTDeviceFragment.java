/*
 * Shows a connected meter's live readings with a rolling line chart, and lets the user record by
 * app, download stored logs, share a screenshot, rename the device or disconnect it. The service
 * side reports through the DI1002BTDeviceHandlerCallback methods, and the fragment answers by
 * sending service messages through the sendBTDevice helpers, each built on the handler's bundle.
 * mFragmentMode decides which of the reading, message, download-progress and record-list layouts
 * is visible and which menu the more button opens, and switchFragmentMode applies a new mode on
 * the UI thread. setBTDeviceHandler has to run before the model-dependent menu entries and list
 * behaviour work, because it registers this fragment as the callback and reads the model id. Chart
 * data, the main reading, the mode and the flags are carried across recreation in the saved-state
 * bundle.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.sylavo.app.appaconnect.APPABTDeviceFragmentController;
import com.sylavo.app.appaconnect.BTDeviceFragment;
import com.sylavo.app.appaconnect.LineChartData;
import com.sylavo.app.appaconnect.ModelNameList;
import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.SystemReference;
import com.sylavo.app.appaconnect.btdevice.APPADMMModule;
import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandler;
import com.sylavo.lib.chart.LineChart;
import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment for one connected meter; every UI change it makes is reached either from a user dialog
 * or from a handler callback, and device requests always go through
 * mBTDeviceFragmentCallback.sendServiceMessage.
 */
public class DI1002BTDeviceFragment extends BTDeviceFragment
        implements DI1002BTDeviceHandlerCallback {
    public static final int FRAGMENT_MODE_DOWNLOAD = 1;
    public static final int FRAGMENT_MODE_READING = 2;
    public static final int FRAGMENT_MODE_READING_MESSAGE = 3;
    public static final int FRAGMENT_MODE_DOWNLOAD_LIST = 5;
    public static final int FRAGMENT_MODE_OTA = 4;

    /**
     * Number of chart samples for each refresh-speed index, passed as the first argument of
     * resetData; index 0 keeps 150 samples, 1 keeps 70 and 2 keeps 30, so the speed must stay
     * within 0 to 2.
     */
    private static final int[] LINE_CHART_REFRESH_AMOUNT = {150, 70, 30};

    private static final String BUNDLE_MODEL_ID = "ModelID";
    private static final String BUNDLE_RECORDING = "Recording";
    private static final String BUNDLE_FRAGMENT_MODE = "FragmentMode";
    private static final String BUNDLE_MAIN_READING = "MainReading";
    private static final String BUNDLE_LINE_CHART_SHOWN = "LineChartShown";
    private static final String BUNDLE_LINE_CHART_REFRESH_SPEED = "LineChartRefreshSpeed";
    private static final String BUNDLE_LINE_CHART_DATA = "LineChartData";
    private static final String THD_FORMAT = "0.0;-0.0";
    private static final String HARMONICS_ORDER_FORMAT = "0;-0";
    private static final String PNG_FILE_NAME_FORMAT = "%s_%s.png";

    /**
     * Label counts for the live chart; onNewHarmonics uses its own X label count instead of the X
     * value here.
     */
    private static final int LINE_CHART_X_LABEL_AMOUNT = 20;
    private static final int LINE_CHART_Y_LABEL_AMOUNT = 5;

    /**
     * Arguments of toggleLineChart; TOGGLE flips the stored preference, SHOW and HIDE force a
     * state, and any other value does nothing.
     */
    private static final int LINECHART_MODE_TOGGLE = -1;
    private static final int LINECHART_MODE_SHOW = 1;
    private static final int LINECHART_MODE_HIDE = 2;

    private RecordListAdapter mRecordListAdapter;

    /**
     * Model id read from the handler in setBTDeviceHandler; it selects the menu entries offered
     * and whether downloads go through the record list (model 29).
     */
    private int mModelID;
    private int mFragmentMode;
    /**
     * Function and unit indices of the last reading drawn into the chart; a change in either one
     * restarts the chart history.
     */
    private int mFunctionIndex, mUnitIndex;
    /**
     * Interval sent with a start-to-record request; refreshed from the controller on every
     * onResume.
     */
    private int mRecordingInterval;

    /**
     * Set as soon as recording is requested, without waiting for the device, and cleared by
     * stopRecording; it decides between the start and stop menu entries and hides the download
     * entries while true.
     */
    private boolean mRecording;
    /**
     * The user's chart preference; mode switches hide or show the chart with dontSave set, so this
     * value survives a download and is restored afterwards.
     */
    private boolean mLineChartShown;

    /**
     * Index into LINE_CHART_REFRESH_AMOUNT, not a rate.
     */
    private int mLineChartRefreshSpeed;

    private LineChart mLineChart;
    private FrameLayout mChartLayout;
    /**
     * Chart history; it is parcelled on save and replaced by the restored copy in onCreateView.
     */
    private LineChartData mLineChartData = new LineChartData();
    private ReadingInfo mMainReading = new ReadingInfo();

    /**
     * Defaults for the framework's no-argument construction; newInstance overrides the speed, mode
     * and indices.
     */
    public DI1002BTDeviceFragment() {
        mLineChartShown = true;
        mFragmentMode = FRAGMENT_MODE_READING;
        mRecording = false;
        mLineChartRefreshSpeed = 1;
        mRecordingInterval = 1;
    }

    /**
     * refreshSpeed is used as an index into LINE_CHART_REFRESH_AMOUNT, so it must be 0, 1 or 2 or
     * the lookup at the end throws.
     */
    public static DI1002BTDeviceFragment newInstance(String address, String name, int refreshSpeed) {
        DI1002BTDeviceFragment btDeviceFragment = new DI1002BTDeviceFragment();
        btDeviceFragment.setBTDeviceAddress(address);
        btDeviceFragment.setBTDeviceAliasName(name);
        // The model id stays 0 until setBTDeviceHandler reads the real one.
        btDeviceFragment.mModelID = 0;
        // -1 makes the first available reading take the reset branch in onNewMainReading, unless
        // that reading itself reports -1.
        btDeviceFragment.mFunctionIndex = -1;
        btDeviceFragment.mUnitIndex = -1;
        btDeviceFragment.mLineChartRefreshSpeed = refreshSpeed;
        btDeviceFragment.mFragmentMode = FRAGMENT_MODE_READING;
        // Seeds the chart with the sample count for this speed and a starting value of 0.
        btDeviceFragment.mLineChartData.resetData(LINE_CHART_REFRESH_AMOUNT[refreshSpeed], 0);
        return btDeviceFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        super.onCreateView(inflater, container, savedInstanceState);
        // Restores the fields written by onSaveInstanceState; the function and unit indices are
        // not stored themselves but are taken back from the restored main reading.
        if (savedInstanceState != null) {
            mModelID = savedInstanceState.getInt(BUNDLE_MODEL_ID);
            mRecording = savedInstanceState.getBoolean(BUNDLE_RECORDING);
            mFragmentMode = savedInstanceState.getInt(BUNDLE_FRAGMENT_MODE);
            mLineChartShown = savedInstanceState.getBoolean(BUNDLE_LINE_CHART_SHOWN);
            mLineChartRefreshSpeed = savedInstanceState.getInt(BUNDLE_LINE_CHART_REFRESH_SPEED);
            mLineChartData = savedInstanceState.getParcelable(BUNDLE_LINE_CHART_DATA);
            mMainReading = savedInstanceState.getParcelable(BUNDLE_MAIN_READING);
            if (mMainReading != null) {
                mFunctionIndex = mMainReading.getFunctionIndex();
                mUnitIndex = mMainReading.getUnitIndex();
            }
        }

        // The more button opens the reading menu by default; switchFragmentMode swaps in the list
        // menu when the record list is shown.
        View view = inflater.inflate(R.layout.fragment_dmm, container, false);
        view.findViewById(R.id.moreButton).setOnClickListener(v -> createFragmentMenu());
        // The recording icon follows the restored flag so a recreated view keeps showing an active
        // recording.
        view.findViewById(R.id.recordingImage).setVisibility(mRecording ? View.VISIBLE : View.INVISIBLE);
        mLineChart = view.findViewById(R.id.DMMchart);
        mChartLayout = view.findViewById(R.id.layout_line_chart);

        if (activity != null) {
            mLineChart.setXTextSize(activity.getResources()
                    .getDimension(R.dimen.linechart_x_label_size));
            mLineChart.setYTextSize(activity.getResources()
                    .getDimension(R.dimen.linechart_y_label_size));
        }
        mLineChart.showXLabel(false);
        // On a fresh start the data is rebuilt for the current speed; on restore the parcelled
        // data is kept and only labels and series are applied.
        resetLineChart(savedInstanceState == null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateAliasNameOnView();
        // Any mode other than download, including the list and message modes, comes back up as
        // reading mode. The new view starts in the reading layout, so a restored download mode is
        // switched to again from there.
        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            // Moving to reading first keeps the equal-mode guard in switchFragmentMode from
            // skipping the download switch.
            mFragmentMode = FRAGMENT_MODE_READING;
            switchFragmentMode(FRAGMENT_MODE_DOWNLOAD);
        } else {
            // If the mode is already reading, the switch stops at its guard and the inflated
            // reading layout is left as it is.
            switchFragmentMode(FRAGMENT_MODE_READING);
            if (savedInstanceState != null) {
                mLineChart.setDataSeries(mLineChartData.getXData(), mLineChartData.getYData());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Speed and interval are pulled from the controller on each resume;
        // setLineChartRefreshSpeed only wipes the chart when the speed actually changed.
        if (mBTDeviceFragmentCallback != null) {
            APPABTDeviceFragmentController controller = (APPABTDeviceFragmentController) mBTDeviceFragmentCallback.getBTDeviceFragmentController();
            setLineChartRefreshSpeed(controller.getLineChartRefreshSpeed());
            setRecordingInterval(controller.getRecordingInterval());
        }
        // Only reading mode restarts the continuous stream; download and list modes keep the
        // device on their own requests.
        if (mFragmentMode == FRAGMENT_MODE_READING) {
            sendBTDeviceGetReadingContinuously();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key here is read back in onCreateView; adding a field means adding it in both
        // places.
        outState.putInt(BUNDLE_MODEL_ID, mModelID);
        outState.putBoolean(BUNDLE_RECORDING, mRecording);
        outState.putInt(BUNDLE_FRAGMENT_MODE, mFragmentMode);
        outState.putBoolean(BUNDLE_LINE_CHART_SHOWN, mLineChartShown);
        outState.putInt(BUNDLE_LINE_CHART_REFRESH_SPEED, mLineChartRefreshSpeed);
        outState.putParcelable(BUNDLE_LINE_CHART_DATA, mLineChartData);
        outState.putParcelable(BUNDLE_MAIN_READING, mMainReading);
    }

    /**
     * Builds the main menu from two parallel lists, where dialog row i runs actionEnum entry i, so
     * every name must be added together with its action. For example, reading mode, not recording,
     * on a model supporting both log kinds gives seven rows: record, memory, data log, share,
     * chart, rename, disconnect.
     */
    private void createFragmentMenu() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Download mode gives stop-downloading and disconnect; reading mode gives the full set;
        // any other mode offers only disconnect.
        ArrayList<String> actionName = new ArrayList<>();
        ArrayList<MENU_ACTION> actionEnum = new ArrayList<>();
        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            actionName.add(getString(R.string.stop_downloading));
            actionEnum.add(MENU_ACTION.STOP_DOWNLOADING);
        } else if (mFragmentMode == FRAGMENT_MODE_READING) {
            if (!mRecording) {
                actionName.add(getString(R.string.start_to_record));
                actionEnum.add(MENU_ACTION.START_TO_RECORD);
            } else {
                actionName.add(getString(R.string.stop_recording));
                actionEnum.add(MENU_ACTION.STOP_RECORDING);
            }

            // Downloads are offered only while no app recording runs, so a recording and a
            // download are never started from this menu together.
            if (!mRecording) {
                if (APPADMMModule.isMemoryLogSupported(mModelID)) {
                    actionName.add(getString(R.string.download_memory));
                    actionEnum.add(MENU_ACTION.DOWNLOAD_MEMORY_DATA);
                }

                if (APPADMMModule.isDataLogSupported(mModelID)) {
                    actionName.add(getString(R.string.download_data_log));
                    actionEnum.add(MENU_ACTION.DOWNLOAD_DATA_LOG);
                }
            }
            actionName.add(getString(R.string.share_screen_section));
            actionEnum.add(MENU_ACTION.SHARE);
            if (mLineChartShown) {
                actionName.add(getString(R.string.hide_line_chart));
            } else {
                actionName.add(getString(R.string.show_line_chart));
            }
            actionEnum.add(MENU_ACTION.SHOW_LINE_CHART);
            actionName.add(getString(R.string.rename));
            actionEnum.add(MENU_ACTION.RENAME_DEVICE_ALIAS_NAME);
        }
        // Disconnect is appended in every mode, so the menu is never empty.
        actionName.add(getString(R.string.disconnect));
        actionEnum.add(MENU_ACTION.DISCONNECT);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setItems(actionName.toArray(new String[0]), (dialogInterface, i) -> {
                    // The chosen index maps back to its action through actionEnum.
                    switch (actionEnum.get(i)) {
                        case STOP_DOWNLOADING:
                            sendBTDeviceStopDownloading();
                            switchFragmentMode(FRAGMENT_MODE_READING);
                            sendBTDeviceGetReadingContinuously();
                            break;
                        case DOWNLOAD_DATA_LOG:
                            // Outside DI1002's record list, downloadLogData takes the position as
                            // the recording type: RECORD_INDEX_RESISTANCE has ordinal 1, the data
                            // log.
                            downloadLogData(ENUM_RECORD_INDEX.RECORD_INDEX_RESISTANCE.ordinal());
                            break;
                        case DOWNLOAD_MEMORY_DATA:
                            // Only DI1002 keeps a record list; the other models download their
                            // memory (recording type 2) at once.
                            if (mModelID == 29) switchFragmentMode(FRAGMENT_MODE_DOWNLOAD_LIST);
                            else downloadLogData(2);
                            break;
                        case START_TO_RECORD:
                            startToRecord();
                            break;
                        case STOP_RECORDING:
                            stopRecording();
                            break;
                        case SHARE:
                            shareView();
                            break;
                        case SHOW_LINE_CHART:
                            toggleLineChart(LINECHART_MODE_TOGGLE, false);
                            break;
                        case RENAME_DEVICE_ALIAS_NAME:
                            renameDeviceAliasName();
                            break;
                        case DISCONNECT:
                            // While recording, disconnecting asks for confirmation first; cancel
                            // leaves the connection and the recording running.
                            if (mRecording) {
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity)
                                        .setTitle(R.string.app_name)
                                        .setMessage(getString(R.string.disconnect_warning_record_by_app))
                                        .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (mBTDeviceFragmentCallback != null) {
                                                    mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
                                                }
                                            }
                                        })
                                        .setNegativeButton(activity.getString(R.string.cancel), null);
                                builder2.show();
                            } else if (mBTDeviceFragmentCallback != null) {
                                mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
                            }
                            break;
                    }
                });

        builder.show();
    }

    /**
     * Menu for the record list and for downloads started from it; like createFragmentMenu it
     * relies on the name and action lists staying in step, and always ends with disconnect and the
     * return to reading mode.
     */
    private void createListFragmentMenu() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ArrayList<String> actionName = new ArrayList<>();
        ArrayList<MENU_ACTION> actionEnum = new ArrayList<>();

        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            actionName.add(getString(R.string.stop_downloading));
            actionEnum.add(MENU_ACTION.STOP_DOWNLOADING);
        }

        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD_LIST) {
            actionName.add(getString(R.string.rename));
            actionEnum.add(MENU_ACTION.RENAME_DEVICE_ALIAS_NAME);
        }

        actionName.add(getString(R.string.disconnect));
        actionEnum.add(MENU_ACTION.DISCONNECT);

        actionName.add(getString(R.string.go_back_logging_mode));
        actionEnum.add(MENU_ACTION.GO_BACK_RECORDING_MODE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setItems(actionName.toArray(new String[0]), (dialogInterface, i) -> {
                    switch (actionEnum.get(i)) {
                        // Stopping first switches to reading, which restarts the stream; the list
                        // switch then stops the stream again, builds a fresh adapter and asks for
                        // the list info anew. The dialog callback runs on the UI thread, so these
                        // switches apply at once and in this order.
                        case STOP_DOWNLOADING:
                            sendBTDeviceStopDownloading();
                            sendBTDeviceGetReadingContinuously();
                            switchFragmentMode(FRAGMENT_MODE_DOWNLOAD_LIST);
                            break;
                        case RENAME_DEVICE_ALIAS_NAME:
                            this.renameDeviceAliasName();
                            break;
                        case DISCONNECT:
                            if (mBTDeviceFragmentCallback != null) {
                                mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
                            }
                            break;
                        // Returns to the live readings; switching to reading restarts the
                        // continuous stream.
                        case GO_BACK_RECORDING_MODE:
                            switchFragmentMode(FRAGMENT_MODE_READING);
                            break;
                    }
                });

        builder.show();
    }

    /**
     * Captures the fragment's view as a PNG in the cache directory and offers it through the share
     * chooser; nothing happens while downloading or when the fragment is detached.
     */
    private void shareView() {
        if (isDownloadMode()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Date date = new Date();
        String dateStr;
        try {
            // Timestamp in the form year_month_day_hour_minute_second; if formatting throws,
            // Date.toString is used instead.
            dateStr = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", SystemReference.SQLITE_DATE_LOCALE).format(date);
        } catch (Exception e) {
            dateStr = date.toString();
        }
        // Characters not allowed in file names are replaced by underscores, so an alias "A:B"
        // gives a name starting "A_B_" followed by the timestamp and ".png".
        String fileName = String.format(PNG_FILE_NAME_FORMAT, mBTDeviceAliasName.replaceAll("[\\\\/:*?\"<>|]", "_"), dateStr);
        String filePath = activity.getCacheDir() + File.separator + fileName;

        File file = new File(filePath);
        // A stale file with the same name is removed so createNewFile can succeed; if it still
        // returns false no PNG is written, but the share intent is sent anyway.
        if (file.exists()) {
            file.delete();
        }
        try {
            View view = getView();
            if (view == null) {
                return;
            }
            // The bitmap starts transparent, so when the root background is a plain color it is
            // painted first; otherwise the PNG keeps a transparent background.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Drawable drawable = view.getRootView().getBackground();
            if (drawable instanceof ColorDrawable) {
                bitmap.eraseColor(((ColorDrawable) drawable).getColor());
            }
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            if (file.createNewFile()) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/png");
            // The URI names the file only by its bare name under the authority from
            // SystemReference.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + SystemReference.getProviderAuthority() + "/" + fileName));
            intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rename dialog prefilled with the current alias; OK either renames the alias locally and in
     * the handler and controller, or renames the device itself.
     */
    private void renameDeviceAliasName() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        EditText name = new EditText(activity);
        name.setSingleLine();
        name.setText(mBTDeviceAliasName);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(mBTDeviceAliasName)
                .setMessage(activity.getString(R.string.rename_instrument))
                .setView(name)
                .setPositiveButton(activity.getString(R.string.ok), (dialogInterface, i) -> {
                    String newAliasName = name.getText()
                            .toString();
                    // A name ending in "!!!" renames the Bluetooth device itself instead of the alias
                    if (newAliasName.length() > 3 && newAliasName.endsWith("!!!")) {
                        // Length above 3 ensures something precedes the suffix: "Meter!!!" sends
                        // "Meter" as the new device name, while "!!!" alone is kept as an alias.
                        sendBTDeviceSetBluetoothDeviceName(newAliasName.substring(0, newAliasName.length() - 3));
                    } else {
                        // The overridden setBTDeviceAliasName also refreshes the name shown in the
                        // view.
                        setBTDeviceAliasName(newAliasName);
                        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
                            mBTDeviceHandler.setDeviceAliasName(newAliasName);
                            mBTDeviceFragmentCallback.updateBTDeviceAliasName(mBTDeviceHandler.getDeviceAddress(), newAliasName);
                        }
                    }
                });
        builder.show();
    }

    /**
     * Shows or hides the chart layout; dontSave leaves mLineChartShown alone, which is how mode
     * switches hide the chart temporarily. Example: shown, TOGGLE, dontSave false hides the chart
     * and stores false.
     */
    void toggleLineChart(int showMode, boolean dontSave) {
        if (showMode == LINECHART_MODE_TOGGLE && this.mLineChartShown ||
                showMode == LINECHART_MODE_HIDE) {
            mChartLayout.setVisibility(View.GONE);
            if (!dontSave) {
                this.mLineChartShown = false;
            }
        } else if (showMode == LINECHART_MODE_TOGGLE || showMode == LINECHART_MODE_SHOW) {
            mChartLayout.setVisibility(View.VISIBLE);
            if (!dontSave) {
                this.mLineChartShown = true;
            }
        }
    }

    /**
     * Asks for a recording name, prefilled as alias, "-" and the recorded-by-app string; only OK
     * starts recording, dismissing does nothing.
     */
    public void startToRecord() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        EditText name = new EditText(activity);
        name.setSingleLine();
        name.setText(mBTDeviceAliasName + "-" + getString(R.string.recorded_by_app));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(mBTDeviceAliasName)
                .setMessage(getString(R.string.enter_recording_name))
                .setView(name)
                .setPositiveButton(activity.getString(R.string.ok), (dialogInterface, i) -> startToRecord(name.getText()
                        .toString()));

        builder.show();
    }

    /**
     * The flag and icon are set at once, before the device confirms; onNewRecordOfRecordByApp sets
     * the flag again when it does.
     */
    public void startToRecord(String name) {
        sendBTDeviceStartToRecordByApp(name);
        setRecordingMode(true);
        setRecordingImageVisibility(View.VISIBLE);
    }

    /**
     * The mRecording guard makes repeated calls send a single stop; it is reached from the menu,
     * disconnection, a function change, harmonics and the device's own stop report.
     */
    public void stopRecording() {
        if (mRecording) {
            sendBTDeviceStopRecordByApp();
            setRecordingMode(false);
            setRecordingImageVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the flag changes; the icon and device state are handled by the callers.
     */
    void setRecordingMode(boolean recording) {
        mRecording = recording;
    }

    public void setRecordingInterval(int recordingInterval) {
        mRecordingInterval = recordingInterval;
    }

    /**
     * Silently does nothing when the fragment is detached or has no view.
     */
    void setRecordingImageVisibility(int visibility) {
        if (getActivity() == null || getView() == null) {
            return;
        }
        getView().findViewById(R.id.recordingImage)
                .setVisibility(visibility);
    }

    /**
     * Applies labels and series from mLineChartData to the chart view; does nothing before the
     * view exists.
     */
    private void resetLineChart(boolean resetAll) {
        if (mLineChart == null) {
            return;
        }
        // A full reset sizes the history by the current speed and seeds it with the current main
        // reading.
        if (resetAll) {
            mLineChartData.resetData(LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], mMainReading.getFloatReading());
        }
        // X labels run from 0 to the data's maximum X with LINE_CHART_X_LABEL_AMOUNT labels; Y
        // labels use the data's own range and format.
        mLineChart.setXLabel(0, mLineChartData.getChartMaxX(), LINE_CHART_X_LABEL_AMOUNT, new DecimalFormat("0"));
        mLineChart.setYLabel(mLineChartData.getChartMinY(), mLineChartData.getChartMaxY(), LINE_CHART_Y_LABEL_AMOUNT, mLineChartData.getDecimalFormat_Y());
        mLineChart.setDataSeries(mLineChartData.getXData(), mLineChartData.getYData());
    }

    /**
     * The early return keeps onResume, which calls this every time, from erasing the history when
     * the speed is unchanged.
     */
    void setLineChartRefreshSpeed(int lineChartRefreshSpeed) {
        if (mLineChartRefreshSpeed == lineChartRefreshSpeed) {
            return;
        }
        mLineChartRefreshSpeed = lineChartRefreshSpeed;
        resetLineChart(true);
    }

    /**
     * True only for the progress layout, not for the record list.
     */
    boolean isDownloadMode() {
        return mFragmentMode == FRAGMENT_MODE_DOWNLOAD;
    }

    /**
     * position is an adapter row on DI1002 and the recording type itself on the other models.
     * SQLITEDAO_RECORDING_TYPE_CONVERTER is indexed by the record type, so it needs an entry for
     * every type code in the adapter. The default name is alias-row name (model name without a
     * list)-recording type.
     */
    private void downloadLogData(int position) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // On model 29 the position indexes the adapter, so the record list, and with it
        // mRecordListAdapter, must have been built by list mode first.
        int recordType = mModelID == 29 ? mRecordListAdapter.getRecordType(position) : position;
        String typeName = mModelID == 29 ? mRecordListAdapter.getRecordTypeName(position) : ModelNameList.MODEL_NAME_LIST[mModelID];
        EditText name = new EditText(activity);
        name.setSingleLine();
        // For example alias "Meter" and row "Voltage" give "Meter-Voltage-" followed by the
        // recording-type string for that record type.
        name.setText(String.format(Locale.getDefault(), "%s-%s-%s", mBTDeviceHandler.getDeviceAliasName(), typeName, getString(APPADMMModule.getRecordingTypeStringID(APPADMMModule.SQLITEDAO_RECORDING_TYPE_CONVERTER[recordType]))));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(mBTDeviceHandler.getDeviceAliasName())
                .setMessage(getString(R.string.enter_recording_name))
                .setView(name)
                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                    // The download layout is shown before the request, so the bar starts from 0 of
                    // 100 and the "prepare" message is visible when progress arrives.
                    switchFragmentMode(FRAGMENT_MODE_DOWNLOAD);
                    sendBTDeviceDownloadLogData(name.getText().toString(), recordType);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .setOnCancelListener(null);
        builder.show();
    }

    /**
     * Applies a mode inside runOnUiThread, which runs at once on the UI thread and is posted
     * otherwise. The equal-mode check and the final assignment both run inside the runnable, so
     * the mode is only stored when a view exists; an id with no case, such as OTA, changes no
     * layout but is still stored.
     */
    void switchFragmentMode(int fragmentId) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Re-entering the current mode does nothing, so its requests and layout resets are not
            // repeated.
            if (mFragmentMode == fragmentId) {
                return;
            }
            View view = getView();
            if (view == null) {
                return;
            }
            ViewGroup progress_layout = view.findViewById(R.id.layout_progress_bar);
            ViewGroup dmm_layout = view.findViewById(R.id.layout_dmm);
            ViewGroup errmsg_layout = view.findViewById(R.id.layout_message);
            ViewGroup log_layout = view.findViewById(R.id.layout_log_list);
            ProgressBar downloadProgressBar = view.findViewById(R.id.downloadProgressBar);
            ImageView moreButton = view.findViewById(R.id.moreButton);

            switch (fragmentId) {
                // Record list: the chart is hidden without touching the preference and the more
                // button switches to the list menu.
                case FRAGMENT_MODE_DOWNLOAD_LIST:
                    toggleLineChart(LINECHART_MODE_HIDE, true);
                    dmm_layout.setVisibility(View.GONE);
                    errmsg_layout.setVisibility(View.GONE);
                    progress_layout.setVisibility(View.GONE);
                    log_layout.setVisibility(View.VISIBLE);
                    moreButton.setOnClickListener(v -> createListFragmentMenu());
                    Context context = getContext();
                    if (context != null) {
                        // A fresh adapter marks every row's count as unknown, so the counts are
                        // fetched again on each entry to the list.
                        mRecordListAdapter = new RecordListAdapter(context);
                    }
                    ListView listView = view.findViewById(R.id.listView_log_list);
                    listView.setAdapter(mRecordListAdapter);
                    AP0112BTDeviceFragment.setListViewHeightBasedOnChildren(listView);
                    listView.setOnItemClickListener((adapterView, view1, i, l) -> {
                        // Rows open only after every count has arrived and only when they hold
                        // records; empty rows are also made clickable in getView, which keeps
                        // their own clicks from reaching this listener.
                        if (!mRecordListAdapter.isAllAmountUpdated() || (mRecordListAdapter.getRecordAmount(i) == 0)) {
                            return;
                        }

                        downloadLogData(i);
                    });
                    // Live readings are stopped, then the list-level info request (null type)
                    // starts the per-type count chain continued in onDmmDownloadedListInfo.
                    sendBTDeviceStopGetReading();
                    sendBTDeviceDownloadListInfo(null);
                    break;
                case FRAGMENT_MODE_READING_MESSAGE:
                // The message mode shares the reading setup and differs only in which of the
                // reading and message layouts is shown.
                case FRAGMENT_MODE_READING:
                    moreButton.setOnClickListener(v -> createFragmentMenu());
                    sendBTDeviceGetReadingContinuously();
                    // The chart comes back in the state the user last chose.
                    if (mLineChartShown) {
                        toggleLineChart(LINECHART_MODE_SHOW, true);
                    } else {
                        toggleLineChart(LINECHART_MODE_HIDE, true);
                    }
                    log_layout.setVisibility(View.GONE);
                    progress_layout.setVisibility(View.GONE);
                    // Clears the download title left from an earlier download.
                    setDownloadMsg("");
                    if (fragmentId == FRAGMENT_MODE_READING_MESSAGE) {
                        dmm_layout.setVisibility(View.GONE);
                        errmsg_layout.setVisibility(View.VISIBLE);
                    } else {
                        dmm_layout.setVisibility(View.VISIBLE);
                        errmsg_layout.setVisibility(View.GONE);
                    }
                    break;
                // Progress layout only; the device request itself is sent by the caller after this
                // switch.
                case FRAGMENT_MODE_DOWNLOAD:
                    toggleLineChart(LINECHART_MODE_HIDE, true);
                    dmm_layout.setVisibility(View.GONE);
                    errmsg_layout.setVisibility(View.GONE);
                    progress_layout.setVisibility(View.VISIBLE);
                    log_layout.setVisibility(View.GONE);
                    // Progress starts at 0 of 100 until setDownloadProgress receives the device's
                    // real maximum.
                    downloadProgressBar.setMax(100);
                    downloadProgressBar.setProgress(0);
                    setDownloadMsg(getString(R.string.prepare_to_download));
                    break;
            }
            // Stored last, so the cases above still see the previous mode in mFragmentMode.
            mFragmentMode = fragmentId;
        });
    }

    /**
     * Called both from onViewCreated and from every alias change; does nothing before the view
     * exists.
     */
    protected void updateAliasNameOnView() {
        View view = getView();
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.textView_DmmName)).setText(mBTDeviceAliasName);
    }

    /**
     * The maximum comes from each progress report, so the bar's scale can change during a
     * download.
     */
    protected void setDownloadProgress(int maxProgress, int progress) {
        View view = getView();
        if (view == null) {
            return;
        }
        ProgressBar progressBar = view.findViewById(R.id.downloadProgressBar);
        progressBar.setMax(maxProgress);
        progressBar.setProgress(progress);
    }

    /**
     * Returns the fragment's stored reading object, replaced on each accepted main reading.
     */
    public final ReadingInfo getMainReading() {
        return mMainReading;
    }

    /**
     * Writes the download title; an empty string clears it.
     */
    void setDownloadMsg(String msg) {
        View view = getView();
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.textView_download_title)).setText(msg);
    }

    /**
     * The switch comes first so the message layout is made visible; the text is then set even if
     * the switch is still queued.
     */
    void setErrorMsg(String msg) {
        switchFragmentMode(FRAGMENT_MODE_READING_MESSAGE);
        View view = getView();
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.textView_Message)).setText(msg);
    }

    /**
     * Shows a fixed firmware notice in message mode and asks the service to start the OTA
     * procedure.
     */
    private void activateOtaMessage() {
        this.setErrorMsg("New firmware is available.");
        sendBTDeviceActivateOtaProcedure();
    }

    /**
     * Keeps the on-screen name in step with every alias change, including those made by callbacks.
     */
    @Override
    public void setBTDeviceAliasName(String aliasName) {
        super.setBTDeviceAliasName(aliasName);
        updateAliasNameOnView();
    }

    @Override
    public void triggerUIAction(int actionId) {
        // actionId is used directly as a View visibility constant for the recording icon, and only
        // while recording.
        if (mRecording) {
            setRecordingImageVisibility(actionId);
        }
    }

    /**
     * The handler must be an APPABTDeviceHandler because of the cast; this fragment becomes its
     * callback and takes the model id from it.
     */
    @Override
    public void setBTDeviceHandler(BTDeviceHandler handler) {
        super.setBTDeviceHandler(handler);
        mBTDeviceHandler.setBTDeviceHandlerCallback(this);
        mModelID = ((APPABTDeviceHandler) mBTDeviceHandler).getModelID();
    }

    /**
     * Ends any app recording so the flag, icon and menu no longer show one.
     */
    @Override
    public void onBTDeviceDisconnected() {
        stopRecording();
    }

    @Override
    public void onDmmLogInfoDownloaded(int recordingType, int recordingAmount, int recordingRate) {
    }

    /**
     * Fetches list info one type at a time. Each reply stores its count, and once a reply finishes
     * its info request the next type still lacking a count is requested, until
     * getDownloadInfoRecordType returns null.
     */
    @Override
    public void onDmmDownloadedListInfo(int recordType, int recordAmount, int recordRate, boolean isDownloadListInfoFinish) {
        // Record types missing from the adapter are ignored. Example: a finished reply for type 3
        // with 5 records shows "(5)" on the voltage row and, as type 12 still lacks a count,
        // requests type 12 next.
        mRecordListAdapter.setRecordAmount(recordType, recordAmount);
        if (isDownloadListInfoFinish && (mRecordListAdapter.getDownloadInfoRecordType() != null)) {
            sendBTDeviceDownloadListInfo(mRecordListAdapter.getDownloadInfoRecordType());
        }
    }

    /**
     * The new device name becomes the alias and is passed to the controller for this address.
     */
    @Override
    public void onBTDeviceNameChanged(String deviceName) {
        setBTDeviceAliasName(deviceName);
        if (mBTDeviceFragmentCallback != null && mBTDeviceHandler != null) {
            mBTDeviceFragmentCallback.updateBTDeviceAliasName(mBTDeviceHandler.getDeviceAddress(), deviceName);
        }
    }

    /**
     * Updates the reading texts and the chart from a new reading; ignored while detached or in
     * either download mode.
     */
    @Override
    public void onNewMainReading(ReadingInfo newReading) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Compared with the previous reading, and before the download-mode guard, so a function
        // change ends an app recording in every mode.
        if (mRecording && (mMainReading.getFunctionIndex() != newReading.getFunctionIndex())) {
            stopRecording();
        }

        if ((mFragmentMode == FRAGMENT_MODE_DOWNLOAD) || (mFragmentMode == FRAGMENT_MODE_DOWNLOAD_LIST)) {
            return;
        }
        // A new ReadingInfo built from the reading is kept, so later comparisons and saved state
        // use this snapshot.
        mMainReading = new ReadingInfo(newReading);
        View view = getView();
        if (view == null) {
            return;
        }
        // An error reading switches to the message layout with its text; any other reading returns
        // to the reading layout, which is a no-op when already there.
        if (newReading.isReadingErrMsg()) {
            this.setErrorMsg(newReading.getReadingString(activity));
        } else {
            switchFragmentMode(FRAGMENT_MODE_READING);
        }
        TextView readingText = view.findViewById(R.id.textView_MainReading);
        TextView functionText = view.findViewById(R.id.textView_MainFunction);
        TextView unitText = view.findViewById(R.id.textView_MainUnit);
        // Reading type 21 shows only its type string, with function and unit blanked.
        if (newReading.getReadingType() == 21) {
            readingText.setText(newReading.getTypeString());
            functionText.setText("");
            unitText.setText("");
        } else {
            functionText.setText(newReading.getFunctionString(activity));
            readingText.setText(newReading.getReadingString(activity));
            unitText.setText(newReading.getUnitString(activity));
        }
        // Unavailable readings update the texts but leave the chart and the stored indices
        // unchanged.
        if (newReading.isReadingAvailable()) {
            // A new function or unit starts a fresh history seeded with this value, so values in
            // different units never share one chart.
            if ((mFunctionIndex != newReading.getFunctionIndex()) || (mUnitIndex != newReading.getUnitIndex())) {
                mFunctionIndex = newReading.getFunctionIndex();
                mLineChartData.resetData(LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], newReading.getFloatReading());
                mLineChart.setYLabel(mLineChartData.getChartMinY(), mLineChartData.getChartMaxY(), LINE_CHART_Y_LABEL_AMOUNT, mLineChartData.getDecimalFormat_Y());
                mLineChart.setDataSeries(mLineChartData.getXData(), mLineChartData.getYData());
            } else {
                // When pushYData returns true the Y labels are rebuilt from the data's new range;
                // the series is redrawn in both cases.
                if (mLineChartData.pushYData(newReading.getFloatReading())) {
                    mLineChart.setYLabel(mLineChartData.getChartMinY(), mLineChartData.getChartMaxY(), LINE_CHART_Y_LABEL_AMOUNT, mLineChartData.getDecimalFormat_Y());
                }
                mLineChart.setDataSeries(mLineChartData.getXData(), mLineChartData.getYData());
            }
            // The unit index is updated in both branches; the function index only changes on
            // reset, where it can differ.
            mUnitIndex = newReading.getUnitIndex();
        }
    }

    @Override
    public void onOTAStatusReceived(int otaModeStatus, int otaProgress) {
    }

    /**
     * recordingID is also the notification id, cast to int when the notification is cancelled.
     * With maxProgress 0 only the bar is updated, with no message and no completion check.
     * Progress 35 of 120 appends " ...35 / 120".
     */
    @Override
    public void onDownloadProgressUpdated(long recordingID, int maxProgress, int progress, int type) {
        Activity activity = getActivity();
        if (activity == null ||
                mBTDeviceHandler == null) {
            return;
        }
        // The bar is updated on every report, including those with a maximum of 0.
        setDownloadProgress(maxProgress, progress);
        if (maxProgress != 0) {
            // For example progress 35 of 120 gives " ...35 / 120".
            String progressString = " ..." + progress + " / " + maxProgress;
            int downloadingMessageStringID = APPADMMModule.getDownloadingMessageStringID(mModelID, type);
            if (downloadingMessageStringID != 0) {
                this.setDownloadMsg(getString(downloadingMessageStringID) + progressString);
            }
            // On completion readings resume, the view returns to the record list (DI1002) or to
            // the readings, and OK on the dialog cancels the download notification.
            if (progress == maxProgress) {
                sendBTDeviceGetReadingContinuously();
                switchFragmentMode(mModelID == 29 ? FRAGMENT_MODE_DOWNLOAD_LIST : FRAGMENT_MODE_READING);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(mBTDeviceHandler.getDeviceAliasName())
                        .setMessage(getString(R.string.download_completely))
                        .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                            NotificationManager notificationManager =
                                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                            // The cast keeps the low 32 bits of the recording id for the
                            // notification id.
                            notificationManager.cancel((int) recordingID);
                        });
                builder.show();
            }
        }
    }

    @Override
    public void onDownloadErrorOccurred(long recordingID, int maxProgress, int progress, int type, int errorCode) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // No data ends the download and returns to the live readings, even on the record-list
        // model; a disconnect only shows a toast, and any other code is ignored.
        switch (errorCode) {
            case DMMDevice.ERROR_CODE_NO_DATA:
                switchFragmentMode(FRAGMENT_MODE_READING);
                sendBTDeviceGetReadingContinuously();
                Toast.makeText(activity, getString(R.string.no_recording_download_process_is_terminated), Toast.LENGTH_SHORT)
                        .show();
                break;
            case DMMDevice.ERROR_CODE_DISCONNECTED:
                Toast.makeText(activity, getString(R.string.the_instrument_disconnected), Toast.LENGTH_SHORT)
                        .show();
                break;
        }
    }

    @Override
    public void onNewFirmwareAvailable() {
        View view = getView();
        if (view == null) {
            return;
        }
        TextView firmwareText = view.findViewById(R.id.textView_firmware);
        // Tapping the firmware notice shows the firmware message and starts the OTA request.
        firmwareText.setOnClickListener(view1 -> activateOtaMessage());
        firmwareText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTransmissionErrorOccurred() {
        // Any transmission error ends the connection for this device address.
        mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
    }

    @Override
    public void onNewRecordOfRecordByApp(long recordingID) {
        // Device confirmation of an app recording; it sets the same flag that startToRecord
        // already set.
        setRecordingMode(true);
    }

    @Override
    public void onStopRecordByApp(long recordingID) {
        // Device-side stop; stopRecording also sends a stop request, which its guard limits to
        // one.
        stopRecording();
    }

    @Override
    public void onNewHarmonics(float thd, float[] data) {
        // Harmonics are shown only in plain reading mode, not in message, list or download modes.
        if (mFragmentMode != FRAGMENT_MODE_READING) {
            return;
        }
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        // Harmonic data replaces the chart contents, so an app recording in progress is ended
        // first.
        if (mRecording) {
            stopRecording();
        }
        View view = getView();
        if (view == null) {
            return;
        }
        TextView readingText = view.findViewById(R.id.textView_MainReading);
        TextView functionText = view.findViewById(R.id.textView_MainFunction);
        TextView unitText = view.findViewById(R.id.textView_MainUnit);
        // THD is shown as a percentage with one decimal, so 0.052 becomes "5.2".
        DecimalFormat decimalFormat = new DecimalFormat(THD_FORMAT);
        readingText.setText(decimalFormat.format(thd * 100));
        functionText.setText("Harmonics");
        unitText.setText("%");
        unitText.setVisibility(View.VISIBLE);
        // Resets the history to exactly one sample per harmonic order and fills it; data needs at
        // least one value for data[0].
        mLineChartData.resetData(data.length, data[0] * 100);
        for (int i = 0; i < data.length; i++) {
            mLineChartData.pushYData(data[i] * 100);
        }
        // Orders 1 to n with n/2 labels, so 50 orders get 25 labels.
        mLineChart.setXLabel(1, data.length, data.length / 2, new DecimalFormat(HARMONICS_ORDER_FORMAT));
        mLineChart.setYLabel(mLineChartData.getChartMinY(), mLineChartData.getChartMaxY(), LINE_CHART_Y_LABEL_AMOUNT, mLineChartData.getDecimalFormat_Y());
        mLineChart.setDataSeries(mLineChartData.getXData(), mLineChartData.getYData());
    }

    /**
     * Shows the last received packet as "[HH:mm:ss]: " followed by each byte as two upper-case hex
     * digits and a space, so -1 prints "FF "; skipped when there is no view, no data or no packet
     * text view in the layout.
     */
    @Override
    public void onPacketReceived(byte[] rawData) {
        View view = getView();
        if (view == null ||
                rawData == null) {
            return;
        }
        final StringBuilder stringBuilder = new StringBuilder("[");
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        stringBuilder.append(simpleDateFormat.format(calendar.getTime()));
        stringBuilder.append("]: ");
        for (byte b : rawData) {
            stringBuilder.append(String.format("%02X ", b));
        }

        TextView receivedDataText = view.findViewById(R.id.textView_received_packet);
        if (receivedDataText != null) {
            receivedDataText.setText(stringBuilder.toString());
        }
    }

    /**
     * Shows the protocol version reported by the device, when the layout has the matching text
     * view.
     */
    @Override
    public void onProtocolVersionReceived(String protocolVersion) {
        final View view = getView();
        if (view == null) {
            return;
        }

        final TextView protocolVersionText = view.findViewById(R.id.textView_protocol_version);

        if (protocolVersionText != null) {
            protocolVersionText.setText("Supported Protocol Version: " + protocolVersion);
        }
    }

    @Override
    public void onBatteryLifeReceived(int batteryType, int batteryPercentage) {
        final View view = getView();
        if (view == null) {
            return;
        }

        final TextView batteryLife = view.findViewById(R.id.textView_battery_life);

        if (batteryLife != null) {
            // For example 80 percent on type 1 shows "Battery Life: 80 (type: 1)".
            batteryLife.setText("Battery Life: " + batteryPercentage + " (type: " + batteryType + ")");
        }
    }

    /**
     * Same format as onPacketReceived, written to the sent-packet text view.
     */
    @Override
    public void onPacketSent(byte[] rawData) {
        View view = getView();
        if (view == null ||
                rawData == null) {
            return;
        }
        final StringBuilder packetData = new StringBuilder("[");
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        packetData.append(simpleDateFormat.format(calendar.getTime()));
        packetData.append("]: ");
        for (byte b : rawData) {
            packetData.append(String.format("%02X ", b));
        }

        TextView sentDataText = view.findViewById(R.id.textView_sent_packet);
        if (sentDataText != null) {
            sentDataText.setText(packetData.toString());
        }
    }


    /**
     * Asks the service to report received packets for this device; like all the send helpers
     * below, it does nothing without both the callback and the handler.
     */
    void sendBTDeviceReportReceivedPacket() {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            mBTDeviceFragmentCallback.sendServiceMessage(BTDevice.MSG_REPORT_RECEIVED_PACKET, mBTDeviceHandler.getBTBundle());
        }
    }

    void sendBTDeviceReportSentPacket() {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null))
            mBTDeviceFragmentCallback.sendServiceMessage(BTDevice.MSG_REPORT_SENT_PACKET, mBTDeviceHandler.getBTBundle());
    }

    /**
     * Starts the continuous reading stream that feeds onNewMainReading.
     */
    void sendBTDeviceGetReadingContinuously() {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_GET_READING_CONTINUOUSLY, mBTDeviceHandler.getBTBundle());
        }
    }

    void sendBTDeviceStopGetReading() {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_STOP_READING_CONTINUOUSLY, mBTDeviceHandler.getBTBundle());
        }
    }

    /**
     * The name becomes the stored recording's name and recordType selects which log the device
     * sends.
     */
    void sendBTDeviceDownloadLogData(String recordName, int recordType) {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            Bundle bleBundle = mBTDeviceHandler.getBTBundle();
            bleBundle.putString(DMMDevice.BUNDLE_RECORDING_NAME, recordName);
            bleBundle.putInt(DMMDevice.BUNDLE_RECORDING_TYPE, recordType);
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_GET_DATA_LOG, bleBundle);
        }
    }

    /**
     * A null type sends the list-level request; a type asks for that type's count, answered
     * through onDmmDownloadedListInfo. The request kind travels in the recording-name field.
     */
    void sendBTDeviceDownloadListInfo(Integer recordType) {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            Bundle bundle = mBTDeviceHandler.getBTBundle();
            if (recordType != null) {
                bundle.putString(DMMDevice.BUNDLE_RECORDING_NAME, "getDi1002Info");
                bundle.putInt(DMMDevice.BUNDLE_RECORD_TYPE, recordType);
            } else {
                bundle.putString(DMMDevice.BUNDLE_RECORDING_NAME, "getDi1002ListInfo");
            }
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_DI1002_DATA_INFO, bundle);
        }
    }

    void sendBTDeviceStopDownloading() {
        // The switch to reading runs even when no message can be sent, so the UI always leaves
        // download mode.
        this.switchFragmentMode(FRAGMENT_MODE_READING);
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_STOP_DOWNLOADING_RECORDING, mBTDeviceHandler.getBTBundle());
        }
    }

    void sendBTDeviceSetBluetoothDeviceName(String newName) {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            // The handler's alias is updated before the request, so the bundle is built after the
            // new name is set.
            mBTDeviceHandler.setDeviceAliasName(newName);
            Bundle bleBundle = mBTDeviceHandler.getBTBundle();
            bleBundle.putString(DMMDevice.BUNDLE_NEW_NAME, newName);
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_SET_BLUETOOTH_NAME, bleBundle);
        }
    }

    void sendBTDeviceStartToRecordByApp(String name) {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            Bundle bleBundle = mBTDeviceHandler.getBTBundle();
            bleBundle.putString(DMMDevice.BUNDLE_RECORDING_NAME, name);
            // The interval comes from the controller value read in onResume.
            bleBundle.putInt(DMMDevice.BUNDLE_RECORD_INTERVAL, mRecordingInterval);
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_START_RECORD_BY_APP, bleBundle);
        }
    }

    void sendBTDeviceStopRecordByApp() {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            Bundle bleBundle = mBTDeviceHandler.getBTBundle();
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_STOP_RECORDING_BY_APP, bleBundle);
        }
    }

    /**
     * Starts the firmware update procedure; the result arrives through onOTAStatusReceived.
     */
    void sendBTDeviceActivateOtaProcedure() {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_ACTIVATE_OTA_PROCEDURE, mBTDeviceHandler.getBTBundle());
        }
    }


    /**
     * Actions of the menu dialogs; the enum only labels rows, its order has no meaning.
     */
    private enum MENU_ACTION {
        STOP_DOWNLOADING,
        SHOW_LINE_CHART,
        RENAME_DEVICE_ALIAS_NAME,
        DOWNLOAD_DATA_LOG,
        DOWNLOAD_MEMORY_DATA,
        START_TO_RECORD,
        STOP_RECORDING,
        SHARE,
        DISCONNECT,
        GO_BACK_RECORDING_MODE,
    }

    /**
     * Only the ordinal of RECORD_INDEX_RESISTANCE is used, as a recording type for
     * downloadLogData.
     */
    private enum ENUM_RECORD_INDEX {
        RECORD_INDEX_VOLTAGE,
        RECORD_INDEX_RESISTANCE,
        RECORD_INDEX_CAPACITANCE,
        RECORD_INDEX_INSULATION,
        RECORD_INDEX_PI,
        RECORD_INDEX_DAR,
    }

    /**
     * Record list for model 29: a fixed set of eleven rows, each a name and a device record type
     * with a count that arrives later.
     */
    static class RecordListAdapter extends BaseAdapter {
        private final ArrayList<DI1002RecordInfo> mDI1002RecordInfo;
        private final Context mContext;
        private final LayoutInflater mInflator;

        RecordListAdapter(Context context) {
            mDI1002RecordInfo = new ArrayList<>();
            mContext = context;
            mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Row order sets both the display order and the order in which counts are requested,
            // since getDownloadInfoRecordType returns the first row still lacking one.
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.voltage), 3));
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.r2w), 12));
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.diode), 10));
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.r4w), 13));
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.length), 11));
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.capacitance), 4));
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.temperature), 9));
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.insulation_resistance), 5));
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.pi), 6));
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.dar), 7));
            mDI1002RecordInfo.add(new DI1002RecordInfo(context.getString(R.string.timer), 8));
        }

        /**
         * True once every row has received a count, including counts of zero.
         */
        boolean isAllAmountUpdated() {
            for (int i = 0; i < mDI1002RecordInfo.size(); i++) {
                if (!mDI1002RecordInfo.get(i).mAmountUpdated) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Updates only the first row with this type and refreshes the list.
         */
        void setRecordAmount(int recordType, int recordAmount) {
            for (DI1002RecordInfo info : mDI1002RecordInfo) {
                if (info.mRecordType == recordType) {
                    info.setRecordAmount(recordAmount);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        /**
         * Returns the first row's type without a count, or null when all are known, which ends the
         * request chain.
         */
        Integer getDownloadInfoRecordType() {
            for (DI1002RecordInfo info : mDI1002RecordInfo) {
                if (!info.mAmountUpdated) {
                    return info.mRecordType;
                }
            }
            return null;
        }

        /**
         * Position is an adapter row; out-of-range positions throw.
         */
        int getRecordAmount(int position) {
            return mDI1002RecordInfo.get(position).mRecordAmount;
        }

        String getRecordTypeName(int position) {
            return mDI1002RecordInfo.get(position).mRecordTypeName;
        }

        int getRecordType(int position) {
            return mDI1002RecordInfo.get(position).mRecordType;
        }

        @Override
        public int getCount() {
            return this.mDI1002RecordInfo.size();
        }

        @Override
        public Object getItem(int i) {
            return this.mDI1002RecordInfo.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows show "(0)" until a count arrives, then the count in parentheses; empty rows are
         * greyed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv_rec_data, tv_rec_title;
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.list_item_ap0112_log_list, null);
            }
            tv_rec_data = convertView.findViewById(R.id.list_item_data);
            tv_rec_title = convertView.findViewById(R.id.list_item_title);
            DI1002RecordInfo rinfo = mDI1002RecordInfo.get(position);
            tv_rec_title.setText(rinfo.mRecordTypeName);
            String presetText = "(" + rinfo.mRecordAmount + ")";
            tv_rec_data.setText(!rinfo.mAmountUpdated ? "(0)" : presetText);
            // A clickable row view handles its own clicks, so empty rows do not reach the list's
            // item listener.
            convertView.setClickable(rinfo.mRecordAmount == 0);
            tv_rec_title.setTextColor(rinfo.mRecordAmount == 0 ? Color.GRAY : Color.BLACK);
            tv_rec_data.setTextColor(rinfo.mRecordAmount != 0 ? Color.BLACK : Color.GRAY);
            return convertView;
        }
    }

    /**
     * One row of the record list; mAmountUpdated separates a reported count of zero from a count
     * not yet received.
     */
    static class DI1002RecordInfo {
        int mRecordAmount;
        int mRecordType;
        boolean mAmountUpdated;
        String mRecordTypeName;

        DI1002RecordInfo(String recordTypeName, int recordType) {
            mRecordTypeName = recordTypeName;
            mRecordType = recordType;
            mRecordAmount = 0;
            mAmountUpdated = false;
        }

        /**
         * Any reported amount, zero included, marks the row as known.
         */
        void setRecordAmount(int recordAmount) {
            this.mRecordAmount = recordAmount;
            mAmountUpdated = true;
        }
    }
}
