/*
 * Checks the rename menu on a connected DI1002 meter: the alias shown on screen and kept in
 * BTDeviceViewModel, and the name the meter itself advertises over Bluetooth.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.ViewModelProvider;

import com.sylavo.lib.ble.BTDeviceViewModel;
import com.sylavo.stub.meter.AppLauncher;
import com.sylavo.stub.meter.Meter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenameJobTest {

    @Test
    public void renamesTheAliasAndTheMetersBluetoothName() {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        app.connect();
        BTDeviceViewModel devices = new ViewModelProvider(app.mActivity).get(BTDeviceViewModel.class);

        app.menu(R.string.rename);
        JobSupport.enter("Bench");
        assertTrue(app.screen(), app.screen().contains("Bench\n"));
        assertEquals("Bench", devices.findDeviceInfo(AppLauncher.ADDRESS).mDeviceName);
        // The first rename changes only the alias; the meter still reports its own name.
        assertEquals("Meter BLE", app.mMeter.getBluetoothName());

        app.menu(R.string.rename);
        JobSupport.enter("Lab!!!");
        // Two seconds of scheduled work let the name write reach the meter, which ends up with
        // "Lab", the exclamation marks dropped.
        JobSupport.run(2000);
        assertEquals("Lab", app.mMeter.getBluetoothName());
        assertTrue(app.screen(), app.screen().contains("Lab\n"));
        assertEquals("Lab", devices.findDeviceInfo(AppLauncher.ADDRESS).mDeviceName);
    }
}
