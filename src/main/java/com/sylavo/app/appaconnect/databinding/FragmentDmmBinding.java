/*
 * Holds one final field for each required view of the fragment_dmm layout: the chart, the reading
 * and message texts, the download progress bar and the log list. Callers use inflate to build the
 * view tree, or bind to wrap a tree that already exists. Both paths end in bind, which looks up
 * each required id beneath the root and hands the views to the private constructor. bind either
 * returns a complete binding or throws a NullPointerException naming the first id it could not
 * find. getRoot then returns the RelativeLayout at the top.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;
import com.sylavo.lib.chart.LineChart;

public final class FragmentDmmBinding implements ViewBinding {
    /**
     * The layout's top view, exposed only through getRoot. bind casts it to RelativeLayout.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * A chart class from com.sylavo.lib.chart rather than a platform widget. bind fails with
     * ClassCastException if the view under this id is of another type.
     */
    @NonNull
    public final LineChart DMMchart;

    @NonNull
    public final ProgressBar downloadProgressBar;

    @NonNull
    public final RelativeLayout layoutDeviceInfo;

    @NonNull
    public final RelativeLayout layoutDmm;

    @NonNull
    public final FrameLayout layoutFuncArea;

    @NonNull
    public final FrameLayout layoutLineChart;

    @NonNull
    public final RelativeLayout layoutLogList;

    @NonNull
    public final RelativeLayout layoutMainReading;

    @NonNull
    public final FrameLayout layoutMessage;

    @NonNull
    public final RelativeLayout layoutProgressBar;

    @NonNull
    public final ListView listViewLogList;

    @NonNull
    public final ImageView moreButton;

    @NonNull
    public final ImageView recordingImage;

    @NonNull
    public final TextView textViewDmmName;

    @NonNull
    public final TextView textViewDownloadTitle;

    @NonNull
    public final TextView textViewFirmware;

    @NonNull
    public final TextView textViewLogListMessage;

    @NonNull
    public final TextView textViewMainFunction;

    @NonNull
    public final TextView textViewMainReading;

    @NonNull
    public final TextView textViewMainUnit;

    @NonNull
    public final TextView textViewMessage;

    /**
     * Private, so instances come only from bind after every view has been found. The call in bind
     * must pass views in exactly this parameter order, since many share a type and a swap would
     * still compile.
     */
    private FragmentDmmBinding(@NonNull RelativeLayout rootView, @NonNull LineChart DMMchart,
            @NonNull ProgressBar downloadProgressBar, @NonNull RelativeLayout layoutDeviceInfo,
            @NonNull RelativeLayout layoutDmm, @NonNull FrameLayout layoutFuncArea,
            @NonNull FrameLayout layoutLineChart, @NonNull RelativeLayout layoutLogList,
            @NonNull RelativeLayout layoutMainReading, @NonNull FrameLayout layoutMessage,
            @NonNull RelativeLayout layoutProgressBar, @NonNull ListView listViewLogList,
            @NonNull ImageView moreButton, @NonNull ImageView recordingImage,
            @NonNull TextView textViewDmmName, @NonNull TextView textViewDownloadTitle,
            @NonNull TextView textViewFirmware, @NonNull TextView textViewLogListMessage,
            @NonNull TextView textViewMainFunction, @NonNull TextView textViewMainReading,
            @NonNull TextView textViewMainUnit, @NonNull TextView textViewMessage) {
        this.rootView = rootView;
        this.DMMchart = DMMchart;
        this.downloadProgressBar = downloadProgressBar;
        this.layoutDeviceInfo = layoutDeviceInfo;
        this.layoutDmm = layoutDmm;
        this.layoutFuncArea = layoutFuncArea;
        this.layoutLineChart = layoutLineChart;
        this.layoutLogList = layoutLogList;
        this.layoutMainReading = layoutMainReading;
        this.layoutMessage = layoutMessage;
        this.layoutProgressBar = layoutProgressBar;
        this.listViewLogList = listViewLogList;
        this.moreButton = moreButton;
        this.recordingImage = recordingImage;
        this.textViewDmmName = textViewDmmName;
        this.textViewDownloadTitle = textViewDownloadTitle;
        this.textViewFirmware = textViewFirmware;
        this.textViewLogListMessage = textViewLogListMessage;
        this.textViewMainFunction = textViewMainFunction;
        this.textViewMainReading = textViewMainReading;
        this.textViewMainUnit = textViewMainUnit;
        this.textViewMessage = textViewMessage;
    }

    /**
     * Returns the view stored by bind, not a new lookup, so every call gives the same object.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root's layout width and height attributes have no parent to build
     * LayoutParams from, and the view is left unattached.
     */
    @NonNull
    public static FragmentDmmBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false. With true and a null parent,
     * parent.addView throws NullPointerException.
     */
    @NonNull
    public static FragmentDmmBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so inflate returns the layout's own root, which bind
        // needs. Passing parent still lets the inflater create LayoutParams for that root.
        View root = inflater.inflate(R.layout.fragment_dmm, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any tree that contains these ids, such as one inflated elsewhere. It checks ids in
     * a fixed order and stops at the first one not found.
     */
    @NonNull
    public static FragmentDmmBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // The labeled block lets each failed lookup jump straight to the error code after it, with
        // id still holding the id that failed.
        missingId: {
            // Each step stores the id before searching, so whichever lookup fails, the error path
            // knows which view was missing.
            id = R.id.DMMchart;
            LineChart DMMchart = ViewBindings.findChildViewById(rootView, id);
            if (DMMchart == null) {
                break missingId;
            }

            id = R.id.downloadProgressBar;
            ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (downloadProgressBar == null) {
                break missingId;
            }

            id = R.id.layout_device_info;
            RelativeLayout layoutDeviceInfo = ViewBindings.findChildViewById(rootView, id);
            if (layoutDeviceInfo == null) {
                break missingId;
            }

            id = R.id.layout_dmm;
            RelativeLayout layoutDmm = ViewBindings.findChildViewById(rootView, id);
            if (layoutDmm == null) {
                break missingId;
            }

            id = R.id.layout_func_area;
            FrameLayout layoutFuncArea = ViewBindings.findChildViewById(rootView, id);
            if (layoutFuncArea == null) {
                break missingId;
            }

            id = R.id.layout_line_chart;
            FrameLayout layoutLineChart = ViewBindings.findChildViewById(rootView, id);
            if (layoutLineChart == null) {
                break missingId;
            }

            id = R.id.layout_log_list;
            RelativeLayout layoutLogList = ViewBindings.findChildViewById(rootView, id);
            if (layoutLogList == null) {
                break missingId;
            }

            id = R.id.layout_main_reading;
            RelativeLayout layoutMainReading = ViewBindings.findChildViewById(rootView, id);
            if (layoutMainReading == null) {
                break missingId;
            }

            id = R.id.layout_message;
            FrameLayout layoutMessage = ViewBindings.findChildViewById(rootView, id);
            if (layoutMessage == null) {
                break missingId;
            }

            id = R.id.layout_progress_bar;
            RelativeLayout layoutProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (layoutProgressBar == null) {
                break missingId;
            }

            id = R.id.listView_log_list;
            ListView listViewLogList = ViewBindings.findChildViewById(rootView, id);
            if (listViewLogList == null) {
                break missingId;
            }

            id = R.id.moreButton;
            ImageView moreButton = ViewBindings.findChildViewById(rootView, id);
            if (moreButton == null) {
                break missingId;
            }

            id = R.id.recordingImage;
            ImageView recordingImage = ViewBindings.findChildViewById(rootView, id);
            if (recordingImage == null) {
                break missingId;
            }

            id = R.id.textView_DmmName;
            TextView textViewDmmName = ViewBindings.findChildViewById(rootView, id);
            if (textViewDmmName == null) {
                break missingId;
            }

            id = R.id.textView_download_title;
            TextView textViewDownloadTitle = ViewBindings.findChildViewById(rootView, id);
            if (textViewDownloadTitle == null) {
                break missingId;
            }

            id = R.id.textView_firmware;
            TextView textViewFirmware = ViewBindings.findChildViewById(rootView, id);
            if (textViewFirmware == null) {
                break missingId;
            }

            id = R.id.textView_log_list_message;
            TextView textViewLogListMessage = ViewBindings.findChildViewById(rootView, id);
            if (textViewLogListMessage == null) {
                break missingId;
            }

            id = R.id.textView_MainFunction;
            TextView textViewMainFunction = ViewBindings.findChildViewById(rootView, id);
            if (textViewMainFunction == null) {
                break missingId;
            }

            id = R.id.textView_MainReading;
            TextView textViewMainReading = ViewBindings.findChildViewById(rootView, id);
            if (textViewMainReading == null) {
                break missingId;
            }

            id = R.id.textView_MainUnit;
            TextView textViewMainUnit = ViewBindings.findChildViewById(rootView, id);
            if (textViewMainUnit == null) {
                break missingId;
            }

            id = R.id.textView_Message;
            TextView textViewMessage = ViewBindings.findChildViewById(rootView, id);
            if (textViewMessage == null) {
                break missingId;
            }

            // Reached only when all twenty-one lookups succeeded. The cast throws
            // ClassCastException if the layout's root is not a RelativeLayout.
            return new FragmentDmmBinding((RelativeLayout) rootView, DMMchart, downloadProgressBar,
                    layoutDeviceInfo, layoutDmm, layoutFuncArea, layoutLineChart, layoutLogList,
                    layoutMainReading, layoutMessage, layoutProgressBar, listViewLogList, moreButton,
                    recordingImage, textViewDmmName, textViewDownloadTitle, textViewFirmware,
                    textViewLogListMessage, textViewMainFunction, textViewMainReading, textViewMainUnit,
                    textViewMessage);
        }
        // For example, if textView_firmware is absent: the lookups through textView_download_title
        // succeed, id is set to R.id.textView_firmware, the break lands here, and getResourceName
        // gives a name of the form package:id/textView_firmware.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing keeps bind's result non-null. The message is "Missing required view with ID: "
        // followed by that resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
