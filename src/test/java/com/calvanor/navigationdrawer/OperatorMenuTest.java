package com.calvanor.navigationdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.activity.CalvanorActivity;
import com.calvanor.calvanor.activity.RefundCodeActivity;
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

    private static List<NavigationDrawerMenuItem.ItemId> items(ListView menu) {
        List<NavigationDrawerMenuItem.ItemId> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            ids.add(((NavigationDrawerMenuItem) menu.getAdapter().getItem(i)).id);
        }
        return ids;
    }

    @Test
    public void operatorMenuShowsToolsAndRoleChoiceSwitchesThem() {
        CalvanorActivity activity = Robolectric.buildActivity(CalvanorActivity.class, new Intent()).setup().get();
        final PRUser[] signedIn = new PRUser[1];
        AccountManager.getInstance().login(new PRAuthNObject(PRAuthNType.EMAIL, StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD),
                new AccountManager.AuthListener() {
                    @Override
                    public void onUserAuthSuccess(PRUser user) {
                        signedIn[0] = user;
                    }

                    @Override
                    public void onUserAuthError(PRBaseResponse error, String emailAddress) {
                        throw new AssertionError(error.getReason());
                    }
                });
        ListView menu = activity.findViewById(R.id.menu_list);
        waitFor(() -> items(menu).contains(NavigationDrawerMenuItem.ItemId.Maintenance));
        List<NavigationDrawerMenuItem.ItemId> ids = items(menu);
        System.out.println("MENU " + ids);
        assertTrue(ids.contains(NavigationDrawerMenuItem.ItemId.RefundCode));
        assertFalse(ids.contains(NavigationDrawerMenuItem.ItemId.ViewTransactions));

        // The refund code item opens its screen.
        menu.performItemClick(null, ids.indexOf(NavigationDrawerMenuItem.ItemId.RefundCode), 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RefundCodeActivity.class.getName(), next.getComponent().getClassName());

        // The header opens the role list; the consumer role switches to the consumer items.
        activity.findViewById(R.id.profile_layout).performClick();
        ids = items(menu);
        System.out.println("ROLES " + ids);
        menu.performItemClick(null, 0, 0);
        waitFor(() -> items(menu).contains(NavigationDrawerMenuItem.ItemId.ViewTransactions));
        assertFalse(items(menu).contains(NavigationDrawerMenuItem.ItemId.Maintenance));
        assertTrue(AccountManager.getInstance().isConsumerMode());
    }
}
