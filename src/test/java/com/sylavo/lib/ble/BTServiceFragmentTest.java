/*
 * Tests BTServiceFragment, BLEService, BTDevice and BTDeviceHandler against Robolectric's
 * Bluetooth shadows. setUp grants BLE permissions and the feature, enables the adapter and names
 * the remote device "DMM". It then binds the fragment to a real BLEService, so each test starts
 * bound with the startup events cleared. Callbacks are dynamic proxies that append each method
 * name and its arguments to mEvents. Time moves by idling the main looper, where scan timeouts and
 * service messages run.
 */
package com.sylavo.lib.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BTServiceFragmentTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String[] SERVICES = {"0000fff0-0000-1000-8000-00805f9b34fb"};

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Callback calls in the order they happened, written as name plus bracketed arguments.
     */
    private final List<String> mEvents = new ArrayList<>();
    private BluetoothAdapter mAdapter;
    private BTServiceFragment mFragment;

    /** A callback of the given type that records each call with its arguments. */
    private <T> T recorder(Class<T> type) {
        // Every call returns null, so the proxy only suits callback methods returning void or an
        // object.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // Calls with no arguments, or whose first argument is a BTDeviceHandler, are logged by
            // name only, e.g. "onBTDeviceConnected".
            mEvents.add(m.getName() + (a == null || a[0] instanceof BTDeviceHandler ? "" : Arrays.toString(a)));
            return null;
        }));
    }

    private static void idle(int seconds) {
        // Runs main-looper tasks due within the given seconds; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void setUp() {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        mAdapter = mApp.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
        shadowOf(mAdapter.getRemoteDevice(ADDRESS)).setName("DMM");
        // bindService to BLEService will hand back this real service's binder.
        BLEService service = Robolectric.setupService(BLEService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, BLEService.class), service.onBind(null));

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        mFragment = BTServiceFragment.newInstance(recorder(BTServiceFragmentCallback.class), true);
        activity.getSupportFragmentManager().beginTransaction().add(mFragment, "ble").commitNow();
        idle(0);
        // Binding reports onBLEServiceBind and then an empty connected-device list; the list is
        // cleared so tests see only their own events.
        assertEquals(List.of("onBLEServiceBind", "onGetConnectedDevice[[]]"), mEvents);
        mEvents.clear();
    }

    private void sight() {
        // The scan result has no scan record and an RSSI of -60.
        ScanResult result = new ScanResult(mAdapter.getRemoteDevice(ADDRESS), null, -60, 0);
        // Delivers the sighting to every callback registered with the scanner, callback type 1
        // (all matches).
        for (ScanCallback callback : shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(1, result);
        idle(0);
    }

    @Test
    public void scanReportsDeviceOnceThenItsDisappearance() {
        mFragment.activateDeviceScan(SERVICES);
        idle(0);
        sight();
        idle(10);
        sight();
        // A second sighting 10 seconds later produces no second report.
        assertEquals(List.of("onRemoteDeviceFound[" + ADDRESS + ", DMM]"), mEvents);

        // With no more sightings, 60 seconds are enough for the device to be reported as gone.
        idle(60);
        assertEquals(List.of("onRemoteDeviceFound[" + ADDRESS + ", DMM]",
                "onRemoteDeviceDisappear[" + ADDRESS + "]"), mEvents);
    }

    @Test
    public void scanWithBluetoothOffReachesOnBluetoothDisabled() {
        // Bluetooth off before the scan starts yields onBluetoothDisabled and nothing else.
        shadowOf(mAdapter).setEnabled(false);
        mFragment.activateDeviceScan(SERVICES);
        idle(0);
        assertEquals(List.of("onBluetoothDisabled"), mEvents);
    }

    @Test
    public void backgroundConnectBeforeTheBindingCompletesIsSentAsBackground() {
        List<Integer> codes = new ArrayList<>();
        // Records the message codes the service side receives, in place of BLEService.
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
        // bindService now returns a Messenger to the recording handler instead of the real
        // service.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, BLEService.class), new Messenger(service).getBinder());
        BTServiceFragment fragment = BTServiceFragment.newInstance(null, true);
        mFragment.requireActivity().getSupportFragmentManager().beginTransaction().add(fragment, "bg").commitNow();
        // The connect is requested before idling, so the binding has not completed yet.
        fragment.connectDeviceBackground(new BTDeviceHandler(ADDRESS, "DMM", BTDevice.class.getName()).getBTBundle());
        idle(0);
        // The first connection's messages; the host connects once more for the second bindService.
        assertEquals(List.of(BLEService.MSG_SERVICE_BOUND, BLEService.MSG_INITIALIZE_BLE,
                BLEService.MSG_CONNECT_DEVICE_BACKGROUND, BLEService.MSG_GET_DEVICE_CONNECTED), codes.subList(0, 4));
    }

    @Test
    public void readQueueReadsAgainAfterAFailedReadAndAReconnect() {
        List<String> reads = new ArrayList<>();
        // Logs each value read before passing it on to BTDevice.
        BTDevice btDevice = new BTDevice() {
            @Override
            protected void onGattCharacteristicRead(BluetoothGattCharacteristic c, byte[] value, int status) {
                reads.add(Arrays.toString(value));
                super.onGattCharacteristicRead(c, value, status);
            }
        };
        BluetoothDevice device = mAdapter.getRemoteDevice(ADDRESS);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // Places the characteristic in a primary service with the scanned UUID.
        new BluetoothGattService(UUID.fromString(SERVICES[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .addCharacteristic(characteristic);
        btDevice.connectBTDevice(mApp, device, null, new BTDeviceCallback() {});
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        btDevice.pushReadCharacteristicQueue(characteristic);
        // The stack fails the read; BTDevice drops the link, and the link goes down.
        BluetoothGatt gatt = btDevice.getBluetoothGatt();
        // The read fails with an empty value; the final assertion shows this failed read never
        // reaches onGattCharacteristicRead.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, characteristic, new byte[0],
                BluetoothGatt.GATT_READ_NOT_PERMITTED);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        // The same BTDevice reconnects, and the pending read is queued again with value 7 set.
        btDevice.connectBTDevice(mApp, device, null, new BTDeviceCallback() {});
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        characteristic.setValue(new byte[]{7});
        btDevice.pushReadCharacteristicQueue(characteristic);
        // Only the read after the reconnect is logged.
        assertEquals(List.of("[7]"), reads);
    }

    @Test
    public void deviceHandlerKeepsMessagesUntilProcessPendingMessage() {
        BTDeviceHandler handler = new BTDeviceHandler(ADDRESS, "DMM", BTDevice.class.getName());
        handler.setBTDeviceHandlerConnectionCallback(recorder(BTDeviceHandlerConnectionCallback.class));
        // Connecting through the fragment creates the GATT the shadow device exposes below.
        mFragment.connectDevice(handler);
        idle(0);
        // The link comes up and BTDevice discovers the services: MSG_ON_SERVICE_DISCOVERED follows.
        ShadowBluetoothDevice device = shadowOf(mAdapter.getRemoteDevice(ADDRESS));
        // A discoverable service lets service discovery succeed once the link is up.
        shadowOf(device.getBluetoothGatts().get(0)).addDiscoverableService(new BluetoothGattService(
                UUID.fromString(SERVICES[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        device.simulateGattConnectionChange(
                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(0);
        assertEquals(List.of("onBTDeviceConnected"), mEvents);

        List<Integer> handed = new ArrayList<>();
        // The message handler is replaced to capture the codes delivered to it.
        handler.mBTDeviceMessageHandler = (msg, callback) -> handed.add(msg.what);
        handler.setBTDeviceHandlerCallback(new BTDeviceHandlerCallback() {});
        // Setting the callback alone delivers nothing; held messages wait for
        // processPendingMessage.
        assertEquals(List.of(), handed);
        handler.processPendingMessage();
        assertEquals(List.of(BTDevice.MSG_ON_SERVICE_DISCOVERED), handed);
    }
}
