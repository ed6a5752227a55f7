package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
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

/** payr:// links: the system opens CustomUrlRecieverActivity, which brings up the open main screen, which acts on the link. */
public class DeepLinkTest extends ServerBackedTest {

    /** The screen the open main screen opened for the link (with its launch type), or null. */
    private static String opened(ActivityController<CalvanorActivity> home, String link) {
        followLink(home, link);
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName() + (next.hasExtra("LAUNCH_TYPE") ? " " + next.getStringExtra("LAUNCH_TYPE") : "");
    }

    @Test
    public void eachLinkTypeReachesItsScreenOrAction() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<CalvanorActivity> home = startMainScreen();
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        // the welcome screen that sign-in shows acts on the start's intent when it hides, 3 s later
        runClockUntil(() -> home.get().findViewById(R.id.welcome_screen_view).getVisibility() == View.GONE);
        assertEquals(SettingsActivity.class.getName(), opened(home, "payr://settings"));
        assertEquals(ViewTransactionsActivity.class.getName(), opened(home, "payr://transactions"));
        assertEquals(ProfileActivity.class.getName(), opened(home, "payr://profile"));
        assertEquals(MessageCenterActivity.class.getName(), opened(home, "payr://message-center"));
        assertEquals(LaunchUrlActivity.class.getName() + " referrals", opened(home, "payr://show_screen/referrals"));
        followLink(home, "payr://registerdevice=REG-7");
        Intent register = shadowOf(home.get()).getNextStartedActivity();
        assertEquals("register_device", register.getStringExtra("LAUNCH_TYPE"));
        assertEquals("REG-7", register.getStringExtra("SCAN_DATA"));

        // a host code joins the user to the operator's hosted customers (on the server), then shows the profile
        followLink(home, "payr://hvcCode=HVC-DEMO");
        nextStarted(home.get(), ProfileActivity.class);
        PRUser joined = apiResult(callback -> AccountManager.getInstance().reloadUser(callback));
        assertTrue(joined.getTags().get("hvc").contains(StubServer.DEMO_OPERATOR_ID));

        // the Play tabs of a user with Play enabled: a content tab of the server's, and referrals
        followLink(home, "payr://show_play_tab=lc1");
        Intent tips = nextStarted(home.get(), LaunchUrlActivity.class);
        assertEquals("lc1", tips.getStringExtra("EXPERIENCE_ID"));
        assertEquals(server.getUrl() + "/content/tips", shadowOf((android.webkit.WebView) Robolectric.buildActivity(LaunchUrlActivity.class, tips).setup().get().findViewById(R.id.web_view)).getLastLoadedUrl());
        followLink(home, "payr://show_play_tab=RAF");
        assertEquals("referrals", nextStarted(home.get(), LaunchUrlActivity.class).getStringExtra("LAUNCH_TYPE"));

        followLink(home, "payr://fund");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomBarDialog && ShadowDialog.getLatestDialog().isShowing());

        assertNull(opened(home, "payr://no-such-screen"));   // it opens the main screen and nothing else
    }
}
