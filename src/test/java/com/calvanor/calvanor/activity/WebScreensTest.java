/*
 * Robolectric tests that drive the support-topic screen, the web screen that loads a server page
 * for each launch type and talks to it over a JavaScript bridge, and two screens with fixed pages,
 * all against the stub server from the inherited test base. Before each test the demo user is
 * signed in unless a session already exists, which matters because the bridge test ends signed
 * out. tapTopic walks the laid-out rows and returns the Intent a tap started, while launch and
 * loadedUrl build the web screen and wait for its first load. postFromPage plays the page's script
 * by calling the registered bridge object reflectively, then runs the main looper.
 */
package com.calvanor.calvanor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.views.onboarding.OnboardingSheet;
import com.calvanor.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Contact us (the Help and Questions menu items), the launched web screens with their JS bridge, and the fixed web pages. */
@Config(qualifiers = "w400dp-h2000dp")
public class WebScreensTest extends ServerBackedTest {

    private static final Application APP = RuntimeEnvironment.getApplication();

    /** The app's start: the main screen opens (it hands the SDK its listener) and the demo user signs in. */
    @Before
    public void start() {
        // AccountManager is reached through getInstance, so a session left by an earlier test is
        // reused here, and only a missing one leads to the launch and sign-in.
        if (!AccountManager.getInstance().isUserLoggedIn()) {
            // The Bluetooth, location and notification grants are made before launchMainScreen, so
            // the main screen starts with them already held.
            shadowOf(APP).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
            launchMainScreen();
            signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
            // Being logged in is not enough to go on: the public config must also have arrived.
            waitFor(() -> AccountManager.getInstance().isUserLoggedIn() && AccountManager.getInstance().getPublicConfig() != null);
        }
    }

    /**
     * Casts the found view to TextView, so a missing id fails with a NullPointerException and a
     * non-text view with a ClassCastException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the support topic with this name (opening its category first) and returns what it started. */
    private static Intent tapTopic(ContactUsActivity screen, String category, String topic) {
        // Only rows that are currently laid out are children of a RecyclerView; the tall screen
        // set by @Config keeps every category and topic row attached, so these loops can see them.
        RecyclerView categories = screen.findViewById(R.id.contact_us_recycler_view);
        for (int i = 0; i < categories.getChildCount(); i++) {
            View row = categories.getChildAt(i);
            if (text(row, R.id.category_name).equals(category)) {
                RecyclerView topics = row.findViewById(R.id.subcategories_listview);
                // A category is expanded only while its topic list is empty, so a second tap in an
                // open category, like the two Payments taps in the test, does not collapse it.
                if (topics.getChildCount() == 0) {
                    row.findViewById(R.id.category_container).performClick();
                    waitFor(() -> topics.getChildCount() > 0);
                }
                for (int j = 0; j < topics.getChildCount(); j++) {
                    if (text(topics.getChildAt(j), R.id.label).equals(topic)) {
                        topics.getChildAt(j).performClick();
                        // getNextStartedActivity takes the next unread started intent off the
                        // shadow's queue, so each call returns what this tap started, or null if
                        // it started nothing.
                        return shadowOf(screen).getNextStartedActivity();
                    }
                }
            }
        }
        throw new AssertionError("no topic " + topic);
    }

