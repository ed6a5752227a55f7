/*
 * Robolectric tests for the sign-in sheet that the main screen's guest bar opens: email sign-up
 * and login with their errors, phone login by SMS code and link, a two-factor code, biometric
 * login, password reset, and the Google, Facebook and Apple flows, all against the stub server.
 * Each test begins as a guest, because @Before signs out any session the shared AccountManager
 * still holds. openSignIn builds the main screen once per test and taps sign-in, emailForm fills
 * and submits the email form on top of it, and the tests then wait on the account state or on the
 * latest dialog. Outside providers are played by feeding results back to the activity or to the
 * Apple WebView.
 */
package com.calvanor.calvanor.views.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.activity.CalvanorActivity;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** The account jobs that start at the bottom bar's sign-in on the main screen. */
public class OnboardingSheetTest extends ServerBackedTest {

    private final AccountManager accounts = AccountManager.getInstance();
    /**
     * JUnit makes a new test instance for each method, so this is null at the start of each test
     * and set by the first openSignIn; later calls in the same test reuse that screen.
     */
    private CalvanorActivity activity;

    @Before
    public void startAsGuest() {
        if (!accounts.isGuestSession()) {
            accounts.signOut("test");
        }
    }

    /** Opens the main screen (once) and taps the bottom bar's sign-in: the sheet opens in login mode. */
    private Dialog openSignIn() {
        if (activity == null) {
            activity = Robolectric.buildActivity(CalvanorActivity.class).setup().get();
            // Runs the startup work the main screen posted to the main looper before the sign-in
            // button is tapped.
            idle();
        }
        activity.findViewById(R.id.guest_view_button_signin).performClick();
        idle();
        // The latest dialog is the sheet only as long as nothing else has opened after the tap.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the email form, fills both fields and submits without waiting, so each caller waits
     * for the outcome it expects.
     */
    private Dialog emailForm(String email, String password) {
        Dialog sheet = openSignIn();
        sheet.findViewById(R.id.btn_login_with_email).performClick();
        type(sheet, R.id.txtEmail, email);
        type(sheet, R.id.txtPassword, password);
        sheet.findViewById(R.id.btnEmailSignin).performClick();
        return sheet;
    }

    private static void idle() {
        // idle runs only the tasks due at the looper's current time; delayed tasks need idleFor,
        // as the phone test uses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the error dialog shown last. */
    private static String errorShown() {
        // Fails with a NullPointerException when the latest dialog has no message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private static String open(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // A plain GET to a stub-server URL; the reply body is decoded with the platform's
            // default charset.
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void signUpByEmailThenLogIn() {
        Dialog sheet = openSignIn();
        // The switch button turns the login sheet into sign-up, so the same submit button creates
        // the account.
        sheet.findViewById(R.id.btn_switch_mode).performClick();
        type(sheet, R.id.txtEmail, "new.user@example.com");
        type(sheet, R.id.txtPassword, "secret99");
        sheet.findViewById(R.id.btnEmailSignin).performClick();
        waitFor(accounts::isUserLoggedIn);
        assertEquals("new.user@example.com", accounts.getUser().getEmail());
        // A new account starts with a zero USD balance on the server.
        assertEquals(0, server.balanceOf("new.user@example.com", "USD"));

        accounts.signOut("test");
        // The second login goes through the email form with the same credentials, after signOut
        // has returned the app to a guest session.
        emailForm("new.user@example.com", "secret99");
        waitFor(accounts::isUserLoggedIn);
        assertEquals(PRAuthNType.EMAIL, accounts.getAuthNType());
    }

    @Test
    public void wrongPasswordIsRefused() {
        emailForm(StubServer.DEMO_EMAIL, "not-my-password");
        // The refusal comes back asynchronously, so the test waits until the latest dialog has a
        // message view.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertEquals(activity.getString(R.string.error_wrong_password), errorShown());
        assertTrue(accounts.isGuestSession());
    }

    @Test
    public void emptyEmailIsRefusedByTheForm() {
        // The form rejects the empty email itself, so the error is read right away without
        // waiting; idle then shows that no session appeared afterwards.
        emailForm("", "whatever1");
        assertEquals(activity.getString(R.string.enter_valid_email), errorShown());
        idle();
        assertTrue(accounts.isGuestSession());
    }

    @Test
    public void phoneSignUpWithTheSmsLinkThenLogIn() throws Exception {
        String phone = "+15550107777";
        Dialog sheet = openSignIn();
        sheet.findViewById(R.id.btn_login_with_phone).performClick();
        type(sheet, R.id.txtMobileNumber, phone);
        sheet.findViewById(R.id.btnPhoneSignin).performClick();
        // The server records a code for the number once the sign-up request reaches it.
        waitFor(() -> server.lastCode(phone) != null);

        // A wrong code confirms nothing: the app's poll finds the number unverified.
        assertTrue(open(server.getUrl() + "/v1/auth/phone/confirm?code=000000").contains("expired"));
        // Moves the clock 11 seconds so that poll tasks due in that span run, then drains anything
        // they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        idle();
        assertTrue(accounts.isGuestSession());

        open(server.getUrl() + "/v1/auth/phone/confirm?code=" + server.lastCode(phone));
        // The app polls on a timer: let its clock run while waiting.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return accounts.isUserLoggedIn();
        });
        assertEquals(phone, accounts.getUser().getPhone());
        assertEquals(PRAuthNType.PHONE, accounts.getAuthNType());

        // Log in again: the SMS holds the app link with the verification id.
        accounts.signOut("test");
        sheet = openSignIn();
        sheet.findViewById(R.id.btn_login_with_phone).performClick();
        type(sheet, R.id.txtMobileNumber, phone);
        sheet.findViewById(R.id.btnPhoneSignin).performClick();
        idle();
        // A value the server did not issue must not sign in.
        activity.onPhoneLogin("not-the-code");
        idle();
        assertTrue(accounts.isGuestSession());
        // lastCode still holds the earlier code until this login replaces it; a value longer than
        // six characters is taken as the new verification id.
        waitFor(() -> server.lastCode(phone).length() > 6);
        activity.onPhoneLogin(server.lastCode(phone));
        waitFor(accounts::isUserLoggedIn);
        assertEquals(phone, accounts.getUser().getPhone());
    }

    @Test
    public void twoFactorCodeWhenTheServerAsks() {
        Dialog sheet = emailForm(StubServer.TWO_FACTOR_EMAIL, StubServer.DEMO_PASSWORD);
        // The code field shows once the login reply asking for it has arrived.
        waitFor(() -> sheet.findViewById(R.id.txtTwoFACode) != null && sheet.findViewById(R.id.txtTwoFACode).isShown());
        assertTrue(accounts.isGuestSession());
        // Typing the code with no button tap is enough here: the login completes once the field is
        // filled.
        type(sheet, R.id.txtTwoFACode, server.lastCode("+15550000003"));
        waitFor(accounts::isUserLoggedIn);
        assertEquals(StubServer.TWO_FACTOR_EMAIL, accounts.getUser().getEmail());
    }

    @Test
    public void biometricLoginOnceEnabled() {
        Context app = RuntimeEnvironment.getApplication();
        // The fingerprint feature, detected hardware and an enrolled finger make biometric login
        // available to the app.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        // After an email login the main screen offers biometric login: the finger is accepted.
        emailForm(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // This first successful prompt stores the biometric credentials, which are checked next.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(accounts.hasBioMetricAuthCredentials());

        accounts.signOut("test");
        // Clears the earlier prompt so that the wait below sees the one raised by the login sheet
        // rather than the old one.
        ShadowBiometricPrompt.reset();
        Dialog sheet = openSignIn();
        // With stored credentials, choosing email login raises the biometric prompt, and passing
        // it signs in without a typed password.
        sheet.findViewById(R.id.btn_login_with_email).performClick();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(accounts::isUserLoggedIn);
        assertEquals(StubServer.DEMO_EMAIL, accounts.getUser().getEmail());
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        Dialog sheet = openSignIn();
        sheet.findViewById(R.id.btn_login_with_email).performClick();
        type(sheet, R.id.txtEmail, StubServer.OPERATOR_EMAIL);
        sheet.findViewById(R.id.btnForgotPassword).performClick();
        sheet.findViewById(R.id.btnResetPassword).performClick();
        // Waits until the server records a code for this address, which shows the reset request
        // arrived.
        waitFor(() -> server.lastCode(StubServer.OPERATOR_EMAIL) != null);
        idle();
        // Searches every text in the sheet's view tree for the password_reset string, wherever it
        // sits in the tree.
        assertTrue(texts(sheet.getWindow().getDecorView()).contains(activity.getString(R.string.password_reset)));
    }

    @Test
    public void googleSignInEndsInTheCancelHandling() {
        Dialog sheet = openSignIn();
        sheet.findViewById(R.id.btn_google).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.progressBar).getVisibility());
        android.content.Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);   // the manifest declares it
        // Google's sign-in needs Google's servers: it comes back cancelled.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.GONE, sheet.findViewById(R.id.progressBar).getVisibility());
        assertTrue(accounts.isGuestSession());
    }

    @Test
    public void facebookSignInEndsInTheCancelHandling() {
        Dialog sheet = openSignIn();
        sheet.findViewById(R.id.btn_facebook).performClick();
        android.content.Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Facebook's intent is only checked to exist, then cancelled the same way as Google's.
        assertNotNull(started);
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(accounts.isGuestSession());
    }

    @Test
    public void appleSignInExchangesTheCodeThenSignsUp() {
        Dialog sheet = openSignIn();
        sheet.findViewById(R.id.btn_apple).performClick();
        idle();
        // The Apple page opens in its own dialog, which is searched for its WebView.
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Apple's page needs Apple's servers: it redirects back with a code.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AccountManager.APPLE_REDIRECT_URL + "?code=apple-code-1");
        // No account for this Apple id yet: the app offers to create one.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        // Confirming with the ok button is what creates the account and signs in.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(accounts::isUserLoggedIn);
        assertEquals(PRAuthNType.APPLE, accounts.getAuthNType());
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null when the
     * tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects text depth-first, one line per view; buttons and edit fields count too, as they
     * extend TextView.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
