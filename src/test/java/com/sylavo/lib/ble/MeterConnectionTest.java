/*
 * Runs BLEService under Robolectric against a stub Meter and checks what reaches the meter and
 * what comes back. connect puts a DM7002 in range and sends MSG_CONNECT_DEVICE, carrying the
 * address and a device class name, through the service's Messenger. It then drains the main looper
 * so the connection, service discovery and first reply finish. The service builds the named class
 * itself, so InfoDevice records its newest instance in a static field that the tests read
 * afterwards. The write test skips the service and gives an eSignal module its fields directly on
 * a shadowed GATT connection.
 */
package com.sylavo.lib.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sylavo.lib.ble.btmodule.BTModule;
import com.sylavo.lib.ble.btmodule.BTModuleDevice;
import com.sylavo.lib.ble.btmodule.driver.BTModule_eSignal;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.packetanalyzer.InfoPacketAnalyzer;
import com.sylavo.stub.meter.Meter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MeterConnectionTest {

    /** A module device as BLEService makes it by class name; it reads the information once its module is ready. */
    public static class InfoDevice extends BTModuleDevice {
        /**
         * Set by every constructor, so after connect it holds the device the service just built;
         * each later connect replaces it.
         */
        static InfoDevice sDevice;
        final APPAProtocol mProtocol = new APPAProtocol();
        /**
         * Kept so tests can check which module type was chosen and write through it later.
         */
        BTModule mReadyModule;
        /**
         * Stays -1 until a whole information reply is analyzed, so an assert on it proves a reply
         * arrived.
         */
        int mModelID = -1;

        public InfoDevice() {
            sDevice = this;
        }

        @Override
        public void finishBTModuleInitialization() {
            mReadyModule = mBTModule;
            // Runs once the module can send; the read-information command goes out at once, so the
            // model ID arrives without further test action.
            mBTModule.writeData(APPAProtocol.getReadInformationCMD());
        }

        @Override
        public void onReceivingData(byte[] value) {
            mProtocol.pushDataToReceivingBuffer(value);
            // Pieces arrive one notification at a time; a result of 0 marks a complete packet, so
            // partial pieces just accumulate in the protocol buffer.
            if (mProtocol.analyzeReceivingBuffer() == 0) {
                mModelID = ((InfoPacketAnalyzer) mProtocol.getPacketAnalyzer()).getModelID();
                mBTModule.setDataTransferring(false);
            }
        }
    }

    /** The same, on an eSignal module without the setting characteristic. */
    public static class NoSettingDevice extends InfoDevice {
        @Override
        protected void onGattServicesDiscovered() {
            BluetoothGattService service = mBluetoothGatt.getService(BTModule_eSignal.UUID_MODULE_CUSTOM_SERVICE);
            // The characteristic is taken out of the list this service returns before super runs,
            // which is where the inherited discovery carries on.
            service.getCharacteristics().remove(service.getCharacteristic(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb")));
            super.onGattServicesDiscovered();
        }
    }

    /** A DM7002 in range, connected through the given service to a device of the given class. */
    private static Meter connect(BLEService service, Class<? extends BTDevice> deviceClass) throws Exception {
        Meter.bluetoothOn();
        Meter meter = new Meter(Meter.MODEL_DM7002).inRange("00:11:22:AA:BB:CC", "DM7002 BLE");
        Message connect = Message.obtain(null, BLEService.MSG_CONNECT_DEVICE);
        Bundle bundle = new Bundle();
        bundle.putString(BLEService.BUNDLE_DEVICE_ADDRESS, "00:11:22:AA:BB:CC");
        bundle.putString(BLEService.BUNDLE_BTDEVICE_CLASS_NAME, deviceClass.getName());
        connect.setData(bundle);
        // onBind hands back the binder of the service's Messenger; the message is only queued, so
        // idle() on the main looper is what runs connect, discovery and the first information
        // read.
        new Messenger(service.onBind(new Intent())).send(connect);
        shadowOf(Looper.getMainLooper()).idle();
        return meter;
    }

    @Test
    public void connectsThroughTheESignalModuleAndReadsTheModelID() throws Exception {
        connect(Robolectric.buildService(BLEService.class).create().get(), InfoDevice.class);

        assertTrue(InfoDevice.sDevice.mReadyModule instanceof BTModule_eSignal);
        assertEquals(Meter.MODEL_DM7002, InfoDevice.sDevice.mModelID);
    }

    @Test
    public void anESignalModuleWithoutSettingCharacteristicStillReceivesAfterARename() throws Exception {
        connect(Robolectric.buildService(BLEService.class).create().get(), NoSettingDevice.class);
        InfoDevice device = InfoDevice.sDevice;
        // The rename must report that it started; idling lets the name write finish before the
        // next command.
        assertTrue(device.mReadyModule.startWriteBluetoothName("DMM"));
        shadowOf(Looper.getMainLooper()).idle();

        // Reset so the assert below can only pass on a reply to the write that follows, not on the
        // one from connect.
        device.mModelID = -1;
        assertTrue(device.mReadyModule.writeData(APPAProtocol.getReadInformationCMD()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Meter.MODEL_DM7002, device.mModelID);
    }

    @Test
    public void aWriteTheStackRefusesReturnsFalseAndTheNextWriteGoesOut() {
        Meter.bluetoothOn();
        // A real GATT object from the shadowed adapter with an empty callback, since only the
        // write result matters here.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC")
                .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {});
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(write);
        // The instance initializer sets the module's fields directly, giving it the state a
        // finished connection would leave, so writeData goes straight to the GATT.
        BTModule module = new BTModule_eSignal() {{
            mContext = RuntimeEnvironment.getApplication();
            mBluetoothGatt = gatt;
            customWriteCharacteristic = write;
            mTransmissionAvailable = true;
        }};
        // Another GATT operation is still pending.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // The refused write must report false without leaving the module waiting: once the stack
        // accepts again, the next write returns true.
        assertFalse(module.writeData(new byte[]{1}));
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertTrue(module.writeData(new byte[]{2}));
    }

    @Test
    public void serviceDestroyedWhileAParkedMeterIsSeenDoesNotReconnectIt() throws Exception {
        ServiceController<BLEService> controller = Robolectric.buildService(BLEService.class).create();
        Meter meter = connect(controller.get(), InfoDevice.class);
        InfoDevice.sDevice.reconnectBTDevice();
        // The reconnection scan starts after 3 s and sees the meter; the reconnect waits 3 s more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        controller.destroy();
        // Four more seconds pass the point where the reconnect would have run, so an unlinked
        // meter shows the destroyed service did not carry it out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(meter.isLinked());
    }
}
