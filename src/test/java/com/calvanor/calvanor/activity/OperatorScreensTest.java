/*
 * Exercises the operator's screens against the stub server, after a setup step that builds the
 * main screen and signs the operator in. The tests create and redeem a refund code, make a
 * scan-to-pay sale and read it back on the sales summary, the dashboard and the per-machine
 * detail, flip a chart preference and reopen the screen to see it kept, check the web home URL,
 * and run the device registration wizard both for a new machine and for editing one. Two local
 * helpers support these tests. next presses the wizard's next button and waits for the target
 * page, a dialog or finishing. collect flattens a view tree into a list.
 */
package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRChartItem;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.models.PRVirtualDeviceTransaction;
import com.calvanor.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The operator's screens: refund codes, sales dashboards, chart preferences and PTC home. */
public class OperatorScreensTest extends ServerBackedTest {

    /** The app starts, and the operator signs in as the sign-in sheet does; the chosen operator and role come from the user. */
    @Before
    public void startAndSignIn() {
        Robolectric.buildActivity(CalvanorActivity.class, new Intent()).setup();
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
    }

    /**
     * Callers read a value as the entry right after its label, which relies on the texts coming
     * back in view order.
     */
    private static List<String> screen(android.app.Activity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    @Test
    public void refundCodeShowsCodeAndExpiryAndSharesThem() {
        RefundCodeActivity activity = Robolectric.buildActivity(RefundCodeActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.create_refund_code).performClick();
        View container = activity.findViewById(R.id.refund_code_container);
        // The container becomes visible once the code has come back from the server.
        waitFor(() -> container.getVisibility() == View.VISIBLE);

        // The greedy match strips everything up to the last colon and space, so a text ending ":
        // AB CD" leaves "AB CD".
        String code = ((TextView) activity.findViewById(R.id.refund_code)).getText().toString().replaceAll(".*: ", "");
        assertEquals("Expires in 7 days", ((TextView) activity.findViewById(R.id.refund_code_expiration)).getText().toString());
        activity.findViewById(R.id.share_refund_code).performClick();
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser intent does.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text carries the code with its spaces removed.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code.replace(" ", "")));

