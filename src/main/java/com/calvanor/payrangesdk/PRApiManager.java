/*
 * Sends the app's server calls through a Retrofit service over OkHttp, and pairs each enqueued
 * call with a handler that holds the call's arguments so the handler can resend the same request.
 * Each public call method builds a JSON body from its arguments, puts the device or operator id in
 * the path where one applies, and enqueues the call. The constructor sets up the client: an
 * interceptor adds a bearer token to every request bound for the API host, reading the token from
 * the listener each time, and a callback executor moves every reply onto the Android main thread.
 * Each handler sorts a reply into a success body, a parsed error or a transport failure, and
 * resends the call on a bad-token error once the app's token has changed since the handler was
 * made. Other state is small: a nonce refreshed in the background, an install id stored in shared
 * preferences, and static user fields read by isConsumer and getCurrentUserId.
 */
package com.calvanor.payrangesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calvanor.payrangesdk.core.PRConfig;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.enums.PRMessageStatus;
import com.calvanor.payrangesdk.helpers.Helper;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.listeners.PRListener;
import com.calvanor.payrangesdk.models.PRARCGetSetupUrl;
import com.calvanor.payrangesdk.models.PRAlertMessageList;
import com.calvanor.payrangesdk.models.PRAppleToken;
import com.calvanor.payrangesdk.models.PRAutoReloadConfig;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRBatchDeviceAndAuth;
import com.calvanor.payrangesdk.models.PRBatchDevicesInfo;
import com.calvanor.payrangesdk.models.PRCard;
import com.calvanor.payrangesdk.models.PRCollection;
import com.calvanor.payrangesdk.models.PRCollectionList;
import com.calvanor.payrangesdk.models.PRDebugDataResponse;
import com.calvanor.payrangesdk.models.PRDeviceAndAuth;
import com.calvanor.payrangesdk.models.PRDeviceAuth;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PREventTrackingData;
import com.calvanor.payrangesdk.models.PRFWManageMsg;
import com.calvanor.payrangesdk.models.PRFirmwareChecksumResponse;
import com.calvanor.payrangesdk.models.PRGetLaunchUrl;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PRLightBoxResponse;
import com.calvanor.payrangesdk.models.PRLocalContentList;
import com.calvanor.payrangesdk.models.PRMessageList;
import com.calvanor.payrangesdk.models.PRNonce;
import com.calvanor.payrangesdk.models.PROffer;
import com.calvanor.payrangesdk.models.PROperator;
import com.calvanor.payrangesdk.models.PROperatorStats;
import com.calvanor.payrangesdk.models.PROperatorStatsDetails;
import com.calvanor.payrangesdk.models.PRPhoneUser;
import com.calvanor.payrangesdk.models.PRPreferences;
import com.calvanor.payrangesdk.models.PRProfileList;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRRefundCode;
import com.calvanor.payrangesdk.models.PRSimpleMessageResponse;
import com.calvanor.payrangesdk.models.PRTempAuthorizeInfo;
import com.calvanor.payrangesdk.models.PRTransactionList;
import com.calvanor.payrangesdk.models.PRTransactionUploadResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.models.PRUserPreferences;
import com.calvanor.payrangesdk.models.PRVirtualDeviceInfo;
import com.calvanor.payrangesdk.models.PRVirtualDeviceTransaction;
import com.calvanor.payrangesdk.request.MasterPassLightBoxRequest;
import com.calvanor.payrangesdk.request.PRAuthNObject;
import com.calvanor.payrangesdk.request.PRCardInfo;
import com.calvanor.payrangesdk.request.PRLaunchUrlMetadata;
import com.calvanor.payrangesdk.request.TenytefasNonceRequest;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * <p>
 * Talks to the server's REST API (see PRApiService). Each call hands its reply to a result
 * handler (the *Callback classes), which passes the body to the caller's
 * callback and knows how to send the same call again.
 * </p>
 */
public class PRApiManager {

    /**
     * Server status for a token that is not (or no longer) valid.
     */
    private static final int STATUS_BAD_TOKEN = 101;

    /**
     * Client-side codes: the server was not reached, or the phone has no connection at all.
     */
    private static final int STATUS_SERVER_UNREACHABLE = -101;
    /**
     * Only onFailure picks these codes; the server does not send them. The code is -101 when
     * Helper reports a connection but the call still failed, and -103 when it reports none. Both
     * are negative, so neither equals STATUS_BAD_TOKEN, and a transport failure never leads to a
     * retry.
     */
    private static final int STATUS_NO_CONNECTION = -103;

    /**
     * Preferences file private to the app. getPRDeviceId and setSharedPrefLong both write into it,
     * so a caller's key passed to setSharedPrefLong shares one namespace with PREF_DEVICE_ID and
     * must not reuse that key.
     */
    private static final String PREFS_NAME = "prsdk";
    /**
     * Key that holds the install id. If the key changes, each existing install finds no value
     * under the new key on its next call and creates a new id.
     */
    private static final String PREF_DEVICE_ID = "prsdk.deviceid";

    /**
     * The signed-in user's role, id and wallet currency, set by the handlers that receive a user.
     */
    static String userType;
    /**
     * These fields are static, so all PRApiManager instances in the process share them. They start
     * null, so getCurrentUserId returns null until something assigns the field, and isConsumer
     * treats the unset userType as a consumer.
     */
    static String currentUserId;
    static PRCurrency selectedCurrency;

    /**
     * Last public config fetched from the server, set by its handler.
     */
    PRPublicConfig publicConfig;

