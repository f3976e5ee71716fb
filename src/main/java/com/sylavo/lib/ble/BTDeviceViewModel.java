/*
 * Keeps an ordered list of discovered devices keyed by address. Each entry has a scanned flag, so
 * a new scan can hide devices that are not seen again without forgetting them. Scanned-only counts
 * and index lookups walk the list in order and skip unflagged entries. An entry is added only once
 * per address, and only with a non-null name.
 */
package com.sylavo.lib.ble;

import androidx.lifecycle.ViewModel;

import java.util.LinkedList;

public class BTDeviceViewModel extends ViewModel {
    /**
     * A linear list, so each lookup by address walks it in order. Entries keep insertion order,
     * except those added by addBTDeviceInfoAtFirst, which go to the head.
     */
    private final LinkedList<ManagedBTDeviceInfo> mLeDevices = new LinkedList<>();

    /**
     * Pairs a device with whether the current scan has seen it.
     */
    private static class ManagedBTDeviceInfo {
        BTDeviceInfo mBTDeviceInfo;
        boolean mScanned;

        ManagedBTDeviceInfo(BTDeviceInfo info, boolean scanned) {
            mBTDeviceInfo = info;
            mScanned = scanned;
        }
    }

    /**
     * Returns the first entry whose address equals the argument, or null.
     */
    private ManagedBTDeviceInfo findManagedDeviceInfo(String address) {
        for (ManagedBTDeviceInfo deviceInfo : mLeDevices) {
            if (deviceInfo.mBTDeviceInfo.mDeviceAddress.equals(address))
                return deviceInfo;
        }
        return null;
    }

    /**
     * Both add methods mark the new entry as scanned. An address already present is left
     * untouched, scanned flag included, so a re-sighting needs setDeviceInfoScanned.
     */
    public void addBTDeviceInfoAtFirst(BTDeviceInfo deviceInfo) {
        if (findDeviceInfo(deviceInfo.mDeviceAddress) == null) {
            if (deviceInfo.mDeviceName != null) { // device name can't be null.
                ManagedBTDeviceInfo managed = new ManagedBTDeviceInfo(deviceInfo, true);
                mLeDevices.addFirst(managed);
            }
        }
    }

    public void addDeviceInfo(BTDeviceInfo deviceInfo) {
        if (findDeviceInfo(deviceInfo.mDeviceAddress) == null) {
            if (deviceInfo.mDeviceName != null) { // device name can't be null.
                ManagedBTDeviceInfo managed = new ManagedBTDeviceInfo(deviceInfo, true);
                mLeDevices.add(managed);
            }

        }
    }

    public BTDeviceInfo findDeviceInfo(String address) {
        ManagedBTDeviceInfo managed = findManagedDeviceInfo(address);
        if (managed != null)
            return managed.mBTDeviceInfo;
        else
            return null;
    }

    public void removeDeviceInfo(String address) {
        // For an unknown address this becomes remove(null), which changes nothing because no entry
        // is null.
        mLeDevices.remove(findManagedDeviceInfo(address));
    }

    public void removeAllDeviceInfo() {
        mLeDevices.clear();
    }

    public int getDeviceInfoCount() {
        return mLeDevices.size();
    }

    /**
     * Hides every entry from the scanned view without removing it.
     */
    public void resetScannedDeviceList() {
        for (ManagedBTDeviceInfo deviceInfo : mLeDevices) {
            deviceInfo.mScanned = false;
        }
    }

    public int getScannedDeviceInfoCount() {
        int result = 0;
        for (ManagedBTDeviceInfo deviceInfo : mLeDevices) {
            if (deviceInfo.mScanned)
                ++result;
        }
        return result;
    }

    /**
     * index counts scanned entries only. With A (scanned), B (not) and C (scanned), index 1
     * returns C; an index out of range returns null.
     */
    public BTDeviceInfo getScannedDeviceInfo(int index) {
        int i = 0;
        for (ManagedBTDeviceInfo deviceInfo : mLeDevices) {
            if (deviceInfo.mScanned) {
                if (index == i) return deviceInfo.mBTDeviceInfo;
                ++i;
            }
        }
        return null;
    }

    public void setDeviceInfoScanned(String address) {
        ManagedBTDeviceInfo managed = findManagedDeviceInfo(address);
        if (managed != null) {
            managed.mScanned = true;
        }
    }

    public void setDeviceInfoDisappeared(String address) {
        ManagedBTDeviceInfo managed = findManagedDeviceInfo(address);
        if (managed != null) {
            managed.mScanned = false;
        }
    }

}
