package com.calvanor.calvanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvanor.calvanor.activity.CalvanorActivity;
import com.calvanor.calvanor.activity.CustomUrlRecieverActivity;
import com.calvanor.calvanor.dialogs.ScanDialog;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRAuthNObject;
import com.calvanor.stubs.server.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Base of the app's tests: the replacement server runs on this machine, and the app's API url setting points at it
 * before the Application starts (each test class runs in its own JVM, see the pom).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerBackedTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("calvanor.api.url", server.getUrl());
        }
    }

    /** Runs the main looper until the condition holds: replies and the machine's link arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Like {@link #waitFor}, but lets the main looper's clock run too (delayed posts, scans end on it); 60 s. */
    protected static void runClockUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A sign-in or sign-up listener that fails the test on an error. */
    protected static final AccountManager.AuthListener MUST_SUCCEED = new AccountManager.AuthListener() {
        @Override
        public void onUserAuthSuccess(PRUser user) {
        }

        @Override
        public void onUserAuthError(PRBaseResponse error, String emailAddress) {
            throw new AssertionError(error.getReason());
        }
    };

    /** Signs in by email through AccountManager, as the sign-in sheet does. */
    protected static PRUser signIn(String email, String password) {
        return authenticate(email, password, false);
    }

    /** Signs up a new account by email through AccountManager, as the sign-in sheet does. */
    protected static PRUser signUp(String email, String password) {
        return authenticate(email, password, true);
    }

    private static PRUser authenticate(String email, String password, boolean signUp) {
        AtomicReference<PRUser> signedIn = new AtomicReference<>();
        AccountManager.AuthListener listener = new AccountManager.AuthListener() {
            @Override
            public void onUserAuthSuccess(PRUser user) {
                signedIn.set(user);
            }

            @Override
            public void onUserAuthError(PRBaseResponse error, String emailAddress) {
                throw new AssertionError("sign-in failed: " + error.getReason());
            }
        };
        PRAuthNObject auth = new PRAuthNObject(PRAuthNType.EMAIL, email, password);
        if (signUp) {
            AccountManager.getInstance().signup(auth, listener);
        } else {
            AccountManager.getInstance().login(auth, listener);
        }
        waitFor(() -> signedIn.get() != null && AccountManager.getInstance().isUserLoggedIn()
                && email.equals(AccountManager.getInstance().getUser().getEmail()));
        return signedIn.get();
    }

    /** Calls the API with a callback that fails the test on an error, and waits for the response. */
    protected static <T> T apiResult(Consumer<PRApiResultCallback<T>> call) {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(new PRApiResultCallback<T>() {
            @Override
            public void onResponse(T response) {
                result.set(response);
                done.set(true);
            }

            @Override
            public void onError(PRBaseResponse error) {
                throw new AssertionError(error.getReason());
            }
        });
        waitFor(done::get);
        return result.get();
    }

    /** The machine as the server has it now. */
    protected static PRDeviceInfo deviceOnServer(long deviceId) {
        return apiResult(callback -> CalvaNorSDK.INSTANCE.getApiManager().fetchDeviceInfo(deviceId, callback));
    }

    /** Opens the main screen as the launcher does. */
    protected static CalvanorActivity launchMainScreen() {
        return startMainScreen().get();
    }

    /** Opens the main screen as the launcher does; its controller plays the screen's later lifecycle. */
    protected static ActivityController<CalvanorActivity> startMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CalvanorActivity.class);
        return Robolectric.buildActivity(CalvanorActivity.class, launcher).setup();
    }

    /**
     * Opens a payr:// link as the system does: the manifest's intent filter sends it to CustomUrlRecieverActivity;
     * returns the intent with which that screen starts the main screen.
     */
    protected static Intent openLink(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(CustomUrlRecieverActivity.class.getName(), target.activityInfo.name);
        view.setClassName(app, target.activityInfo.name);
        CustomUrlRecieverActivity receiver = Robolectric.buildActivity(CustomUrlRecieverActivity.class, view).setup().get();
        Intent main = shadowOf(receiver).getNextStartedActivity();
        assertEquals(CalvanorActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /**
     * Opens a payr:// link while the main screen is open: it pauses for the link's screen, then the system hands it
     * the start (its launch mode) and resumes it.
     */
    protected static void followLink(ActivityController<CalvanorActivity> main, String link) {
        main.pause();
        Intent start = openLink(link);
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0).activityInfo;
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        main.newIntent(start).resume();
    }

    /** What the phone's owner grants when the app asks for Bluetooth. */
    protected static void grantBluetoothPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** What the phone's owner grants when the app asks: Bluetooth and location permissions. */
    protected static void grantBluetoothAndLocationPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The latest dialog once it shows and is not the progress spinner. */
    protected static Dialog latestDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The next activity started (the main screen's permission requests are skipped) that matches. */
    protected static Intent nextStarted(Activity activity, Predicate<Intent> matches) {
        AtomicReference<Intent> opened = new AtomicReference<>();
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && matches.test(next)) {
                opened.set(next);
            }
            return opened.get() != null;
        });
        return opened.get();
    }

    /** The next started activity that opens the given screen. */
    protected static Intent nextStarted(Activity from, Class<?> to) {
        return nextStarted(from, i -> i.getComponent() != null && to.getName().equals(i.getComponent().getClassName()));
    }

    /** Types into the screen's text field. */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types into the dialog's text field. */
    protected static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** The texts of the shown TextViews under view, in order. */
    protected static List<String> shownTexts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The first view of the type under view (itself included), or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible TextView under root with this text, or null. */
    protected static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the machine's row in the main screen's list of machines near you. */
    protected static void tapMachineRow(CalvanorActivity activity, String name) {
        View list = activity.findViewById(R.id.laundry_list_view);
        runClockUntil(() -> findText(list, name) != null);
        View row = findText(list, name);
        while (row.getId() != R.id.item_conatiner) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** The main screen's scan button, then the camera reads the code. */
    protected static void scanOnMainScreen(CalvanorActivity main, String code) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.qrscan_fab).performClick();
        ScanDialog scanDialog = ReflectionHelpers.getField(main, "scanDialog");
        scanDialog.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
    }

    /** A camera app on the device, and the app may use it. */
    protected static void installCamera(Activity activity) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        packages.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Plays the camera app the screen started: it writes a picture into the file made for it, and the screen comes back. */
    protected static void takePhoto(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File[] photos = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        Arrays.sort(photos, Comparator.comparingLong(File::lastModified));
        try (FileOutputStream out = new FileOutputStream(photos[photos.length - 1])) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        controller.pause().stop();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        controller.start().resume();
    }
}