    /**
     * Used to open the preferences in getPRDeviceId and for the connectivity check in
     * PRCallback.onFailure. It is held for the whole life of this manager.
     */
    private final Context context;
    /**
     * Supplies the auth token. token() asks it on every outgoing API request and each time a
     * handler is built, so a token the app swaps in later is used without rebuilding this manager.
     */
    private final PRListener listener;
    /**
     * The Retrofit converter and parseError share this instance, so error bodies are read with the
     * same JSON mapping as success bodies.
     */
    private final Moshi moshi;
    /**
     * Retrofit proxy built once in the constructor and never reassigned. Every public call method
     * sends its request through it.
     */
    private final PRApiService service;

    /**
     * Declared volatile because NonceReceiver writes it on the main thread while getCurrentNonce
     * may run on any thread. It stays null until the first nonce reply with a body arrives.
     */
    private volatile String currentNonce;

    /**
     * Used where a caller passes no callback, so a handler always has one to call.
     */
    private static final PRApiResultCallback NO_OP_CALLBACK = new NoOpCallback();

    /**
     * The steps run in a fixed order: service must exist before the fetchNonce call at the end,
     * which enqueues the first nonce request. config.getApiUrl() must be a valid absolute http or
     * https URL. Otherwise HttpUrl.get throws IllegalArgumentException and no manager is made.
     */
    PRApiManager(Context context, String email, String password, PRConfig config, PRListener listener) {
        this.context = context;
        this.listener = listener;

        String apiUrl = config.getApiUrl();
        // Retrofit rejects a base URL without a trailing slash, so one is added when missing. An
        // api url ending in /v2 becomes /v2/, and relative endpoint paths then resolve under v2
        // instead of replacing that last segment.
        final HttpUrl baseUrl = HttpUrl.get(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/");

        // The token is read for each request, and sent only to the API host.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(config.getApiTimeoutInSeconds(), TimeUnit.SECONDS)
                .readTimeout(config.getApiTimeoutInSeconds(), TimeUnit.SECONDS)
                .writeTimeout(config.getApiTimeoutInSeconds(), TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        HttpUrl url = request.url();
                        // Only host and port are compared, so a full URL given to
                        // downloadFirmwareImage that points at another server goes out without an
                        // Authorization header. Example: with the API on port 443, a file host on
                        // port 443 differs by host and gets no token.
                        if (url.host().equals(baseUrl.host()) && url.port() == baseUrl.port()) {
                            // header() replaces any Authorization header already on the request
                            // instead of adding a second one. token() is read here, when the
                            // request is sent, not when the call was created.
                            request = request.newBuilder()
                                    .header("Authorization", "Bearer " + token())
                                    .build();
                        }
                        // Requests to any other host pass through unchanged.
                        return chain.proceed(request);
                    }
                })
                .build();

        // Built with no custom adapters, so the request and reply models are mapped by Moshi's
        // default rules for their fields.
        moshi = new Moshi.Builder().build();

        // Replies are handled on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The Retrofit call methods run their network work on OkHttp's threads. The executor posts
        // each result to mainHandler, so every handler's onResponse and onFailure runs on the main
        // thread, and callbacks may touch UI directly.
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(PRApiService.class);

