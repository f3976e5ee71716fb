/*
 * Checks two ways a connection ends, the disconnect menu item and the meter dropping while the
 * activity is stopped, each leaving no device screen.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sylavo.stub.meter.AppLauncher;
import com.sylavo.stub.meter.Meter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisconnectJobTest {

    @Test
    public void disconnectFromTheMenuReturnsToTheScanList() {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        assertNotNull(app.connect());
        app.menu(R.string.disconnect);
        JobSupport.run(3000);
        assertNull(app.deviceScreen());
        assertFalse(app.mMeter.isLinked());
        // The scan list still shows the meter by name and address because it stays in range here.
        assertEquals("Meter Connect\nMeter BLE\n" + AppLauncher.ADDRESS + "\n", app.screen());
    }

    /** The meter drops while the app is in the background: its screen goes once the app is back. */
    @Test
    public void aMeterLostWhileStoppedLeavesWhenTheAppIsBack() {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        assertNotNull(app.connect());
        // pause().stop() puts the activity in the background before the link drops;
        // restart().resume() brings it back, and the screen is checked after that.
        app.mController.pause().stop();
        app.mMeter.outOfRange();
        app.mMeter.dropLink();
        JobSupport.run(3000);
        app.mController.restart().resume();
        JobSupport.run(1000);
        assertNull(app.deviceScreen());
        // With the meter out of range the scan list holds no entry, only the title.
        assertEquals("Meter Connect\n", app.screen());
    }
}
