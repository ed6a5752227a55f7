/*
 * Exercises one call from each API group (account, wallet, messages, machines, operator) through
 * AccountManager or PRApiManager against the server that ServerBackedTest provides. It also covers
 * an error reply and a call repeated after the token expires. Each test signs in, hands a Result
 * to the call and waits on it.
 */
package com.calvanor.payrangesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.ServerBackedTest;
import com.calvanor.calvanor.activity.CalvanorActivity;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.enums.PRMessageStatus;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAlertMessage;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRMessageList;
import com.calvanor.payrangesdk.models.PROperator;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * One call of each group, from the app's own caller through PRApiManager to the replacement server, with the main
 * screen open (it hands the SDK the session's token).
 */
public class PRApiManagerTest extends ServerBackedTest {

    private final AccountManager accounts = AccountManager.getInstance();

    /** Keeps what a call answered. */
    private static final class Result<T> implements PRApiResultCallback<T> {
        T body;
        PRBaseResponse error;

        @Override
        public void onResponse(T response) {
            body = response;
        }

        @Override
        public void onError(PRBaseResponse response) {
            error = response;
        }

        /**
         * Waits until either callback has fired. If it was an error, fails with the server's
         * status code and reason; otherwise returns the body.
         */
        T await() {
            waitFor(() -> body != null || error != null);
            // The message is built only for a non-null error, so a successful call never
            // dereferences null here.
            assertNull(error == null ? null : error.getStatusCode() + " " + error.getReason(), error);
            return body;
        }
    }

    @Before
    public void openTheMainScreen() {
        // Signs out any session an earlier test left, so each test starts as a guest.
        if (!accounts.isGuestSession()) {
            accounts.signOut("test");
        }
        Robolectric.buildActivity(CalvanorActivity.class).setup();
    }

    @Test
    public void account() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        assertEquals("Dana Demo", accounts.getUser().getName());
        // A new PRUser with the same id and only the name set.
        PRUser changed = new PRUser(accounts.getUser().getId());
        changed.setName("Dana Renamed");
        Result<PRUser> update = new Result<>();
        accounts.updateUser(changed, update);
        assertEquals("Dana Renamed", update.await().getName());
        Result<PRUser> reload = new Result<>();
        // The reload shows that the server stored the rename, not only that the update returned
        // it.
        accounts.reloadUser(reload);
        assertEquals("Dana Renamed", reload.await().getName());
    }

    @Test
    public void wallet() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        long before = server.balanceOf(StubServer.DEMO_EMAIL, "USD");
        Result<PRUser> coupon = new Result<>();
        accounts.redeemCouponCode("WELCOME5", coupon);
        // WELCOME5 adds 500 cents, seen both in the returned user and in the server's own balance.
        assertEquals(before + 500, coupon.await().getBalance(PRCurrency.USD));
        assertEquals(before + 500, server.balanceOf(StubServer.DEMO_EMAIL, "USD"));
    }

    @Test
    public void messages() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        PRApiManager api = CalvaNorSDK.INSTANCE.getApiManager();
        Result<PRMessageList> list = new Result<>();
        api.fetchUserMessages(0, list);
        PRAlertMessage welcome = list.await().getMessages().get(0);
        assertEquals("Welcome", welcome.getTitle());
        assertEquals(PRMessageStatus.UNREAD, welcome.getStatus());

        Result<PRBaseResponse> read = new Result<>();
        // Marks the message read; a second fetch with the same argument must then show READ.
        api.updateMessageStatus(welcome.getId(), PRMessageStatus.READ, read);
        read.await();
        Result<PRMessageList> again = new Result<>();
        api.fetchUserMessages(0, again);
        assertEquals(PRMessageStatus.READ, again.await().getMessages().get(0).getStatus());
    }

    @Test
    public void machines() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        server.addMachine(22009999L, "Washer 9", 175);
        Result<PRDeviceInfo> info = new Result<>();
        CalvaNorSDK.INSTANCE.getApiManager().fetchDeviceInfo(22009999L, info);
        assertEquals("Washer 9", info.await().getMachineName());
        // The 175 passed to addMachine comes back as the first credit option's price.
        assertEquals(175, info.body.getCreditOptions().get(0).getPrice());
    }

    @Test
    public void operator() {
        signIn(StubServer.OPERATOR_EMAIL, StubServer.OPERATOR_PASSWORD);
        assertTrue(accounts.isOperatorRole());
        Result<PROperator> operator = new Result<>();
        // The operator id comes from the signed-in user and must match the server's demo operator.
        accounts.fetchOperator(accounts.getUser().getOperatorId(), operator);
        assertEquals(StubServer.DEMO_OPERATOR_ID, operator.await().getId());
        assertTrue(operator.body.isMaintenanceEnabled());
        assertEquals(PRCurrency.USD, accounts.getOperatorCurrency());
    }

    @Test
    public void errorReplyReachesOnErrorWithTheServersCode() {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        long before = server.balanceOf(StubServer.DEMO_EMAIL, "USD");
        Result<PRUser> coupon = new Result<>();
        accounts.redeemCouponCode("NO-SUCH-CODE", coupon);
        // Waits directly rather than through await, which would fail on the expected error.
        waitFor(() -> coupon.error != null || coupon.body != null);
        assertEquals(500, coupon.error.getStatusCode());
        assertEquals("Invalid code", coupon.error.getReason());
        // A refused code leaves the balance unchanged.
        assertEquals(before, server.balanceOf(StubServer.DEMO_EMAIL, "USD"));
    }

    @Test
    public void aCallRefusedForAnOldTokenIsSentAgainWithTheRefreshedOne() throws InterruptedException {
        signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
        // The server stops accepting this account's current token; the old value is kept so it can
        // be compared at the end.
        server.expireTokens(StubServer.DEMO_EMAIL);
        String expired = accounts.getCalvaNorAuthToken();
        accounts.setCredentialsToGuest();
        accounts.init(RuntimeEnvironment.getApplication());
        // Let the replies to what the login set off land.
        Thread.sleep(500);
        // Runs the callbacks those replies posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // On a start with the stored token, auto-login refreshes it...
        assertTrue(accounts.autoLogin(MUST_SUCCEED));
        // Waits until work is queued on the main looper and leaves it unrun while the next call
        // goes out.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        // ...while a call goes out with the expired token: the server refuses it (101), and it is sent again.
        Result<PRUser> reload = new Result<>();
        CalvaNorSDK.INSTANCE.getApiManager().getUser(reload);
        assertEquals(StubServer.DEMO_EMAIL, reload.await().getEmail());
        // After the call is sent again, the token held is a new one, not the expired one.
        assertTrue(!expired.equals(accounts.getCalvaNorAuthToken()));
        assertNotNull(accounts.getUser());
    }
}
