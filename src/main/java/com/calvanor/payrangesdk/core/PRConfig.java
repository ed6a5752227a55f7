package com.calvanor.payrangesdk.core;

import android.text.TextUtils;

import com.calvanor.payrangesdk.helpers.PRLog;

/**
 * <p>
 * Configuration object for the SDK.
 * The only required param is an environment, which selects the API endpoint
 * unless an explicit API url is given.
 * </p>
 */
public class PRConfig {

    private static final String productionApiUrl = "https://api.acmevend.example",
                                apiUrlPrefix = "https://api";

    private static final String sandboxHostSuffix = ".sandbox.acmevend.example";

    private static final String stagingHostSuffix = ".staging.acmevend.example";
    private static final String preprodHostSuffix = ".preprod.acmevend.example";

    private String apiUrl;

    /**
     * Defaults to 40. The setter applies no range check.
     */
    private int apiTimeoutInSeconds = 40;
    private PREnvironment environment;


    /**
     * Auto auth is on by default.
     */
    private boolean shouldAutoAuth = true;

    /**
     * Defaults to an empty string, not null.
     */
    private String kioskId = "";

    /**
     * The RSSI check is on by default and broadcast auto reporting is off.
     */
    private boolean shouldCheckRSSI = true;
    private boolean shouldAutoReportBroadcast = false;


    /**
     * Backend environment the SDK talks to
     */
    public enum PREnvironment {
        DEVELOPMENT, STAGING, PRE_PROD, PRODUCTION
    }

    public PRConfig(PREnvironment environment) {
        this(environment, null);
    }

    /**
     * A null environment throws a NullPointerException at the switch. Unlisted values fall to the
     * production url.
     */
    private void applyEnvironmentUrl(PREnvironment environment) {
        switch (environment) {
            case DEVELOPMENT:
                setApiUrl(apiUrlPrefix + sandboxHostSuffix);
                break;
            case STAGING:
                setApiUrl(apiUrlPrefix + stagingHostSuffix);
                break;
            case PRE_PROD:
                setApiUrl(apiUrlPrefix + preprodHostSuffix);
                break;
            case PRODUCTION:
            default:
                setApiUrl(productionApiUrl);
        }
    }

    /**
     * An explicit url wins. A null or empty one is replaced by the environment's url.
     */
    public PRConfig(PREnvironment environment, String apiUrl) {
        this.environment = environment;

        setApiUrl(apiUrl);
        if (TextUtils.isEmpty(apiUrl)) {
            applyEnvironmentUrl(environment);
        }
    }

    private void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public int getApiTimeoutInSeconds() {
        return apiTimeoutInSeconds;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public PREnvironment getEnvironment() {
        return environment;
    }




    public boolean getShouldAutoAuth() {
        return shouldAutoAuth;
    }




    public void setApiTimeoutInSeconds(int apiTimeoutInSeconds) {
        this.apiTimeoutInSeconds = apiTimeoutInSeconds;
    }

    public void setShouldAutoAuth(boolean shouldAutoAuth) {
        this.shouldAutoAuth = shouldAutoAuth;
    }

    /**
     * This reads a static flag on PRLog, so it is shared by every PRConfig rather than held per
     * instance.
     */
    public boolean isEnableLogs() {
        return PRLog.ENABLE_LOGS;
    }

    /**
     * This changes logging for all instances at once.
     */
    public void setEnableLogs(boolean enableLogs) {
        PRLog.ENABLE_LOGS = enableLogs;
    }


    private boolean recycleBluetoothOnStart;

    public boolean isRecycleBluetoothOnStart() {
        return recycleBluetoothOnStart;
    }

    public void setRecycleBluetoothOnStart(boolean recycleBluetoothOnStart) {
        this.recycleBluetoothOnStart = recycleBluetoothOnStart;
    }

    private boolean stopListeningOnScanCycleEnd;

    public boolean isStopListeningOnScanCycleEnd() {
        return stopListeningOnScanCycleEnd;
    }

    public void setStopListeningOnScanCycleEnd(boolean stopListeningOnScanCycleEnd) {
        this.stopListeningOnScanCycleEnd = stopListeningOnScanCycleEnd;
    }


    private String nugget;

    public String getNugget() {
        return nugget;
    }



    public String getKioskId() {
        return kioskId;
    }

    public void setKioskId(String kioskId) {
        this.kioskId = kioskId;
    }



    /**
     * Flag for setting RSSI check on/off
     *
     * @return value of flag for RSSI check
     */
    public boolean getShouldCheckRSSI() {
        return shouldCheckRSSI;
    }

    /**
     * Setting flag which will set RSSI check on/off according to passed value
     *
     * @param shouldCheckRSSI value for RSSI check setting
     */
    public void setShouldCheckRSSI(boolean shouldCheckRSSI) {
        this.shouldCheckRSSI = shouldCheckRSSI;
    }

    /**
     * Flag for setting auto report for ongoing broadcasting
     *
     * @return value of flag for auto report
     */
    public boolean getShouldAutoReportBroadcast() {
        return shouldAutoReportBroadcast;
    }

    /**
     * Setting flag which will enable/disable auto report feature for ongoing broadcast
     *
     * @param shouldAutoReportBroadcast value for report setting
     */
    public void setShouldAutoReportBroadcast(boolean shouldAutoReportBroadcast) {
        this.shouldAutoReportBroadcast = shouldAutoReportBroadcast;
    }
}
