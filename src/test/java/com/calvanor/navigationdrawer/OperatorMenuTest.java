/*
 * Checks that after an operator signs in, the drawer's role list switches the menu between the
 * operator item set and the consumer item set. items reads ids from the ListView's adapter rather
 * than its laid-out rows, so every entry counts. Each switch is awaited because the new items
 * arrive asynchronously.
 */
package com.calvanor.navigationdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.activity.CalvanorActivity;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRAuthNObject;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class OperatorMenuTest extends ServerBackedTest {

    /**
     * Casts each adapter entry to NavigationDrawerMenuItem and collects its id in adapter order.
     */
    private static List<NavigationDrawerMenuItem.ItemId> items(ListView menu) {
        List<NavigationDrawerMenuItem.ItemId> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            ids.add(((NavigationDrawerMenuItem) menu.getAdapter().getItem(i)).id);
        }
        return ids;
    }

    @Test
    public void roleChoiceSwitchesBetweenOperatorAndConsumerItems() {
        CalvanorActivity activity = Robolectric.buildActivity(CalvanorActivity.class, new Intent()).setup().get();
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        ListView menu = activity.findViewById(R.id.menu_list);
        // Maintenance shows up once the operator's sign-in completes; ViewTransactions belongs
        // only to the consumer set.
        waitFor(() -> items(menu).contains(NavigationDrawerMenuItem.ItemId.Maintenance));
        assertFalse(items(menu).contains(NavigationDrawerMenuItem.ItemId.ViewTransactions));

        // The header opens the role list: the consumer role, then the operator's.
        activity.findViewById(R.id.profile_layout).performClick();
        // While the role list is open, the adapter holds just the two role rows.
        assertEquals(2, menu.getAdapter().getCount());
        TextView operatorRow = (TextView) menu.getAdapter().getView(1, null, menu).findViewById(R.id.nav_menu_item_desc);
        assertEquals("Demo Laundry Co", operatorRow.getText().toString());
        // The consumer role switches to the consumer items ...
        menu.performItemClick(null, 0, 0);
        waitFor(() -> items(menu).contains(NavigationDrawerMenuItem.ItemId.ViewTransactions));
        assertFalse(items(menu).contains(NavigationDrawerMenuItem.ItemId.Maintenance));
        assertTrue(AccountManager.getInstance().isConsumerMode());
        // ... and the operator's role back to the operator items, with the operator fetched again.
        activity.findViewById(R.id.profile_layout).performClick();
        menu.performItemClick(null, 1, 0);
        waitFor(() -> items(menu).contains(NavigationDrawerMenuItem.ItemId.Maintenance));
        // Choosing the operator role stores that operator's id and sets the header subtitle.
        assertEquals(StubServer.DEMO_OPERATOR_ID, AccountManager.getInstance().getChosenOperatorId());
        assertEquals("Operator mode", ((TextView) activity.findViewById(R.id.profile_sub_title)).getText().toString());
    }
}
