package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** An operator, whose role is not the consumer's, gets the machines near as cards in a pager, and may switch to the list. */
public class PagerLayoutTest extends ServerBackedTest {

    @Test
    public void operatorSeesTheMachinesAsCardsAndSwipingSelectsTheNext() {
        // Permissions and an enabled adapter are set before any machine advertises and before the
        // main screen is launched.
        grantBluetoothAndLocationPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Three distinct ids, so the pager is later awaited at exactly three cards.
        for (long machine : new long[]{22001234L, 22001235L, 22001236L}) {
            new MachineStandIn(machine, 0).advertise();
        }
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        CalvanorActivity activity = launchMainScreen();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The list view being GONE while the pager holds the cards shows that the operator got the
        // card layout.
        runClockUntil(() -> pager.isShown() && pager.getAdapter().getCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.laundry_list_view).getVisibility());

        TextView title = activity.findViewById(R.id.tvMachineName);
        String first = title.getText().toString();
        // The current id is captured before the move, so the wait below can tell when the
        // selection has changed.
        long firstId = CalvaNorSDK.INSTANCE.getDeviceManager().getCurrentDeviceId();
        // Goes from item 0 to 1 and from any other item to 0, so with three cards the page always
        // changes.
        pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
        runClockUntil(() -> CalvaNorSDK.INSTANCE.getDeviceManager().getCurrentDeviceId() != firstId);
        assertNotEquals(first, title.getText().toString());
        // The title must match the machine name of the newly current device, not merely differ
        // from the old title.
        assertEquals(CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(CalvaNorSDK.INSTANCE.getDeviceManager().getCurrentDeviceId())
                .getDeviceInfo().getMachineName(), title.getText().toString());

        // The operator's overflow menu switches to the list and keeps that choice.
        activity.findViewById(R.id.action_overflow_menu).performClick();
        // Runs the popup's action_layout item directly, which has the same effect as tapping it.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_layout, 0);
        runClockUntil(() -> activity.findViewById(R.id.laundry_list_view).isShown() && !pager.isShown());
        // The choice persists as "LIST" under CARD_LAYOUT_LAST_USED.
        assertEquals("LIST", Utils.getSharedPrefString(activity, Utils.CARD_LAYOUT_LAST_USED));
    }
}
