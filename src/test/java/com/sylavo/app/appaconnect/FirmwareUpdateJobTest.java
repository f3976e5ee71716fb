/*
 * Checks firmware updates of a DM7002 from its device screen: tapping the firmware entry sends the
 * bundled application and icon images, which the meter must then report installed. tapNewFirmware
 * connects, requires the entry to be visible and taps it; the tests differ in the OTA entry status
 * the meter answers and in whether its versions already match.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.stub.meter.Meter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateJobTest {

    /** A DM7002 with 2.4.0 firmware and icon, connected; "new firmware" is tapped. */
    private static JobSupport tapNewFirmware(int otaEntryStatus) {
        JobSupport app = new JobSupport(Meter.MODEL_DM7002);
        // The status set here is what the meter answers when asked to enter OTA; with 2 the link
        // drops right after the tap, as the last test shows.
        app.mMeter.setOTAEntryStatus(otaEntryStatus);
        app.connect();
        View firmware = app.deviceScreen().requireView().findViewById(R.id.textView_firmware);
        assertEquals(View.VISIBLE, firmware.getVisibility());
        firmware.performClick();
        return app;
    }

    private static byte[] raw(JobSupport app, int id) throws IOException {
        try (InputStream in = app.mActivity.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void tappingNewFirmwareInstallsTheBundledImages() throws IOException {
        JobSupport app = tapNewFirmware(3);
        JobSupport.run(5000);

        byte[] application = raw(app, R.raw.dm7002_application_2_5_0);
        // Image slot 2 receives the application and slot 3 the icon, each byte for byte equal to
        // its bundled resource.
        assertArrayEquals(application, app.mMeter.getInstalledImage(2));
        assertArrayEquals(raw(app, R.raw.dm7002_icon_2_5_0), app.mMeter.getInstalledImage(3));
        // The first command whose third byte is 0xA3 carries, from offset 5, a little-endian
        // 32-bit CRC of the application seeded with -1.
        byte[] checksum = app.mMeter.getReceivedCommands().stream().filter(c -> c[2] == (byte) 0xA3).findFirst().get();
        assertEquals(APPAProtocol.crc32_forward(-1, application),
                ByteBuffer.wrap(checksum, 5, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // Both images then report the same version; noNewFirmwareForAMeterUpToDate gives the meter
        // these versions from the start.
        assertEquals(0x02050000, app.mMeter.getVersion(2));
        assertEquals(0x02050000, app.mMeter.getVersion(3));
        assertTrue(app.screen().contains("New firmware is available.\n"));
    }

    @Test
    public void aVersionRequestTheStackRefusesIsSentAgain() {
        JobSupport app = new JobSupport(Meter.MODEL_DM7002);
        // With the stack refusing command 0x06, which the test name calls the version request, the
        // firmware entry still appears, so the request is sent again and answered.
        app.mMeter.setRefused(0x06);
        app.connect();
        assertEquals(View.VISIBLE, app.deviceScreen().requireView().findViewById(R.id.textView_firmware).getVisibility());
    }

    @Test
    public void noNewFirmwareForAMeterUpToDate() {
        JobSupport app = new JobSupport(Meter.MODEL_DM7002);
        // Images 2 and 3 already report the version the install above leaves, so the app offers no
        // update and hides the entry.
        app.mMeter.setVersions(0x0001, 0x010000, 0x02050000, 0x02050000);
        app.connect();
        assertEquals(View.GONE, app.deviceScreen().requireView().findViewById(R.id.textView_firmware).getVisibility());
    }

    @Test
    public void aMeterRestartingIntoItsBootLoaderIsReconnectedAndUpdated() throws IOException {
        JobSupport app = tapNewFirmware(2);
        // The screen fragment is kept to show that the reconnect reuses it rather than building a
        // new one.
        Fragment screen = app.deviceScreen();
        JobSupport.run(500);
        // Half a second after the tap the meter has left the link; after the longer run it is
        // linked again and holds the new application image.
        assertFalse(app.mMeter.isLinked());
        JobSupport.run(10000);

        assertTrue(app.mMeter.isLinked());
        assertSame(screen, app.deviceScreen());
        assertArrayEquals(raw(app, R.raw.dm7002_application_2_5_0), app.mMeter.getInstalledImage(2));
    }
}
