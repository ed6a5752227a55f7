/*
 * Tests paying scan-to-pay machines from a scanned code. A scan on the main screen opens the pay
 * screen, where amounts, tips and offers are entered and then charged in cents against the user's
 * balance on the stub server. Two package-level helpers, scanToPayIntent and openScanToPay, chain
 * the scan, the started intent and the pay screen until it shows the machine's name. Other cases
 * cover a code whose decal id is not numeric, an age-checked machine that sends the user through a
 * setup page on the server, and a product-scan offer redeemed from the transactions list.
 */
package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.stubs.server.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Every test signs a user in or up before it launches the main screen.
 */
public class OtherWaysToPayTest extends ServerBackedTest {

    /**
     * Returns the intent that the main screen started for ScanToPayActivity after scanning the
     * code.
     */
    static Intent scanToPayIntent(CalvanorActivity main, String code) {
        scanOnMainScreen(main, code);
        return nextStarted(main, ScanToPayActivity.class);
    }

    /**
     * Builds the pay screen from the intent and runs the clock until its name field equals the
     * expected machine name, which shows the machine's details have loaded.
     */
    static ScanToPayActivity openScanToPay(Intent open, String machineName) {
        ScanToPayActivity pay = Robolectric.buildActivity(ScanToPayActivity.class, open).setup().get();
        TextView name = pay.findViewById(R.id.device_name);
        runClockUntil(() -> machineName.equals(name.getText().toString()));
        return pay;
    }

    @Test
    public void aScannedVirtualMachineIsPaidWithATipAndAnOffer() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        // 2000 cents is a $20.00 balance.
        server.setBalance(StubServer.DEMO_EMAIL, "USD", 2000);
        CalvanorActivity main = launchMainScreen();
        scanOnMainScreen(main, "https://pay.example/pos?pos_decal_id=40000001&qrdata=SPID-CAFE-1");
        Intent open = nextStarted(main, ScanToPayActivity.class);

        ScanToPayActivity pay = openScanToPay(open, "Lobby caf\u00e9");
        // The pay button stays disabled until an amount is entered.
        assertFalse(pay.findViewById(R.id.action_btn).isEnabled());   // no amount yet

        ((EditText) pay.findViewById(R.id.purchase_amount)).setText("$5.00");
        ((EditText) pay.findViewById(R.id.tip)).setText("$1.00");
        pay.findViewById(R.id.offer_selection_layout).performClick();
        RecyclerView offers = pay.findViewById(R.id.offers_recycler_view);
        runClockUntil(() -> offers.getChildCount() > 0);
        // The first offer is picked; the balance check below counts it as $1.00.
        offers.getChildAt(0).performClick();
        pay.findViewById(R.id.use_offer_btn).performClick();
        assertEquals(View.VISIBLE, pay.findViewById(R.id.payment_page).getVisibility());

