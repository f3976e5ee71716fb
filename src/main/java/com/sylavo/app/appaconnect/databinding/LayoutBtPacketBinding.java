/*
 * Holds one final field for each view of the layout_bt_packet layout. inflate builds the view
 * tree, bind checks that each required text view is present and stores them, and getRoot returns
 * the top view. The root itself is the LinearLayout exposed as layoutPacket, so layoutPacket and
 * getRoot refer to the same object. A missing text view makes bind throw a NullPointerException
 * naming its id.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;

public final class LayoutBtPacketBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Not looked up by id: bind assigns the root view here, so the root of layout_bt_packet must
     * itself be a LinearLayout.
     */
    @NonNull
    public final LinearLayout layoutPacket;

    @NonNull
    public final TextView textViewBatteryLife;

    @NonNull
    public final TextView textViewProtocolVersion;

    @NonNull
    public final TextView textViewReceivedPacket;

    @NonNull
    public final TextView textViewSentPacket;

    private LayoutBtPacketBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout layoutPacket, @NonNull TextView textViewBatteryLife,
            @NonNull TextView textViewProtocolVersion, @NonNull TextView textViewReceivedPacket,
            @NonNull TextView textViewSentPacket) {
        this.rootView = rootView;
        this.layoutPacket = layoutPacket;
        this.textViewBatteryLife = textViewBatteryLife;
        this.textViewProtocolVersion = textViewProtocolVersion;
        this.textViewReceivedPacket = textViewReceivedPacket;
        this.textViewSentPacket = textViewSentPacket;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutBtPacketBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the view is left unattached and its root layout attributes get no
        // parent-based LayoutParams.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutBtPacketBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so root is the layout's own top view. parent still supplies
        // LayoutParams, and the view is added by hand only when asked, which then needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.layout_bt_packet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutBtPacketBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId: {
            // This cast fails with ClassCastException, not the missing-id exception, if the root
            // is another view type.
            LinearLayout layoutPacket = (LinearLayout) rootView;

            // The four text views are checked in a fixed order, and the first one missing ends the
            // search.
            id = R.id.textView_battery_life;
            TextView textViewBatteryLife = ViewBindings.findChildViewById(rootView, id);
            if (textViewBatteryLife == null) {
                break missingId;
            }

            id = R.id.textView_protocol_version;
            TextView textViewProtocolVersion = ViewBindings.findChildViewById(rootView, id);
            if (textViewProtocolVersion == null) {
                break missingId;
            }

            id = R.id.textView_received_packet;
            TextView textViewReceivedPacket = ViewBindings.findChildViewById(rootView, id);
            if (textViewReceivedPacket == null) {
                break missingId;
            }

            id = R.id.textView_sent_packet;
            TextView textViewSentPacket = ViewBindings.findChildViewById(rootView, id);
            if (textViewSentPacket == null) {
                break missingId;
            }

            return new LayoutBtPacketBinding((LinearLayout) rootView, layoutPacket, textViewBatteryLife,
                    textViewProtocolVersion, textViewReceivedPacket, textViewSentPacket);
        }
        // id still holds the id whose lookup failed, so the message names exactly that view, for
        // example a name of the form package:id/textView_sent_packet.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
