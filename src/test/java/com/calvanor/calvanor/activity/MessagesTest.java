/*
 * Checks the message center, alert messages and push notifications through the app's screens and
 * its push service, with a stub server that holds each message and its read status. A setup step
 * opens the main screen and signs the demo user in, but only when no user is logged in yet. One
 * test pages through 21 added messages and watches the read marks reach the server. Another shows
 * an alert message as a dialog exactly once. A third feeds the push service two data messages,
 * posts the second as a system notification, and replays its tap intent.
 */
package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.calvanor.services.PushNotificationService;
import com.calvanor.stubs.server.StubServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Message center, alert messages and push notifications, from the app's start. */
public class MessagesTest extends ServerBackedTest {

    /** The app's start: the main screen opens (it hands the SDK its listener) and the demo user signs in. */
    @Before
    public void start() {
        // The AccountManager singleton can stay logged in from an earlier test, so the launch and
        // sign-in run only when it reads false.
        if (!AccountManager.getInstance().isUserLoggedIn()) {
            launchMainScreen();
            signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
            waitFor(() -> AccountManager.getInstance().isUserLoggedIn());
        }
    }

    /**
     * Returns the newest showing dialog that differs from the one passed in and is not a
     * ProgressDialog. Callers record the latest dialog before the action that should open a new
     * one; passing null accepts any showing dialog.
     */
    private static Dialog newDialog(Dialog before) {
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Casts the view with that id to TextView, so a missing id fails with a NullPointerException
     * and a view of another type fails with a ClassCastException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void messageCenterListsPageByPageAndMarksRead() {
        // The oldest added message's id is kept so the test can later show it is marked read only
        // when the screen is left.
        String first = server.addMessage(StubServer.DEMO_EMAIL, "Note 0", "Text 0", false);
        for (int i = 1; i < 20; i++) {
            server.addMessage(StubServer.DEMO_EMAIL, "Note " + i, "Text " + i, false);
        }
        // Twenty-one messages are added in all, Note 0 to Note 20; the newest should head the
        // list.
        String newest = server.addMessage(StubServer.DEMO_EMAIL, "Note 20", "Text 20", false);
        ActivityController<MessageCenterActivity> controller = Robolectric.buildActivity(MessageCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageCenterActivity.class)).setup();
        ListView list = controller.get().findViewById(R.id.messages_list);
        waitFor(() -> list.getAdapter().getCount() > 1);
        // A count of 21 means a page of 20 rows plus the footer, so row 20 is the footer that is
        // clicked next to load the second page.
        assertEquals(20 + 1, list.getAdapter().getCount());   // the first page and the "load more" footer
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Note 20", ((TextView) row.findViewById(R.id.title)).getText().toString());

        ((TextView) list.getAdapter().getView(20, null, list)).performClick();
        waitFor(() -> list.getFooterViewsCount() == 0);   // the second page was the last
        int count = list.getAdapter().getCount();
        // The last row of the full list is the stub server's Welcome message, which this test
        // never added.
        assertEquals("Welcome", ((TextView) list.getAdapter().getView(count - 1, null, list).findViewById(R.id.title)).getText().toString());

        // Tapping the newest row marks only that message read on the server.
        row.findViewById(R.id.item_surface_view).performClick();
        waitFor(() -> "READ".equals(server.messageStatus(StubServer.DEMO_EMAIL, newest)));
        // This message is added after the list was loaded, so it is not among the listed ones.
        String later = server.addMessage(StubServer.DEMO_EMAIL, "Later", "Not listed yet", false);
        // The first message was never tapped, so its READ status can only come from this pause.
        controller.pause();
        // leaving the screen marks every listed message read, and only those
        waitFor(() -> "READ".equals(server.messageStatus(StubServer.DEMO_EMAIL, first)));
        assertEquals("UNREAD", server.messageStatus(StubServer.DEMO_EMAIL, later));
    }

    @Test
    public void alertMessageShowsOnceAndIsMarkedRead() {
        // The final true argument makes this an alert message; the earlier messages pass false and
        // show no dialog.
        String alert = server.addMessage(StubServer.DEMO_EMAIL, "Machines are back", "The laundry room is open again.", true);
        Dialog before = ShadowDialog.getLatestDialog();
        // Reloading the user refreshes the unread count, which is what brings up the alert dialog.
        AccountManager.getInstance().reloadUser(null);   // the unread count changes, as after any reload
        Dialog dialog = newDialog(before);
        assertEquals("Machines are back", text(dialog, R.id.dialog_info_title));
        waitFor(() -> "READ".equals(server.messageStatus(StubServer.DEMO_EMAIL, alert)));

        // the next check finds no unread alert: the dialog is not shown again
        LocalBroadCastHelper.sendLocalBroadcastCheckUserAlerts(RuntimeEnvironment.getApplication());
        // A one-second window gives the broadcast time to open a dialog before the identity check
        // runs.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // The latest dialog is still the same instance, so no second dialog appeared.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pushInTheForegroundShowsItsPopupAndATappedOneOpensTheApp() {
        // The service is built through Robolectric so it has a context, then it is called directly
        // instead of through Firebase delivery.
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Offer");
        data.put("body", "Free dry today");
        Dialog before = ShadowDialog.getLatestDialog();
        // A data message without a nativeAlert key comes out as an in-app popup while the app is
        // in the foreground.
        service.onMessageReceived(new RemoteMessage(data));
        Dialog popup = newDialog(before);
        assertEquals("Free dry today", text(popup, R.id.message_body));

        // The same map is reused, so the title stays the same and only the body changes and the
        // flag is added.
        data.put("body", "Your wash is done");
        data.put("nativeAlert", "true");   // posted as a system notification
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is expected to be the only notification, because the first message went to a
        // popup instead.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The saved intent is what a tap would start; it must target the receiver activity.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushNotificationReceiverActivity.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(PushNotificationReceiverActivity.class, tapped).setup();
        // Passing the popup as the earlier dialog means only a dialog opened by the receiver
        // activity satisfies the wait.
        Dialog shown = newDialog(popup);
        assertEquals("Your wash is done", text(shown, R.id.message_body));
    }
}
