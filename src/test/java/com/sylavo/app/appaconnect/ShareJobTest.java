/*
 * Checks that sharing the reading screen starts a chooser wrapping an ACTION_SEND of a PNG whose
 * URI belongs to the app's provider. It also checks that the bytes served through the content
 * resolver equal the cache file named by the URI.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sylavo.stub.meter.Meter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    @Test
    public void sharesTheReadingScreenAsPNGThroughTheProvider() throws Exception {
        JobSupport app = new JobSupport(Meter.MODEL_DI1002);
        app.connect();
        app.menu(R.string.share_screen_section);

        Intent chooser = shadowOf(app.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Uses the typed getParcelableExtra overload, which takes the expected class.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(SystemReference.getProviderAuthority(), uri.getAuthority());

        // The provider URI's last path segment is the name of the PNG written to the cache dir.
        byte[] png = Files.readAllBytes(new File(app.mActivity.getCacheDir(), uri.getLastPathSegment()).toPath());
        // Left open: closing a descriptor fails under Robolectric on Java 17 (java.io not opened).
        InputStream shared = app.mActivity.getContentResolver().openInputStream(uri);
        byte[] bytes = new byte[png.length];
        assertEquals(png.length, shared.read(bytes));
        assertArrayEquals(png, bytes);
        assertEquals("\u0089PNG", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
    }
}
