/*
 * Walks an operator through every settings row. The test enables fingerprint hardware and
 * permissions, signs in, and turns Play on and then off on the server so the Reset Play row
 * appears. It then opens SettingsActivity and checks the row labels in order. Rows are found by
 * their visible text through labels() and row(), so each step reaches the laid-out child whose
 * label matches a string resource. Results are read from the reloaded server user, shared
 * preferences, AccountManager, the log and started intents.
 */
package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

/** The settings screen as an operator opens it from the menu (the screen is tall enough to lay out every row). */
@Config(qualifiers = "w400dp-h2000dp")
public class SettingsTest extends ServerBackedTest {

    /**
     * The test application, used for permissions, system services, string lookups and preferences.
     */
    private static final Application APP = RuntimeEnvironment.getApplication();

    /**
     * Fetches the user afresh through reloadUser, so wait conditions read the server's state and
     * not the cached user.
     */
    private static PRUser reloaded() {
        return apiResult(callback -> AccountManager.getInstance().reloadUser(callback));
    }

    /**
     * Gives one string per laid-out child: its settings_label, or for a header row without one its
     * settings_header_textview; only children that are currently laid out are seen, which is why
     * the screen is configured tall.
     */
    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.settings_label);
            labels.add((label != null ? label : (TextView) row.findViewById(R.id.settings_header_textview)).getText().toString());
        }
        return labels;
    }

    private static View row(RecyclerView list, int label) {
        // When the label is absent, indexOf gives -1 and getChildAt returns null rather than a
        // row.
        return list.getChildAt(labels(list).indexOf(APP.getString(label)));
    }

    private static Dialog newDialog(Dialog before) {
        // Waits for a shown dialog other than the given one; passing null accepts any dialog that
        // is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void everyRowShowsAndDoesItsJob() {
        shadowOf(APP).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_FINGERPRINT);
        // With the feature, detected hardware and one enrolled fingerprint, the expected labels
        // include the fingerprint row.
        shadowOf(APP.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(APP.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        launchMainScreen();
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        waitFor(() -> AccountManager.getInstance().getOperator() != null);
        // a user who once turned Play on and later off gets the Play row
        PRUser user = AccountManager.getInstance().getUser();
        user.setEnableExperienceL(true);
        AccountManager.getInstance().updateUser(user, null);
        // Each change is awaited on the reloaded user, so the second update starts from the saved
        // first one.
        waitFor(() -> reloaded().getExperienceLEnabledAt() > 0);
        user = AccountManager.getInstance().getUser();
        user.setEnableExperienceL(false);
        AccountManager.getInstance().updateUser(user, null);
        waitFor(() -> !reloaded().isExperienceLEnabled());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(APP, SettingsActivity.class)).setup().get();
        RecyclerView list = settings.findViewById(R.id.settings_list_view);
        // Twelve labels in order, headers included; the currency row shows the current currency's
        // name.
        assertEquals(List.of("Preferences", "US dollar", "Fingerprint login", "Bluetooth management", "Bluetooth thread",
                "User improvement program", "Reset Play", "Operator", "Operator mode", "More", "About", "Version"), labels(list));
        assertEquals("7.0.7 #1772", ((TextView) row(list, R.string.settings_version).findViewById(R.id.settings_item_value)).getText().toString());

        row(list, R.string.us_dollar).performClick();
        RecyclerView currencies = newDialog(null).findViewById(R.id.currency_list);
        // Two currencies are expected; the second is the one that makes the reloaded default CAD.
        waitFor(() -> currencies.getChildCount() == 2);
        com.calvanor.payrangesdk.helpers.PRLog.ENABLE_LOGS = true;   // analytics events then show in the log
        currencies.getChildAt(1).performClick();
        waitFor(() -> PRCurrency.CAD.equals(reloaded().getDefaultCurrency()));
        // The switch must log an event naming the previous currency, USD, and the row then reads
        // the new currency's name.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("FlurryEvent").stream()
                .anyMatch(log -> log.msg.startsWith("EVENT_CURRENCY_SWITCH") && log.msg.contains("oldValue=USD")));
        assertTrue(labels(list).contains("Canadian dollar"));

        row(list, R.string.touch_id_login).findViewById(R.id.settings_switch).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();   // the owner touches the sensor
        waitFor(() -> AccountManager.getInstance().hasBioMetricAuthCredentials());
        // Turning the switch off needs no prompt: the credentials are gone at once, without a
        // wait.
        row(list, R.string.touch_id_login).findViewById(R.id.settings_switch).performClick();
        assertFalse(AccountManager.getInstance().hasBioMetricAuthCredentials());

        row(list, R.string.settings_user_ble_management).findViewById(R.id.settings_switch).performClick();
        // Each read defaults to true, so a false result proves that the click wrote false.
        assertFalse(Utils.getSharedPrefBool(APP, "USER_BLE_MANAGEMENT_ENABLED", true));
        row(list, R.string.ble_thread_toggle).findViewById(R.id.settings_switch).performClick();
        assertFalse(Utils.getSharedPrefBool(APP, "USE_UI_THREAD_FOR_BLE", true));
        row(list, R.string.settings_user_improvement_program).findViewById(R.id.settings_switch).performClick();
        assertFalse(Utils.getSharedPrefBool(APP, "isUserImprovementProgramEnabled", true));

        // The current dialog is noted, so newDialog waits for the reset confirmation and not an
        // older dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        row(list, R.string.settings_user_reset_play).performClick();
        newDialog(before).findViewById(R.id.ok).performClick();
        // Confirming the reset turns Play on again on the server.
        waitFor(() -> reloaded().isExperienceLEnabled());

        row(list, R.string.operator_mode).findViewById(R.id.settings_switch).performClick();
        assertFalse(Utils.getSharedPrefBool(APP, "show_operator_mode", true));
        waitFor(() -> AccountManager.getInstance().isConsumerMode());   // the main screen left operator mode

        row(list, R.string.settings_about).performClick();
        // About starts TocActivity, read from the settings screen's started intents.
        assertEquals(TocActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
