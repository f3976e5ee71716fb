package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertTrue;

import com.sylavo.app.appaconnect.btdevice.fragment.DI1002BTDeviceFragment;
import com.sylavo.stub.meter.Meter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

    @Test
    public void tappingAMeterOpensItsReadingScreen() {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        assertTrue(app.connect() instanceof DI1002BTDeviceFragment);
        System.out.println(app.screen());
    }
}
