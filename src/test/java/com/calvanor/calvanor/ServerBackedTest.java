package com.calvanor.calvanor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.request.PRAuthNObject;
import com.calvanor.stubs.server.StubServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the replacement server runs on this machine, and the app's API url setting points at it
 * before the Application starts (each test class runs in its own JVM, see the pom).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerBackedTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("calvanor.api.url", server.getUrl());
        }
    }

    /** Runs the main looper until the condition holds: replies and the machine's link arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in by email through AccountManager, as the sign-in sheet does. */
    protected static void signIn(String email, String password) {
        AccountManager.getInstance().login(new PRAuthNObject(PRAuthNType.EMAIL, email, password), new AccountManager.AuthListener() {
            @Override
            public void onUserAuthSuccess(PRUser user) {
            }

            @Override
            public void onUserAuthError(PRBaseResponse error, String emailAddress) {
                throw new AssertionError(error.getReason());
            }
        });
        waitFor(() -> AccountManager.getInstance().isUserLoggedIn() && email.equals(AccountManager.getInstance().getUser().getEmail()));
    }
}
