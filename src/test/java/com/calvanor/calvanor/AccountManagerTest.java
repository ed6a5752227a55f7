/*
 * Robolectric tests of session handling against the stub server. Each test starts from a guest
 * session and ends with any outage cleared. They check three things: a stored token signs the user
 * back in after in-memory state is dropped, the menu's sign-out item wipes the user, the token and
 * the saved token, and a server outage opens OutageActivity, which finishes once refresh succeeds.
 */
package com.calvanor.calvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calvanor.calvanor.activity.CalvanorActivity;
import com.calvanor.calvanor.activity.OutageActivity;
import com.calvanor.navigationdrawer.NavigationDrawerMenuItem;
import com.calvanor.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Session jobs of AccountManager: auto-login on the next start, sign out, the outage screen. */
public class AccountManagerTest extends ServerBackedTest {

    private final AccountManager accounts = AccountManager.getInstance();

    @After
    public void endOutage() {
        // Clears the outage so that a failed outage test cannot leave the shared server down for
        // later tests.
        server.setOutage(null);
    }

    @Before
    public void startAsGuest() {
        // Signing out only when a session exists means each test starts as a guest, whatever an
        // earlier test left behind.
        if (!accounts.isGuestSession()) {
            accounts.signOut("test");
        }
    }

    @Test
    public void autoLoginOnTheNextStartWithTheStoredToken() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        String firstToken = accounts.getCalvaNorAuthToken();

        // The next start: the process begins with no session in memory, only what was stored.
        accounts.setCredentialsToGuest();
        accounts.init(RuntimeEnvironment.getApplication());
        // Builds the main screen as a fresh start would; waitFor then polls until the user shows
        // as logged in.
        Robolectric.buildActivity(CalvanorActivity.class).setup();
        waitFor(accounts::isUserLoggedIn);
        assertEquals(StubServer.DEMO_EMAIL, accounts.getUser().getEmail());
        // The stored token was refreshed: the server issued a new one.
        assertNotEquals(firstToken, accounts.getCalvaNorAuthToken());
        // Also checks that the refreshed token was persisted, not only held in memory.
        assertEquals(accounts.getCalvaNorAuthToken(), AccountStorage.getSavedAuthToken(RuntimeEnvironment.getApplication()).getTokenString());
    }

    @Test
    public void signOutFromTheMenuClearsTheSession() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        CalvanorActivity activity = Robolectric.buildActivity(CalvanorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = activity.findViewById(R.id.menu_list);
        // Checks every row and clicks the one whose id is SignOut; the loop keeps going after the
        // match.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((NavigationDrawerMenuItem) menu.getItemAtPosition(i)).id == NavigationDrawerMenuItem.ItemId.SignOut) {
                menu.performItemClick(null, i, i);
            }
        }
        // Runs pending main-thread work so the sign-out finishes before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(accounts.isGuestSession());
        assertNull(accounts.getUser());
        assertNull(accounts.getCalvaNorAuthToken());
        assertNull(AccountStorage.getSavedAuthToken(RuntimeEnvironment.getApplication()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guest_view_button_signin).getVisibility());
    }

    @Test
    public void outageScreenShowsWhileTheServiceIsDown() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        server.setOutage("Scheduled maintenance");
        accounts.reloadUser(null);
        // The one-element array lets the lambda keep the intent it polled, since lambdas can only
        // capture effectively final locals.
        Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(OutageActivity.class.getName(), shown[0].getComponent().getClassName());
        ActivityController<OutageActivity> outage = Robolectric.buildActivity(OutageActivity.class, shown[0]).setup();

        // Ends the outage before pressing refresh, so the refresh can succeed; the test then waits
        // for the screen to finish.
        server.setOutage(null);
        outage.get().onRefreshPressed();
        waitFor(() -> outage.get().isFinishing());
        assertTrue(!accounts.isOutageInProgress());
    }
}
