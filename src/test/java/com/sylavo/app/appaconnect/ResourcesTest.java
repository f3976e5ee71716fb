/*
 * Inflates the main and packet layouts under the app theme to check that their views, drawer menu
 * and generated binding resolve.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;
import com.sylavo.app.appaconnect.databinding.LayoutBtPacketBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Layouts are inflated with AppTheme applied over the application context, so Material views
     * such as NavigationView get the app's own theme.
     */
    private final Context mContext = new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void mainLayoutInflatesWithDrawerMenu() {
        View root = LayoutInflater.from(mContext).inflate(R.layout.activity_main, null);
        NavigationView nav = root.findViewById(R.id.nav_view);
        // The drawer holds exactly three items, one of them the recordings entry.
        assertEquals(3, nav.getMenu().size());
        assertNotNull(nav.getMenu().findItem(R.id.nav_recordinglist));
        assertNotNull(root.findViewById(R.id.content_main));
    }

    @Test
    public void packetLayoutBindsToItsBinding() {
        LayoutBtPacketBinding binding = LayoutBtPacketBinding.inflate(LayoutInflater.from(mContext));
        // The packet layout's root is the view with id layout_packet, so the binding exposes the
        // same object as getRoot() and as layoutPacket.
        assertEquals(binding.getRoot(), binding.layoutPacket);
        assertNotNull(binding.textViewSentPacket);
    }
}
