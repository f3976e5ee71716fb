/*
 * Shows one connected meter's six log types with their recording counts, lets the user pick a type
 * to download, and shows a progress view while the download runs. Device events arrive through the
 * handler callback methods: log-info events fill in the counts in RecordListAdapter, and progress
 * events drive the progress bar until the download ends. User actions become service messages sent
 * through the host's fragment callback using the handler's bundle. The field mFragmentMode is
 * shared by these paths: switchFragmentMode sets it, the menu is built from it, and it is saved
 * and restored with the instance state. setBTDeviceHandler must run for events to reach this
 * fragment and for mModelID to be set.
 */
package com.sylavo.app.appaconnect.btdevice.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sylavo.app.appaconnect.BTDeviceFragment;
import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.btdevice.APPADMMModule;
import com.sylavo.app.appaconnect.btdevice.DMMDevice;
import com.sylavo.lib.ble.BTDevice;
import com.sylavo.lib.ble.BTDeviceHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AP0112BTDeviceFragment extends BTDeviceFragment implements AP0112BTDeviceHandlerCallback {
    private static final String TAG = "AP0112BTDeviceFragment";
    private static final String BUNDLE_FRAGMENT_MODE = "FragmentMode";
    private static final String BUNDLE_MODEL_ID = "ModelID";

    /**
     * Two display modes. Download mode shows the progress layout and offers "stop downloading" in
     * the menu. List mode shows the record list and offers "rename" instead.
     */
    public static final int FRAGMENT_MODE_DOWNLOAD = 1;
    public static final int FRAGMENT_MODE_LIST = 2;
    /**
     * Starts in list mode. It is saved in onSaveInstanceState and read back in onCreateView.
     */
    private int mFragmentMode = FRAGMENT_MODE_LIST;

    /**
     * newInstance sets this to 0, and setBTDeviceHandler replaces it with the handler's model ID.
     * It is passed to APPADMMModule.getDownloadingMessageStringID to choose the progress text.
     */
    private int mModelID;
    private RecordListAdapter mRecordListAdapter;

    public AP0112BTDeviceFragment() {
        super();
    }

    /**
     * Sets the address and alias straight on the new instance. Of these, this class writes only
     * the mode and model ID into the saved state.
     */
    public static AP0112BTDeviceFragment newInstance(String address, String aliasName) {
        AP0112BTDeviceFragment btDeviceFragment = new AP0112BTDeviceFragment();
        btDeviceFragment.mModelID = 0;
        btDeviceFragment.setBTDeviceAddress(address);
        btDeviceFragment.setBTDeviceAliasName(aliasName);
        return btDeviceFragment;
    }

    /**
     * Sets the list height to the sum of every row measured without constraints, plus one divider
     * between each pair of rows. For example, six rows of 48px with 1px dividers give 6*48 + 5*1 =
     * 293px. It does nothing when the list or its adapter is null.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        if (listView == null) return;

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View childView = listAdapter.getView(i, null, listView);
            childView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += childView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            mFragmentMode = savedInstanceState.getInt(BUNDLE_FRAGMENT_MODE);
            mModelID = savedInstanceState.getInt(BUNDLE_MODEL_ID);
        }

        Context context = getContext();
        // When there is no context the adapter stays null, and the list below gets no adapter.
        // setListViewHeightBasedOnChildren then returns early.
        if (context != null) mRecordListAdapter = new RecordListAdapter(context);

        View view = inflater.inflate(R.layout.fragment_ap0112, container, false);

        // Show the menu of device actions.
        view.findViewById(R.id.moreButton).setOnClickListener(view1 -> createFragmentMenu());

        ListView listView = view.findViewById(R.id.listView_log_list);
        listView.setAdapter(mRecordListAdapter);
        // The height is measured once here, while no row has a count yet.
        setListViewHeightBasedOnChildren(listView);
        listView.setOnItemClickListener((adapterView, v, position, l) -> {
            // A download can start only after every row has received its amount from
            // onDmmLogInfoDownloaded, and only if the tapped row's amount is non-zero. If only the
            // voltage count has arrived, or the tapped row's count is 0, the tap does nothing.
            if ((mRecordListAdapter.isAllAmountUpdated()) && (mRecordListAdapter.getRecordAmount(position) != 0))
                downloadLogData(position);
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateAliasNameOnView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_FRAGMENT_MODE, mFragmentMode);
        outState.putInt(BUNDLE_MODEL_ID, mModelID);
    }

    /**
     * Builds two parallel lists so that dialog index i picks actionItemList.get(i). In download
     * mode the menu is [stop downloading, disconnect]; in list mode it is [rename, disconnect].
     * Disconnect is always last.
     */
    private void createFragmentMenu() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        ArrayList<String> menuItemList = new ArrayList<>();
        ArrayList<MENU_ACTION> actionItemList = new ArrayList<>();

        if (mFragmentMode == FRAGMENT_MODE_DOWNLOAD) {
            menuItemList.add(getString(R.string.stop_downloading));
            actionItemList.add(MENU_ACTION.STOP_DOWNLOADING);
        }

        if (mFragmentMode == FRAGMENT_MODE_LIST) {
            menuItemList.add(getString(R.string.rename));
            actionItemList.add(MENU_ACTION.RENAME_DEVICE_ALIAS_NAME);
        }

        menuItemList.add(getString(R.string.disconnect));
        actionItemList.add(MENU_ACTION.DISCONNECT);

        new AlertDialog.Builder(activity)
            .setItems(menuItemList.toArray(new String[0]), (dialogInterface, i) -> {
                MENU_ACTION menuAction = actionItemList.get(i);
                switch (menuAction) {
                    case STOP_DOWNLOADING:
                        sendBTDeviceStopDownloading();
                        break;
                    case RENAME_DEVICE_ALIAS_NAME:
                        renameDeviceAliasName();
                        break;
                    case DISCONNECT:
                        // The host performs the disconnect for this device's address. Nothing else
                        // changes here.
                        if (mBTDeviceFragmentCallback != null) mBTDeviceFragmentCallback.disconnectBTDevice(mBTDeviceAddress);
                }
            })
            .show();
    }

    private void renameDeviceAliasName() {
        Activity activity = getActivity();
        if (activity == null) return;

        final EditText editText = new EditText(activity);
        editText.setSingleLine();
        editText.setText(mBTDeviceAliasName);

        new AlertDialog.Builder(activity)
            .setTitle(mBTDeviceAliasName)
            .setMessage(getString(R.string.rename_instrument))
            .setView(editText)
            .setPositiveButton(activity.getString(R.string.ok), (dialogInterface, i) -> {
                String newName = editText.getText().toString();
                // A trailing "!!!" renames the Bluetooth device itself instead of the alias.
                if ((newName.length() > 3) && (newName.endsWith("!!!"))) {
                    sendBTDeviceSetBluetoothDeviceName(newName.substring(0, newName.length() - 3));
                } else {
                    // The override also refreshes the name label. The handler and host are updated
                    // only when both exist.
                    setBTDeviceAliasName(newName);
                    if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
                        mBTDeviceHandler.setDeviceAliasName(newName);
                        mBTDeviceFragmentCallback.updateBTDeviceAliasName(mBTDeviceHandler.getDeviceAddress(), newName);
                    }
                }
            })
            .show();
    }

    /**
     * Suggests a default recording name of the form "alias-rowName-typeText". The type text is
     * looked up by passing the row's device type code through
     * APPADMMModule.SQLITEDAO_RECORDING_TYPE_CONVERTER. For example, the voltage row uses code 14.
     */
    private void downloadLogData(int position) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        int recordingType = mRecordListAdapter.getRecordType(position);
        final EditText editText = new EditText(activity);
        editText.setSingleLine();
        editText.setText(String.format(Locale.getDefault(), "%s-%s-%s",
            mBTDeviceHandler.getDeviceAliasName(),
            mRecordListAdapter.getRecordTypeName(position),
            getString(APPADMMModule.getRecordingTypeStringID(APPADMMModule.SQLITEDAO_RECORDING_TYPE_CONVERTER[recordingType])))
        );

        new AlertDialog.Builder(activity)
            .setTitle(mBTDeviceHandler.getDeviceAliasName())
            .setMessage(getString(R.string.enter_recording_name))
            .setView(editText)
            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                // Switching first resets the bar to 0 of 100 and shows the "prepare" message
                // before the request is sent. Cancelling the dialog leaves list mode as it is.
                switchFragmentMode(FRAGMENT_MODE_DOWNLOAD);
                sendBTDeviceDownloadLogData(editText.getText().toString(), recordingType);
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .setOnCancelListener(null)
            .show();
    }

    /**
     * Shows one layout and hides the other. If there is no root view it returns before storing the
     * mode, but if the two layouts are simply missing the mode is still stored. A mode value other
     * than the two constants changes no views but is still stored.
     */
    void switchFragmentMode(int mode) {
        View rootView = getView();
        if (rootView == null) return;

        View progressBarView = rootView.findViewById(R.id.layout_progress_bar);
        View logListView = rootView.findViewById(R.id.layout_log_list);
        ProgressBar progressBar = rootView.findViewById(R.id.downloadProgressBar);
        if ((progressBarView != null) && (logListView != null)) {
            if (mode == FRAGMENT_MODE_LIST) {
                progressBarView.setVisibility(View.GONE);
                logListView.setVisibility(View.VISIBLE);
            } else if (mode == FRAGMENT_MODE_DOWNLOAD) {
                progressBarView.setVisibility(View.VISIBLE);
                logListView.setVisibility(View.GONE);
                // The bar stays at 0 of 100 until the first progress update replaces the maximum
                // with the recording amount.
                progressBar.setMax(100);
                progressBar.setProgress(0);
                setDownloadMsg(getString(R.string.prepare_to_download));
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        mFragmentMode = mode;
    }

    @Override
    public void triggerUIAction(int actionID) {
        // Nothing to do.
    }

    @Override
    public void onDownloadErrorOccurred(long recordingID, int recordingAmount, int recordingCount, int recordingType, int errorCode) {
        // Do nothing.
    }

    @Override
    public void onTransmissionErrorOccurred() {
        // Do nothing.
    }

    /**
     * Replaces the received-packet text with the latest packet only. For example, bytes 0x55 and
     * 0xAA give "[12:00:01] received: 55 AA ".
     */
    @Override
    public void onPacketReceived(byte[] packet) {
        View rootView = getView();
        if (rootView == null) return;

        StringBuilder message = new StringBuilder();
        message.append("[");
        Calendar calendar = Calendar.getInstance();
        message.append(new SimpleDateFormat("HH:mm:ss").format(calendar.getTime()));
        message.append("] received: ");

        // Java formats a byte with %02X as unsigned, so (byte)0xAA becomes "AA", not a
        // sign-extended value. Every byte is followed by a space.
        for (byte b : packet) message.append(String.format("%02X ", b));

        TextView textViewReceivedPacket = rootView.findViewById(R.id.textView_received_packet);
        if (textViewReceivedPacket != null) textViewReceivedPacket.setText(message.toString());
    }

    /**
     * Uses the same format as onPacketReceived, labelled "sent", and writes to the sent-packet
     * text view.
     */
    @Override
    public void onPacketSent(byte[] packet) {
        View rootView = getView();
        if (rootView == null) return;

        StringBuilder message = new StringBuilder();
        message.append("[");
        Calendar calendar = Calendar.getInstance();
        message.append(new SimpleDateFormat("HH:mm:ss").format(calendar.getTime()));
        message.append("] sent: ");

        for (byte b : packet) message.append(String.format("%02X ", b));

        TextView textViewSentPacket = rootView.findViewById(R.id.textView_sent_packet);
        if (textViewSentPacket != null) textViewSentPacket.setText(message.toString());
    }

    //<editor-fold desc="Update view">
    protected void updateAliasNameOnView() {
        // This returns early before the view exists, for example when newInstance sets the alias.
        // onViewCreated calls it again for that reason.
        View rootView = getView();
        if (rootView == null) return;

        TextView textView = rootView.findViewById(R.id.textView_DmmName);
        textView.setText(mBTDeviceAliasName);
    }

    /**
     * The bar's maximum is the total number of recordings, and its progress is the number
     * downloaded so far.
     */
    protected void setDownloadProgress(int amount, int cur) {
        View view = getView();
        if (view != null) {
            ProgressBar progressBar = view.findViewById(R.id.downloadProgressBar);
            progressBar.setMax(amount);
            progressBar.setProgress(cur);
        }
    }

    void setDownloadMsg(String message) {
        View view = getView();
        if (view != null) {
            TextView titleTextView = view.findViewById(R.id.textView_download_title);
            titleTextView.setText(message);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Set BTDevice information">
    @Override
    public void setBTDeviceAliasName(String deviceAliasName) {
        super.setBTDeviceAliasName(deviceAliasName);
        updateAliasNameOnView();
    }

    @Override
    public void setBTDeviceHandler(BTDeviceHandler btDeviceHandler) {
        super.setBTDeviceHandler(btDeviceHandler);
        // Registers this fragment so the handler's events reach its callback methods. The cast
        // below requires the handler to be an APPABTDeviceHandler, or it throws
        // ClassCastException.
        mBTDeviceHandler.setBTDeviceHandlerCallback(this);
        mModelID = ((APPABTDeviceHandler) mBTDeviceHandler).getModelID();
    }
    //</editor-fold>

    //<editor-fold desc="Device callbacks">
    @Override
    public void onDmmLogInfoDownloaded(int recordingType, int recordingAmount, int recordingRate) {
        // Map the recording type code to its row in the record list.
        switch (recordingType) {
            // These codes match the ones given to the rows in the RecordListAdapter constructor,
            // and any other code is ignored. For example, type 5 with amount 12 marks the
            // insulation row (index 3) and shows "(12)".
            case 4:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_CAPACITANCE.ordinal(), recordingAmount);
                break;
            case 5:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_INSULATION.ordinal(), recordingAmount);
                break;
            case 6:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_PI.ordinal(), recordingAmount);
                break;
            case 7:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_DAR.ordinal(), recordingAmount);
                break;
            case 14:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_VOLTAGE.ordinal(), recordingAmount);
                break;
            case 15:
                mRecordListAdapter.setRecordAmount(ENUM_RECORD_INDEX.RECORD_INDEX_RESISTANCE.ordinal(), recordingAmount);
                break;
        }
    }

    @Override
    public void onDownloadProgressUpdated(long recordingID, int recordingAmount, int recordingCount, int recordingType) {
        FragmentActivity activity = getActivity();
        if ((activity == null) || (mBTDeviceHandler == null)) return;

        // An amount of 0 sets the bar's maximum to 0, and no message or completion step follows.
        setDownloadProgress(recordingAmount, recordingCount);
        if (recordingAmount != 0) {
            // Example: count 3 of 40 gives " ...3 / 40". The prefix text is shown only when the
            // model and type map to a non-zero string ID.
            String progressMessage = " ..." + recordingCount + " / " + recordingAmount;
            int messageStringID = APPADMMModule.getDownloadingMessageStringID(mModelID, recordingType);
            if (messageStringID != 0) setDownloadMsg(getString(messageStringID) + progressMessage);
            // On completion the list returns, and confirming the dialog cancels the notification
            // whose id is the low 32 bits of recordingID.
            if (recordingCount == recordingAmount) {
                switchFragmentMode(FRAGMENT_MODE_LIST);

                // Show alert.
                new AlertDialog.Builder(activity)
                    .setTitle(mBTDeviceHandler.getDeviceAliasName())
                    .setMessage(getString(R.string.download_completely))
                    .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel((int) recordingID);
                    })
                    .show();
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Send service messages">
    void sendBTDeviceReportReceivedPacket() {
        // Each send method here, like the ones below, sends nothing unless both the host callback
        // and the handler are set.
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) mBTDeviceFragmentCallback.sendServiceMessage(BTDevice.MSG_REPORT_RECEIVED_PACKET, mBTDeviceHandler.getBTBundle());
    }

    void sendBTDeviceReportSentPacket() {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) mBTDeviceFragmentCallback.sendServiceMessage(BTDevice.MSG_REPORT_SENT_PACKET, mBTDeviceHandler.getBTBundle());
    }

    void sendBTDeviceGetReadingContinuously() {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_GET_READING_CONTINUOUSLY, mBTDeviceHandler.getBTBundle());
    }

    /**
     * Adds the chosen name and the device type code to the handler's bundle, then requests the
     * data log. Progress comes back through onDownloadProgressUpdated.
     */
    void sendBTDeviceDownloadLogData(String recordName, int recordingType) {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            Bundle bundle = mBTDeviceHandler.getBTBundle();
            bundle.putString(DMMDevice.BUNDLE_RECORDING_NAME, recordName);
            bundle.putInt(DMMDevice.BUNDLE_RECORDING_TYPE, recordingType);
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_GET_DATA_LOG, bundle);
        }
    }

    void sendBTDeviceStopDownloading() {
        // The list comes back at once, before and whether or not the stop message is sent.
        switchFragmentMode(FRAGMENT_MODE_LIST);
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_STOP_DOWNLOADING_RECORDING, mBTDeviceHandler.getBTBundle());
    }

    void sendBTDeviceSetBluetoothDeviceName(String newName) {
        if ((mBTDeviceFragmentCallback != null) && (mBTDeviceHandler != null)) {
            // Only the handler's alias is changed here. The fragment's own alias field and label
            // keep the old name.
            mBTDeviceHandler.setDeviceAliasName(newName);
            Bundle bundle = mBTDeviceHandler.getBTBundle();
            bundle.putString(DMMDevice.BUNDLE_NEW_NAME, newName);
            mBTDeviceFragmentCallback.sendServiceMessage(DMMDevice.MSG_SET_BLUETOOTH_NAME, bundle);
        }
    }
    //</editor-fold>

    @Override
    public void onBTDeviceDisconnected() {
        // Do nothing.
    }

    /**
     * The ordinals 0 to 5 are row positions. They must stay in the same order as the rows are
     * added in the RecordListAdapter constructor.
     */
    private enum ENUM_RECORD_INDEX {
        RECORD_INDEX_VOLTAGE,
        RECORD_INDEX_RESISTANCE,
        RECORD_INDEX_CAPACITANCE,
        RECORD_INDEX_INSULATION,
        RECORD_INDEX_PI,
        RECORD_INDEX_DAR
    }

    /**
     * mAmountUpdated tells "no count received yet" apart from a real count of 0. setRecordAmount
     * is the only place that sets it.
     */
    static class AP0112RecordInfo {
        String mRecordTypeName;
        int mRecordType;
        int mRecordAmount;
        boolean mAmountUpdated;

        AP0112RecordInfo(String recordTypeName, int recordType) {
            mRecordTypeName = recordTypeName;
            mRecordType = recordType;
            mRecordAmount = 0;
            mAmountUpdated = false;
        }

        void setRecordAmount(int amount) {
            mRecordAmount = amount;
            mAmountUpdated = true;
        }
    }

    /**
     * Holds a fixed set of six rows. Rows are never added or removed; only their counts change.
     */
    static class RecordListAdapter extends BaseAdapter {
        private final Context mContext;
        private final ArrayList<AP0112RecordInfo> mAP0112RecordInfo;
        private final LayoutInflater mInflator;

        RecordListAdapter(Context context) {
            mAP0112RecordInfo = new ArrayList<>();
            mContext = context;
            mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Add all types of recording, in ENUM_RECORD_INDEX order, with their recording type codes.
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.voltage), 14));
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.earth_bond_resistance), 15));
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.capacitance), 4));
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.insulation_resistance), 5));
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.pi), 6));
            mAP0112RecordInfo.add(new AP0112RecordInfo(context.getString(R.string.dar), 7));
        }

        /**
         * The index is a row position, that is, an ENUM_RECORD_INDEX ordinal. notifyDataSetChanged
         * redraws the list so the new "(n)" appears.
         */
        void setRecordAmount(int index, int amount) {
            mAP0112RecordInfo.get(index).setRecordAmount(amount);
            notifyDataSetChanged();
        }

        int getRecordAmount(int index) {
            return mAP0112RecordInfo.get(index).mRecordAmount;
        }

        String getRecordTypeName(int index) {
            return mAP0112RecordInfo.get(index).mRecordTypeName;
        }

        int getRecordType(int index) {
            return mAP0112RecordInfo.get(index).mRecordType;
        }

        boolean isAmountUpdated(int index) {
            return mAP0112RecordInfo.get(index).mAmountUpdated;
        }

        /**
         * Returns true only after all six rows have received a count, including counts of 0.
         */
        boolean isAllAmountUpdated() {
            for (int i = 0; i < mAP0112RecordInfo.size(); i++) {
                if (!mAP0112RecordInfo.get(i).mAmountUpdated) return false;
            }
            return true;
        }

        @Override
        public int getCount() {
            return mAP0112RecordInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return mAP0112RecordInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. Otherwise it inflates a new row without a
            // parent.
            if (convertView == null) convertView = mInflator.inflate(R.layout.list_item_ap0112_log_list, null);

            AP0112RecordInfo recordInfo = mAP0112RecordInfo.get(position);

            TextView titleTextView = convertView.findViewById(R.id.list_item_title);
            titleTextView.setText(recordInfo.mRecordTypeName);

            // Both branches set the data text because a recycled row may still show the count from
            // another row.
            if (recordInfo.mAmountUpdated) {
                TextView dataTextView = convertView.findViewById(R.id.list_item_data);
                dataTextView.setText("(" + recordInfo.mRecordAmount + ")");
            } else {
                TextView dataTextView = convertView.findViewById(R.id.list_item_data);
                dataTextView.setText("");
            }
            return convertView;
        }
    }

    /**
     * The dialog index is mapped through actionItemList, so the order of these constants has no
     * effect.
     */
    private enum MENU_ACTION {RENAME_DEVICE_ALIAS_NAME, DISCONNECT, STOP_DOWNLOADING}
}
