package com.calvanor.start;

import com.calvanor.stubs.server.StubServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: starts the replacement server on this machine, points the app's API url setting at it,
 * then brings up the app and its launcher activity under Robolectric (the host), which prints what the screen shows
 * and saves a PNG of it.
 */
public final class StartApp {

    private StartApp() {
    }

    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty("calvanor.api.url", server.getUrl());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.out.println("Replacement server: " + server.getUrl());
        Result result = new JUnitCore().run(LaunchScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