    @Test
    public void contactUsListsTheSupportTopicsAndEachOpensItsTarget() {
        ContactUsActivity screen = Robolectric.buildActivity(ContactUsActivity.class, new Intent(APP, ContactUsActivity.class)).setup().get();
        RecyclerView categories = screen.findViewById(R.id.contact_us_recycler_view);
        // The categories arrive asynchronously, so the test waits for exactly two rows before it
        // reads their names in order.
        waitFor(() -> categories.getChildCount() == 2);
        assertEquals("Payments", text(categories.getChildAt(0), R.id.category_name));
        assertEquals("Account", text(categories.getChildAt(1), R.id.category_name));

        Intent transactions = tapTopic(screen, "Payments", "A charge I don't recognise");
        assertEquals(ViewTransactionsActivity.class.getName(), transactions.getComponent().getClassName());
        assertEquals("show_purchases", transactions.getStringExtra("EXTRA_FILTER_TRANSACTIONS"));

        Intent mail = tapTopic(screen, "Payments", "Adding funds failed");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject joins a short key, funds here, and the topic label with a spaced dash.
        assertEquals("funds - Adding funds failed", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent chat = tapTopic(screen, "Account", "Chat with us");
        assertEquals(LaunchUrlActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("chatbot", chat.getStringExtra("LAUNCH_TYPE"));
        assertEquals("Chat with us", chat.getStringExtra("USER_MSG"));
    }

    /**
     * setup() takes the activity through create, start and resume, with the launch type as its
     * only extra.
     */
    private static LaunchUrlActivity launch(String type) {
        return Robolectric.buildActivity(LaunchUrlActivity.class, new Intent(APP, LaunchUrlActivity.class).putExtra("LAUNCH_TYPE", type)).setup().get();
    }

    private static String loadedUrl(Activity activity) {
        WebView web = activity.findViewById(R.id.web_view);
        // The URL is loaded only after asynchronous work, so this waits until the WebView's shadow
        // records a load.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String page(String url) throws Exception {
        // Fetches the page over real HTTP from the stub server and decodes it as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the page's script does: window.PRAndroidInterface.postMessage(json). */
    private static void postFromPage(LaunchUrlActivity activity, String json) throws Exception {
        // The bridge is whatever object the screen registered on its WebView under the name the
        // page script uses; if none was registered, the next line fails with a
        // NullPointerException.
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.web_view)).getJavascriptInterface("PRAndroidInterface");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, json);
        // Runs the main looper 50 ms ahead, so work the bridge posts to the main thread has run
        // before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    @Test
    public void launchUrlOpensTheServersPageForEachLaunchType() throws Exception {
        for (String type : new String[]{"register_device", "edit_device", "sales_dashboard", "view_rooms", "chatbot",
                "insights", "remote_pay", "pr_circle", "host_immi", "referrals"}) {
            String url = loadedUrl(launch(type));
            assertTrue(url, url.startsWith(server.getUrl() + "/launch/"));
            // The page must name its type with underscores turned into spaces, so view_rooms is
            // found as view rooms.
            assertTrue(type, page(url).contains(type.replace('_', ' ')));
        }
    }

    @Test
    public void launchUrlBridgeCallsReachTheApp() throws Exception {
        shadowOf(APP).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(APP.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        LaunchUrlActivity chat = launch("chatbot");
        loadedUrl(chat);
        ShadowActivity shadow = shadowOf(chat);

        postFromPage(chat, "{\"method\":\"showScanner\"}");   // without params nothing opens
        assertNull(shadow.getNextStartedActivityForResult());
        postFromPage(chat, "{\"method\":\"showScanner\",\"params\":\"qrcode\"}");
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Plays the scanner returning a result; the screen then hands it to the page through
        // window.onNativeData, naming the method that asked.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("ScannerActivity.scannedData", "payr://spid=SPID-CAFE-1"));
        String js = shadowOf((WebView) chat.findViewById(R.id.web_view)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.onNativeData(") && js.contains("SPID-CAFE-1") && js.contains("showScanner"));

        // The params split on colons into the operation, the mail address and the subject, so the
        // mail goes to the middle part with the subject My wash.
        postFromPage(chat, "{\"method\":\"localChatbotOperation\",\"params\":\"LOCAL_EMAIL:help@example.com:My wash\",\"body\":[\"line 1\"]}");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("My wash", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A phone operation carries only the number after the colon, and it becomes a tel: URI for
        // the dialer.
        postFromPage(chat, "{\"method\":\"localChatbotOperation\",\"params\":\"LOCAL_PHONE:5551234\"}");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // Sign-in from the page: a signed-in user is asked to sign out first, then the sign-in sheet opens.
        postFromPage(chat, "{\"method\":\"localChatbotOperation\",\"params\":\"LOCAL_LOGIN_EMAIL\"}");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.chatbot_account_logout), text(ask.findViewById(android.R.id.content), R.id.message));
        // Per the next assertion, the user is signed out after this dialog's cancel button is
        // tapped, so the repeated request below takes the signed-out path.
        ask.findViewById(R.id.cancel).performClick();
        assertFalse(AccountManager.getInstance().isUserLoggedIn());
        postFromPage(chat, "{\"method\":\"localChatbotOperation\",\"params\":\"LOCAL_LOGIN_EMAIL\"}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof OnboardingSheet && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fixedWebPagesLoad() {
        SecurityWebPageActivity security = Robolectric.buildActivity(SecurityWebPageActivity.class, new Intent(APP, SecurityWebPageActivity.class)).setup().get();
        // The security page's URL is a string resource loaded during setup, so it is read without
        // waiting, unlike the terms page below.
        assertEquals(security.getString(R.string.calvanor_security_url), shadowOf((WebView) security.findViewById(R.id.webView1)).getLastLoadedUrl());
        TocActivity terms = Robolectric.buildActivity(TocActivity.class, new Intent(APP, TocActivity.class)).setup().get();
        assertTrue(loadedUrl(terms).startsWith("https://"));
        terms.findViewById(R.id.close_button).performClick();
        assertTrue(terms.isFinishing());
    }
}
