/*
 * Checks what tapping the meter in the scan list leads to: a model-specific device screen and a
 * stored instrument entry, or, when the meter answers nothing, a stored status of 0, a dropped
 * link and no device screen.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylavo.app.appaconnect.btdevice.fragment.AP0112BTDeviceFragment;
import com.sylavo.app.appaconnect.btdevice.fragment.DI1002BTDeviceFragment;
import com.sylavo.stub.meter.AppLauncher;
import com.sylavo.stub.meter.Meter;
import com.sylavo.stub.meter.MeterReading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

    @Test
    public void tappingAMeterOpensItsReadingScreen() {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        app.mMeter.setReading(0, new MeterReading(12345, 3, 1, 1), null);
        assertTrue(app.connect() instanceof DI1002BTDeviceFragment);
        assertTrue(app.screen(), app.screen().contains("Meter BLE\nACV\n12.345\nV\n"));
        // The instrument is stored under the scan address; status 1 here contrasts with the 0
        // stored in the unanswered case below.
        SQLiteDAO.Instrument stored = new SQLiteDAO(app.mActivity).getInstruments(AppLauncher.ADDRESS)[0];
        assertEquals(1, stored.mStatus);
        assertEquals(Meter.MODEL_DI1002, stored.mModel);
    }

    @Test
    public void theAP0112GetsItsRecordListScreen() {
        assertTrue(new JobSupport(Meter.MODEL_AP0112).connect() instanceof AP0112BTDeviceFragment);
    }

    @Test
    public void aMeterAnsweringNoInformationIsMarkedNotSupportedAndDisconnected() {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        // Command 0x00 gets no reply, so connect() finds no device screen and returns null; the
        // long run gives the app time to mark the meter and drop the link.
        app.mMeter.setUnanswered(0x00);
        assertNull(app.connect());
        JobSupport.run(10000);
        assertEquals(0, new SQLiteDAO(app.mActivity).getInstruments(AppLauncher.ADDRESS)[0].mStatus);
        assertFalse(app.mMeter.isLinked());
        assertNull(app.deviceScreen());
    }
}
