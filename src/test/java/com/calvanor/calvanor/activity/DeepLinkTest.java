package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.views.funding.BottomBarDialog;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRAuthNObject;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** payr:// links: the system opens CustomUrlRecieverActivity, which opens the main screen, which acts on the link. */
public class DeepLinkTest extends ServerBackedTest {

    /** Follows a link as the system does (through the manifest's intent filter); returns the main screen it opened. */
    private static CalvanorActivity follow(String link) {
        return Robolectric.buildActivity(CalvanorActivity.class, openLink(link)).setup().get();
    }

    /** The screen the main screen opened for the link (with its launch type), or null. */
    private static String opened(String link) {
        Intent next = shadowOf(follow(link)).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName() + (next.hasExtra("LAUNCH_TYPE") ? " " + next.getStringExtra("LAUNCH_TYPE") : "");
    }

    @Test
    public void eachLinkTypeReachesItsScreenOrAction() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<CalvanorActivity> home = startMainScreen();
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        assertEquals(SettingsActivity.class.getName(), opened("payr://settings"));
        assertEquals(ViewTransactionsActivity.class.getName(), opened("payr://transactions"));
        assertEquals(ProfileActivity.class.getName(), opened("payr://profile"));
        assertEquals(MessageCenterActivity.class.getName(), opened("payr://message-center"));
        assertEquals(LaunchUrlActivity.class.getName() + " referrals", opened("payr://show_screen/referrals"));
        Intent register = shadowOf(follow("payr://registerdevice=REG-7")).getNextStartedActivity();
        assertEquals("register_device", register.getStringExtra("LAUNCH_TYPE"));
        assertEquals("REG-7", register.getStringExtra("SCAN_DATA"));

        // a host code joins the user to the operator's hosted customers (on the server), then shows the profile
        CalvanorActivity main = follow("payr://hvcCode=HVC-DEMO");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountManager.getInstance().getUser().getTags().get("hvc").contains(StubServer.DEMO_OPERATOR_ID));

        // the Play tabs of a user with Play enabled, on the open main screen: a content tab of the server's, and referrals
        followLink(home, "payr://show_play_tab=lc1");
        assertEquals("lc1", nextStarted(home.get(), LaunchUrlActivity.class).getStringExtra("EXPERIENCE_ID"));
        followLink(home, "payr://show_play_tab=RAF");
        assertEquals("referrals", nextStarted(home.get(), LaunchUrlActivity.class).getStringExtra("LAUNCH_TYPE"));

        follow("payr://fund");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomBarDialog && ShadowDialog.getLatestDialog().isShowing());

        assertNull(opened("payr://no-such-screen"));   // it opens the main screen and nothing else
    }
}
