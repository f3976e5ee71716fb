/*
 * Supplies the foreground notification's title, text and icon: title and text come from the string
 * resource ids in the static fields, resolved through the activity given to setActivity, with
 * fixed English text when an id is null.
 */
package com.sylavo.lib.ble;

import android.app.Activity;

/**
 * A template class to define string to display in notifications.
 * Override accordingly.
 */

public class BLETranslateString {

    private static Activity mActivity;
    public static Integer notifications_title;
    public static Integer notifications_content_text;
    public static Integer app_icon;

    public static void setActivity(Activity activity){
        mActivity = activity;
    }

    public String getNotifications_title(){

        // A non-null id needs setActivity to have been called first, since the string is looked up
        // through mActivity.
        return (notifications_title != null) ? mActivity.getString(notifications_title): "Foreground Service";
    }

    public String getNotifications_content_text(){

        return (notifications_content_text != null) ? mActivity.getString(notifications_content_text): "Service is running in the foreground";
    }

    public int getApp_icon(){
        return android.R.drawable.ic_dialog_info;
    }
}
