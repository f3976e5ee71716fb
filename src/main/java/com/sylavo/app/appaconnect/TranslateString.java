/*
 * Hands the BLE library the activity and this app's resource IDs for the notification title,
 * content text and icon; the fields are static, so the last call sets them for the whole process.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;

import com.sylavo.lib.ble.BLETranslateString;

/**
 * Gives BLEService's foreground notification this app's texts and icon.
 */
public class TranslateString {

    static void setTranslate(Activity activity) {
        BLETranslateString.setActivity(activity);
        BLETranslateString.notifications_title = R.string.app_name;
        BLETranslateString.notifications_content_text = R.string.ble_notifications_content_text;
        BLETranslateString.app_icon = R.mipmap.app_icon;
    }
}
