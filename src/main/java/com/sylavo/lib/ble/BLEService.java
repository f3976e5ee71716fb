package com.sylavo.lib.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class BLEService extends Service implements BLEScanner.BLEScannerCallback{


    private final static String TAG = BLEService.class.getSimpleName();
    private static final String CHANNEL_ID = "ble_service_channel";
    private static final CharSequence CHANNEL_NAME = "BLE Service";
    /**
     * Milliseconds between response-timeout checks of every device.
     */
    private static final int DEFAULT_CHECK_RESPONSE_INTERVAL = 500;

    public static final String BUNDLE_BTDEVICE_CLASS_NAME = "BTDeviceClassName";
    public static final String BUNDLE_DEVICE_NAME = "BTDeviceName";
    public static final String BUNDLE_DEVICE_ALIAS_NAME = "BTDeviceAliasName";
    public static final String BUNDLE_TARGET_SERVICE_ARRAY = "BLETargetedServiceArray";
    public static final String BUNDLE_DEVICE_ADDRESS = "BTDeviceAddress";
    public static final String EXTRA_DEVICE_ADDRESS = "ExtraDeviceAddress";
    public static final String EXTRA_MESSAGE = "ExtraMessage";

    // Message to Service
    public static final int MSG_INITIALIZE_BLE = 258;       // Initialize the Bluetooth adapter
    /**
     * Codes here fall in blocks from 257, 513, 769 and 1025. Any other code that carries
     * BUNDLE_DEVICE_ADDRESS is forwarded to that device's BTDevice, so device-level codes must
     * avoid these values.
     */
    public static final int MSG_CONNECT_DEVICE = 259;       // Connect to the device using address
    public static final int MSG_CONNECT_DEVICE_BACKGROUND = 260; // Connect to the device using address in background
    public static final int MSG_DISCONNECT_DEVICE = 261;    // Disconnect the device using address
    public static final int MSG_DISCONNECT_ALL_FOREGROUND_DEVICE = 262; // Disconnect all foreground devices except background services.
    public static final int MSG_DISCONNECT_ALL_DEVICE = 263; // Disconnect all devices including background services.
    public static final int MSG_GET_DEVICE_CONNECTED = 264; // Return the list of devices which are currently connected.
    /**
     * The client must send this with replyTo set before anything else; until then
     * sendServiceMessage drops every reply.
     */
    public static final int MSG_SERVICE_BOUND = 257;        // A master activity is bound to BLEService.  This is required to send back the message from BLEService to activity.

    // Message from Service
    public static final int MSG_CONNECT_FAILURE = 514;      // Fail to connect to the device. (Return the device address in bundle)
    public static final int MSG_DEVICE_CONNECTED_LIST = 515;// Return the list of devices which are currently connected.
    public static final int MSG_BLUETOOTH_ENABLED = 516;    // Bluetooth is enabled.
    public static final int MSG_BLUETOOTH_DISABLED = 517;   // Bluetooth is disabled.
    public static final int MSG_PERMISSION_DENIED = 518;    // Permission to use BLE is denied.
    public static final int MSG_INITIALIZE_FAILURE = 513;   // Fail to initialized bluetooth adapter

    public static final int MSG_ACTIVATE_SCAN = 769;        // Start scanning BLE device
    public static final int MSG_ACTIVATE_CONTINUOUS_SCAN = 770;// Start scanning BLE device continuously
    public static final int MSG_STOP_SCAN = 771;            // Stop scanning the BLE device
    public static final int MSG_STOP_CONTINUOUS_SCAN = 772; // Stop continuous scanning

    public static final int MSG_REMOTE_DEVICE_FOUND = 1025;  // Found the remote device.  This info is automatically sent when the device is found.
    public static final int MSG_DEVICE_DISAPPEAR = 1026;     // This device is previously found, but it disappears.


    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BLEScanner mBLEScanner;
    private final Handler mConnectionHandler;
    private Runnable mConnectionRunnable;

    private String[] mUUIDString;

    /**
     * RECONNECTION marks a scan started only to find a lost device. It returns to STOP when that
     * device is found.
     */
    enum enumScanMode {
        SCAN_MODE_STOP,
        SCAN_MODE_NORMAL,
        SCAN_MODE_CONTINUOUS,
        SCAN_MODE_RECONNECTION,
    }
    private enumScanMode mScanMode;
    /**
     * Connected devices; null only after onDestroy, where the find methods then return null.
     */
    private ArrayList<BTDevice> mBTDeviceArray;
    /**
     * Devices that reported a link loss and wait to be seen in a scan so the same instance can
     * reconnect.
     */
    private final ArrayList<BTDevice> mTemporaryBTDeviceArray = new ArrayList<>();
    private final ScannedDeviceList mScannedDeviceList = new ScannedDeviceList();

    /**
     * The handler holds the service weakly, so queued messages do not keep a destroyed service
     * alive.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    private Messenger mClientMessenger;

    public BLEService() {
        mConnectionHandler = new Handler();
        mScanMode = enumScanMode.SCAN_MODE_STOP;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (mBTDeviceArray == null)
            mBTDeviceArray = new ArrayList<>();

        startConnectionCheck();

        // Register the BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(mBluetoothStateListener, intentFilter);

        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A service started with startForegroundService must call startForeground soon after
        // starting, so this runs on every start before the intent is read.
        setNotification();
        if (intent != null){
            try{
                // Only intents carrying EXTRA_DEVICE_ADDRESS are acted on. The request itself is
                // the Message in EXTRA_MESSAGE, handled as if a bound client sent it. A missing
                // EXTRA_MESSAGE fails the send and is caught below.
                if (intent.getStringExtra(EXTRA_DEVICE_ADDRESS) != null) {

                    // Connect device
                    Message message = intent.getParcelableExtra(EXTRA_MESSAGE);
                    mMessenger.send(message);
                }
            } catch (RemoteException|NullPointerException e) {
                e.printStackTrace();
            }
        }
        // The default return is sticky, so a restarted service can receive a null intent, which
        // the check above skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // The check is stopped before mBTDeviceArray is set to null, because ConnectionRunnable
        // iterates that list with no null check.
        stopConnectionCheck();
        // Stop scanning for good, so the scanner calls back no more.
        if (mBLEScanner != null)
            mBLEScanner.stopScanningBLEDevice(true);
        if (mBTDeviceArray != null){

            // Disconnect all devices
            for (BTDevice btDevice:mBTDeviceArray)
                btDevice.disconnectBTDevice();

            mBTDeviceArray = null;
        }


        unregisterReceiver(mBluetoothStateListener);

        super.onDestroy();
    }

    // Bound service
    static class IncomingHandler extends Handler{

        private final WeakReference<BLEService> mBLEServiceRef;

        IncomingHandler(BLEService service){
            mBLEServiceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {

            // getData never returns null; a message without data gets an empty bundle, so missing
            // keys read as null.
            Bundle bundle = message.getData();
            BLEService service = mBLEServiceRef.get();
            if (service == null)
                return;

            BTDevice btDevice;
            switch (message.what){

                // Message from Activity
                case MSG_SERVICE_BOUND:
                    // Bind the client Messenger
                    service.mClientMessenger = message.replyTo;
                    break;

                case MSG_INITIALIZE_BLE:
                    // Initialize Bluetooth
                    if (!service.initialize()){
                        service.sendServiceMessage(MSG_INITIALIZE_FAILURE, null);
                    }
                    break;

                case MSG_CONNECT_DEVICE:
                    // Connect using address.
                    String address = bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS);
                    String className = bundle.getString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME);
                    service.connect(address, message.replyTo, className);
                    break;

                case MSG_CONNECT_DEVICE_BACKGROUND:
                    address = bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS);
                    className = bundle.getString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME);
                    service.connect(address, null, className);
                    break;

                case MSG_DISCONNECT_DEVICE:
                    address = bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS);
                    service.disconnect(address);
                    break;

                case MSG_DISCONNECT_ALL_FOREGROUND_DEVICE:
                    service.disconnectForeground();
                    break;

                case MSG_DISCONNECT_ALL_DEVICE:
                    service.disconnectAll();
                    break;

                case MSG_GET_DEVICE_CONNECTED:
                    ArrayList<String> deviceAddressList = service.getDeviceAddressList();
                    // The reply reuses the incoming bundle, so any other keys the client sent
                    // are echoed back.
                    bundle.putStringArrayList(BLEService.BUNDLE_DEVICE_ADDRESS, deviceAddressList);
                    service.sendServiceMessage(BLEService.MSG_DEVICE_CONNECTED_LIST, bundle);
                    break;

                case MSG_ACTIVATE_SCAN:
                case MSG_ACTIVATE_CONTINUOUS_SCAN:
                    // A scan starts only from STOP. An activate message while a scan is already
                    // running only changes the mode, so NORMAL can become CONTINUOUS without
                    // restarting. The UUID list is kept for later restarts after Bluetooth turns
                    // back on and for reconnection scans.
                    if (service.mScanMode == enumScanMode.SCAN_MODE_STOP ) {

                        if (bundle != null){
                            service.mUUIDString = bundle.getStringArray(BLEService.BUNDLE_TARGET_SERVICE_ARRAY);
                            service.startScan(service.mUUIDString);
                        }
                    }

                    // The mode is set even when startScan returned early on permission or a
                    // disabled adapter, so a later STATE_ON still restarts a continuous scan.
                    service.mScanMode = (message.what == MSG_ACTIVATE_CONTINUOUS_SCAN) ? enumScanMode.SCAN_MODE_CONTINUOUS : enumScanMode.SCAN_MODE_NORMAL;
                    break;

                case MSG_STOP_CONTINUOUS_SCAN:
                case MSG_STOP_SCAN:
                    // A plain stop does not clear CONTINUOUS or RECONNECTION mode; only
                    // MSG_STOP_CONTINUOUS_SCAN does. stopScan still runs either way.
                    if (message.what == MSG_STOP_CONTINUOUS_SCAN || service.mScanMode == enumScanMode.SCAN_MODE_NORMAL)
                        service.mScanMode = enumScanMode.SCAN_MODE_STOP;

                    service.stopScan();
                    break;

                default:
                    // Unlisted codes go to the BTDevice at BUNDLE_DEVICE_ADDRESS. A missing or
                    // unknown address drops the message.
                    if (bundle != null){
                        String addr = bundle.getString(BLEService.BUNDLE_DEVICE_ADDRESS);
                        if (addr == null)
                            break;

                        btDevice = service.findBTDeviceByAddress(addr);

                        if (btDevice != null){

                            // To be able to return the reply message to the activity, pass the message here.
                            btDevice.handleMessage(message);
                        }
                    }
                    break;
            }

        }
    }



    @Override
    public IBinder onBind(Intent intent) {

        return mMessenger.getBinder();
    }

    /**
     * initialize ble manager and adapter
     * @return true if initialized successfully
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            // Null where the device has no Bluetooth service; once found it is cached.
            mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        if  (mBluetoothAdapter == null)
            mBluetoothAdapter = mBluetoothManager.getAdapter();

        return (mBluetoothAdapter != null);
    }

    /**
     * Connect to GATT Server hosted by this device. Caller acts as GATT client. Request callbacks are delivered to BTDevice.
     *
     * @param address    The device address of the destination device.
     * @param messenger  Messenger connecting to the activity.  If this is null, the connection is made by background service.
     * @param className  Class name for BTDevice.
     */
    public void connect(final String address, final Messenger messenger, String className) {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "BluetoothAdapter not initialized.");
            if (!initialize()) {
                sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
                return;
            }
        }

        if (!mBluetoothAdapter.isEnabled()){
            sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
            return;
        }

        // Stop scanning device if already scanning
        stopScan();

        // Remove from scanned device list
        mScannedDeviceList.removeDevice(address);

        Bundle bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, address);

        // Previously connected device can be re-used even if it was not scanned.
        // Hence check if the passed address is valid address or not.
        final BluetoothDevice device;
        try {
            // getRemoteDevice throws for any address not in upper-case colon-separated form, such
            // as "00:11:22:AA:BB:CC".
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException exception) {
            Log.e(TAG, "Address is invalid.");
            sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
            return;
        }

        // An existing BTDevice for the address is reused and className is then ignored, so
        // repeated connects never create a second object.
        BTDevice btDevice = findBTDeviceByAddress(address);

        if (btDevice == null) {
            try {
                // Create BTDevice based on className
                btDevice = (BTDevice) Class.forName(className).newInstance();
                mBTDeviceArray.add(btDevice);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "BTDevice Class is not found. Can't create BTDevice object.");
                sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
                return;
            } catch (InstantiationException e) {
                e.printStackTrace();
                sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
                return;
            }
        }

        // Connect device
        if (!btDevice.connectBTDevice(this, device, messenger, mBTDeviceCallback)){
            // A failed connect also removes a reused instance from the list.
            mBTDeviceArray.remove(btDevice);
            sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     *
     * @param address The device address which will be disconnected.
     */
    public void disconnect(String address) {

        BTDevice btDevice = findBTDeviceByAddress(address);
        if ( btDevice != null ) {
            Log.i(TAG, "Disconnecting BT Device.");
            btDevice.disconnectBTDevice();
            mBTDeviceArray.remove(btDevice);
        }

        // The service stops itself once no device remains, unless a continuous scan keeps it
        // alive. This check also runs when the address was not found.
        if (mBTDeviceArray.isEmpty() && mScanMode != enumScanMode.SCAN_MODE_CONTINUOUS){

            BLEService.this.stopSelf();
        }
    }

    /**
     * Disconnect the foreground device
     */
    public void disconnectForeground() {
        Iterator<BTDevice> iterator = mBTDeviceArray.iterator();
        while (iterator.hasNext()) {
            BTDevice btDevice = iterator.next();
            if (!btDevice.isBackgroundDevice()) {
                // Removing through the iterator avoids ConcurrentModificationException while
                // walking the list.
                iterator.remove();
                btDevice.disconnectBTDevice();
            }
        }

        if (mBTDeviceArray.isEmpty() && mScanMode != enumScanMode.SCAN_MODE_CONTINUOUS){
            BLEService.this.stopSelf();
        }
    }

    /**
     *  Disconnect all devices
     *  This stops the service unless continuous scanning is active.
     */
    public void disconnectAll() {

        // Entries are removed by position rather than for-each. remove is harmless if a callback
        // already dropped the device.
        while (mBTDeviceArray.isEmpty() == false) {

            BTDevice btDevice = mBTDeviceArray.get(0);
            btDevice.disconnectBTDevice();
            mBTDeviceArray.remove(btDevice);
        }

        if (mScanMode != enumScanMode.SCAN_MODE_CONTINUOUS){
            BLEService.this.stopSelf();
        }
    }

    private void createChannel(){
        String name = CHANNEL_NAME.toString();
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel;

        mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null)
            manager.createNotificationChannel(mChannel);
    }

    private void setNotification(){

        BLETranslateString bleNotification = new BLETranslateString();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(bleNotification.getNotifications_title())
                .setContentText(bleNotification.getNotifications_content_text())
                .setSmallIcon(bleNotification.getApp_icon())
                .build();
        // The same id 1 is reused, so each start replaces the notification.
        startForeground(1, notification);

    }

    /**
     * The guard tests mBTDeviceArray, so this also returns null after onDestroy.
     */
    private BTDevice findTemporaryBTDeviceByAddress(String deviceAddress){
        if (deviceAddress == null || mBTDeviceArray == null)
            return null;

        for (BTDevice btDevice : mTemporaryBTDeviceArray){
            String address = btDevice.getDeviceAddress();
            // Every listed device must have a non-null address or equals throws.
            if (address.equals(deviceAddress))
                return btDevice;
        }

        return null;
    }

    private BTDevice findBTDeviceByAddress(String deviceAddress){
        if (deviceAddress == null || mBTDeviceArray == null)
            return null;

        for (BTDevice btDevice : mBTDeviceArray){
            String address = btDevice.getDeviceAddress();
            if (address.equals(deviceAddress))
                return btDevice;
        }

        return null;
    }

    private void startConnectionCheck(){

        // The guard keeps the runnable from being posted twice.
        if (mConnectionRunnable == null){
            mConnectionRunnable = new ConnectionRunnable();
            mConnectionHandler.postDelayed(mConnectionRunnable, DEFAULT_CHECK_RESPONSE_INTERVAL);
        }
    }

    private void stopConnectionCheck(){
        if (mConnectionRunnable != null){
            mConnectionHandler.removeCallbacks(mConnectionRunnable);
            mConnectionRunnable = null;
        }
    }

    class ConnectionRunnable implements Runnable{

        ConnectionRunnable(){
        }

        @Override
        public void run() {
            Message message;

            // The loop never disconnects directly. Disconnecting removes entries from
            // mBTDeviceArray, which would break this iteration, so the request is posted to
            // mMessenger and handled on a later turn of the same thread.
            for (BTDevice btDevice : mBTDeviceArray){

                if (btDevice.isResponseTimeout()){

                    message = Message.obtain(null, BLEService.MSG_DISCONNECT_DEVICE, 0, 0);
                    // Each message gets its own bundle; the queued messages hold it, not a copy.
                    Bundle bundle = new Bundle();
                    bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, btDevice.getBluetoothGatt().getDevice().getAddress());
                    message.setData(bundle);
                    message.replyTo = null; // reply to null, since I don't need to return a respond.

                    try{
                        mMessenger.send(message);
                    }
                    catch (RemoteException e){
                        e.printStackTrace();
                    }
                }
            }

            // The check reschedules itself and stops only through stopConnectionCheck.
            mConnectionHandler.postDelayed(mConnectionRunnable, DEFAULT_CHECK_RESPONSE_INTERVAL);
        }
    }

    // *********** send message to the parent handler (activity or background service) ******

    protected void sendServiceMessage(int message_ID, Bundle bundle){

        // Replies are dropped silently until a client has registered.
        if (mClientMessenger == null)
            return;

        Message message = Message.obtain(null, message_ID, 0, 0);
        if (bundle != null)
            message.setData(bundle);
        try{
            mClientMessenger.send(message);
        }
        catch (RemoteException e){
            e.printStackTrace();
        }
    }

    private final BTDeviceCallback mBTDeviceCallback = new BTDeviceCallback() {

        @Override
        public void onDisconnected(BTDevice btDevice) {
            Log.i(TAG, "Disconnecting BT Device.");
            // Unlike disconnect, this stops the service on an empty list regardless of scan mode.
            mBTDeviceArray.remove(btDevice);

            if (mBTDeviceArray.isEmpty()){
                BLEService.this.stopSelf();
            }
        }

        @Override
        public void reconnectBTDevice(BTDevice btDevice) {
            // The instance from mBTDeviceArray is parked for reuse and stays in the list. A device
            // with no listed instance is not parked. The mode is checked both now and after the 3
            // s delay, so a scan started in between is left alone, and none starts once the service
            // is destroyed. The reconnection scan uses the last UUID list, which is null if no scan
            // was ever requested.
            BTDevice temporaryBTDevice = findBTDeviceByAddress(btDevice.getBluetoothGatt().getDevice().getAddress());
            if (temporaryBTDevice != null)
                mTemporaryBTDeviceArray.add(temporaryBTDevice);

            if (mScanMode == enumScanMode.SCAN_MODE_STOP){
                new Handler().postDelayed(() -> {
                    if (mBTDeviceArray != null && mScanMode == enumScanMode.SCAN_MODE_STOP){
                        mScanMode = enumScanMode.SCAN_MODE_RECONNECTION;
                        startScan(mUUIDString);
                    }
                }, 3000);
            }
        }
    };

    /*
     * get the connected device address array
     */
    ArrayList<String> getDeviceAddressList(){

        ArrayList<String> addressList = new ArrayList<>();

        for (BTDevice btDevice : mBTDeviceArray){

            BluetoothDevice device = btDevice.getBluetoothGatt().getDevice();
            addressList.add(device.getAddress());
        }
        return addressList;
    }
    private final BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener();
    private class BluetoothStateListener extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            // -1 is used when the extra is absent. Transitional states and -1 fall through
            // unhandled.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch(state) {
                case BluetoothAdapter.STATE_ON:
                    if (mScanMode == enumScanMode.SCAN_MODE_CONTINUOUS) {
                        // If continuous scan is activated, restart scan.
                        startScan(mUUIDString);
                    }
                    sendServiceMessage(MSG_BLUETOOTH_ENABLED, null);
                    break;

                case BluetoothAdapter.STATE_OFF:

                    try {
                        // Stop scanning
                        mBLEScanner.stopScanningBLEDevice(true);
                    }
                    catch (NullPointerException e){
                        Log.i(TAG, e.toString());
                    }

                    // Disconnect all devices.
                    disconnectAll();
                    sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
                    break;
            }
        }
    }

    // *********************** BLE Scanning *******************************************/
    private void startScan(String[] UUIDStrings) {

        // From Android 12 scanning needs BLUETOOTH_SCAN, and location is also required here. Older
        // versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                sendServiceMessage(MSG_PERMISSION_DENIED, null);
                return;
            }
        }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){

            sendServiceMessage(MSG_BLUETOOTH_DISABLED, null);
            return;
        }

        // The scanner is created once with the first UUID list, and later arrays do not reach it.
        if (mBLEScanner == null) {
            mBLEScanner = new BLEScanner_Oreo(mBluetoothAdapter, this, UUIDStrings);
        }

        // Start scanning
        mBLEScanner.scanBLEDevice();
    }

    private void stopScan(){

        if (mBLEScanner == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission (android.Manifest.permission.BLUETOOTH_SCAN) // Permission to scan nearby devices
                    != PackageManager.PERMISSION_GRANTED) {
                sendServiceMessage(MSG_PERMISSION_DENIED, null);
                return;
            }
        }

        // Clearing the list on every stop makes each device report as found again in the next
        // scan.
        mBLEScanner.stopScanningBLEDevice(mScanMode != enumScanMode.SCAN_MODE_CONTINUOUS);
        mScannedDeviceList.removeAll();
    }


    // **************** Bluetooth Scanner ******************

    /**
     * BLEScannerCallback implementation.
     */
    @Override
    public void onBLEFailure(BLEScanner.BLEState error) {

        switch (error){
            case BLEState_Disabled:
                sendServiceMessage(BLEService.MSG_BLUETOOTH_DISABLED, null);
                break;
        }
    }

    @Override
    public void onBLEStartToScan(){
        // dummy function
    }

    @Override
    public void onBLEStopScanning(){
        checkIfScannedDeviceExist();
    }

    @Override
    public void onBLEScanResult(BluetoothDevice device, int rssi) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                sendServiceMessage(MSG_PERMISSION_DENIED, null);
                return;
            }
        }

        String name = device.getName();
        String address = device.getAddress();

        if ( rssi != 127 ) {

            // Results with an RSSI of 127 are ignored.

            BTDevice temporaryBTDevice = findTemporaryBTDeviceByAddress(address);

            // Every sighting before the reconnect succeeds posts another delayed task.
            // findBTDeviceByAddress below keeps the list from getting a second entry for the
            // address.
            if ( temporaryBTDevice != null ) {

                // This is temprarily disconnected device.  Re-use the same instance as previous one
                new Handler().postDelayed(() -> {
                    // The service may have been destroyed during the delay.
                    if (mBTDeviceArray == null)
                        return;
                    BTDevice btDevice = temporaryBTDevice;

                    stopScan();
                    if (mScanMode == enumScanMode.SCAN_MODE_RECONNECTION)
                        mScanMode = enumScanMode.SCAN_MODE_STOP;

                    Bundle bundle = new Bundle();
                    bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, address);

                    // reconnectBTDevice leaves the instance in the list, so usually the listed one
                    // is found and reused here.
                    BTDevice foundBTDevice = findBTDeviceByAddress(address);

                    if (foundBTDevice == null) {
                        // Add the instance to the list
                        mBTDeviceArray.add(btDevice);
                    }
                    else {
                        // Use the one in the list
                        btDevice = foundBTDevice;
                    }

                    if (!btDevice.connectBTDevice(BLEService.this, device, null, mBTDeviceCallback)) {
                        mBTDeviceArray.remove(btDevice);
                        sendServiceMessage(MSG_CONNECT_FAILURE, bundle);
                    }
                    else {
                        // The device leaves the temporary list only when the reconnect succeeds.
                        // On failure it stays parked but is dropped from mBTDeviceArray.
                        mTemporaryBTDeviceArray.remove(btDevice);
                    }

                }, 3000);     // Apply some delay

            }

            else {

                if (mScannedDeviceList.addScannedDevice(device.getAddress())) {
                    Bundle bundle = new Bundle();
                    bundle.putString(BLEService.BUNDLE_DEVICE_NAME, name);
                    bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, device.getAddress());
                    sendServiceMessage(MSG_REMOTE_DEVICE_FOUND, bundle);
                }
            }
        }
    }

    /**
     * Addresses seen in the current scan. They let each device be reported once and let its
     * disappearance be detected between scanner stops.
     */
    private class ScannedDeviceList {
        private final ArrayList<ScannedDeviceInfo> mScannedDevices;

        ScannedDeviceList(){
            mScannedDevices = new ArrayList<>();
        }

        /**
         * Returns false for an address already seen in this scan and clears its disappear flag. An
         * unseen address returns true even when the scanner is not scanning; it is then not stored
         * and will be reported as new again.
         */
        boolean addScannedDevice(String address){
            for (ScannedDeviceInfo info : mScannedDevices){
                if (info.mDeviceAddress.equals(address)){
                    info.mFoundPreviously = false;
                    return false;
                }
            }

            // Entry is not found, then add new one
            // But only if the device is really scanned.
            if (mBLEScanner.isScanning())
                mScannedDevices.add(new ScannedDeviceInfo(address));

            return true;
        }

        /**
         * Removes and returns every address still flagged, meaning it was not seen since the last
         * setFoundPreviouslyFlag.
         */
        ArrayList<String> removeDeviceFoundPreviously(){

            ArrayList<String> deviceFoundPreviously =  new ArrayList<>();

            Iterator<ScannedDeviceInfo> iterator = mScannedDevices.iterator();
            while (iterator.hasNext()) {
                ScannedDeviceInfo info = iterator.next();
                if (info.mFoundPreviously){
                    deviceFoundPreviously.add(info.mDeviceAddress);
                    iterator.remove();
                }
            }

            return deviceFoundPreviously;
        }

        void removeDevice(String address){
            Iterator<ScannedDeviceInfo> iterator = mScannedDevices.iterator();
            while (iterator.hasNext()) {
                ScannedDeviceInfo info = iterator.next();
                if (info.mDeviceAddress.equals(address)) {
                    iterator.remove();
                }
            }
        }

        void removeAll(){
            mScannedDevices.clear();
        }

        void setFoundPreviouslyFlag(){
            Iterator<ScannedDeviceInfo> iterator = mScannedDevices.iterator();
            while (iterator.hasNext()) {
                iterator.next().mFoundPreviously = true;
            }
        }

        private class ScannedDeviceInfo{

            String mDeviceAddress;
            boolean mFoundPreviously;

            ScannedDeviceInfo(String address){
                mDeviceAddress = address;
                mFoundPreviously = false;
            }

            @Override
            public boolean equals(Object object){
                try{
                    ScannedDeviceInfo info = (ScannedDeviceInfo)object;
                    return mDeviceAddress.equals(info.mDeviceAddress);
                }
                catch (NullPointerException e){
                    return false;
                }
            }
        }
    }

    /**
     * Check if the scanned device is previously scanned or not.
     * If any, send bluetooth address of the previous device.
     */
    private void checkIfScannedDeviceExist(){

        // No disappear reports are sent once the scanner is no longer scanning. mBLEScanner is
        // assumed non-null because this is only reached from the scanner's own callback.
        if (mBLEScanner.isScanning() == false){
            return;
        }

        ArrayList<String> deviceFoundPreviously = mScannedDeviceList.removeDeviceFoundPreviously();
        for(String address: deviceFoundPreviously){
           Log.i(TAG, address);
           Bundle bundle = new Bundle();
           bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, address);
           sendServiceMessage(MSG_DEVICE_DISAPPEAR, bundle);
        }

        // Set 'found previously' flag
        mScannedDeviceList.setFoundPreviouslyFlag();
    }
}
