// Launcher (not a test of its own): starts the app under Robolectric, the app's host here, with a
// meter stand-in in range. It does only the Android system's part (grants the permissions a user
// would grant, turns Bluetooth on, binds BLEService as the system would, runs the main looper,
// hands BLEService the starts asked for), opens MainActivity, runs it for a few seconds of the
// app's time, prints the texts the screen shows and writes a PNG of it to target/app-screen.png.
// The model comes from -Dmeter.model
// (150B, 506B, AP001, AP0112, DI1002, DM7002 or AP6001; DI1002 by default):
//
//     mvn -B -ntp test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dmeter.model=DI1002
//
// Tests reuse its static methods to start the app the same way.
package com.sylavo.stub.meter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylavo.app.appaconnect.MainActivity;
import com.sylavo.lib.ble.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static BLEService sService;

    /**
     * The system's part: Bluetooth on, the install-time permissions and those a user grants, and
     * BLEService bound on request.
     */
    public static void system() {
        Meter.bluetoothOn();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.POST_NOTIFICATIONS);
        BLEService service = Robolectric.setupService(BLEService.class);
        sService = service;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), service.onBind(null));
    }

    /** Hands each start of BLEService asked so far (a notification button, ...) to the running service. */
    public static void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BLEService.class.getName().equals(intent.getComponent().getClassName())) {
                sService.onStartCommand(intent, 0, 1);
            }
        }
        run(0);
    }

    /** Opens MainActivity as the launcher does and lets the looper run. */
    public static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        run(0);
        return controller;
    }

    /** Runs the main looper for the given milliseconds of the app's time. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of every shown TextView under view, one a line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    @Test
    public void launch() throws Exception {
        String model = System.getProperty("meter.model", "DI1002");
        int modelID = Meter.class.getField("MODEL_" + model).getInt(null);
        system();
        new Meter(modelID).setInfo(model, "00000001").inRange(ADDRESS, model + " BLE");
        Activity activity = open().get();
        run(3000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- screen ----\n" + screenText(screen) + "----------------");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/app-screen.png");
    }
}
