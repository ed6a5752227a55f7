/*
 * Opens Washer 1's card from the main list, turns to its offers, and checks the two offers listed
 * there. The first offer's details are opened and closed again. The second offer's details stay
 * open so its use button can be pressed. The comment typed into the dialog that follows is then
 * looked for on the server, and the offer id on the SDK's record of the device.
 */
package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.stubs.machine.MachineStandIn;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A machine's offers, from the back of its card: each opens its details; the attendant's offer takes a comment. */
@Config(qualifiers = "w360dp-h640dp")
public class MachineOffersTest extends ServerBackedTest {

    @Test
    public void eachOfferOpensItsDetailsAndTheCommentOfferStoresItsComment() {
        grantBluetoothAndLocationPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new MachineStandIn(22001234L, 7).advertise();
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        CalvanorActivity main = launchMainScreen();
        tapMachineRow(main, "Washer 1");
        View card = main.findViewById(R.id.main_card_container);
        runClockUntil(() -> card.findViewById(R.id.offer_layout).isShown());
        // Tapping the offer area turns the card to its offer list.
        card.findViewById(R.id.offer_layout).performClick();
        RecyclerView offers = card.findViewById(R.id.offers_loyalty_rview);
        // Both rows must be attached before getChildAt can reach them, so the wait checks the
        // child count as well as visibility.
        runClockUntil(() -> offers.isShown() && offers.getChildCount() == 2);

        // The labels follow the rows' order in the list, so index i checks the details of row i.
        String[] labels = {"50\u00a2 off your next wash", "$1 off with an attendant's ticket"};
        View details = card.findViewById(R.id.offer_details_view);
        for (int i = 0; i < 2; i++) {
            offers.getChildAt(i).performClick();
            runClockUntil(details::isShown);
            assertEquals(labels[i], ((TextView) details.findViewById(R.id.offer_desc)).getText().toString());
            // Only the first offer's details are closed; the second's panel stays open because the
            // use button pressed below sits on that panel.
            if (i == 0) {
                details.findViewById(R.id.close_offer_detail).performClick();
                runClockUntil(() -> !details.isShown());
            }
        }

        details.findViewById(R.id.use_offer_btn).performClick();
        // The dialog opens asynchronously, so the test waits until the latest dialog is a showing
        // AlertDialog before casting it.
        runClockUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        // The comment field is found by searching the dialog's whole view tree for its EditText.
        find(comment.getWindow().getDecorView(), EditText.class).setText("TICKET-77");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The comment reaches the server asynchronously; it is stored per user and offer id, here
        // of4, the attendant's offer.
        runClockUntil(() -> "TICKET-77".equals(server.offerCommentOf(StubServer.DEMO_EMAIL, "of4")));
        // Once the comment is sent, the SDK's record of the washer carries the chosen offer id.
        assertEquals("of4", CalvaNorSDK.INSTANCE.getDeviceManager().getPRDevice(22001234L).getOfferId());
    }
}
