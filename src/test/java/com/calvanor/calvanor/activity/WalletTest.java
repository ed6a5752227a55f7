/*
 * Covers the wallet screens against the stub server. The tests check balances per currency and
 * funding from a stored card with a PIN. They also add a new card, edit and remove a stored card,
 * and turn auto reload on and off. Other tests cover the card path without Google Pay, coupons,
 * the transaction list and the add-funds web page. Before each test the main screen is launched;
 * each test then signs in or signs up, builds the screen under test and drives its dialogs through
 * latestDialog and enterPin. Activities that a screen starts are taken with nextStarted and built
 * by the test. Results are checked in the server's records and in AccountManager's cached user.
 */
package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRCardFormModel;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.models.PRUserTransaction;
import com.calvanor.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class WalletTest extends ServerBackedTest {

    /** Every job starts on the main screen, which the launcher opens; it is the SDK's listener (auth token). */
    @Before
    public void openMainScreen() {
        launchMainScreen();
    }

    /**
     * Acts on the most recent dialog, so the caller must have opened the PIN dialog first.
     */
    static void enterPin(String pin) {
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.pin_entry)).setText(pin);
        dialog.findViewById(R.id.done).performClick();
    }

    private static String text(AddFundsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void balanceShowsPerCurrencyAndSwitchingCurrencyChangesIt() {
        // 2550 cents of CAD is set before sign-in, so after the switch the balance reads "$25.50".
        server.setBalance(StubServer.DEMO_EMAIL, "CAD", 2550);
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        long usd = server.balanceOf(StubServer.DEMO_EMAIL, "USD");
        org.robolectric.android.controller.ActivityController<AddFundsActivity> controller = Robolectric.buildActivity(AddFundsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddFundsActivity.class)).setup();
        AddFundsActivity activity = controller.get();
        // USD cents formatted as dollars, e.g. 1234 shows as "$12.34".
        assertEquals(String.format("$%d.%02d", usd / 100, usd % 100), text(activity, R.id.balance_text_view));

        // the phone turns with the picker open: no picker stays that nothing would hear, and a tap opens it again
        activity.findViewById(R.id.wallet_layout).performClick();
        // recreate stands in for the rotation, and idling lets any pending dismissal run before
        // the check.
        activity = controller.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.wallet_layout).performClick();
        AlertDialog picker = (AlertDialog) latestDialog();
        // Item 1 is the CAD entry; the stored-card section stays hidden for it.
        shadowOf(picker).clickOnItem(1);
        assertEquals("$25.50", text(activity, R.id.balance_text_view));
        assertEquals(View.GONE, activity.findViewById(R.id.stored_card_layout).getVisibility());
    }

    @Test
    public void storedCardFundsWithThePinAndRefusesAWrongOne() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        long before = server.balanceOf(StubServer.DEMO_EMAIL, "USD");
        // A positive amount makes a successful reload a visible change in the balance.
        int amount = AccountManager.getInstance().getFundingAmount();
        assertTrue(amount > 0);
        AddFundsActivity activity = openAddFunds();

        activity.findViewById(R.id.stored_card_reload_btn_layout).performClick();
        Dialog pinDialog = latestDialog();
        enterPin("9999");
        // The wait skips the PIN dialog and any progress dialog, reaching the error dialog shown
        // for the wrong PIN.
        waitFor(() -> ShadowDialog.getLatestDialog() != pinDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(activity.getString(R.string.error_pin_incorrect),
                ((TextView) latestDialog().findViewById(R.id.message)).getText().toString());
        assertEquals(before, server.balanceOf(StubServer.DEMO_EMAIL, "USD"));

        activity.findViewById(R.id.stored_card_reload_btn_layout).performClick();
        enterPin(StubServer.DEMO_PIN);
        // With the correct PIN the server balance rises by exactly the funding amount, the screen
        // finishes and the cached user matches.
        waitFor(() -> server.balanceOf(StubServer.DEMO_EMAIL, "USD") == before + amount);
        waitFor(activity::isFinishing);
        assertEquals(before + amount, AccountManager.getInstance().getUser().getBalance(PRCurrency.USD));
    }

    /**
     * Counts the accounts made by newUserWithCard; being static, it keeps growing across this
     * class's tests, so emails do not repeat.
     */
    private static int users;

    /** A new account whose first card (Visa 4242) was saved with the given PIN, as AddCard does. */
    static String newUserWithCard(String pin) {
        String email = "wallet" + (++users) + "@example.com";
        signUp(email, "secret99");
        PRCardFormModel card = new PRCardFormModel();
        card.setCardNumber("4242424242424242");
        card.setExpiryMonth(12);
        card.setExpiryYear(2030);
        card.setCvc("123");
        card.setZip("94107");
        // The card is stored in USD with the given PIN; the tests that call this enter that same
        // PIN to edit it or reload.
        apiResult((PRApiResultCallback<PRUser> callback) -> AccountManager.getInstance().addCard(pin, PRCurrency.USD, card, callback));
        return email;
    }

    private static AddFundsActivity openAddFunds() {
        return Robolectric.buildActivity(AddFundsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddFundsActivity.class)).setup().get();
    }

    @Test
    public void aNewCardIsCheckedByTheFormThenStoredAndFunded() {
        String email = "newcard@example.com";
        signUp(email, "secret99");
        int amount = AccountManager.getInstance().getFundingAmount();
        AddFundsActivity addFunds = openAddFunds();
        // A new account has no stored card, so adding one starts by creating a PIN.
        assertEquals(View.GONE, addFunds.findViewById(R.id.stored_card_layout).getVisibility());
        addFunds.findViewById(R.id.add_card_and_pay_layout).performClick();
        Dialog createPin = latestDialog();
        ((EditText) createPin.findViewById(R.id.pin_entry)).setText("4321");
        ((EditText) createPin.findViewById(R.id.pin_confirm)).setText("4321");
        createPin.findViewById(R.id.save).performClick();
        // A matching PIN and confirmation lead to the AddCardActivity intent, which the test
        // builds.
        Intent next = nextStarted(addFunds, AddCardActivity.class);

        AddCardActivity addCard = Robolectric.buildActivity(AddCardActivity.class, next).setup().get();
        EditText number = addCard.findViewById(R.id.credit_card_number);
        number.setText("4242424242424241");
        // A number one digit off keeps Add disabled; the right number with expiry, CVC and ZIP
        // enables it.
        assertFalse(addCard.findViewById(R.id.add_button).isEnabled());
        number.setText("4242424242424242");
        ((EditText) addCard.findViewById(R.id.credit_card_expiration)).setText("1230");
        ((EditText) addCard.findViewById(R.id.credit_card_cvc)).setText("123");
        ((EditText) addCard.findViewById(R.id.credit_card_zip)).setText("94107");
        assertTrue(addCard.findViewById(R.id.add_button).isEnabled());
        addCard.findViewById(R.id.add_button).performClick();

        waitFor(addCard::isFinishing);
        // The first funding equals getFundingAmount, and the stored card's last four digits are
        // "4242".
        assertEquals(amount, server.balanceOf(email, "USD"));
        assertEquals("4242", AccountManager.getInstance().getUser().getStoredCard(PRCurrency.USD).getLastFour());
    }

    @Test
    public void theStoredCardsZipIsUpdatedAndTheCardRemoved() {
        newUserWithCard("2468");
        AddFundsActivity activity = openAddFunds();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stored_card_layout).getVisibility());

        activity.findViewById(R.id.edit_card_link).performClick();
        // The ZIP dialog takes the card's PIN and the new postal code; the wait reads the server's
        // stored card until its zip is "10001".
        Dialog zipDialog = latestDialog();
        ((EditText) zipDialog.findViewById(R.id.pin_entry)).setText("2468");
        ((EditText) zipDialog.findViewById(R.id.postal_entry)).setText("10001");
        zipDialog.findViewById(R.id.done).performClick();
        waitFor(() -> server.cardOf(AccountManager.getInstance().getUser().getEmail(), "USD") != null
                && "10001".equals(server.cardOf(AccountManager.getInstance().getUser().getEmail(), "USD").get("zip")));

        // Removing needs confirmation; afterwards the cached user has no USD card and the add path
        // is shown again.
        activity.findViewById(R.id.remove_card_image_view).performClick();
        latestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> AccountManager.getInstance().getUser().getStoredCard(PRCurrency.USD) == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_card_and_pay_layout).getVisibility());
    }

    @Test
    public void autoReloadIsTurnedOnWithTheReload() {
        newUserWithCard("1357");
        AddFundsActivity activity = openAddFunds();
        activity.findViewById(R.id.stored_card_reload_btn_layout).performClick();
        Dialog pinDialog = latestDialog();
        // The switch is turned on before the PIN is entered, so the reload also saves an
        // auto-reload config, which the server stores with reloadAmount 200.
        pinDialog.findViewById(R.id.auto_reload_switch).performClick();
        enterPin("1357");
        waitFor(() -> AccountManager.getInstance().getUser().getStoredCard(PRCurrency.USD).getAutoReloadConfig() != null);
        assertEquals(200L, ((java.util.Map<?, ?>) server.cardOf(AccountManager.getInstance().getUser().getEmail(), "USD")
                .get("autoReloadConfig")).get("reloadAmount"));

        // The dialog's switch starts off: on and off again turns it off at once, with no PIN.
        activity.findViewById(R.id.stored_card_reload_btn_layout).performClick();
        Dialog again = latestDialog();
        again.findViewById(R.id.auto_reload_switch).performClick();
        again.findViewById(R.id.auto_reload_switch).performClick();
        waitFor(() -> server.cardOf(AccountManager.getInstance().getUser().getEmail(), "USD").get("autoReloadConfig") == null);
    }

    @Test
    public void withoutGooglePayTheCardPathIsOfferedAndMasterPassOpensTheServersLightbox() {
        signUp("nogpay@example.com", "secret99");
        AddFundsActivity activity = openAddFunds();
        // Google Pay is hidden for this account, and the card path is offered instead.
        assertEquals(View.GONE, activity.findViewById(R.id.google_pay_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_card_and_pay_layout).getVisibility());

        activity.findViewById(R.id.add_card_and_pay_with_masterpass).performClick();
        // The button opens a view intent; its URL must be under the server's masterpass lightbox
        // path.
        Intent tab = nextStarted(activity, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertTrue(tab.getDataString(), tab.getDataString().startsWith(server.getUrl() + "/masterpass/lightbox/"));
    }

    @Test
    public void aCouponCreditsOnceByScreenAndLink() {
        String email = "coupon@example.com";
        signUp(email, "secret99");
        EnterCouponActivity screen = Robolectric.buildActivity(EnterCouponActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EnterCouponActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.coupon_field)).setText("WELCOME5");
        screen.findViewById(R.id.btn_submit_coupon).performClick();
        latestDialog().findViewById(R.id.dialog_ok).performClick();
        // After the success dialog the screen finishes with coupon_added "YES", and the server has
        // credited 500.
        waitFor(screen::isFinishing);
        assertEquals("YES", shadowOf(screen).getResultIntent().getStringExtra("coupon_added"));
        assertEquals(500, server.balanceOf(email, "USD"));

        // The same code again from a payr:// link: the main screen takes it, the server refuses it.
        CustomUrlRecieverActivity receiver = Robolectric.buildActivity(CustomUrlRecieverActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("payr://coupon=WELCOME5"))).setup().get();
        // The receiver forwards to the main screen, which the test builds from the forwarded
        // intent.
        Intent main = nextStarted(receiver, CalvanorActivity.class);
        CalvanorActivity mainScreen = Robolectric.buildActivity(CalvanorActivity.class, main).setup().get();
        // Waits for a shown dialog that has a message view; it must report that the coupon was
        // used already, and the balance stays at 500.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertEquals(mainScreen.getString(R.string.error_coupon_already_used),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertEquals(500, server.balanceOf(email, "USD"));
    }

    @Test
    public void transactionsOfTheWalletAreListedAndOneIsReportedByEmail() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        ViewTransactionsActivity activity = Robolectric.buildActivity(ViewTransactionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewTransactionsActivity.class)).setup().get();
        android.widget.ListView list = activity.findViewById(R.id.list_transactions);
        // The list fills asynchronously, so the test waits before reading the first transaction.
        waitFor(() -> list.getAdapter().getCount() > 0);
        PRUserTransaction first = (PRUserTransaction) list.getAdapter().getItem(0);
        assertEquals("Added funds", first.getDescription());

        // Tapping the row opens its detail dialog, whose report button starts an email.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        latestDialog().findViewById(R.id.button_report_problem).performClick();
        Intent email = nextStarted(activity, i -> Intent.ACTION_CHOOSER.equals(i.getAction()) || Intent.ACTION_SENDTO.equals(i.getAction()));
        // The email may come wrapped in a chooser, so the inner intent is unwrapped before it is
        // checked.
        if (Intent.ACTION_CHOOSER.equals(email.getAction())) {
            email = email.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The email body must carry the transaction's id.
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(first.getId()));
    }

    @Test
    public void theFundingBarOpensTheServersAddFundsPage() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        CalvanorActivity main = launchMainScreen();
        // The plus icon opens a dialog with a web view; its last loaded URL must start with the
        // server's add-funds page.
        main.findViewById(R.id.plus_and_close_icon).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.afWebView) != null);
        android.webkit.WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.afWebView);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(server.getUrl() + "/manage/oneui/index.html"));
    }
}