        // The default amount is $2.00, and the code pays it out once.
        long before = server.balanceOf(StubServer.OPERATOR_EMAIL, "USD");
        // The code is redeemed in the same spaceless form. Balances are in cents, so a rise of 200
        // is the $2.00 default paid out once.
        apiResult((PRApiResultCallback<PRUser> callback) -> AccountManager.getInstance().redeemCouponCode(code.replace(" ", ""), callback));
        assertEquals(before + 200, server.balanceOf(StubServer.OPERATOR_EMAIL, "USD"));
    }

    @Test
    public void salesDashboardsShowWhatTheServerComputed() {
        // A $3.00 sale on the operator's scan-to-pay machine.
        server.setBalance(StubServer.OPERATOR_EMAIL, "USD", 1000);
        // 300 cents go to virtual device 40000001. The detail list below expects this sale under
        // Lobby café.
        apiResult((PRApiResultCallback<PRVirtualDeviceTransaction> callback) -> CalvaNorSDK.INSTANCE.getApiManager()
                .sendPaymentToVirtualDevice("40000001", null, 300, 0, null, false, callback));

        SalesSummaryActivity summary = Robolectric.buildActivity(SalesSummaryActivity.class, new Intent()).setup().get();
        waitFor(() -> screen(summary).contains("Today"));
        List<String> shown = screen(summary);
        // The value right after the Today label must be the $3.00 the server computed.
        assertEquals("$3.00", shown.get(shown.indexOf("Today") + 1));

        // The dashboard's activity tabs.
        ActivityController<SalesDashboardActivity> host = Robolectric.buildActivity(SalesDashboardActivity.class, new Intent()).setup();
        waitFor(() -> screen(host.get()).contains("This period"));
        List<String> tabs = screen(host.get());
        assertEquals("$3.00", tabs.get(tabs.indexOf("This period") + 1));
        // The tree is flattened once, and the same snapshot is used both for the tab click and for
        // the list search.
        List<View> views = new ArrayList<>();
        collect(host.get().getWindow().getDecorView(), views);
        for (View view : views) {
            // Clicking every TextView that reads Today selects the today tab.
            if (view instanceof TextView && "Today".contentEquals(((TextView) view).getText())) {
                view.performClick();
            }
        }
        for (View view : views) {
            // Only the first dashboard list with more than one item is used; clicking its item 0
            // opens the detail screen.
            if (view.getId() == R.id.dashboard_list_view && ((ListView) view).getAdapter().getCount() > 1) {
                ((ListView) view).performItemClick(null, 0, 0);
                break;
            }
        }
        Intent detail = shadowOf(host.get()).getNextStartedActivity();
        // The detail intent carries the duration id "today", taken from the selected tab.
        assertEquals("today", detail.getStringExtra(SalesDashboardDetailActivity.DURATION_ID));

        SalesDashboardDetailActivity details = Robolectric.buildActivity(SalesDashboardDetailActivity.class, detail).setup().get();
        ListView rows = details.findViewById(R.id.dashboard_detail_list_view);
        waitFor(() -> rows.getAdapter().getCount() > 2);
        List<String> perMachine = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Only PRChartItem rows are collected; any other item in the adapter is skipped.
            if (rows.getAdapter().getItem(i) instanceof PRChartItem) {
                PRChartItem row = (PRChartItem) rows.getAdapter().getItem(i);
                perMachine.add(row.getTitle() + " " + row.getValue());
            }
        }
        // Each machine is listed as its title and value, so the washer with no sales shows $0.00.
        assertTrue(perMachine.toString(), perMachine.contains("Lobby caf\u00e9 $3.00") && perMachine.contains("Washer 1 $0.00"));
    }

    /**
     * Depth-first, adding each parent before its children.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void chartPreferencesToggleAndPersist() {
        OperatorChartsPreferencesActivity activity = Robolectric.buildActivity(OperatorChartsPreferencesActivity.class, new Intent()).setup().get();
        ListView list = activity.findViewById(R.id.operator_dashboard_preferences);
        // There are three preference rows. Row 1 is the transactions switch and starts checked;
        // row 0 must stay checked.
        waitFor(() -> list.getChildCount() == 3);
        Switch transactions = list.getChildAt(1).findViewById(R.id.preference_switch);
        assertTrue(transactions.isChecked());
        transactions.performClick();
        // The progress dialog becomes null when the save finishes, so the second screen reads the
        // saved value.
        waitFor(() -> activity.progressDialog == null);

        // A fresh instance has to load the preference again, so an unchecked switch here proves
        // the change was kept.
        OperatorChartsPreferencesActivity again = Robolectric.buildActivity(OperatorChartsPreferencesActivity.class, new Intent()).setup().get();
        ListView list2 = again.findViewById(R.id.operator_dashboard_preferences);
        waitFor(() -> list2.getChildCount() == 3);
        assertFalse(((Switch) list2.getChildAt(1).findViewById(R.id.preference_switch)).isChecked());
        assertTrue(((Switch) list2.getChildAt(0).findViewById(R.id.preference_switch)).isChecked());
    }

    @Test
    public void ptcHomeOpensTheOperatorsWebHome() {
        PTCHomeActivity activity = Robolectric.buildActivity(PTCHomeActivity.class, new Intent()).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The URL is the stub server's operator home with a t query parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getUrl() + "/operator/home?t="));
    }

    /** Next, then waits until the wizard shows the given page (by one of its views), a dialog, or has finished. */
    private static void next(DeviceRegistration activity, int nextPageViewId) {
        // The wait ends when the wizard is finishing, or when no progress dialog is up and either
        // the target view is shown or a dialog is showing. Because && binds tighter than ||, the
        // view and dialog checks are alternatives inside the progress condition.
        activity.findViewById(R.id.dev_reg_nextBtn).performClick();
        waitFor(() -> activity.isFinishing() || (activity.progressDialog == null && (activity.findViewById(nextPageViewId) != null
                && activity.findViewById(nextPageViewId).isShown() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())));
    }

    @Test
    public void registerANewMachineThroughTheWizardAndAWrongPinIsRefused() throws Exception {
        ActivityController<DeviceRegistration> controller = Robolectric.buildActivity(DeviceRegistration.class, new Intent()).setup();
        DeviceRegistration wizard = controller.get();
        // Serial 22001237 is first tried with PIN 9999, which the wizard refuses with an error
        // dialog instead of moving to the address page.
        type(wizard, R.id.device_serial_no, "22001237");
        type(wizard, R.id.device_pin, "9999");
        next(wizard, R.id.address_city);
        assertTrue(shownTexts(latestDialog().getWindow().getDecorView()).contains(wizard.getString(R.string.error_pin_incorrect)));
        // The dialog is dismissed because next also stops on any showing dialog, and this one
        // would end the next wait at once.
        latestDialog().dismiss();

        // With PIN 4444 the wizard moves on to the address page.
        type(wizard, R.id.device_pin, "4444");
        next(wizard, R.id.address_city);
        // The lookup also fetches the operator's price profiles; a user reaches the pricing page long after they arrive.
        waitFor(() -> wizard.getPriceProfiles() != null);
        type(wizard, R.id.location_name_editText, "Riverside");
        type(wizard, R.id.address_line_1, "5 River Rd");
        type(wizard, R.id.address_city, "Riverton");
        next(wizard, R.id.take_picture);

        installCamera(wizard);
        wizard.findViewById(R.id.take_picture).performClick();
        takePhoto(controller);
        next(wizard, R.id.display_name);

        type(wizard, R.id.display_name, "Washer 7");
        next(wizard, R.id.price_profiles);
        Spinner profiles = wizard.findViewById(R.id.price_profiles);
        // The spinner holds three entries; index 1 is the second one.
        waitFor(() -> profiles.getAdapter().getCount() == 3);
        profiles.setSelection(1);
        // Idling the main looper lets the posted selection callback run before next is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The pricing page is the last one, and its own view is already shown, so this wait
        // succeeds at once and the finishing check follows.
        next(wizard, R.id.price_profiles);
        assertTrue(wizard.isFinishing());

        PRDeviceInfo device = deviceOnServer(22001237L);
        // The new machine belongs to the demo operator. Its credit options come from the chosen
        // profile: two options, the second priced at 200.
        assertEquals(StubServer.DEMO_OPERATOR_ID, device.getOperatorId());
        assertEquals("Washer 7", device.getMachineName());
        assertEquals("Riverside", device.getDeviceLocation().getLocationName());
        assertEquals("5 River Rd", device.getDeviceLocation().getAddressLine(1));
        assertEquals("Riverton", device.getDeviceLocation().getCity());
        assertEquals(2, device.getCreditOptions().size());
        assertEquals(200, device.getCreditOptions().get(1).getPrice());
        assertTrue(device.getMachineImageUrl() != null);
    }

    @Test
    public void editAnExistingMachine() {
        // The edit extra starts the wizard with a device search instead of serial and PIN fields.
        ActivityController<DeviceRegistration> controller = Robolectric.buildActivity(DeviceRegistration.class, new Intent().putExtra("edit", true)).setup();
        DeviceRegistration wizard = controller.get();
        type(wizard, R.id.searchDeviceId, "22001235");
        next(wizard, R.id.machine_position);
        type(wizard, R.id.machine_position, "7");
        next(wizard, R.id.address_city);
        type(wizard, R.id.address_city, "Shelbyville");
        next(wizard, R.id.take_picture);
        // the owner turns the phone on the picture page
        wizard = controller.recreate().get();
        // The recreated instance has to keep the current page and the data entered so far, because
        // the city typed before rotation must still reach the server.
        next(wizard, R.id.display_name);
        type(wizard, R.id.display_name, "Dryer 7");
        // The display-name page is the last one, so pressing next here finishes the wizard.
        next(wizard, R.id.display_name);
        assertTrue(wizard.isFinishing());

        PRDeviceInfo device = deviceOnServer(22001235L);
        assertEquals("Dryer 7", device.getMachineName());
        assertEquals("Shelbyville", device.getDeviceLocation().getCity());
        // The position typed as the text "7" is stored as the integer 7.
        assertEquals(7, device.getMachinePosition());
    }
}
