/*
 * Drives the profile screens against the stub server, checking each result both in
 * AccountManager's cached user and in the server's records. Every test starts from a guest
 * session, signs up a fresh account while the main screen is open, then builds ProfileActivity and
 * works its buttons and dialogs. The shared AccountManager singleton carries the session from step
 * to step, so each step waits for the session state it needs before the next screen is built. The
 * deactivation test then signs in again through the main screen's sheet, which leads to the
 * activation screen.
 */
package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.request.PRAuthNObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Profile jobs: edit the profile, change the password, deactivate and reactivate. */
public class ProfileActivityTest extends ServerBackedTest {

    /**
     * The same singleton the screens use, so the test reads and changes the session they see.
     */
    private final AccountManager accounts = AccountManager.getInstance();

    @Before
    public void startAsGuest() {
        // The singleton outlives each test, so a session left signed in by an earlier test is
        // ended first and sign-up starts from a guest.
        if (!accounts.isGuestSession()) {
            accounts.signOut("test");
        }
    }

    /** Profile is reached from the main screen, which stays open below it. */
    private CalvanorActivity signUpOnTheMainScreen(PRAuthNObject credentials) {
        // The main screen is set up before the account exists, so it is already open beneath the
        // profile screens.
        CalvanorActivity main = Robolectric.buildActivity(CalvanorActivity.class).setup().get();
        signUp(credentials);
        return main;
    }

    private void signUp(PRAuthNObject credentials) {
        // The test waits on isUserLoggedIn instead of trusting signup's return, so later steps
        // always see a signed-in user.
        accounts.signup(credentials, MUST_SUCCEED);
        waitFor(accounts::isUserLoggedIn);
    }

    @Test
    public void editNamePhoneAndEmail() {
        // A Facebook account without an email or phone: all three fields can be edited.
        signUpOnTheMainScreen(new PRAuthNObject(PRAuthNType.FACEBOOK, "fb-1001", "fb-access-token"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        type(profile, R.id.text_username, "Pat Profile");
        type(profile, R.id.text_mobile_number, "5550104444");
        type(profile, R.id.login_username, "pat@example.com");
        profile.findViewById(R.id.profile_btn_save).performClick();
        // The wait keys on the name; the ten typed digits are then expected back as
        // "+15550104444", with a +1 prefix.
        waitFor(() -> "Pat Profile".equals(accounts.getUser().getName()));
        assertEquals("+15550104444", accounts.getUser().getPhone());
        assertEquals("pat@example.com", accounts.getUser().getEmail());
        // The server holds the account under the new phone and email.
        assertEquals(0, server.balanceOf("+15550104444", "USD"));
        assertEquals(0, server.balanceOf("pat@example.com", "USD"));
    }

    @Test
    public void changePassword() {
        signUpOnTheMainScreen(new PRAuthNObject(PRAuthNType.EMAIL, "pw.change@example.com", "first-pass1"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_btn_change_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.current_password, "first-pass1");
        type(dialog, R.id.new_password, "second-pass2");
        type(dialog, R.id.confirm_password, "second-pass2");
        // The token is read before saving; a new token is the signal that the password change went
        // through.
        String oldToken = accounts.getCalvaNorAuthToken();
        dialog.findViewById(R.id.save).performClick();
        waitFor(() -> !oldToken.equals(accounts.getCalvaNorAuthToken()));

        // Signing out and logging in with the new password proves that the server accepted it.
        accounts.signOut("test");
        accounts.login(new PRAuthNObject(PRAuthNType.EMAIL, "pw.change@example.com", "second-pass2"), MUST_SUCCEED);
        waitFor(accounts::isUserLoggedIn);
    }

    @Test
    public void deactivateWithAReasonThenReactivate() {
        String email = "leaving@example.com";
        CalvanorActivity main = signUpOnTheMainScreen(new PRAuthNObject(PRAuthNType.EMAIL, email, "leave-me1"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.deactivate).performClick();
        // Deactivate only asks for ReasonForDeactivation; the test takes that intent and builds
        // the screen itself.
        Intent next = shadowOf(profile).getNextStartedActivity();
        ReasonForDeactivation reasons = Robolectric.buildActivity(ReasonForDeactivation.class, next).setup().get();
        ListView list = reasons.findViewById(R.id.reasons_list);
        // The second row's text is read before it is picked, so the server's stored reason can be
        // compared with exactly what was shown.
        String reason = ((TextView) list.getChildAt(1).findViewById(R.id.reason)).getText().toString();
        list.performItemClick(list.getChildAt(1), 1, 1);
        reasons.findViewById(R.id.continueBtn).performClick();
        // The confirmation's OK sends the deactivation; the server then records the reason and the
        // session drops back to guest.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> server.deactivateReasonOf(email) != null);
        assertEquals(reason, server.deactivateReasonOf(email));
        waitFor(accounts::isGuestSession);

        // Signing in again leads to ActivateAccountActivity, which reactivates the account.
        main.findViewById(R.id.guest_view_button_signin).performClick();
        // Idling the main looper lets the sign-in sheet show before it is read as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_login_with_email).performClick();
        type(sheet, R.id.txtEmail, email);
        type(sheet, R.id.txtPassword, "leave-me1");
        sheet.findViewById(R.id.btnEmailSignin).performClick();
        // The one-slot array lets the lambda keep the intent it found; each poll takes the next
        // started intent, skipping others until one targets ActivateAccountActivity.
        Intent[] activate = new Intent[1];
        waitFor(() -> (activate[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && activate[0].getComponent() != null && ActivateAccountActivity.class.getName().equals(activate[0].getComponent().getClassName()));
        ActivateAccountActivity screen = Robolectric.buildActivity(ActivateAccountActivity.class, activate[0]).setup().get();
        screen.findViewById(R.id.activate).performClick();
        // Activation finishes the screen; afterwards the server has cleared the reason and the
        // user is signed in.
        waitFor(screen::isFinishing);
        assertNull(server.deactivateReasonOf(email));
        assertTrue(accounts.isUserLoggedIn());
    }
}
