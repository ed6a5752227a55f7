/*
 * Checks that starting the Robolectric application yields a CalvaNorApp that serves as the app
 * context, and that the SDK's API and device managers exist afterwards.
 */
package com.calvanor.calvanor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calvanor.payrangesdk.CalvaNorSDK;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends ServerBackedTest {

    @Test
    public void appStartSetsUpTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CalvaNorApp);
        assertSame(app, CalvaNorApp.getAppContext());
        // Non-null managers show the SDK was set up during application start, before any test code
        // runs.
        assertNotNull(CalvaNorSDK.INSTANCE.getApiManager());
        assertNotNull(CalvaNorSDK.INSTANCE.getDeviceManager());
    }
}
