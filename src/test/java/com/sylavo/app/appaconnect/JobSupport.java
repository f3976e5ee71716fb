package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.sylavo.lib.ble.ScanBTDeviceFragment;
import com.sylavo.stub.meter.AppLauncher;
import com.sylavo.stub.meter.Meter;

import org.robolectric.shadows.ShadowDialog;

/** Starts the app as a user does, with one meter in range, and works its screens. */
class JobSupport {
    final Meter mMeter;
    final MainActivity mActivity;

    /** The app open on its scan list, with a meter of the model in range. */
    JobSupport(int modelID) {
        AppLauncher.system();
        mMeter = new Meter(modelID).inRange(AppLauncher.ADDRESS, "Meter BLE");
        mActivity = AppLauncher.open().get();
        run(1000);
    }

    static void run(long millis) {
        AppLauncher.run(millis);
    }

    String screen() {
        return AppLauncher.screenText(mActivity.getWindow().getDecorView());
    }

    /** Taps the meter in the scan list and waits for its screen. */
    Fragment connect() {
        Fragment scan = mActivity.getSupportFragmentManager().findFragmentByTag("ScanBTDeviceFragment");
        ListView list = (ListView) ((ScanBTDeviceFragment) scan).getView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        run(3000);
        return deviceScreen();
    }

    /** The device screen of the meter, or null. */
    Fragment deviceScreen() {
        return mActivity.getSupportFragmentManager().findFragmentByTag(AppLauncher.ADDRESS);
    }

    /** Opens the device screen's menu and taps the item with this text. */
    void menu(int textID) {
        View more = deviceScreen().requireView().findViewById(R.id.moreButton);
        more.performClick();
        run(0);
        pickItem(mActivity.getString(textID));
    }

    /** Taps the item with this text in the dialog shown last. */
    static void pickItem(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                run(0);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the dialog shown last. */
    static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        run(0);
    }

    /** Types text into the field of the dialog shown last and presses its OK button. */
    static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }
}
