package com.calvanor.calvanor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRPreConnectionState;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A signed-in user pays the washer from its card on the main screen, after leaving the app and opening it again. */
@Config(qualifiers = "w360dp-h640dp")
public class SwipeToPayTest extends ServerBackedTest {

    /**
     * Sends one event at x and at the view's vertical centre, with meta state 0, then recycles it.
     */
    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void swipeToPayOnTheWasherOfAReopenedMainScreenCompletesAndTheBalanceDrops() {
        grantBluetoothAndLocationPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MachineStandIn washer = new MachineStandIn(22001234L, 7);
        washer.advertise();
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        // The server balance in cents before paying, the base of the final check.
        long before = server.balanceOf(StubServer.DEMO_EMAIL, "USD");
        // Back leaves the main screen (it finishes; the app's process lives on), then the launcher opens it again
        ActivityController<CalvanorActivity> first = startMainScreen();
        // The washer must be listed before Back, so the first screen had fully loaded.
        runClockUntil(() -> findText(first.get().findViewById(R.id.laundry_list_view), "Washer 1") != null);
        first.get().onBackPressed();
        // Runs the rest of the lifecycle that Back began, ending that instance before the new
        // launch.
        first.pause().stop().destroy();
        CalvanorActivity activity = launchMainScreen();

        tapMachineRow(activity, "Washer 1");
        runClockUntil(() -> PRPreConnectionState.READY.equals(CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(22001234L).getPreConnectionState()));

        View swipe = activity.findViewById(R.id.main_card_container).findViewById(R.id.swipe_to_pay_btn);
        // Touch positions come from the laid-out widths, so the view must be measured first.
        runClockUntil(() -> swipe.getWidth() > 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the slider's first-time bounce ends
        View slider = swipe.findViewById(R.id.slider_btn);
        // Down on the slider's centre, then move and up at the last pixel of the track: a drag
        // across its whole width.
        touch(swipe, MotionEvent.ACTION_DOWN, slider.getX() + slider.getWidth() / 2f);
        touch(swipe, MotionEvent.ACTION_MOVE, swipe.getWidth() - 1);
        touch(swipe, MotionEvent.ACTION_UP, swipe.getWidth() - 1);
        runClockUntil(washer::isAuthenticated);

        washer.vend(150);
        // Cents are formatted as dollars, e.g. a balance of 1000 becomes 850 and shows as "$8.50";
        // this holds for non-negative amounts.
        String after = String.format("$%d.%02d", (before - 150) / 100, (before - 150) % 100);
        runClockUntil(() -> server.balanceOf(StubServer.DEMO_EMAIL, "USD") == before - 150
                && after.contentEquals(((TextView) activity.findViewById(R.id.balance_amount)).getText()));
    }
}
