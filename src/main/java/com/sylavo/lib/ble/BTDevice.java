/*
 * Wraps one BluetoothGatt connection. connectBTDevice opens the link with mGattCallback, whose
 * callbacks route each GATT event to an overridable onGatt* hook. Those hooks report to the UI by
 * posting Messages through an optional Messenger, and report drops to the owner through
 * BTDeviceCallback. Connection state, the service-discovered flag and the read-queue state are
 * shared between the public calls and the callbacks. Characteristic reads are serialized so that
 * at most one readCharacteristic is outstanding, and each successful read result starts the next
 * queued one. On Android 12 and later, most GATT calls are skipped when BLUETOOTH_CONNECT is not
 * granted or no context is stored.
 */
package com.sylavo.lib.ble;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * BTDevice class encapsulates BluetoothGatt and provide a single callback interface.
 * It also defines constants for message passing between BTDevice class and UI activity
 */
public class BTDevice {
    private final static String TAG = BTDevice.class.getSimpleName();
    /**
     * Internal states kept in mConnectionState. CONNECTING is set when connectGatt is issued, and
     * CONNECTED is set only once onDeviceConnected runs.
     */
    protected final static int STATE_DISCONNECTED = 0;
    protected final static int STATE_CONNECTING = 1;
    protected final static int STATE_CONNECTED = 2;

    // public protocol: Bundle names, functions, constants and UUIDs
    public static final String BUNDLE_PACKET_BYTE_ARRAY = "PacketByte";
    public static final String BUNDLE_ERROR_MESSAGE = "ErrorMessage";
    /**
     * Message.what codes this class posts to the UI Messenger. The 0x11xx codes report GATT events
     * and packets, and 0x2001 reports errors.
     */
    public static final int MSG_ON_DEVICE_CONNECTED = 0x1101;
    public static final int MSG_ON_DEVICE_DISCONNECTED = 0x1102;
    public static final int MSG_ON_SERVICE_DISCOVERED = 0x1103;
    public static final int MSG_ON_CHARACTERISTIC_READ = 0x1104;
    public static final int MSG_ON_CHARACTERISTIC_WRITE = 0x1105;
    public static final int MSG_ON_DESCRIPTOR_READ = 0x1106;
    public static final int MSG_ON_DESCRIPTOR_WRITE = 0x1107;
    public static final int MSG_ON_PACKET_SENT = 0x1108;
    public static final int MSG_ON_DEVICE_DISCONNECTED_TEMPORARILY = 0x110A;
    public static final int MSG_ON_PACKET_RECEIVED = 0x1109;

    /**
     * Codes the UI sends in. handleMessage only switches the matching report flag on and never
     * off.
     */
    public static final int MSG_REPORT_SENT_PACKET = 0x1008;
    public static final int MSG_REPORT_RECEIVED_PACKET = 0x1009;

    public static final int MSG_ON_ERROR_OCCURRED = 0x2001;

    /**
     * The standard Client Characteristic Configuration descriptor UUID, which is written to enable
     * notifications or indications on a characteristic.
     */
    public static final UUID UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Base devices report false. The method is not final, so subclasses can answer otherwise.
     */
    public boolean isBackgroundDevice() {
        return false;
    }

    /**
     * A true flag suppresses MSG_ON_DEVICE_DISCONNECTED in onGattDisconnected. It stays set until
     * setTemporaryDisconnected(false) is called.
     */
    public void setTemporaryDisconnected(boolean bDisconnect) {
        mIsTemporaryDisconnected = bDisconnect;
    }

