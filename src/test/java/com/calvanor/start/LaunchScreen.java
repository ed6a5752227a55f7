/*
 * Starts the app's launcher activity under Robolectric the way the system would. It finds the
 * activity through a MAIN/LAUNCHER intent, grants the permissions, turns Bluetooth on and lets
 * three machines advertise. It then alternates looper time with real sleeps so server replies can
 * land. Finally it walks the visible view tree printing texts and draws the decor view into a PNG.
 */
package com.calvanor.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvanor.calvanor.CalvaNorApp;
import com.calvanor.stubs.machine.MachineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Run by StartApp, not by the test suite: opens the manifest's launcher activity as Android would, prints the texts
 * it shows and saves a picture of it (target/screen.png, or the path in the property calvanor.screenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xxhdpi")
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        // "(started)" appears only when CalvaNorApp already has its app context at this point.
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName()
                + (CalvaNorApp.getAppContext() != null ? " (started)" : ""));
        // Limited to this package, so only the app's own launcher activities are listed.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<android.content.pm.ResolveInfo> launchers =
                RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // The first match is used; with no launcher in the manifest, get(0) throws.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        System.out.println("Launcher: " + launcher.getName());
        // What the phone's owner does: grants the permissions the app asks for and turns Bluetooth on; the replacement
        // server's machines are near.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Three machine ids, each advertising every 500 ms of looper time from now on.
        for (long machine : new long[]{22001234L, 22001235L, 22001236L}) {
            new MachineStandIn(machine, 0).advertise();
        }
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view is laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // 80 rounds give 8 s of looper time and at least 2 s of real time for replies arriving on
        // other threads.
        for (int i = 0; i < 80; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(25); // the server's replies come on other threads
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(decor);
        // Sized to the decor view as laid out for the configured qualifiers; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String path = System.getProperty("calvanor.screenshot", "target/screen.png");
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }

    /**
     * Walks the tree depth-first, printing each non-empty TextView text, including subclasses such
     * as buttons. It skips the whole subtree under any view that is not VISIBLE.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
