package com.calvanor.calvanor.activity;

import static com.calvanor.calvanor.activity.WalletTest.nextStarted;
import static com.calvanor.calvanor.activity.WalletTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.dialogs.ScanDialog;
import com.calvanor.stubs.server.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class OtherWaysToPayTest extends ServerBackedTest {

    /** Lets the main looper's clock run (delayed posts) until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The main screen's scan button, then the camera reads the code. */
    static void scanOnMainScreen(CalvanorActivity main, String code) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.qrscan_fab).performClick();
        ScanDialog scanDialog = ReflectionHelpers.getField(main, "scanDialog");
        scanDialog.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
    }

    static Intent scanToPayIntent(CalvanorActivity main, String code) {
        scanOnMainScreen(main, code);
        return started(main, ScanToPayActivity.class);
    }

    static ScanToPayActivity openScanToPay(Intent open, String machineName) {
        ScanToPayActivity pay = Robolectric.buildActivity(ScanToPayActivity.class, open).setup().get();
        TextView name = pay.findViewById(R.id.device_name);
        runUntil(() -> machineName.equals(name.getText().toString()));
        return pay;
    }

    static Intent started(android.app.Activity from, Class<?> to) {
        return nextStarted(from, i -> i.getComponent() != null && to.getName().equals(i.getComponent().getClassName()));
    }

    @Test
    public void aScannedVirtualMachineIsPaidWithATipAndAnOffer() {
        WalletTest.signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD, false);
        server.setBalance(StubServer.DEMO_EMAIL, "USD", 2000);
        CalvanorActivity main = openMain();
        scanOnMainScreen(main, "https://pay.example/pos?pos_decal_id=40000001&qrdata=SPID-CAFE-1");
        Intent open = nextStarted(main, i -> i.getComponent() != null
                && ScanToPayActivity.class.getName().equals(i.getComponent().getClassName()));

        ScanToPayActivity pay = openScanToPay(open, "Lobby caf\u00e9");
        assertFalse(pay.findViewById(R.id.action_btn).isEnabled());   // no amount yet

        ((EditText) pay.findViewById(R.id.purchase_amount)).setText("$5.00");
        ((EditText) pay.findViewById(R.id.tip)).setText("$1.00");
        pay.findViewById(R.id.offer_selection_layout).performClick();
        RecyclerView offers = pay.findViewById(R.id.offers_recycler_view);
        runUntil(() -> offers.getChildCount() > 0);
        offers.getChildAt(0).performClick();
        pay.findViewById(R.id.use_offer_btn).performClick();
        assertEquals(View.VISIBLE, pay.findViewById(R.id.payment_page).getVisibility());

        assertTrue(pay.findViewById(R.id.action_btn).isEnabled());
        pay.findViewById(R.id.action_btn).performClick();
        runUntil(() -> pay.findViewById(R.id.payment_confirmation_block).getVisibility() == View.VISIBLE);
        assertEquals(2000 - 500, server.balanceOf(StubServer.DEMO_EMAIL, "USD"));   // 5 + 1 tip - 1 offer
        assertEquals("$6.00", ((TextView) pay.findViewById(R.id.order_total_confirmation)).getText().toString());
    }

    @Test
    public void anAgeCheckedMachineSendsTheUserToArcSetupWhichOpensTheServersPage() throws Exception {
        WalletTest.signIn("arc@example.com", "secret99", true);
        CalvanorActivity main = openMain();
        Intent open = scanToPayIntent(main, "https://pay.example/pos?pos_decal_id=40000002&qrdata=SPID-BAR-1");
        ActivityController<ScanToPayActivity> payScreen = Robolectric.buildActivity(ScanToPayActivity.class, open).setup();
        ScanToPayActivity pay = payScreen.get();
        runUntil(() -> "Wine bar".contentEquals(((TextView) pay.findViewById(R.id.device_name)).getText()));
        android.widget.Button action = pay.findViewById(R.id.action_btn);
        assertEquals(pay.getString(R.string.status_arc_setup_now), action.getText().toString());
        action.performClick();

        ActivityController<ArcSetupActivity> setup = Robolectric.buildActivity(ArcSetupActivity.class, started(pay, ArcSetupActivity.class)).setup();
        Intent page = nextStarted(setup.get(), i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertTrue(page.getDataString(), page.getDataString().startsWith(server.getUrl() + "/arc/setup/"));

        // The browser shows the check and the user passes it, then comes back to the app.
        new java.net.URL(page.getDataString()).openStream().close();
        setup.pause().resume();
        runUntil(setup.get()::isFinishing);
        payScreen.pause().resume();
        runUntil(() -> pay.getString(R.string.send_payment).contentEquals(action.getText()));
    }

    @Test
    public void aProductScanOfferIsRedeemedOnce() {
        String email = "upc@example.com";
        WalletTest.signIn(email, "secret99", true);
        server.setBalance(email, "USD", 1000);
        CalvanorActivity main = openMain();
        ScanToPayActivity pay = openScanToPay(scanToPayIntent(main, "https://pay.example/pos?pos_decal_id=40000001&qrdata=SPID-CAFE-1"),
                "Lobby caf\u00e9");
        ((EditText) pay.findViewById(R.id.purchase_amount)).setText("$2.00");
        pay.findViewById(R.id.offer_selection_layout).performClick();
        RecyclerView offers = pay.findViewById(R.id.offers_recycler_view);
        runUntil(() -> offers.getChildCount() > 1);
        offers.getChildAt(1).performClick();
        pay.findViewById(R.id.use_offer_btn).performClick();
        ((android.app.AlertDialog) WalletTest.latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> ((TextView) pay.findViewById(R.id.selected_offer_name)).length() > 0);
        pay.findViewById(R.id.action_btn).performClick();
        runUntil(() -> pay.findViewById(R.id.payment_confirmation_block).getVisibility() == View.VISIBLE);
        assertEquals(800, server.balanceOf(email, "USD"));   // the product scan pays the offer out

        ViewTransactionsActivity txns = Robolectric.buildActivity(ViewTransactionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewTransactionsActivity.class)).setup().get();
        android.widget.ListView list = txns.findViewById(R.id.list_transactions);
        waitFor(() -> list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tap_to_scan_button).getVisibility());
        row.findViewById(R.id.tap_to_scan_button).performClick();
        Intent scan = started(txns, ScannerActivity.class);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        scanner.handleResult(new Result("012345678905", null, null, BarcodeFormat.UPC_A));
        shadowOf(txns).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitFor(() -> server.balanceOf(email, "USD") == 850);

        // Once redeemed, the purchase no longer offers a scan.
        waitFor(() -> list.getAdapter().getCount() > 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse(((com.calvanor.payrangesdk.models.PRUserTransaction) list.getAdapter().getItem(i)).hasScanPending());
        }
    }
}
