/*
 * Binds a retained fragment to BLEService and relays commands to it as Messenger messages. It
 * keeps a list of per-device handlers and a queue of background-connect bundles. onStart checks
 * for Bluetooth LE support and binds when not yet bound, onResume starts the service in the
 * foreground, and onDestroy stops scanning, disconnects foreground devices and unbinds. Every
 * command goes through sendServiceMessage, which drops it while boundLeService is null. A request
 * made before binding survives only if it is stored in arrayBTHandler or arrayBTBundle, from where
 * the connection callback replays it.
 */
package com.sylavo.lib.ble;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class BTServiceFragment extends Fragment {
    /**
     * Messenger wrapping mBLEServiceHandler, passed to the service as replyTo of
     * MSG_SERVICE_BOUND; it is created once and kept across reconnections.
     */
    public Messenger mBLEServiceMessenger;
    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or onDestroy; its null
     * state decides whether any message is sent at all.
     */
    public Messenger boundLeService;

    private boolean bBLEAvailable = false;
    /**
     * Handlers registered by connectDevice, at most one per device address; each is sent to the
     * service again after every bind.
     */
    private final ArrayList<BTDeviceHandler> arrayBTHandler = new ArrayList<>();
    /**
     * Set by the activate scan methods and cleared by the stop methods; onDestroy uses it to
     * decide whether to stop a continuous scan.
     */
    private boolean bScanning = false;
    /**
     * Static, so the last value passed to newInstance applies to every instance; startService does
     * nothing while it is false.
     */
    private static boolean mIsBluetoothPermission;

    private BTServiceFragmentCallback mBTServiceFragmentCallback;
    private BLEServiceHandler mBLEServiceHandler;


    public BTServiceFragment() {
        // Required empty public constructor
    }

    public static BTServiceFragment newInstance(BTServiceFragmentCallback callback, boolean bluetoothPermission) {
        BTServiceFragment fragment = new BTServiceFragment();
        fragment.mBTServiceFragmentCallback = callback;
        mIsBluetoothPermission = bluetoothPermission;
        return fragment;
    }

    public void setBTServiceFragmentListener(BTServiceFragmentCallback callback) {
        this.mBTServiceFragmentCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives activity recreation, so the binding, handler list and queue
        // outlive the activity; onStart then hands mBLEServiceHandler this fragment again.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so startForegroundService may be called repeatedly for a service
        // that is already running.
        this.startService();
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if (activity != null) {
            // Stays false when the fragment has no activity, which blocks binding and every
            // command guarded by bBLEAvailable.
            bBLEAvailable = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        if (bBLEAvailable) {
            if (boundLeService == null) {
                bindService();
            } else {
                // Already bound, for example after the activity was recreated, so each handler
                // flushes the messages it held back instead of reconnecting.
                for (BTDeviceHandler btDeviceHandler : arrayBTHandler) {
                    btDeviceHandler.processPendingMessage();
                }
            }

            if (mBLEServiceHandler != null) {
                mBLEServiceHandler.setBTServiceFragment(this);
            }
        }
    }

    /**
     * On connection the order is fixed. MSG_SERVICE_BOUND carries the fragment's reply Messenger,
     * then MSG_INITIALIZE_BLE follows. Each listed handler is then sent MSG_CONNECT_DEVICE with its
     * own Messenger as replyTo, and queued background bundles follow as
     * MSG_CONNECT_DEVICE_BACKGROUND. MSG_GET_DEVICE_CONNECTED closes the sequence, and only after
     * that is the callback told the service is bound.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            boundLeService = new Messenger(service);

            // The handler is kept across reconnections and only told which fragment now owns it.
            if (mBLEServiceHandler == null) {
                mBLEServiceHandler = new BLEServiceHandler(BTServiceFragment.this);
            } else {
                mBLEServiceHandler.setBTServiceFragment(BTServiceFragment.this);
            }

            if (mBLEServiceMessenger == null) {
                mBLEServiceMessenger = new Messenger(mBLEServiceHandler);
            }

            sendServiceMessage(BLEService.MSG_SERVICE_BOUND, null, mBLEServiceMessenger);
            sendServiceMessage(BLEService.MSG_INITIALIZE_BLE, null);

            if (arrayBTHandler.size() != 0) {
                for (BTDeviceHandler handler : arrayBTHandler) {
                    sendServiceMessage(BLEService.MSG_CONNECT_DEVICE, handler.getBTBundle(), new Messenger(handler));
                }
            }

            if (arrayBTBundle.size() != 0) {
                // Iterates over a copy because removing from arrayBTBundle while iterating it
                // would throw ConcurrentModificationException. Each bundle is removed once sent,
                // so a later bind does not send it again.
                ArrayList<Bundle> localBundleArray = new ArrayList<>(arrayBTBundle);
                for (Bundle bundle : localBundleArray) {
                    sendServiceMessage(BLEService.MSG_CONNECT_DEVICE_BACKGROUND, bundle, null);
                    arrayBTBundle.remove(bundle);
                }
            }
            sendServiceMessage(BLEService.MSG_GET_DEVICE_CONNECTED, null);

            if (mBTServiceFragmentCallback != null) {
                mBTServiceFragmentCallback.onBLEServiceBind();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            boundLeService = null;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the scan and disconnecting must come before the unbind and the null assignment,
        // since sendServiceMessage drops anything sent once boundLeService is null.
        if (boundLeService != null) {
            if (bScanning) stopContinuousDeviceScanning();

            disconnectAllForegroundDevice();

            Activity activity = getActivity();
            if (activity != null) {
                activity.getApplicationContext().unbindService(mServiceConnection);
            }
            boundLeService = null;
        }
    }

    public void removeBTHandlerByAddress(String address) {
        // When no handler matches, findBTHandlerByAddress returns null and remove(null) leaves the
        // list unchanged, because connectDevice never adds a null handler.
        arrayBTHandler.remove(findBTHandlerByAddress(address));  /*Disregard warning about NULL object*/
    }

    public BTDeviceHandler findBTHandlerByAddress(String address) {
        for (BTDeviceHandler handler : arrayBTHandler) {
            // Linear search that returns the first handler whose address equals the argument, or
            // null after the whole list is checked.
            if (handler.getDeviceAddress().equals(address)) return handler;
        }

        return null;
    }

    public final ArrayList<BTDeviceHandler> getBTHandlerList() {
        // Returns the live list, not a copy, so a caller's changes alter what is replayed on the
        // next bind.
        return arrayBTHandler;
    }

    public void sendServiceMessage(int messageID, Bundle data, Messenger replyTo) {
        if (boundLeService == null) return;

        // arg1 and arg2 are unused and set to 0; the command travels in what. A RemoteException is
        // only printed, so the caller never learns that the send failed.
        Message message = Message.obtain(null, messageID, 0, 0);
        message.setData(data);
        message.replyTo = replyTo;

        try {
            boundLeService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void sendServiceMessage(int messageID, Bundle data) {
        sendServiceMessage(messageID, data, null);
    }

    public boolean isBLEAvailable() {
        return bBLEAvailable;
    }

    /**
     * Needs both an activity and the static permission flag; startForegroundService exists only
     * from API 26.
     */
    public void startService() {
        Activity activity = getActivity();
        if (activity != null && mIsBluetoothPermission) {
            Intent service = new Intent(activity, BLEService.class);
            activity.getApplicationContext().startForegroundService(service);
        }
    }

    private void bindService() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent service = new Intent(activity, BLEService.class);
            activity.getApplicationContext().bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void connectDevice(BTDeviceHandler handler) {
        // A handler whose address is already listed is ignored. For example, connecting A, then
        // another handler for A, then B leaves [A, B] and sends MSG_CONNECT_DEVICE only twice.
        // When the fragment is unbound, the handler is only listed and bindService is called, and
        // onServiceConnected sends its connect message later.
        if (!bBLEAvailable || handler == null) return;

        BTDeviceHandler tempHandler = null;
        for (BTDeviceHandler listedHandler : arrayBTHandler) {
            if (listedHandler.getDeviceAddress().equals(handler.getDeviceAddress())) {
                tempHandler = listedHandler;
            }
        }

        if (tempHandler == null) {
            arrayBTHandler.add(handler);
            if (boundLeService == null) {
                bindService();
            } else {
                sendServiceMessage(BLEService.MSG_CONNECT_DEVICE, handler.getBTBundle(), new Messenger(handler));
            }
        }
    }

    /**
     * Background-connect bundles waiting for a bind; onServiceConnected sends them and empties the
     * list.
     */
    private final ArrayList<Bundle> arrayBTBundle = new ArrayList<>();

    public void connectDeviceBackground(Bundle bundle) {
        if (!bBLEAvailable) return;

        startService();

        // Drops any foreground handler for the same address so the next bind does not reconnect it
        // in the foreground; bundle must be non-null because getString is called on it.
        removeBTHandlerByAddress(bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS));

        if (boundLeService == null) {
            arrayBTBundle.add(bundle);
            bindService();
        } else {
            sendServiceMessage(BLEService.MSG_CONNECT_DEVICE_BACKGROUND, bundle, null);
        }
    }

    public void disconnectAllForegroundDevice() {
        sendServiceMessage(BLEService.MSG_DISCONNECT_ALL_FOREGROUND_DEVICE, null);
    }

    public void disconnectAllDevice() {
        // Sends one MSG_DISCONNECT_DEVICE per handler and leaves the list unchanged.
        for (BTDeviceHandler btDeviceHandler : arrayBTHandler) {
            disconnectDevice(btDeviceHandler);
        }
    }

    public void disconnectDevice(BTDeviceHandler handler) {
        if (handler != null) {
            sendServiceMessage(BLEService.MSG_DISCONNECT_DEVICE, handler.getBTBundle());
        }
    }

    public void activateDeviceScan(String[] targetedServices) {
        if (!bBLEAvailable) return;

        Bundle bundle = new Bundle();
        bundle.putStringArray(BLEService.BUNDLE_TARGET_SERVICE_ARRAY, targetedServices);
        sendServiceMessage(BLEService.MSG_ACTIVATE_SCAN, bundle);
        // The flag is set even when the message was dropped because the service is not bound.
        bScanning = true;
    }

    public void activateContinuousDeviceScan(String[] targetedServices) {
        if (!bBLEAvailable) return;

        Bundle bundle = new Bundle();
        bundle.putStringArray(BLEService.BUNDLE_TARGET_SERVICE_ARRAY, targetedServices);
        sendServiceMessage(BLEService.MSG_ACTIVATE_CONTINUOUS_SCAN, bundle);
        bScanning = true;
    }

    public void stopDeviceScanning() {
        if (!bBLEAvailable && !bScanning) return;

        sendServiceMessage(BLEService.MSG_STOP_SCAN, null);
        bScanning = false;
    }

    public void stopContinuousDeviceScanning() {
        if (!bBLEAvailable) return;

        sendServiceMessage(BLEService.MSG_STOP_CONTINUOUS_SCAN, null);
        bScanning = false;
    }

    public void removeDevice(BTDeviceHandler handler) {
        // Only drops the handler locally; no disconnect message is sent to the service.
        arrayBTHandler.remove(handler);
    }

    BTServiceFragmentCallback getBTServiceFragmentCallback() {
        return this.mBTServiceFragmentCallback;
    }

}