    /**
     * Returns true when a connection attempt was issued or the same device is already connected.
     * Returns false for a null device, for a missing BLUETOOTH_CONNECT grant on Android 12+, or
     * for a different device while connected; in that last case the current link is also dropped,
     * so a later call can connect the new device.
     */
    public boolean connectBTDevice(Context context, BluetoothDevice targetBluetoothDevice,
                                                  Messenger handlerMessenger, BTDeviceCallback callback) {
        if (targetBluetoothDevice == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return false;

        // Stored before the connected check so the permission checks made later in the callbacks
        // have a context.
        mContext = context;
        // device already connected: check if the address of requested device is same as current one.
        if ((mConnectionState == STATE_CONNECTED) && (mBluetoothGatt != null)) {
            // For the same address no new GATT is created. The new callback and messenger are
            // adopted, and MSG_ON_DEVICE_CONNECTED is sent again so the new UI client learns the
            // state.
            if (mBluetoothGatt.getDevice().getAddress().equals(targetBluetoothDevice.getAddress())) {
                mBTDeviceCallback = callback;
                mBTDeviceHandlerMessenger = handlerMessenger;
                onDeviceConnected();
                return true;
            } else {
                // a different device is requested: drop the current connection
                Log.w(TAG, "The target address is different from the address that has been connected.");
                disconnectBTDevice();
                return false;
            }
        }

        // A null messenger keeps any previous one, unlike the same-device branch above, which
        // overwrites it even with null.
        mBTDeviceCallback = callback;
        if (handlerMessenger != null)
            this.mBTDeviceHandlerMessenger = handlerMessenger;

        // try to create a new connection
        mBluetoothGatt = targetBluetoothDevice.connectGatt(context, false, mGattCallback);
        // connectGatt above used autoConnect false. Its outcome arrives in
        // onConnectionStateChange, which reaches STATE_CONNECTED through onGattConnected.
        Log.i(TAG, "Trying to create a new connection.");
        mConnectionState = STATE_CONNECTING;
        return true;
    }
    /**
     * Only requests the disconnect; close() and the state reset happen later in
     * onGattDisconnected, when the stack reports STATE_DISCONNECTED. The read queue is dropped
     * right away, even when the disconnect call is skipped for lack of permission.
     */
    public void disconnectBTDevice() {
        if (mBluetoothGatt != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (mContext != null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                    mBluetoothGatt.disconnect();
            } else {
                mBluetoothGatt.disconnect();
            }
        }

        // stop the read queue
        mReadQueueState = QUEUE_STOP;
        readQueue.clear();
    }

    /**
     * Marks the drop as temporary so the UI gets no disconnect message, then hands reconnecting to
     * the callback. mBTDeviceCallback must be set here, because it is dereferenced without a null
     * check.
     */
    public void reconnectBTDevice() {
        this.setTemporaryDisconnected(true);
        this.disconnectBTDevice();
        mBTDeviceCallback.reconnectBTDevice(this);
    }

    /**
     * True when no Messenger is set, in which case sendMessage drops every message.
     */
    public boolean isUIClientUnbound() {
        return mBTDeviceHandlerMessenger == null;
    }

    public final BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    protected boolean isRequiredServiceDiscovered() {
        return bServiceDiscovered;
    }

    protected void setDiscoveredServiceFlag(boolean bDiscovered) {
        bServiceDiscovered = bDiscovered;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /* BLE characteristic read Queue */
    protected final static int QUEUE_STOP = 0;
    /**
     * QUEUE_READING means one readCharacteristic is outstanding. Only onGattCharacteristicRead,
     * onGattDisconnected and disconnectBTDevice set the state back to QUEUE_STOP.
     */
    protected final static int QUEUE_READING = 1;

    protected int mReadQueueState = QUEUE_STOP;

    /**
     * While a read is outstanding this only enqueues; the item is read later through the
     * completion chain.
     */
    protected void pushReadCharacteristicQueue(BluetoothGattCharacteristic characteristic) {
        readQueue.add(characteristic);
        StartToReadCharacteristic();
    }

    /**
     * Items are appended in the given queue's iteration order.
     */
    protected void pushReadCharacteristicQueue(Queue<BluetoothGattCharacteristic> characteristicQueue) {
        readQueue.addAll(characteristicQueue);
        StartToReadCharacteristic();
    }

    /**
     * Returns without reading when the permission is missing, and the queue stays intact. A polled
     * item whose readCharacteristic returns false is dropped and the next one is tried. Example:
     * with three items queued and the first rejected, the second is read and one item stays
     * queued.
     */
    protected void StartToReadCharacteristic() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext == null) return;
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;
        }
        // queue manager: once reading is stopped, we pop up 1 item to read each time.
        if (mReadQueueState == QUEUE_STOP) {
            while (readQueue.size() != 0) {
                if (mBluetoothGatt.readCharacteristic(readQueue.poll())) {
                    mReadQueueState = QUEUE_READING;
                    break;
                }
            }
        }
    }

    /* variables */
    protected Context mContext;
    protected BTDeviceCallback mBTDeviceCallback;
    protected Messenger mBTDeviceHandlerMessenger;
    protected BluetoothGatt mBluetoothGatt;

    /**
     * Empty until onDeviceConnected fills it. It is not cleared on disconnect, so it keeps the
     * last connected address.
     */
    private String mDeviceAddress = "";
    /**
     * Set by onGattServicesDiscovered and cleared on disconnect. While it is true,
     * onServicesDiscovered ignores repeated successes.
     */
    private boolean bServiceDiscovered = false;
    private int mConnectionState = STATE_DISCONNECTED;
    private boolean mIsTemporaryDisconnected = false;

    /**
     * Turned on by handleMessage and exposed through isPacketSentReportActivated and
     * isPacketReceivedReportActivated.
     */
    protected boolean mIsReportSentPacket = false;
    protected boolean mIsReportReceivedPacket = false;

    // BTDevice queues
    private final Queue<BluetoothGattCharacteristic> readQueue = new ArrayDeque<>();

    /* GATT Callback */
    protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // status is not checked here: any move to connected or disconnected is acted on, and
        // intermediate states such as connecting are ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onGattConnected();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onGattDisconnected();
                Log.i(TAG, "onConnectionStateChange, State: STATE_DISCONNECTED");
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is handled like any other GATT error, which also disconnects the
            // link.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (bServiceDiscovered == false) {
                    onGattServicesDiscovered();
                }
            } else {
                Log.e(TAG, "onServicesDiscovered received: " + status);
                onGattErrorOccurred(gatt.getDevice().getAddress(), status, "onServicesDiscovered error");
            }
        }

        @Override // Callback triggered as a result of a remote characteristic notification.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] value) {
            onGattCharacteristicChanged(characteristic, value);
        }

        @Override // Callback reporting the result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // Only successful reads advance the queue; a failed read goes to onGattErrorOccurred
            // instead.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onGattCharacteristicRead(characteristic, value, status);

            } else {
                Log.e(TAG, "onCharacteristicRead received: " + status);
                onGattErrorOccurred(characteristic.getUuid().toString(), status, "onCharacteristicRead error");
            }
        }

        @Override // Callback indicating the result of a characteristic write operation
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onGattCharacteristicWrite(characteristic);

            } else {
                Log.e(TAG, "onCharacteristicWrite error: " + status);
                onGattErrorOccurred(characteristic.getUuid().toString(), status, "onCharacteristicWrite error");
            }
        }

        @Override // Callback reporting the result of a descriptor read operation
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, final byte[] value) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onGattDescriptorRead(descriptor, value);

            } else {
                Log.e(TAG, "onDescriptorRead error: " + status);
                onGattErrorOccurred(descriptor.getUuid().toString(), status, "onDescriptorRead error");
            }
        }

        @Override // Callback indicating the result of a descriptor write operation
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                onGattDescriptorWrite(descriptor);

            } else { // Descriptor write operation failed
                Log.e(TAG, "onDescriptorWrite error: " + status);
                onGattErrorOccurred(descriptor.getUuid().toString(), status, "onDescriptorWrite error");
            }
        }

    };


    /**
     * Messages are dropped silently when no Messenger is bound, and a RemoteException is only
     * printed. arg1 and arg2 are always 0, and a null bundle is passed to setData unchanged.
     */
    protected void sendMessage(int msg, Bundle bundle) {
        if (mBTDeviceHandlerMessenger != null) {
            Message messageOut = Message.obtain(null, msg, 0, 0);
            try {
                messageOut.setData(bundle);
                mBTDeviceHandlerMessenger.send(messageOut);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected void sendMessage(int msg) {
        sendMessage(msg, null);
    }

    /**
     * Codes other than the two report requests are ignored.
     */
    public void handleMessage(Message msg) {

        switch(msg.what) {
            case MSG_REPORT_SENT_PACKET:
                mIsReportSentPacket = true;
                break;
            case MSG_REPORT_RECEIVED_PACKET:
                mIsReportReceivedPacket = true;
                break;
        }
    }

    // callbacks
    protected void onDeviceConnected() {

        // Called from onGattConnected and from connectBTDevice when the same device is already
        // connected. Without the permission it returns before the state becomes STATE_CONNECTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext == null) return;
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;
        }
        // connected, send message to Handler only if it exist
        Bundle bundle = new Bundle();
        // The device name goes under BLEService's key. State and address are updated before the
        // message is posted.
        bundle.putString(BLEService.BUNDLE_DEVICE_NAME, mBluetoothGatt.getDevice().getName());
        mConnectionState = STATE_CONNECTED;
        mDeviceAddress = mBluetoothGatt.getDevice().getAddress();
        sendMessage(MSG_ON_DEVICE_CONNECTED, bundle);
    }

    /**
     * Marks the device connected and notifies before discovery starts, so MSG_ON_DEVICE_CONNECTED
     * is posted before MSG_ON_SERVICE_DISCOVERED.
     */
    protected void onGattConnected() {
        // Attempts to discover services after successful connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext == null) return;
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return;
        }

        onDeviceConnected();
        mBluetoothGatt.discoverServices();
    }

    /**
     * The flag and states are reset before anyone is told, so listeners see a disconnected device.
     * A read in flight gets no result now, so the read queue stops waiting for it. The messenger
     * is skipped for temporary disconnects, but the callback is always called.
     */
    protected void onGattDisconnected() {
        setDiscoveredServiceFlag(false);
        mConnectionState = STATE_DISCONNECTED;
        mReadQueueState = QUEUE_STOP;
        if (mIsTemporaryDisconnected == false)
            sendMessage(MSG_ON_DEVICE_DISCONNECTED);

        // notify the callback
        if (mBTDeviceCallback != null)
            mBTDeviceCallback.onDisconnected(this);

        // Without the permission close() is skipped, but the reference is still dropped so the
        // next connect builds a new GATT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext == null
                    || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                mBluetoothGatt = null;
                return;
            }
        }

        // close() releases the GATT client; after this the object cannot be reused.
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * The flag is set before the message, so a receiver that checks isRequiredServiceDiscovered
     * sees true.
     */
    protected void onGattServicesDiscovered() {
        setDiscoveredServiceFlag(true);
        sendMessage(MSG_ON_SERVICE_DISCOVERED);
    }

    /**
     * The base handling only advances the queue. Resetting to QUEUE_STOP first is required,
     * because StartToReadCharacteristic reads nothing while the state is QUEUE_READING. An
     * override that skips this chain leaves the queue stalled.
     */
    protected void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic, final byte[] value, int status) {
        mReadQueueState = QUEUE_STOP;
        StartToReadCharacteristic();
    }

    /**
     * Empty hook for subclasses; without an override, notification values are discarded.
     */
    protected void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic, final byte[] value) {

    }

    protected void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {

    }

    protected void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {

    }

    /**
     * The error is posted before the permission check, so the UI hears it even when the disconnect
     * is skipped. Example: errorMessage "onCharacteristicWrite error", a UUID string and code 5
     * give "onCharacteristicWrite error: <uuid>, error code: 5."
     */
    protected void onGattErrorOccurred(String operationIdentify, int errorCode, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_ERROR_MESSAGE, String.format(Locale.getDefault(), "%s: %s, error code: %d.", errorMessage, operationIdentify, errorCode));
        sendMessage(MSG_ON_ERROR_OCCURRED, bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext == null) return;
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return;
        }

        // Reset BLE connection for any error.
        mBluetoothGatt.disconnect();
    }

    protected void onGattDescriptorRead(BluetoothGattDescriptor descriptor, final byte[] value) {

    }

    /**
     * Returns the address set by the last onDeviceConnected, or an empty string before any
     * connection.
     */
    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public boolean isPacketSentReportActivated() {
        return mIsReportSentPacket;
    }

    public boolean isPacketReceivedReportActivated() {
        return mIsReportReceivedPacket;
    }

    /**
     * Posts the raw bytes under BUNDLE_PACKET_BYTE_ARRAY. It does not check
     * isPacketSentReportActivated itself.
     */
    public void reportPacketSent(byte[] bytes) {
        Bundle bundle = new Bundle();
        bundle.putByteArray(BUNDLE_PACKET_BYTE_ARRAY, bytes);
        sendMessage(MSG_ON_PACKET_SENT, bundle);
    }

    public void reportPacketReceived(byte[] bytes) {
        Bundle bundle = new Bundle();
        bundle.putByteArray(BUNDLE_PACKET_BYTE_ARRAY, bytes);
        sendMessage(MSG_ON_PACKET_RECEIVED, bundle);
    }

    /**
     * Base devices never report a timeout; subclasses can override this.
     */
    public boolean isResponseTimeout() {
        return false;
    }
}