        // Starts the first nonce request at once so a value may be ready by the first
        // getCurrentNonce call. The token sent is whatever the listener returns at construction
        // time, which may not be a signed-in token yet.
        fetchNonce();
    }

    /**
     * Asks the listener each time rather than caching. PRCallback.canRetry relies on this to
     * notice a token that changed while a call was out.
     */
    private String token() {
        return listener.getCalvaNorAuthToken();
    }

    /**
     * Reads names and values in pairs: body("a", 1, "b", 2) gives {a=1, b=2}. With an odd count
     * the last name has no value and is dropped, so body("a", 1, "b") gives {a=1}. A name that is
     * not a String throws ClassCastException, and a repeated name keeps its first position but
     * takes the later value.
     */
    private static Map<String, Object> body(Object... namesAndValues) {
        // LinkedHashMap keeps the JSON fields in argument order, and null values are allowed.
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            body.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return body;
    }

    /**
     * Null-safe lookup: a null currency becomes a null currency field instead of throwing.
     */
    private static String code(PRCurrency currency) {
        return currency != null ? currency.code() : null;
    }

    /**
     * Flattens a device into the fields the authorization endpoints take, in a fixed order.
     * authKey comes from the device here, and requestDeviceAuthorization overwrites it in place
     * when the caller passes another key. device must not be null.
     */
    private static Map<String, Object> deviceBody(PRDevice device) {
        return body("deviceId", device.getDeviceId(),
                "authKey", device.getAuthKey(),
                "name", device.getName(),
                "isUpper", device.getIsUpper(),
                "bleFWVersion", device.getBleFWVersion(),
                "keypadType", device.getBleKeypadType(),
                "offerId", device.getOfferId(),
                "offerComment", offerComment(device),
                "itemSelectionId", device.getItemSelectionId(),
                "biometricsVerified", device.isBiometricsVerified());
    }

    /** The comment the user gave for the selected offer, or null. */
    private static String offerComment(PRDevice device) {
        // Null when the device has no info yet or when getOfferById finds no offer for the id, so
        // the body then carries a null offerComment.
        PROffer offer = device.getDeviceInfo() != null ? device.getDeviceInfo().getOfferById(device.getOfferId()) : null;
        return offer != null ? offer.getUserComment() : null;
    }

    /**
     * Turns a non-2xx reply into a PRBaseResponse. The server's JSON error body is used when it
     * parses. When the body is missing, is not valid JSON, or parses to null, the HTTP status code
     * and reason phrase are used instead. Example: a 502 with an HTML page makes Moshi throw,
     * error stays null, and the result is PRBaseResponse(502, reason phrase).
     */
    private PRBaseResponse parseError(Response<?> response) {
        PRBaseResponse error = null;
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                // errorBody.string() reads the whole body and closes it, so the body cannot be
                // read a second time after this.
                error = moshi.adapter(PRBaseResponse.class).fromJson(errorBody.string());
            } catch (IOException | RuntimeException e) {
                error = null;
            }
        }
        return error != null ? error : new PRBaseResponse(response.code(), response.message());
    }

    /**
     * Handles one reply: a 2xx body goes to handleResponse, anything else becomes a
     * PRBaseResponse for the error callback. A bad-token reply is sent again through retry when
     * the app holds another token by now (it was refreshed while the call was out).
     */
    public abstract class PRCallback<T> implements Callback<T> {

        /**
         * Receives every error this handler reports, including lastError from the default retry.
         */
        private final PRApiResultCallback errorCb;
        /**
         * The token at the moment the handler was built, which is just before enqueue. canRetry
         * compares it with the token current when the reply comes back.
         */
        private final String sentToken;
        /**
         * Assigned in onResponse before retry is chosen, so the default retry has an error to
         * report. It stays null until a non-2xx reply arrives.
         */
        private PRBaseResponse lastError;

        /**
         * Calls token() during construction, so the listener must be able to answer before any
         * call is made.
         */
        public PRCallback(PRApiResultCallback errorCb) {
            this.errorCb = errorCb;
            this.sentToken = token();
        }

        /**
         * Called only for a 2xx reply. The body can still be null, for example on a 204 with no
         * content.
         */
        public abstract void handleResponse(Response<T> response);

        /**
         * Sends the call again. A handler that keeps no request reports the error instead.
         */
        public void retry() {
            // Fallback for handlers that hold no request to resend: a bad-token reply then ends
            // exactly like any other error.
            errorCb.onError(lastError);
        }

        boolean canRetry() {
            // True only when the current token differs from the one this handler saw.
            // TextUtils.equals treats two nulls as equal, so null then null gives false, while
            // null then a real token gives true.
            return !TextUtils.equals(sentToken, token());
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // isSuccessful covers codes 200 to 299. OkHttp follows redirects before this point by
            // default, so any other code reaching here counts as an error.
            if (response.isSuccessful()) {
                handleResponse(response);
                return;
            }
            lastError = parseError(response);
            // A retry goes back through the public method, which builds a new handler that holds
            // the new token. Example: sent with token A, the app now holds B, and 101 comes back,
            // so the call is resent with B. If that call also returns 101 while B is still
            // current, canRetry is false and the error reaches errorCb, so the retries cannot loop
            // on one bad token.
            if (lastError.getStatusCode() == STATUS_BAD_TOKEN && canRetry()) {
                retry();
            } else {
                errorCb.onError(lastError);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Any transport exception lands here, including a timeout after the configured seconds
            // and a success body the converter could not parse. The status only says whether
            // Helper sees a connection now, not why the call failed, and t.getMessage() may be
            // null.
            int status = Helper.isInternetAvailable(context) ? STATUS_SERVER_UNREACHABLE : STATUS_NO_CONNECTION;
            errorCb.onError(new PRBaseResponse(status, t.getMessage()));
        }
    }

    /**
     * For sign-in calls: these carry no user token, so a 101 is the server's answer (wrong
     * credentials) and always goes to the error callback.
     */
    public abstract class PRPhoneLoginCallback<T> extends PRCallback<T> {

        public PRPhoneLoginCallback(PRApiResultCallback errorCb) {
            super(errorCb);
        }

        @Override
        boolean canRetry() {
            return false;
        }
    }

    /**
     * Handler for the calls that have no handler class of their own: it passes the body on, and
     * retry runs the given call again.
     */
    private class PassOnCallback<T> extends PRCallback<T> {

        /**
         * The same object the parent holds as errorCb, so one caller callback receives both the
         * body and any error.
         */
        private final PRApiResultCallback<T> callback;
        /**
         * Calls the originating public method again with its captured arguments, which sends a new
         * call with a new handler and a fresh sentToken.
         */
        private final Runnable call;

        PassOnCallback(PRApiResultCallback<T> callback, Runnable call) {
            super(callback);
            this.callback = callback;
            this.call = call;
        }

        @Override
        public void handleResponse(Response<T> response) {
            // A 2xx reply with no content passes null on to the callback.
            callback.onResponse(response.body());
        }

        @Override
        public void retry() {
            call.run();
        }
    }

    /**
     * Handles a raw firmware download: the whole body is read into a byte array for the callback,
     * and retry downloads the same url again through the public method.
     */
    private class FirmwareImageCallback extends PRCallback<ResponseBody> {

        private final String url;
        private final PRApiResultCallback<byte[]> callback;

        FirmwareImageCallback(String url, PRApiResultCallback<byte[]> callback) {
            super(callback);
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void handleResponse(Response<ResponseBody> response) {
            try {
                // bytes() loads the full image into memory. An I/O error while reading is routed
                // to onFailure, so it is reported with the same -101 or -103 status as a failed
                // connection.
                callback.onResponse(response.body().bytes());
            } catch (IOException e) {
                // The call argument is null because onFailure here uses only the throwable and the
                // connectivity check.
                onFailure(null, e);
            }
        }

        @Override
        public void retry() {
            downloadFirmwareImage(url, callback);
        }
    }

    /**
     * Ignores both results and errors. As NO_OP_CALLBACK it lets handlers built with it call their
     * callback without a null check.
     */
    private static class NoOpCallback implements PRApiResultCallback {

        @Override
        public void onResponse(Object response) {
        }

        @Override
        public void onError(PRBaseResponse error) {
        }
    }

    /**
     * Keeps the nonce the server hands out.
     */
    private class NonceReceiver implements PRApiResultCallback<PRNonce> {

        @Override
        public void onResponse(PRNonce response) {
            // A reply with no body leaves the previous nonce in place, and onError below ignores
            // failures too.
            if (response != null) {
                currentNonce = response.getNonce();
            }
        }

        @Override
        public void onError(PRBaseResponse error) {
        }
    }

    // Local state

    public PRPublicConfig getLastPublicConfig() {
        // Null until a public config has been stored in publicConfig.
        return publicConfig;
    }

    public boolean isConsumer() {
        // A user whose type is not yet known counts as a consumer. The check ignores case, so
        // "Consumer" matches while "operator" does not.
        return userType == null || "consumer".equalsIgnoreCase(userType);
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setSharedPrefLong(Context context, String key, long value) {
        // Writes into the same prsdk file as the install id, opened through the caller's context.
        // apply updates the in-memory value at once and writes to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    /**
     * The publishable key for the currency's card processor, from the public config.
     */
    public String getStripeKey(PRCurrency currency) {
        // Returns null before any public config is known. A null currency passes a null code to
        // the config's lookup.
        return publicConfig != null ? publicConfig.getStripeKey(code(currency)) : null;
    }

    /**
     * A random id made once per install.
     */
    public String getPRDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_DEVICE_ID, null);
        // The first call on an install finds no id, creates a random UUID and stores it. Later
        // calls return that same id until the app's data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply makes the new value visible to readers at once, so a call made right after
            // returns the same id even before the disk write finishes.
            prefs.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * Returns the nonce on hand, and fetches a fresh one for the next use.
     */
    public String getCurrentNonce() {
        // The value is read before the refresh starts, and the new nonce arrives later on the main
        // thread. Two calls made before that reply therefore return the same value, and any call
        // before the first reply returns null. Each call also enqueues a new nonce request.
        String nonce = currentNonce;
        fetchNonce();
        return nonce;
    }

    private void fetchNonce() {
        // Sends the current token and the install id. The reply goes to NonceReceiver, which keeps
        // a non-null nonce and ignores errors.
        service.fetchNonce(new TenytefasNonceRequest(token(), getPRDeviceId()))
                .enqueue(new NonceCallback(this, NO_OP_CALLBACK, new NonceReceiver()));
    }

    // Account and sign-in

    public void getPublicConfig(PRApiResultCallback<PRPublicConfig> callback) {
        service.getPublicConfig().enqueue(new PublicConfigCallback(this, callback, this, callback));
    }

    public void convertCodeToToken(String code, PRApiResultCallback<PRAppleToken> callback) {
        service.convertCodeToToken(body("code", code))
                .enqueue(new ConvertCodeToTokenCallback(this, callback, callback, code));
    }

    public void signup(PRAuthNObject authObject, boolean optIn, PRApiResultCallback<PRUser> callback) {
        // Takes the clock at call time as the timestamp. The handler is given that same timestamp,
        // so a resend carries the first value rather than a new one.
        signup(authObject, optIn, System.currentTimeMillis(), callback);
    }

    public void signup(PRAuthNObject authObject, boolean optIn, long timestamp, PRApiResultCallback<PRUser> callback) {
        service.signup(body("credentials", authObject, "optIn", optIn, "timestamp", timestamp))
                .enqueue(new SignupCallback(this, callback, callback, authObject, optIn, timestamp));
    }

    public void login(PRAuthNObject authObject, long timestamp, PRApiResultCallback<PRUser> callback) {
        service.login(body("credentials", authObject, "timestamp", timestamp))
                .enqueue(new LoginCallback(this, callback, callback, authObject, timestamp));
    }

    public void refreshToken(long id, PRApiResultCallback<PRUser> callback) {
        service.refreshToken(body("id", id))
                .enqueue(new RefreshTokenCallback(this, callback, callback, id));
    }

    public void phoneSignup(String phone, boolean optInPromotions, PRApiResultCallback<PRPhoneUser> callback) {
        service.phoneSignup(body("phone", phone, "optInPromotions", optInPromotions))
                .enqueue(new PhoneSignupCallback(this, callback, callback, phone, optInPromotions));
    }

    public void phoneLogin(String phone, PRApiResultCallback<PRPhoneUser> callback) {
        service.phoneLogin(body("phone", phone))
                .enqueue(new PhoneLoginUserCallback(this, callback, callback, phone));
    }

    public void isPhoneVerified(String phone, String verificationId, PRApiResultCallback<PRPhoneUser> callback) {
        service.isPhoneVerified(body("phone", phone, "verificationId", verificationId))
                .enqueue(new PhoneVerifiedCallback(this, callback, callback, phone, verificationId));
    }

    public void doTwoFactorAuth(String phone, String code, PRApiResultCallback<PRUser> callback) {
        service.doTwoFactorAuth(body("phone", phone, "code", code))
                .enqueue(new TwoFactorAuthCallback(this, callback, callback, phone, code));
    }

    public void requestResetPassword(String email, PRApiResultCallback<PRId> callback) {
        service.requestResetPassword(body("email", email))
                .enqueue(new ResetPasswordCallback(this, callback, callback, email));
    }

    public void changePassword(String email, String oldPassword, String newPassword, PRApiResultCallback<PRUser> callback) {
        service.changePassword(body("email", email, "oldPassword", oldPassword, "newPassword", newPassword))
                .enqueue(new ChangePasswordCallback(this, callback, callback, email, oldPassword, newPassword));
    }

    public void getUser(PRApiResultCallback<PRUser> callback) {
        service.getUser().enqueue(new UserCallback(this, callback, callback));
    }

    public void updateUser(PRUser user, PRApiResultCallback<PRUser> callback) {
        service.updateUser(user).enqueue(new UpdateUserCallback(this, callback, callback, user));
    }

    public void activateUser(PRApiResultCallback<PRBaseResponse> callback) {
        // body() with no arguments sends an empty JSON object.
        service.activateUser(body()).enqueue(new ActivateUserCallback(this, callback, callback));
    }

    public void deactivateUser(String reason, PRApiResultCallback<PRBaseResponse> callback) {
        service.deactivateUser(body("reason", reason))
                .enqueue(new DeactivateUserCallback(this, callback, callback, reason));
    }

    public void registerPushId(String pushId, PRApiResultCallback<PRBaseResponse> callback) {
        service.registerPushId(body("pushId", pushId))
                .enqueue(new RegisterPushIdCallback(this, callback, callback, pushId));
    }

    public void setupHVCForUser(String code, PRApiResultCallback<PRUser> callback) {
        service.setupHVCForUser(body("code", code))
                .enqueue(new SetupHvcCallback(this, callback, callback, code));
    }

    public void getArcSetupUrl(PRApiResultCallback<PRARCGetSetupUrl> callback) {
        service.getArcSetupUrl().enqueue(new ArcSetupUrlCallback(this, callback, callback));
    }

    public void checkArcSetup(String setupId, PRApiResultCallback<PRUser> callback) {
        service.checkArcSetup(body("setupId", setupId))
                .enqueue(new CheckArcSetupCallback(this, callback, callback, setupId));
    }

    // Wallet and funding

    public void addBankAccount(String accountNumber, String bankCode, PRCurrency currency, PRApiResultCallback<PRUser> callback) {
        // A null currency is sent as a null currency field, not rejected here.
        service.addBankAccount(body("accountNumber", accountNumber, "bankCode", bankCode, "currency", code(currency)))
                .enqueue(new AddBankAccountCallback(this, callback, callback, accountNumber, bankCode, currency));
    }

    public void addCalvaNorCard(PRCardInfo cardInfo, PRCurrency currency, PRApiResultCallback<PRUser> callback) {
        service.addCard(body("card", cardInfo, "currency", code(currency)))
                .enqueue(new AddCardCallback(this, callback, callback, cardInfo, currency));
    }

    public void updateCard(PRCardInfo cardInfo, PRCurrency currency, PRApiResultCallback<PRUser> callback) {
        service.updateCard(body("card", cardInfo, "currency", code(currency)))
                .enqueue(new UpdateCardCallback(this, callback, callback, cardInfo, currency));
    }

    public void deleteFundingSource(PRCard card, PRCurrency currency, PRApiResultCallback<PRBaseResponse> callback) {
        service.deleteFundingSource(body("card", card, "currency", code(currency)))
                .enqueue(new DeleteFundingSourceCallback(this, callback, callback, card, currency));
    }

    public void updateAutoReloadSettings(PRAutoReloadConfig config, PRCurrency currency, PRApiResultCallback<PRUser> callback) {
        service.updateAutoReloadSettings(body("config", config, "currency", code(currency)))
                .enqueue(new UpdateAutoReloadSettingsCallback(this, callback, callback, config, currency));
    }

    public void fundWithStoredFundindSource(int amount, PRCurrency currency, String sourceId, String cvv, String zip, PRApiResultCallback<PRUser> callback) {
        service.fundWithStoredSource(body("amount", amount, "currency", code(currency), "sourceId", sourceId, "cvv", cvv, "zip", zip))
                .enqueue(new FundWithStoredSourceCallback(this, callback, callback, amount, currency, sourceId, cvv, zip));
    }

    public void fundWithToken(int amount, PRCurrency currency, String token, String description, PRApiResultCallback<PRUser> callback) {
        service.fundWithToken(body("amount", amount, "currency", code(currency), "token", token, "description", description))
                .enqueue(new FundWithTokenCallback(this, callback, callback, amount, currency, token, description));
    }

    public void getLightBoxUrlForMasterPass(final int amount, final PRCurrency currency, final String accessToken, final String callbackUrl, final PRApiResultCallback<PRLightBoxResponse> callback) {
        // The token is copied into the request object here, at call time. The resend calls this
        // method again and builds a new request object, so it carries whatever token is current
        // then.
        service.getLightBoxUrlForMasterPass(new MasterPassLightBoxRequest(token(), amount, currency, accessToken, callbackUrl))
                .enqueue(new PassOnCallback<>(callback, new Runnable() {
                    @Override
                    public void run() {
                        getLightBoxUrlForMasterPass(amount, currency, accessToken, callbackUrl, callback);
                    }
                }));
    }

    public void claimCodeOffer(String code, PRApiResultCallback<PRUser> callback) {
        service.claimCodeOffer(body("code", code))
                .enqueue(new ClaimCodeOfferCallback(this, callback, callback, code));
    }

    public void redeemUPCCodeOffer(String upcCode, String transactionId, PRApiResultCallback<PRUser> callback) {
        service.redeemUPCCodeOffer(body("upcCode", upcCode, "transactionId", transactionId))
                .enqueue(new RedeemUpcCodeOfferCallback(this, callback, callback, upcCode, transactionId));
    }

    public void fetchUserTransactions(String walletId, PRApiResultCallback<PRTransactionList> callback) {
        service.fetchUserTransactions(walletId)
                .enqueue(new UserTransactionsCallback(this, callback, callback, walletId));
    }

    // Messages and tracking

    public void fetchUserMessages(int offset, PRApiResultCallback<PRMessageList> callback) {
        service.fetchUserMessages(offset).enqueue(new UserMessagesCallback(this, callback, callback, offset));
    }

    public void fetchUserAlertMessages(int offset, PRApiResultCallback<PRAlertMessageList> callback) {
        service.fetchUserAlertMessages(offset).enqueue(new UserAlertMessagesCallback(this, callback, callback, offset));
    }

    public void updateMessageStatus(String messageId, PRMessageStatus status, PRApiResultCallback<PRBaseResponse> callback) {
        // Sends the enum constant's name, so renaming a PRMessageStatus constant changes the value
        // the server receives. A null status is sent as null.
        service.updateMessageStatus(messageId, body("status", status != null ? status.name() : null))
                .enqueue(new UpdateMessageStatusCallback(this, callback, callback, messageId, status));
    }

    public void trackEvents(List<PREventTrackingData> events, PRApiResultCallback<PRBaseResponse> callback) {
        // Callers may pass no callback here. NO_OP_CALLBACK stands in so the handler never calls a
        // null listener, and results and errors are then dropped.
        PRApiResultCallback cb = callback != null ? callback : NO_OP_CALLBACK;
        service.trackEvents(body("events", events)).enqueue(new TrackEventsCallback(this, cb, cb, events));
    }

    public void trackError(String source, String message, String version, Map params, PRApiResultCallback<PRBaseResponse> callback) {
        PRApiResultCallback cb = callback != null ? callback : NO_OP_CALLBACK;
        service.trackError(body("source", source, "message", message, "version", version, "params", params))
                .enqueue(new TrackErrorCallback(this, cb, cb, source, message, version, params));
    }

    public void getLocalContentList(Location location, PRApiResultCallback<PRLocalContentList> callback) {
        // Without a location both coordinates are null, so the endpoint gets no position rather
        // than 0,0.
        service.getLocalContentList(location != null ? location.getLatitude() : null, location != null ? location.getLongitude() : null)
                .enqueue(new LocalContentListCallback(this, callback, callback, location));
    }

    public void verifyIntegrityNonce(String nonce, PRApiResultCallback<PRNonce> callback) {
        // Unlike fetchNonce, the request carries the given nonce instead of the install id,
        // together with the current token.
        service.verifyIntegrityNonce(new TenytefasNonceRequest(token(), nonce))
                .enqueue(new VerifyIntegrityNonceCallback(this, callback, callback, nonce));
    }

    // Machines

    public void fetchDeviceInfo(long deviceId, PRApiResultCallback<PRDeviceInfo> callback) {
        service.fetchDeviceInfo(deviceId).enqueue(new DeviceInfoCallback(this, callback, callback, deviceId));
    }

    public void fetchDevices(List<String> deviceIds, PRApiResultCallback<PRBatchDevicesInfo> callback) {
        service.fetchDevices(body("deviceIds", deviceIds))
                .enqueue(new DevicesCallback(this, callback, callback, deviceIds));
    }

    public void requestBatchDeviceWithAuthorization(List<PRDevice> devices, boolean forNotifications, PRApiResultCallback<PRBatchDeviceAndAuth> callback) {
        // Builds one body per device, in list order, and an empty list sends an empty devices
        // array. devices must not be null, and every entry must be non-null for deviceBody.
        List<Map<String, Object>> deviceBodies = new ArrayList<>();
        for (PRDevice device : devices) {
            deviceBodies.add(deviceBody(device));
        }
        service.requestBatchDeviceWithAuthorization(body("devices", deviceBodies, "forNotifications", forNotifications))
                .enqueue(new BatchDeviceWithAuthorizationCallback(this, callback, callback, devices, forNotifications));
    }

    public void requestDeviceAuthorization(PRDevice device, PRApiResultCallback<PRDeviceAuth> callback) {
        // Uses the key the device already holds. Use the three-argument form to ask with a
        // different key.
        requestDeviceAuthorization(device, device.getAuthKey(), callback);
    }

    public void requestDeviceAuthorization(PRDevice device, long authKey, PRApiResultCallback<PRDeviceAuth> callback) {
        Map<String, Object> body = deviceBody(device);
        // Overwrites the authKey from deviceBody and keeps its position. Example: a device holding
        // key 5, called with authKey 9, sends authKey 9, and the handler is also given 9.
        body.put("authKey", authKey);
        service.requestDeviceAuthorization(device.getDeviceId(), body)
                .enqueue(new DeviceAuthorizationCallback(this, callback, callback, device, authKey));
    }

    public void requestDeviceWithAuthorization(PRDevice device, PRApiResultCallback<PRDeviceAndAuth> callback) {
        Map<String, Object> body = deviceBody(device);
        body.put("authKey", device.getAuthKey());
        service.requestDeviceWithAuthorization(device.getDeviceId(), body)
                .enqueue(new DeviceWithAuthorizationCallback(this, callback, callback, device));
    }

    public void fetchMaintenanceAuth(PRDevice device, long authKey, PRApiResultCallback<PRDeviceAuth> callback) {
        // Sends only authKey and isUpper instead of the full device body, with the device id in
        // the path. The handler is given the same authKey, which its retry passes back to this
        // method.
        service.fetchMaintenanceAuth(device.getDeviceId(), body("authKey", authKey, "isUpper", device.getIsUpper()))
                .enqueue(new MaintenanceAuthCallback(this, callback, callback, device, authKey));
    }

    public void fetchFWManageMsg(PRDevice device, long authKey, PRApiResultCallback<PRFWManageMsg> callback) {
        service.fetchFWManageMsg(device.getDeviceId(), body("authKey", authKey, "bleFWVersion", device.getBleFWVersion()))
                .enqueue(new FwManageMsgCallback(this, callback, callback, device, authKey));
    }

    public void fetchWiFiManageMsg(PRDevice device, String ssid, String password, PRApiResultCallback<PRFWManageMsg> callback) {
        // Uses the device's stored authKey, unlike fetchFWManageMsg and fetchPricingConfigMsg,
        // which take the key from the caller. The ssid and password are sent as plain body fields.
        service.fetchWiFiManageMsg(device.getDeviceId(), body("authKey", device.getAuthKey(), "ssid", ssid, "password", password))
                .enqueue(new WiFiManageMsgCallback(this, callback, callback, device, ssid, password));
    }

    public void fetchPricingConfigMsg(PRDevice device, long authKey, boolean isUpper, PRApiResultCallback<PRFWManageMsg> callback) {
        service.fetchPricingConfigMsg(device.getDeviceId(), body("authKey", authKey, "isUpper", isUpper))
                .enqueue(new PricingConfigMsgCallback(this, callback, callback, device, authKey, isUpper));
    }

    public void getFirmwareChecksum(PRDevice device, boolean checkInstall, boolean force, PRApiResultCallback<PRFirmwareChecksumResponse> callback) {
        service.getFirmwareChecksum(device.getDeviceId(), checkInstall, force)
                .enqueue(new FirmwareChecksumCallback(this, callback, callback, device, checkInstall, force));
    }

    public void downloadFirmwareImage(String url, PRApiResultCallback<byte[]> callback) {
        // url is passed to the service as given. When it points off the API host, the interceptor
        // adds no token.
        service.downloadFirmwareImage(url).enqueue(new FirmwareImageCallback(url, callback));
    }

    public void updateFirmwareProgress(final PRDevice device, final int current, final int total, final int version) {
        // Fire-and-forget: NO_OP_CALLBACK drops both the reply and any error. On a token change
        // the Runnable resends the same values, so progress 40 of 200 for a given version is
        // reported again as 40 of 200.
        service.updateFirmwareProgress(device.getDeviceId(), body("current", current, "total", total, "version", version))
                .enqueue(new PassOnCallback<PRBaseResponse>(NO_OP_CALLBACK, new Runnable() {
                    @Override
                    public void run() {
                        updateFirmwareProgress(device, current, total, version);
                    }
                }));
    }

    public void uploadTransactions(PRDevice device, String[] messages, Location location, PRApiResultCallback<PRTransactionUploadResponse> callback) {
        // Arrays.asList needs a non-null array. A null location sends null latitude and longitude.
        service.uploadTransactions(device.getDeviceId(), body("messages", Arrays.asList(messages),
                "latitude", location != null ? location.getLatitude() : null,
                "longitude", location != null ? location.getLongitude() : null))
                .enqueue(new UploadTransactionsCallback(this, callback, callback, device, messages, location));
    }

    public void uploadDebugData(PRDevice device, String[] messages, PRApiResultCallback<PRDebugDataResponse> callback) {
        // Sends the same request as fetchDebugData, and both post to the uploadDebugData endpoint.
        fetchDebugData(device, messages, callback);
    }

    public void fetchDebugData(PRDevice device, String[] messages, PRApiResultCallback<PRDebugDataResponse> callback) {
        service.uploadDebugData(device.getDeviceId(), body("messages", Arrays.asList(messages)))
                .enqueue(new UploadDebugDataCallback(this, callback, callback, device, messages));
    }

    public void updateDeviceTimer(PRDevice device, long cycleTime, PRApiResultCallback<PRBaseResponse> callback) {
        // updateDeviceTimer and updateDeviceUpperTimer use the same endpoint. The upper flag,
        // false here and true there, picks which timer is set.
        service.updateDeviceTimer(device.getDeviceId(), body("cycleTime", cycleTime, "upper", false))
                .enqueue(new UpdateDeviceTimerCallback(this, callback, callback, device, cycleTime));
    }

    public void updateDeviceUpperTimer(final PRDevice device, final long cycleTime, final PRApiResultCallback<PRBaseResponse> callback) {
        // Unlike updateDeviceTimer, this uses PassOnCallback, whose retry reruns this method with
        // the same device, cycleTime and callback.
        service.updateDeviceTimer(device.getDeviceId(), body("cycleTime", cycleTime, "upper", true))
                .enqueue(new PassOnCallback<>(callback, new Runnable() {
                    @Override
                    public void run() {
                        updateDeviceUpperTimer(device, cycleTime, callback);
                    }
                }));
    }

    public void startCollectionService(long deviceId, String bagId, PRApiResultCallback<PRId> callback) {
        service.startCollectionService(deviceId, body("bagId", bagId))
                .enqueue(new CollectionServiceStartCallback(this, callback, callback, deviceId, bagId));
    }

    public void endCollectionService(String serviceId, long progressCount, boolean firmwareUpdated, PRApiResultCallback<PRCollection> callback) {
        service.endCollectionService(serviceId, body("progressCount", progressCount, "firmwareUpdated", firmwareUpdated))
                .enqueue(new EndCollectionCallback(this, callback, callback, serviceId, progressCount, firmwareUpdated));
    }

    public void fetchCollectionList(long deviceId, int page, PRApiResultCallback<PRCollectionList> callback) {
        service.fetchCollectionList(deviceId, page)
                .enqueue(new CollectionListCallback(this, callback, callback, deviceId, page));
    }

    public void uploadImage(long deviceId, String pin, String image, PRApiResultCallback<PRDeviceInfo> callback) {
        service.uploadImage(deviceId, body("pin", pin, "image", image))
                .enqueue(new UploadImageCallback(this, callback, callback, deviceId, pin, image));
    }

    public void associateScanToPayId(long deviceId, String pin, String spid, PRApiResultCallback<PRSimpleMessageResponse> callback) {
        service.associateScanToPayId(deviceId, body("pin", pin, "spid", spid))
                .enqueue(new AssociateScanToPayIdCallback(this, callback, callback, deviceId, pin, spid));
    }

    // Operators

    public void fetchOperator(String operatorId, PRApiResultCallback<PROperator> callback) {
        // The id is handed to OperatorCallback as operatorCode, and that handler's retry calls
        // this method with it again.
        service.fetchOperator(operatorId).enqueue(new OperatorCallback(this, callback, callback, operatorId));
    }

    public void lookupDevice(long deviceId, String pin, String machineId, String operatorId, PRApiResultCallback<PRDeviceInfo> callback) {
        service.lookupDevice(body("deviceId", deviceId, "pin", pin, "machineId", machineId, "operatorId", operatorId))
                .enqueue(new DeviceLookupCallback(this, callback, callback, deviceId, pin, machineId, operatorId));
    }

    public void registerDevice(PRDeviceInfo info, String pin, PRApiResultCallback<PRDeviceInfo> callback) {
        service.registerDevice(body("device", info, "pin", pin))
                .enqueue(new RegisterDeviceCallback(this, callback, callback, info, pin));
    }

    public void updateDevice(PRDeviceInfo info, PRApiResultCallback<PRDeviceInfo> callback) {
        service.updateDevice(info).enqueue(new UpdateDeviceCallback(this, callback, callback, info));
    }

    public void fetchPricingProfiles(String operatorId, PRApiResultCallback<PRProfileList> callback) {
        service.fetchPricingProfiles(operatorId)
                .enqueue(new PricingProfilesCallback(this, callback, callback, operatorId));
    }

    public void fetchOperatorStats(String operatorId, String duration, PRApiResultCallback<PROperatorStats> callback) {
        service.fetchOperatorStats(operatorId, duration)
                .enqueue(new OperatorStatsCallback(this, callback, callback, operatorId, duration));
    }

    public void fetchOperatorStatsDetails(String operatorId, String duration, String chartId, PRApiResultCallback<PROperatorStatsDetails> callback) {
        service.fetchOperatorStatsDetails(operatorId, duration, chartId)
                .enqueue(new OperatorStatsDetailsCallback(this, callback, callback, operatorId, duration, chartId));
    }

    public void fetchOperatorStatsSummary(String operatorId, PRApiResultCallback<PROperatorStatsDetails> callback) {
        service.fetchOperatorStatsSummary(operatorId)
                .enqueue(new OperatorStatsSummaryCallback(this, callback, callback, operatorId));
    }

    public void getTempAuthforOperator(String operatorId, PRApiResultCallback<PRTempAuthorizeInfo> callback) {
        // Sends an empty JSON object as the body, so only the operator id in the path carries
        // data.
        service.getTempAuthforOperator(operatorId, body())
                .enqueue(new TempAuthForOperatorCallback(this, callback, callback, operatorId));
    }

    public void createRefundCode(int amount, String operatorId, PRCurrency currency, PRApiResultCallback<PRRefundCode> callback) {
        // amount is sent exactly as given beside the currency code, with no conversion here.
        service.createRefundCode(body("amount", amount, "operatorId", operatorId, "currency", code(currency)))
                .enqueue(new RefundCodeCallback(this, callback, callback, amount, operatorId, currency));
    }

    public void fetchUserPreferences(String userId, PRApiResultCallback<PRUserPreferences> callback) {
        service.fetchUserPreferences(userId)
                .enqueue(new UserPreferencesCallback(this, callback, callback, userId));
    }

    public void updateUserPreferences(String userId, PRPreferences preferences, PRApiResultCallback<PRUserPreferences> callback) {
        service.updateUserPreferences(userId, preferences)
                .enqueue(new UpdateUserPreferencesCallback(this, callback, callback, userId, preferences));
    }

    // Scan to pay and web pages

    public void fetchVirtualDeviceInfo(String deviceId, String qrData, PRApiResultCallback<PRVirtualDeviceInfo> callback) {
        service.fetchVirtualDeviceInfo(deviceId, qrData)
                .enqueue(new VirtualDeviceInfoCallback(this, callback, callback, deviceId, qrData));
    }

    public void sendPaymentToVirtualDevice(String deviceId, String qrData, long amount, long tip, String offerId, boolean arcVerified, PRApiResultCallback<PRVirtualDeviceTransaction> callback) {
        // The device id goes in the path, and all payment fields go in the body. The same values
        // are passed to the handler.
        service.sendPaymentToVirtualDevice(deviceId, body("qrData", qrData, "amount", amount, "tip", tip, "offerId", offerId, "arcVerified", arcVerified))
                .enqueue(new VirtualDeviceTransactionCallback(this, callback, callback, deviceId, qrData, amount, tip, offerId, arcVerified));
    }

    public void getLaunchUrl(String launchType, String operatorId, PRLaunchUrlMetadata metadata, PRApiResultCallback<PRGetLaunchUrl> callback) {
        // metadata is written as a nested object inside the body by the Moshi converter.
        service.getLaunchUrl(body("launchType", launchType, "operatorId", operatorId, "metadata", metadata))
                .enqueue(new LaunchUrlCallback(this, callback, callback, launchType, operatorId, metadata));
    }
}
