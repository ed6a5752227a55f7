/*
 * Three tests run in name order, so the a_, b_ and c_ prefixes fix the sequence guest, user,
 * operator. Each one launches the main screen, waits for the view its role shows, and then walks
 * the left menu. The walk clicks every item that SCREENS maps to a screen and checks which
 * activity it starts; ReloadAccount instead opens and closes the funding bar. Items that are
 * neither, such as SignOut, are read but never clicked.
 */
package com.calvanor.calvanor.activity;

import static com.calvanor.navigationdrawer.NavigationDrawerMenuItem.ItemId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.views.funding.BottomBarDialog;
import com.calvanor.navigationdrawer.NavigationDrawerMenuItem;
import com.calvanor.stubs.server.StubServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The left menu and the bottom bar for a guest, then a user, then an operator (the sign-ins follow each other). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainScreenMenuTest extends ServerBackedTest {

    /**
     * Maps each menu item id to the activity it must start. Questions and Help both lead to
     * ContactUsActivity, and an id missing from the map is never clicked by the walk.
     */
    private static final Map<ItemId, Class<?>> SCREENS = new EnumMap<>(ItemId.class);

    static {
        SCREENS.put(ItemId.UserAccount, ProfileActivity.class);
        SCREENS.put(ItemId.MessageCenter, MessageCenterActivity.class);
        SCREENS.put(ItemId.EnterCoupon, EnterCouponActivity.class);
        SCREENS.put(ItemId.ViewTransactions, ViewTransactionsActivity.class);
        SCREENS.put(ItemId.Settings, SettingsActivity.class);
        SCREENS.put(ItemId.Questions, ContactUsActivity.class);
        SCREENS.put(ItemId.Help, ContactUsActivity.class);
        SCREENS.put(ItemId.PTCHome, PTCHomeActivity.class);
        SCREENS.put(ItemId.SalesDashboard, SalesDashboardActivity.class);
        SCREENS.put(ItemId.RefundCode, RefundCodeActivity.class);
        SCREENS.put(ItemId.Maintenance, MaintenanceActivity.class);
        // These items all open web content, so each starts LaunchUrlActivity.
        for (ItemId web : new ItemId[]{ItemId.RegisterDevice, ItemId.EditDevice, ItemId.RAFSCreen, ItemId.MyRoomsScreen,
                ItemId.SalesSummary, ItemId.InsightsScreen, ItemId.RemotePayScreen, ItemId.HVCScreen, ItemId.PRCircleScreen}) {
            SCREENS.put(web, LaunchUrlActivity.class);
        }
    }

    /**
     * Reads the item ids in adapter order, so the guest test's list comparison checks the order of
     * the items as well as their set.
     */
    private static List<ItemId> items(ListView menu) {
        List<ItemId> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            ids.add(((NavigationDrawerMenuItem) menu.getAdapter().getItem(i)).id);
        }
        return ids;
    }

    /** Opens the left menu from the toolbar, then each item that opens a screen, checking the screen it starts. */
    private static List<ItemId> eachMenuItemOpensItsScreen(CalvanorActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The toolbar's home icon opens the drawer.
        activity.findViewById(R.id.home_icon).performClick();
        // The drawer slides in as frames are drawn (computeScroll); the host draws none by itself.
        runClockUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        ListView menu = activity.findViewById(R.id.menu_list);
        List<ItemId> ids = items(menu);
        for (int i = 0; i < ids.size(); i++) {
            // Only mapped items and ReloadAccount are clicked; every other item is just returned
            // in the list.
            if (SCREENS.containsKey(ids.get(i))) {
                // Only the position matters here; the view is null and the id is 0.
                menu.performItemClick(null, i, 0);
                // getNextStartedActivity removes the recorded intent, so each check sees only what
                // its own click started.
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertNotNull(ids.get(i) + " opens nothing", next);
                // The assertion message is the item's name, so a failure points at the item that
                // opened the wrong screen.
                assertEquals(ids.get(i).name(), SCREENS.get(ids.get(i)).getName(), next.getComponent().getClassName());
            } else if (ids.get(i) == ItemId.ReloadAccount) {
                menu.performItemClick(null, i, 0);
                assertFundingBarOpen();
            }
        }
        return ids;
    }

    /**
     * Checks that the latest dialog is a showing funding bar, then closes it with its own icon so
     * the next menu item starts with no dialog on screen.
     */
    private static void assertFundingBarOpen() {
        Dialog funding = ShadowDialog.getLatestDialog();
        assertTrue(funding instanceof BottomBarDialog && funding.isShowing());
        funding.findViewById(R.id.plus_and_close_icon).performClick();
        assertFalse(funding.isShowing());
    }

    private static String balanceShown(CalvanorActivity activity) {
        return ((TextView) activity.findViewById(R.id.balance_amount)).getText().toString();
    }

    @Test
    public void a_guestSeesSignInAndTheGuestMenu() {
        CalvanorActivity activity = launchMainScreen();
        runClockUntil(() -> activity.findViewById(R.id.guest_view).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.balance_view).getVisibility());
        List<ItemId> ids = eachMenuItemOpensItsScreen(activity);
        // The guest menu is exactly these three items, in this order, and all three are mapped, so
        // each one is clicked.
        assertEquals(List.of(ItemId.Settings, ItemId.Questions, ItemId.Help), ids);
    }

    @Test
    public void b_userSeesTheBalanceOpensTheFundingBarAndTheUserMenu() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        long balance = server.balanceOf(StubServer.DEMO_EMAIL, "USD");
        CalvanorActivity activity = launchMainScreen();
        // Balance cents become dollars: 1234 gives $12.34, and %02d pads 5 to $0.05.
        String shown = String.format("$%d.%02d", balance / 100, balance % 100);
        runClockUntil(() -> activity.findViewById(R.id.balance_view).isShown() && shown.equals(balanceShown(activity)));
        assertEquals(View.GONE, activity.findViewById(R.id.guest_view).getVisibility());

        // The same icon id opens the funding bar on the main screen and closes it inside the
        // dialog.
        activity.findViewById(R.id.plus_and_close_icon).performClick();
        assertFundingBarOpen();

        List<ItemId> ids = eachMenuItemOpensItsScreen(activity);
        // containsAll lets the user menu hold other items too, in any order.
        assertTrue(ids.containsAll(List.of(ItemId.MessageCenter, ItemId.EnterCoupon, ItemId.ReloadAccount,
                ItemId.ViewTransactions, ItemId.SignOut)));
    }

    @Test
    public void c_operatorSeesTheOperatorMenu() {
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        CalvanorActivity activity = launchMainScreen();
        ListView menu = activity.findViewById(R.id.menu_list);
        // The operator menu loads after launch, so the walk waits until Maintenance appears.
        runClockUntil(() -> items(menu).contains(ItemId.Maintenance));
        List<ItemId> ids = eachMenuItemOpensItsScreen(activity);
        assertTrue(ids.containsAll(List.of(ItemId.RegisterDevice, ItemId.EditDevice, ItemId.Maintenance, ItemId.RefundCode)));
    }
}
