/*
 * Shows the scanned devices kept in the activity-scoped BTDeviceViewModel in a ListView built in
 * code, with no layout file. The host feeds scan results in through addDevice, removeDevice and
 * removeAllDevice; each one changes the view model and then refreshes the adapter. The adapter
 * reads counts and items straight from the view model, so it keeps no copy of its own. Taps and
 * hiding reach the host only after setScanBTDeviceFragmentCallback has been called. The view model
 * exists only from onCreate on, so updates sent before that do nothing.
 */
package com.sylavo.lib.ble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * Lists the devices found by a scan, by name and address. The devices live in the activity's
 * BTDeviceViewModel: a device that disappears is only unflagged there, so its entry keeps its
 * alias name. A tap hands the device to the callback.
 */
public class ScanBTDeviceFragment extends Fragment {

    private ScanBTDeviceFragmentCallback mScanBTDeviceFragmentCallback;
    private BTDeviceViewModel mBTDeviceViewModel;
    private final DeviceListAdapter mDeviceListAdapter = new DeviceListAdapter();

    public ScanBTDeviceFragment() {
        // Required empty public constructor
    }

    public void setScanBTDeviceFragmentCallback(ScanBTDeviceFragmentCallback callback) {
        mScanBTDeviceFragmentCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping the view model to the activity lets the device list outlive this fragment's
        // view, and anything that asks the activity for it gets the same list.
        mBTDeviceViewModel = new ViewModelProvider(requireActivity()).get(BTDeviceViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setAdapter(mDeviceListAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            BTDeviceInfo deviceInfo = mDeviceListAdapter.getItem(position);
            // A tap is ignored when the view model gives no item for the row or no callback has
            // been set.
            if (deviceInfo != null && mScanBTDeviceFragmentCallback != null)
                mScanBTDeviceFragmentCallback.onBTDeviceSelected(deviceInfo);
        });
        return listView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding is reported; showing the fragment again sends nothing.
        if (hidden && mScanBTDeviceFragmentCallback != null)
            mScanBTDeviceFragmentCallback.onScanBTDeviceFragmentHidden();
    }

    /**
     * A known address is flagged as scanned again; a new one is added at the end.
     */
    public void addDevice(BTDeviceInfo deviceInfo) {
        // Before onCreate there is no view model, so the device is dropped, not queued.
        if (mBTDeviceViewModel == null)
            return;
        // Looking the address up first keeps one entry per address, so a repeated scan result only
        // flags the existing entry again.
        if (mBTDeviceViewModel.findDeviceInfo(deviceInfo.mDeviceAddress) != null)
            mBTDeviceViewModel.setDeviceInfoScanned(deviceInfo.mDeviceAddress);
        else
            mBTDeviceViewModel.addDeviceInfo(deviceInfo);
        mDeviceListAdapter.notifyDataSetChanged();
    }

    public void removeDevice(String address) {
        if (mBTDeviceViewModel == null)
            return;
        mBTDeviceViewModel.setDeviceInfoDisappeared(address);
        mDeviceListAdapter.notifyDataSetChanged();
    }

    public void removeAllDevice() {
        if (mBTDeviceViewModel == null)
            return;
        mBTDeviceViewModel.resetScannedDeviceList();
        mDeviceListAdapter.notifyDataSetChanged();
    }

    private class DeviceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Gives zero before onCreate, so the list asks for no rows.
            return (mBTDeviceViewModel == null) ? 0 : mBTDeviceViewModel.getScannedDeviceInfoCount();
        }

        @Override
        public BTDeviceInfo getItem(int position) {
            return mBTDeviceViewModel.getScannedDeviceInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row keeps its inflated layout and only gets new texts.
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            // The device name goes on the first line of the platform's two-line item and the
            // address on the second.
            BTDeviceInfo deviceInfo = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(deviceInfo.mDeviceName);
            ((TextView) view.findViewById(android.R.id.text2)).setText(deviceInfo.mDeviceAddress);
            return view;
        }
    }
}
