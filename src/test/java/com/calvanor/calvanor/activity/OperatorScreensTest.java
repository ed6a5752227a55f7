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
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.fragments.SalesActivityFragment;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.models.PRVirtualDeviceTransaction;
import com.calvanor.payrangesdk.request.PRAuthNObject;
import com.calvanor.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The operator's screens: refund codes, sales dashboards, chart preferences and PTC home. */
public class OperatorScreensTest extends ServerBackedTest {

    private CalvanorActivity main;

    /** The app starts, and the operator signs in as the sign-in sheet does; the chosen operator and role come from the user. */
    @Before
    public void startAndSignIn() {
        main = Robolectric.buildActivity(CalvanorActivity.class, new Intent()).setup().get();
        final boolean[] signedIn = new boolean[1];
        AccountManager.getInstance().login(new PRAuthNObject(PRAuthNType.EMAIL, StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD),
                new AccountManager.AuthListener() {
                    @Override
                    public void onUserAuthSuccess(PRUser user) {
                        signedIn[0] = true;
                    }

                    @Override
                    public void onUserAuthError(PRBaseResponse error, String emailAddress) {
                        throw new AssertionError(error.getReason());
                    }
                });
        waitFor(() -> signedIn[0]);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static List<String> screen(android.app.Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void refundCodeShowsCodeAndExpiryAndSharesThem() {
        RefundCodeActivity activity = Robolectric.buildActivity(RefundCodeActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.create_refund_code).performClick();
        View container = activity.findViewById(R.id.refund_code_container);
        waitFor(() -> container.getVisibility() == View.VISIBLE);

        String code = ((TextView) activity.findViewById(R.id.refund_code)).getText().toString().replaceAll(".*: ", "");
        assertEquals("Expires 7", ((TextView) activity.findViewById(R.id.refund_code_expiration)).getText().toString());
        activity.findViewById(R.id.share_refund_code).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code.replace(" ", "")));

        // The default amount is $2.00, and the code pays it out once.
        long before = server.balanceOf(StubServer.OPERATOR_EMAIL, "USD");
        final boolean[] redeemed = new boolean[1];
        AccountManager.getInstance().redeemCouponCode(code.replace(" ", ""), new PRApiResultCallback<PRUser>() {
            @Override
            public void onResponse(PRUser user) {
                redeemed[0] = true;
            }

            @Override
            public void onError(PRBaseResponse error) {
                throw new AssertionError(error.getReason());
            }
        });
        waitFor(() -> redeemed[0]);
        assertEquals(before + 200, server.balanceOf(StubServer.OPERATOR_EMAIL, "USD"));
    }

    @Test
    public void salesDashboardsShowWhatTheServerComputed() {
        // A $3.00 sale on the operator's scan-to-pay machine.
        server.setBalance(StubServer.OPERATOR_EMAIL, "USD", 1000);
        final boolean[] paid = new boolean[1];
        CalvaNorSDK.INSTANCE.getApiManager().sendPaymentToVirtualDevice("40000001", null, 300, 0, null, false,
                new PRApiResultCallback<PRVirtualDeviceTransaction>() {
                    @Override
                    public void onResponse(PRVirtualDeviceTransaction txn) {
                        paid[0] = true;
                    }

                    @Override
                    public void onError(PRBaseResponse error) {
                        throw new AssertionError(error.getReason());
                    }
                });
        waitFor(() -> paid[0]);

        SalesSummaryActivity summary = Robolectric.buildActivity(SalesSummaryActivity.class, new Intent()).setup().get();
        waitFor(() -> screen(summary).contains("Today"));
        List<String> shown = screen(summary);
        assertEquals("$3.00", shown.get(shown.indexOf("Today") + 1));

        // The activity tabs (the program has no host screen for them: hosted here as the dashboard's would).
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SalesActivityFragment()).commitNow();
        waitFor(() -> screen(host.get()).contains("This period"));
        List<String> tabs = screen(host.get());
        assertEquals("$3.00", tabs.get(tabs.indexOf("This period") + 1));
        List<View> views = new ArrayList<>();
        collect(host.get().getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof TextView && "Today".contentEquals(((TextView) view).getText())) {
                view.performClick();
            }
        }
        for (View view : views) {
            if (view.getId() == R.id.dashboard_list_view && ((ListView) view).getAdapter().getCount() > 1) {
                ((ListView) view).performItemClick(null, 0, 0);
                break;
            }
        }
        Intent detail = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("today", detail.getStringExtra(SalesDashboardDetailActivity.DURATION_ID));

        SalesDashboardDetailActivity details = Robolectric.buildActivity(SalesDashboardDetailActivity.class, detail).setup().get();
        waitFor(() -> screen(details).contains("Lobby caf\u00e9"));
        shown = screen(details);
        assertEquals("$3.00", shown.get(shown.indexOf("Lobby caf\u00e9") + 1));
        assertEquals("$0.00", shown.get(shown.indexOf("Washer 1") + 1));
    }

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
        waitFor(() -> list.getChildCount() == 3);
        Switch transactions = list.getChildAt(1).findViewById(R.id.preference_switch);
        assertTrue(transactions.isChecked());
        transactions.performClick();
        waitFor(() -> activity.progressDialog == null);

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
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getUrl() + "/operator/home?t="));
    }
}
