/*
 * Checks that a funds-update broadcast shows the swipe-up tutorial over an operator's single pager
 * card, that its message is the swipe-up string and that tapping it hides it. A second funds
 * update, with no further action, leaves it hidden.
 */
package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** After a first funding, the swipe-up tutorial points at the machine card, once. */
public class TutorialTest extends ServerBackedTest {

    @Test
    public void swipeUpTutorialShowsAfterTheFirstFundingOnlyOnce() {
        grantBluetoothAndLocationPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new MachineStandIn(22001234L, 0).advertise();
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        CalvanorActivity activity = launchMainScreen();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The one card must be in the pager before the tutorial can point at it.
        runClockUntil(() -> pager.isShown() && pager.getAdapter().getCount() == 1);

        View tutorial = activity.findViewById(R.id.tutorial);
        // What the funding screens send once the wallet is funded.
        LocalBroadCastHelper.sendLocalBroadcastUpdateFunds(activity, "$5.00", "$5.00", false, "funding_bar", "AddFunds");
        // The first funding broadcast brings the tutorial up with the swipe-up message.
        runClockUntil(tutorial::isShown);
        assertEquals(activity.getString(R.string.tutorial_almost_there_swipe_up),
                ((TextView) tutorial.findViewById(R.id.tutorial_card_message)).getText().toString());
        // Tapping tutorial2 dismisses it, and the wait confirms that it is hidden.
        tutorial.findViewById(R.id.tutorial2).performClick();
        runClockUntil(() -> !tutorial.isShown());

        // A second update with a higher total; ten seconds of looper time pass, and the tutorial
        // must still be GONE.
        LocalBroadCastHelper.sendLocalBroadcastUpdateFunds(activity, "$5.00", "$10.00", false, "funding_bar", "AddFunds");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.GONE, tutorial.getVisibility());
    }
}