        assertTrue(pay.findViewById(R.id.action_btn).isEnabled());
        pay.findViewById(R.id.action_btn).performClick();
        runClockUntil(() -> pay.findViewById(R.id.payment_confirmation_block).getVisibility() == View.VISIBLE);
        // $5.00 plus the $1.00 tip is 600 cents; minus the 100-cent offer, 500 cents are charged.
        assertEquals(2000 - 500, server.balanceOf(StubServer.DEMO_EMAIL, "USD"));   // 5 + 1 tip - 1 offer
        // The confirmed total still reads $6.00, the amount before the offer was taken off.
        assertEquals("$6.00", ((TextView) pay.findViewById(R.id.order_total_confirmation)).getText().toString());
    }

    @Test
    public void anAmountWithCentsIsChargedToTheCent() {
        String email = "cents@example.com";
        signUp(email, "secret99");
        server.setBalance(email, "USD", 1000);
        CalvanorActivity main = launchMainScreen();
        ScanToPayActivity pay = openScanToPay(scanToPayIntent(main, "https://pay.example/pos?pos_decal_id=40000001&qrdata=SPID-CAFE-1"),
                "Lobby caf\u00e9");
        ((EditText) pay.findViewById(R.id.purchase_amount)).setText("$2.01");
        pay.findViewById(R.id.action_btn).performClick();
        runClockUntil(() -> pay.findViewById(R.id.payment_confirmation_block).getVisibility() == View.VISIBLE);
        // $2.01 becomes exactly 201 cents, with no rounding.
        assertEquals(1000 - 201, server.balanceOf(email, "USD"));
    }

    @Test
    public void aScannedCodeWithANonNumericDecalIdShowsTheInvalidCodeMessage() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        CalvanorActivity main = launchMainScreen();
        scanOnMainScreen(main, "https://pay.example/pos?pos_decal_id=CAFE&qrdata=SPID-CAFE-1");
        // No pay screen opens; instead, the main screen shows a dialog with the invalid-code text.
        assertTrue(shownTexts(latestDialog().getWindow().getDecorView()).contains(main.getString(R.string.invalid_scan_to_pay_qrcode)));
    }

    @Test
    public void anAgeCheckedMachineSendsTheUserToArcSetupWhichOpensTheServersPage() throws Exception {
        signUp("arc@example.com", "secret99");
        CalvanorActivity main = launchMainScreen();
        Intent open = scanToPayIntent(main, "https://pay.example/pos?pos_decal_id=40000002&qrdata=SPID-BAR-1");
        ActivityController<ScanToPayActivity> payScreen = Robolectric.buildActivity(ScanToPayActivity.class, open).setup();
        ScanToPayActivity pay = payScreen.get();
        runClockUntil(() -> "Wine bar".contentEquals(((TextView) pay.findViewById(R.id.device_name)).getText()));
        android.widget.Button action = pay.findViewById(R.id.action_btn);
        // For a user who has not done the age check, the action button reads the setup prompt
        // instead of send payment.
        assertEquals(pay.getString(R.string.status_arc_setup_now), action.getText().toString());
        action.performClick();

        ActivityController<ArcSetupActivity> setup = Robolectric.buildActivity(ArcSetupActivity.class, nextStarted(pay, ArcSetupActivity.class)).setup();
        // The setup screen starts a view intent whose URL on the stub server begins with
        // /arc/setup/.
        Intent page = nextStarted(setup.get(), i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertTrue(page.getDataString(), page.getDataString().startsWith(server.getUrl() + "/arc/setup/"));

        // The browser shows the check and the user passes it, then comes back to the app.
        new java.net.URL(page.getDataString()).openStream().close();
        // Fetching the page reaches the server as the browser visit would. The pause and resume
        // then play the return to the app, after which the setup screen finishes.
        setup.pause().resume();
        runClockUntil(setup.get()::isFinishing);
        // Resuming the pay screen makes it check again, so the button changes to send payment.
        payScreen.pause().resume();
        runClockUntil(() -> pay.getString(R.string.send_payment).contentEquals(action.getText()));
    }

    @Test
    public void aProductScanOfferIsRedeemedOnce() {
        String email = "upc@example.com";
        signUp(email, "secret99");
        server.setBalance(email, "USD", 1000);
        CalvanorActivity main = launchMainScreen();
        ScanToPayActivity pay = openScanToPay(scanToPayIntent(main, "https://pay.example/pos?pos_decal_id=40000001&qrdata=SPID-CAFE-1"),
                "Lobby caf\u00e9");
        ((EditText) pay.findViewById(R.id.purchase_amount)).setText("$2.00");
        pay.findViewById(R.id.offer_selection_layout).performClick();
        RecyclerView offers = pay.findViewById(R.id.offers_recycler_view);
        runClockUntil(() -> offers.getChildCount() > 1);
        // The second offer is chosen; using it brings up an alert dialog, which is accepted with
        // its positive button.
        offers.getChildAt(1).performClick();
        pay.findViewById(R.id.use_offer_btn).performClick();
        ((android.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A filled-in offer name shows that the selection took effect.
        runClockUntil(() -> ((TextView) pay.findViewById(R.id.selected_offer_name)).length() > 0);
        pay.findViewById(R.id.action_btn).performClick();
        runClockUntil(() -> pay.findViewById(R.id.payment_confirmation_block).getVisibility() == View.VISIBLE);
        // The full 200 cents are charged now. The offer's 50 cents come only after the product
        // scan below, which raises the balance to 850.
        assertEquals(800, server.balanceOf(email, "USD"));   // the product scan pays the offer out

        ViewTransactionsActivity txns = Robolectric.buildActivity(ViewTransactionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewTransactionsActivity.class)).setup().get();
        android.widget.ListView list = txns.findViewById(R.id.list_transactions);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Row 0 is the purchase just made, which must show the tap-to-scan button.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tap_to_scan_button).getVisibility());
        row.findViewById(R.id.tap_to_scan_button).performClick();
        Intent scan = nextStarted(txns, ScannerActivity.class);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        // The UPC-A result is handed straight to the scanner screen. Its result code and intent
        // are then delivered to the transactions screen as that screen's activity result.
        scanner.handleResult(new Result("012345678905", null, null, BarcodeFormat.UPC_A));
        shadowOf(txns).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitFor(() -> server.balanceOf(email, "USD") == 850);
        // the approved scan counts toward asking for a rating
        waitFor(() -> com.calvanor.calvanor.helpers.Utils.getSharedPrefLong(txns, "RATE_PRODUCT_SCAN_COUNT") == 1);

        // Once redeemed, the purchase no longer offers a scan.
        waitFor(() -> list.getAdapter().getCount() > 1);
        // Once the list has refreshed to more than one row, no listed transaction may still have a
        // scan pending.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse(((com.calvanor.payrangesdk.models.PRUserTransaction) list.getAdapter().getItem(i)).hasScanPending());
        }
    }
}
