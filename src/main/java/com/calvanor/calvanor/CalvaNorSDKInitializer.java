/*
 * Lazy singleton that builds the SDK configuration and passes it, with the app id and map key, to
 * CalvaNorSDK's setup. The holder class creates the single instance on the first getInstance call.
 */
package com.calvanor.calvanor;

import android.content.Context;

import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRConfig;

public class CalvaNorSDKInitializer {

    private static class Holder {
        static final CalvaNorSDKInitializer INSTANCE = new CalvaNorSDKInitializer();
    }

    private PRConfig createConfig() {
        PRConfig.PREnvironment environment = Utils.getEnvironmentToUse();
        // The API url may be set with the system property calvanor.api.url; unset, the
        // environment's url is used.
        PRConfig config = new PRConfig(environment, System.getProperty("calvanor.api.url"));
        // Requests to the API time out after 40 seconds.
        config.setApiTimeoutInSeconds(40);
        // Logging is enabled only in development and staging; any other environment, such as
        // production, leaves it off.
        config.setEnableLogs(PRConfig.PREnvironment.DEVELOPMENT.equals(environment) || PRConfig.PREnvironment.STAGING.equals(environment));
        return config;
    }

    public static CalvaNorSDKInitializer getInstance() {
        return Holder.INSTANCE;
    }

    public void setup(Context context, String appId, String mapApiKey) {
        // An IllegalStateException from the SDK is ignored, so callers never see it.
        try {
            CalvaNorSDK.INSTANCE.setup(context, appId, mapApiKey, createConfig());
        } catch (IllegalStateException e) { }
    }
}
