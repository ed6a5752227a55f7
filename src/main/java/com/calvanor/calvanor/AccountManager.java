/*
 * Holds the app's single session state (login state, auth token, user, chosen operator role,
 * funding choices and an outage flag) and wraps the SDK's API manager calls for sign-in, sign-up,
 * cards, funding, offers and user updates. Most user-returning calls go through
 * GeneralPurposeUserResponseHandler, which stores the returned user and forwards it to the caller.
 * Sign-in paths go through AuthResponseHandler, which on success runs uponAuthSuccess to mark the
 * session logged in, persist credentials and notify listeners. A response with a negative status
 * code starts an outage check on a background thread. That check either opens an outage screen or,
 * once it passes, tells registered listeners the outage ended. init must run once with a context
 * before listeners are added or storage-backed methods are used, and getInstance returns the one
 * shared instance.
 */
package com.calvanor.calvanor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.activity.OutageActivity;
import com.calvanor.calvanor.helpers.DeviceStorage;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAppleToken;
import com.calvanor.payrangesdk.models.PRAuthToken;
import com.calvanor.payrangesdk.models.PRAutoReloadConfig;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCard;
import com.calvanor.payrangesdk.models.PRCardFormModel;
import com.calvanor.payrangesdk.models.PRLocalContent;
import com.calvanor.payrangesdk.models.PROperator;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRRole;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.models.PRWallet;
import com.calvanor.payrangesdk.request.PRAuthNObject;
import com.calvanor.payrangesdk.request.PRCardInfo;
import com.stripe.android.CardUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AccountManager is a central point for managing user operations.
 * For example signup, login and logout.
 * It also keeps the following objects in memory
 * auth token
 * user object
 * and provides to the application
 */
public class AccountManager {
    /**
     * Log tag used when a provider sign-out throws during signOut.
     */
    private static final String TAG = AccountManager.class.getSimpleName();

    /**
     * This is how we track session credentials status
     */
    public enum AppLoginState {
        GUEST,                                  // The default un authenticated state
        WITH_CREDENTIALS_NOT_LOGGED_IN,         // We have persisted credentials, not yet authenticated
        LOGGED_IN                               // Login successful
    }

    /**
     * Starts as GUEST. init moves it to WITH_CREDENTIALS_NOT_LOGGED_IN when a saved token exists,
     * and uponAuthSuccess sets LOGGED_IN. signOut or setCredentialsToGuest return it to GUEST.
     */
    private AppLoginState loginState = AppLoginState.GUEST;

    /**
     * Which bar the bottom bar last showed.
     */
    public enum BottomBarShown {
        PREPAID_BAR,
        RELOAD_BAR
    }

    public static final int MIN_FUNDING_AMOUNT_FOR_NON_USD = 500;
    public static final int MIN_CONVENIENCE_FEE = 25;   // 25 CENT CONVENIENCE FEE
    /**
     * Fallback that init uses for fundingAmount when no amount was saved under
     * USER_CHOSE_RELOAD_AMOUNT.
     */
    private static final int MAX_FUNDING_AMOUNT = 2500;  // $25.00
    public static final int AMOUNT_UNTIL_WHICH_CONVENIENCE_FEE_CHARGED = 25;
    public static final String APPLE_AUTH_URL = "https://appleid.apple.com/auth/authorize";
    public static final String APPLE_REDIRECT_URL = "https://manage.example";
    private static final String ROLE_CONSUMER = "Consumer";
    private static final String ROLE_OWNER = "Owner";
    private static final String ROLE_MANAGER = "Manager";
    private static final String ROLE_DISTRIBUTOR = "Distributor";
    private static final String ROLE_BUSINESS_OPERATIONS = "BusinessOperations";
    private static final String ROLE_ATTENDANT = "Attendant";
    private static final String ROLE_ROUTE_DRIVER = "RouteDriver";
    private static final String ROLE_SUPERVISOR = "Supervisor";
    private static final String ROLE_DEVICE_MANAGER = "DeviceManager";
    /**
     * Shared-preference key holding the last push id that registerPushId sent successfully; while
     * it holds a value, no new registration is made.
     */
    public static final String PUSH_ID = "push_id";

    /**
     * Set by init and used for persisted credentials, preferences, storage and starting the outage
     * screen, so init must run before those paths.
     */
    private Context context;

    // Logged in, Guest, Calvanor login credentials.
    private PRAuthToken authToken;
    /**
     * Replaced by setUser, which successful user responses call; null in guest mode and after
     * signOut.
     */
    private PRUser user;
    /**
     * How the current session signed in; set only when uponAuthSuccess receives a non-null type,
     * and read by signOut to pick the provider sign-out.
     */
    private PRAuthNType authNType;

    /**
     * Kept so signOut can sign out of Google for GOOGLE sessions; signOut drops it afterwards, so
     * it is ignored until setGoogleSignInClient is called again.
     */
    private GoogleSignInClient googleSignInClient;

    private FavoritesManager favoritesManager;
    private DeviceStorage deviceStorage;
    /**
     * Wallet key that getMachineCurrency looks up among the user's wallets.
     */
    private String walletForSession;
    private String currentActivity;
    /**
     * The chosen operator and role are updated together by setChosenOperatorAndRole; hasRoleIn,
     * isConsumerMode and getCurrentRoleName read the role.
     */
    private String chosenOperatorId;
    private PRRole chosenRole;
    private PROperator operator;
    private PRPublicConfig publicConfig;
    /**
     * Read and written by the synchronized showOutageScreen and endOutage, so the background
     * status check and other callers do not both open the outage screen.
     */
    private boolean outageInProgress;
    private Location identifiedLocation;
    /**
     * Chosen reload amount. init loads it from preferences, and only recordUserChosenAmount writes
     * it back there.
     */
    private int fundingAmount;
    /**
     * Mirrors the user's unread count; changed by notifyUnreadMessagesChanged and
     * decrementUnreadMessagesCount, and reset to 0 on signOut.
     */
    private int unreadMessagesCount;
    private BottomBarShown bottomBarShown;
    // A PIN entered in one screen and used by the next (PIN reset, then add card).
    private String tempPin;
    // Auto-reload settings staged per currency until updateAutoReloadConfig sends them.
    private final Map<PRCurrency, PRAutoReloadConfig> tempAutoReloadConfigs = new HashMap<>();

    // Callback interfaces
    public interface AuthListener {
        /**
         * Called on successful calvanor user authentication, or when two-factor
         * authentication is still required for the user.
         *
         * @param user authenticated user.
         */
        void onUserAuthSuccess(PRUser user);

        /**
         * Called for any calvanor authentication error during
         * sign-in or sign-up.
         *
         * @param error, come with Http result code.
         */
        void onUserAuthError(PRBaseResponse error, String emailAddress);
    }

    /**
     * Listeners are called from notifyUserUpdated and notifyOutageClosed while the manager's lock
     * is held; onOutageClosed may arrive on the outage-check thread.
     */
    public interface UserUpdateListener {

        /**
         * Called when a system outage has ended
         */
        void onOutageClosed();
        /**
         * Called when the user object has changed; null after sign out.
         *
         * @param user
         */
        void onUserUpdated(PRUser user);


    }

    /**
     * Receives the result of continueWithCode, which exchanges an authorization code for a token.
     */
    public interface AppleTokenListener {
        void onTokenSuccess(PRAppleToken appleToken);

        void onTokenError(PRBaseResponse error);
    }

    /**
     * Created in init. Add, remove and notify all synchronize on the manager, so another thread
     * cannot change the list during a notify loop.
     */
    private ArrayList<UserUpdateListener> userUpdateListeners;

    /**
     * The JVM creates INSTANCE once, on the first getInstance call, and class initialization makes
     * that creation thread-safe.
     */
    private static class AccountManagerHolder {
        static final AccountManager INSTANCE = new AccountManager();
    }

    //region //<editor-fold desc="Getters">
    public PRAuthNType getAuthNType() {
        return authNType;
    }

    public String getChosenOperatorId() {
        return chosenOperatorId;
    }
    //endregion //</editor-fold>

    public PRRole getChosenRole() {
        return chosenRole;
    }

    public String getCurrentActivity() {
        return currentActivity;
    }

    public FavoritesManager getFavoritesManager() {
        return favoritesManager;
    }

    public int getFundingAmount() {
        return fundingAmount;
    }

    public Location getIdentifiedLocation() {
        return identifiedLocation;
    }

    /**
     * The currency of the session's wallet, which the bottom bar sets from the machine in focus;
     * null without a user or wallet.
     */
    public PRCurrency getMachineCurrency() {
        // Both the user and the session wallet key must be set. For example, with walletForSession
        // null the result is null even for a logged-in user.
        PRWallet wallet = user != null && walletForSession != null ? user.getWallet(walletForSession) : null;
        return wallet != null ? wallet.getCurrency() : null;
    }

    public PRAutoReloadConfig getTempAutoReloadConfig(PRCurrency currency) {
        // Null when no config was staged for that currency.
        return tempAutoReloadConfigs.get(currency);
    }

    public String getTempPin() {
        return tempPin;
    }

    public PROperator getOperator() {
        return operator;
    }

    //region //<editor-fold desc="Getters">
    public PRCurrency getOperatorCurrency() {
        // Requires fetchOperator to have succeeded first, since operator is only set there.
        return operator.getCurrencyType();
    }
    //endregion //</editor-fold>

    public PRPublicConfig getPublicConfig() {
        return publicConfig;
    }

    public void getPublicConfigJSON() {
        // The result arrives asynchronously. On error the cached config is cleared rather than
        // kept, so getPublicConfig returns null until a later load succeeds.
        CalvaNorSDK.INSTANCE.getApiManager().getPublicConfig(new PRApiResultCallback<PRPublicConfig>() {
            @Override
            public void onError(PRBaseResponse prBaseResponse) {
                publicConfig = null;
            }

            @Override
            public void onResponse(PRPublicConfig prPublicConfig) {
                publicConfig = prPublicConfig;
                // Waiting screens are told through a local broadcast sent with the Facebook SDK's
                // application context rather than the stored context.
                LocalBroadCastHelper.sendLocalBroadcastPublicConfigLoaded(FacebookSdk.getApplicationContext());
            }
        });
    }

    public String getReloadAmountString(PRCurrency prCurrency) {
        // Formats the stored fundingAmount, not a passed amount; a null currency falls back to
        // USD.
        return Utils.formatValueToDollars(getFundingAmount(), prCurrency == null ? PRCurrency.USD : prCurrency);
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    //region //<editor-fold desc="Getters">
    public PRUser getUser() {
        return user;
    }
    //endregion //</editor-fold>

    public String getWalletForSession() {
        return walletForSession;
    }

    public boolean hasAuthCredentials() {
        // True only with an in-memory token whose string is non-empty. It does not look at
        // loginState, so it is already true while autoLogin's refresh is still running.
        return authToken != null && !TextUtils.isEmpty(authToken.getTokenString());
    }

    public boolean hasBioMetricAuthCredentials() {
        // Reads the saved biometric token from storage on each call; the preference flag must also
        // be on.
        PRAuthToken authToken = AccountStorage.getSavedBioMetricAuthToken(context);
        return isBioMetricAuthEnabled() && authToken != null && !TextUtils.isEmpty(authToken.getTokenString());
    }

    private boolean hasPendingCredentials() {
        return loginState == AppLoginState.WITH_CREDENTIALS_NOT_LOGGED_IN;
    }

    public void init(Context context) {
        this.context = context;
        // Recreated on each init call, so listeners added before a repeated init are dropped.
        userUpdateListeners = new ArrayList<>();

        PRAuthToken authToken = AccountStorage.getSavedAuthToken(context);
        // Only the token's presence is checked here; autoLogin later rejects a saved token whose
        // string is empty.
        if (authToken != null) {
            // initialize with pending credentials state.
            // This is updated when the app try to auto-login, so we will know if we are in guest mode
            // or with token.
            loginState = AppLoginState.WITH_CREDENTIALS_NOT_LOGGED_IN;
        }

        if (context != null) {
            // Initialized with the application context rather than the passed one.
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
        favoritesManager = new FavoritesManager(context);
        // Opened once here. Nothing in this class reopens it after closeCalvanorDB, so the
        // favorite methods become no-ops from then on.
        openDeviceStorage();
        // The amount the user chose last, as the funding bar reads it.
        fundingAmount = Utils.getSharedPrefInt(context, Utils.USER_CHOSE_RELOAD_AMOUNT, MAX_FUNDING_AMOUNT);
    }

    public void setCurrentActivity(String currentActivity) {
        this.currentActivity = currentActivity;
    }

    public boolean isAttendant() {
        return hasRoleIn(ROLE_ATTENDANT);
    }

    public boolean isConsumerMode() {
        // True when there is no user, no chosen role, an empty role name, or the Consumer role;
        // any other role name, such as Manager, means operator mode.
        return getUser() == null
                || getChosenRole() == null
                || TextUtils.isEmpty(getChosenRole().getRole())
                || ROLE_CONSUMER.equals(getChosenRole().getRole());
    }

    public boolean isFavouriteDevice(long bluKey) {
        // The long key becomes its decimal string, so 1234 checks "1234", the same form
        // onFavoriteAdded stores; false when storage is closed.
        return deviceStorage != null && deviceStorage.getBluKeyFavorite(bluKey + "");
    }

    public boolean isGuestSession() {
        return AppLoginState.GUEST.equals(loginState);
    }

    public boolean isHeadlessUser() {
        // Requires a user. True for a PHONE sign-in whose user has no email.
        return PRAuthNType.PHONE.equals(authNType) && TextUtils.isEmpty(user.getEmail());
    }

    public boolean isLevel1UserForOperator() {
        // Level 1 means the chosen role is Owner, Manager, Distributor, BusinessOperations or
        // DeviceManager; Attendant, Supervisor and RouteDriver are excluded.
        return hasRoleIn(ROLE_OWNER, ROLE_MANAGER, ROLE_DISTRIBUTOR, ROLE_BUSINESS_OPERATIONS, ROLE_DEVICE_MANAGER);
    }

    public boolean isLevel2UserForOperator() {
        // Level 2 adds Supervisor and RouteDriver to the level 1 roles; Attendant is still
        // excluded.
        return hasRoleIn(ROLE_OWNER, ROLE_MANAGER, ROLE_DISTRIBUTOR, ROLE_BUSINESS_OPERATIONS,
                ROLE_SUPERVISOR, ROLE_ROUTE_DRIVER, ROLE_DEVICE_MANAGER);
    }

    public boolean isOperatorRole() {
        // Unlike hasRoleIn, this reads the role stored for the user's own operator id rather than
        // the chosen role, so switching the chosen role does not change it. Consumer or an
        // unlisted role gives false.
        boolean operatorRole = false;
        if (user != null && user.getOperatorId() != null && user.getRoles() != null) {
            PRRole role = user.getRoles().get(user.getOperatorId());
            if (role != null) {
                String roleName = role.getRole();
                if (ROLE_MANAGER.equals(roleName) || ROLE_OWNER.equals(roleName)
                        || ROLE_ROUTE_DRIVER.equals(roleName) || ROLE_SUPERVISOR.equals(roleName)
                        || ROLE_ATTENDANT.equals(roleName) || ROLE_DISTRIBUTOR.equals(roleName)
                        || ROLE_BUSINESS_OPERATIONS.equals(roleName)
                        || ROLE_DEVICE_MANAGER.equals(roleName)) {
                    operatorRole = true;
                }
            }
        }
        return operatorRole;
    }

    public boolean isOutageInProgress() {
        return outageInProgress;
    }

    public boolean isOwner() {
        return hasRoleIn(ROLE_OWNER);
    }

    public boolean isOwnerManager() {
        return hasRoleIn(ROLE_OWNER, ROLE_MANAGER);
    }

    public boolean isUserLoggedIn() {
        // Only LOGGED_IN counts; a session whose saved credentials await autoLogin is neither
        // logged in nor a guest.
        return loginState == AppLoginState.LOGGED_IN;
    }

    /**
     * Saves a new card, typed into the form, as the stored card for the currency under the PIN.
     */
    public void addCard(String pin, PRCurrency currency, PRCardFormModel card, PRApiResultCallback<PRUser> callback) {
        // Only derived card details go into the request: Stripe's CardUtils guesses the type from
        // the number, and just the last four digits are kept.
        PRCardInfo cardInfo = new PRCardInfo();
        cardInfo.setSource("credit_card");
        cardInfo.setProcessor("stripe");
        cardInfo.setCardType(CardUtils.getPossibleCardType(card.getCardNumber()));
        // Math.max guards short numbers: "4242424242424242" gives "4242", while "12" starts at
        // index 0 and gives "12".
        cardInfo.setLastFour(card.getCardNumber().substring(Math.max(0, card.getCardNumber().length() - 4)));
        cardInfo.setZip(card.getZip());
        cardInfo.setPin(pin);
        // The handler replaces the stored user with the returned one before calling back.
        CalvaNorSDK.INSTANCE.getApiManager().addCalvaNorCard(cardInfo, currency, new GeneralPurposeUserResponseHandler(callback));
    }

    public void addMasterPassCard(String pin, PRCurrency currency, PRCardInfo cardInfo, PRApiResultCallback<PRUser> callback) {
        // The PIN is written into the caller's cardInfo object before it is sent.
        cardInfo.setPin(pin);
        CalvaNorSDK.INSTANCE.getApiManager().addCalvaNorCard(cardInfo, currency, new GeneralPurposeUserResponseHandler(callback));
    }

    public synchronized void addUserUpdateListener(UserUpdateListener listener) {
        // Needs init first, since the list is created there. Adding the same listener twice makes
        // it notified twice.
        userUpdateListeners.add(listener);
    }

    public boolean autoLogin(AuthListener listener) {
        // Works only in the pending-credentials state set by init; in GUEST or LOGGED_IN this
        // returns false without sending a request.
        if (hasPendingCredentials()) {
            // The token is loaded into memory before the refresh, so hasAuthCredentials is already
            // true while the request runs.
            authToken = AccountStorage.getSavedAuthToken(context);
            PRAuthNType authNType = AccountStorage.getAuthNType(context);
            String emailAddress = AccountStorage.getUserEmailAddress(context);

            if (authToken != null && !TextUtils.isEmpty(authToken.getTokenString())) {
                // we have previously saved access_tokens, try to refresh them.
                CalvaNorSDK.INSTANCE.getApiManager().refreshToken(0, new AuthResponseHandler(authNType, listener, emailAddress, false));
                // True means a refresh was started. The result reaches the listener later, and a
                // 101 error sends this pending session back to GUEST.
                return true;
            }
        }
        return false;
    }

    public boolean biometricLogin(AuthListener listener) {
        // Unlike autoLogin, this ignores loginState, overwrites the in-memory token with the
        // biometric one, and always treats the session as an EMAIL sign-in.
        authToken = AccountStorage.getSavedBioMetricAuthToken(context);
        String emailAddress = AccountStorage.getUserEmailAddress(context);

        if (authToken != null && !TextUtils.isEmpty(authToken.getTokenString())) {
            // we have previously saved access_tokens, try to refresh them.
            CalvaNorSDK.INSTANCE.getApiManager().refreshToken(0, new AuthResponseHandler(PRAuthNType.EMAIL, listener, emailAddress, false));
            return true;
        }
        return false;
    }

    public void changePassword(String oldPassword,
                               String newPassword,
                               AuthListener listener) {
        if (hasAuthCredentials()) {
            // Needs a user whenever a token is held. Success goes through uponAuthSuccess as an
            // EMAIL sign-in. Without credentials nothing is sent and the listener is never called.
            CalvaNorSDK.INSTANCE.getApiManager().changePassword(user.getEmail(), oldPassword, newPassword, new AuthResponseHandler(PRAuthNType.EMAIL, listener, user.getEmail(), false));
        }
    }

    public void checkUserSuspension(Activity activity) {
        // Runs the same reload check with no result callback, so only the dialog codes have a
        // visible effect.
        checkUserSuspension(activity, null);
    }

    public void clearBioMetricTokens(boolean leaveEmptyEntry) {
        // leaveEmptyEntry is passed to AccountStorage unchanged; AuthResponseHandler passes false.
        AccountStorage.clearBioMetricToken(context, leaveEmptyEntry);
    }

    public void closeCalvanorDB() {
        if (deviceStorage != null) {
            // Nulling the field after closing makes the favorite methods skip storage and
            // isFavouriteDevice return false.
            deviceStorage.close();
            deviceStorage = null;
        }
    }

    public void continueWithCode(String code, final AppleTokenListener appleTokenListener) {
        // Does not change the session; the token is only handed to the listener.
        CalvaNorSDK.INSTANCE.getApiManager().convertCodeToToken(code, new PRApiResultCallback<PRAppleToken>() {
            @Override
            public void onError(PRBaseResponse prBaseResponse) {
                appleTokenListener.onTokenError(prBaseResponse);
            }

            @Override
            public void onResponse(PRAppleToken prAppleToken) {
                appleTokenListener.onTokenSuccess(prAppleToken);
            }
        });
    }

    public void decrementUnreadMessagesCount() {
        // Has no lower bound, and a later setUser whose count differs overwrites it. For example,
        // 2 decremented to 1, then a user reporting 1, sends no broadcast.
        unreadMessagesCount--;
    }

    public void doTwoFAAuth(PRAuthNObject authObject,
                            String phoneNumber,
                            String code,
                            AuthListener listener) {
        // The auth type and email come from the original sign-in object, so a successful code is
        // recorded as that sign-in type.
        CalvaNorSDK.INSTANCE.getApiManager().doTwoFactorAuth(phoneNumber, code, new AuthResponseHandler(authObject.getAuthType(), listener, authObject.getEmail(), false));
    }

    public void fetchOperator(String operatorId, final PRApiResultCallback<PROperator> callback) {
        CalvaNorSDK.INSTANCE.getApiManager().fetchOperator(operatorId, new PRApiResultCallback<PROperator>() {
            @Override
            public void onError(PRBaseResponse prBaseResponse) {
                callback.onError(prBaseResponse);
            }

            @Override
            public void onResponse(PROperator PROperator) {
                // The operator is cached on the singleton before the caller runs, so getOperator
                // and getOperatorCurrency already see it inside the callback.
                AccountManager.getInstance().setOperator(PROperator);
                callback.onResponse(PROperator);
            }
        });
    }

    /**
     * A token (Google Pay, or a card from the MasterPass lightbox) is charged as it is, with the
     * source as its description. Without one, the stored card is charged under the PIN: the
     * MasterPass card for the "masterpass" gateway, else the credit card.
     */
    public void fundAccount(PRCurrency currency, int amount, String pin, String source, String token,
                            String gateway, String accessToken, String zip, PRApiResultCallback<PRUser> callback) {
        // Example: with a null token, gateway null and source "credit_card", "credit_card" is sent
        // as the stored-source name. In this branch a non-null gateway always wins over source.
        if (token != null) {
            CalvaNorSDK.INSTANCE.getApiManager().fundWithToken(amount, currency, token, source, new GeneralPurposeUserResponseHandler(callback));
        } else {
            CalvaNorSDK.INSTANCE.getApiManager().fundWithStoredFundindSource(amount, currency,
                    gateway != null ? gateway : source, pin, zip, new GeneralPurposeUserResponseHandler(callback));
        }
    }

    public void fetchOutageStatus() {
        // Each call starts a new thread, so checks can overlap. They only serialize at
        // showOutageScreen and endOutage, which are synchronized.
        try {

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The status path is appended to the SDK's API base URL; dev builds add an
                        // env query parameter.
                        String url = CalvaNorSDK.INSTANCE.getApiUrl() + "/default/StatusCheck";
                        if (Utils.isDevEnvironment()) {
                            url += "?env=dev";
                        }
                        URL statusrl = new URL(url);
                        //Create a connection
                        HttpURLConnection urlConnection = (HttpURLConnection) statusrl.openConnection();
                        String jsonResponse;
                        try {
                            //Create a new InputStreamReader
                            InputStream inputStream = urlConnection.getInputStream();
                            //Create a new buffered reader
                            BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(inputStream));
                            try {
                                //read one line only,
                                jsonResponse = responseBuffer.readLine();
                            } finally {
                                //Close the InputStream and BufferedReader
                                responseBuffer.close();
                                inputStream.close();
                            }
                        } finally {
                            // Disconnect runs even when reading fails.
                            urlConnection.disconnect();
                        }

                        // A first line containing outageMsg counts as an outage, and any other
                        // line ends one. An exception during the request or this check is printed
                        // and leaves the flag unchanged.
                        if (jsonResponse.indexOf("outageMsg") > -1) {
                            // show screen only if not already showing
                            showOutageScreen();
                        } else {
                            endOutage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // Start the thread
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAppleAuthUrl() {
        try {
            // The redirect URL is percent-encoded before it goes into the query string; an
            // encoding exception returns an empty string.
            return APPLE_AUTH_URL + "?response_type=code&v=1.1.6&response_mode=query&client_id=YOUR_APPLE_SERVICES_ID&redirect_uri=" + URLEncoder.encode(APPLE_REDIRECT_URL, "utf-8");
        } catch (Exception e) {
            return "";
        }
    }

    public String getCurrentRoleName() {
        // Examples: a guest or a missing user gives "guest", chosen role Manager gives "Manager",
        // and no chosen role gives lowercase "consumer", unlike ROLE_CONSUMER.
        PRUser user = getUser();
        if (isGuestSession() || user == null) {
            return "guest";
        } else {
            return getChosenRole() != null && !TextUtils.isEmpty(getChosenRole().getRole())
                    ? getChosenRole().getRole()
                    : "consumer";
        }
    }

    public List<PRLocalContent> getGuestTiles() {
        // Builds a new list on each call, holding a single signup tile.
        List<PRLocalContent> guestTiles = new ArrayList<>();
        guestTiles.add(PRLocalContent.makeExperience("USER_SIGNUP", "https://images.example/guest_exp_2x.png"));
        return guestTiles;
    }

    public String getCalvaNorAuthToken() {
        // Null when there is no token.
        return authToken != null ? authToken.getTokenString() : null;
    }

    public String getSessionId() {
        // Empty string unless the session is LOGGED_IN with a user that has a non-empty id, so
        // pending and guest sessions report "".
        if (isUserLoggedIn() && user != null && !TextUtils.isEmpty(user.getId())) {
            return user.getId();
        }
        return "";
    }

    public void login(PRAuthNObject authInfo, AuthListener callback) {
        // The current time is passed to the SDK with the credentials; success flows into
        // uponAuthSuccess unless two-factor is required.
        CalvaNorSDK.INSTANCE.getApiManager().login(authInfo, System.currentTimeMillis(), new AuthResponseHandler(authInfo.getAuthType(), callback, authInfo.getEmail(), false));
    }

    public void onFavoriteAdded(String bluKey) {
        if (deviceStorage != null) {
            // Upsert: an existing key has its flag changed to 1 and a new key is inserted with 1;
            // nothing happens when storage is closed.
            if (deviceStorage.bluKeyExists(bluKey)) {
                deviceStorage.updateFavoriteBluKey(bluKey, 1);
            } else {
                deviceStorage.insertFavoriteBluKey(bluKey, 1);
            }
        }
    }

    public void onFavoriteRemoved(String bluKey) {
        if (deviceStorage != null) {
            // Removal also upserts, so an unknown key gets a row with flag 0 rather than being
            // skipped.
            if (deviceStorage.bluKeyExists(bluKey)) {
                deviceStorage.updateFavoriteBluKey(bluKey, 0);
            } else {
                deviceStorage.insertFavoriteBluKey(bluKey, 0);
            }
        }
    }

    /**
     * The amount is also remembered as the user's choice for the funding bar.
     */
    public void recordUserChosenAmount(int amount) {
        // Both memory and preferences change, so init restores this amount on the next launch;
        // updateAddFundsAmount changes memory only.
        setFundingAmount(amount);
        Utils.setSharedPrefInt(context, Utils.USER_CHOSE_RELOAD_AMOUNT, amount);
    }

    public void redeemCouponCode(String couponCode, PRApiResultCallback<PRUser> callback) {
        // A successful redemption replaces the stored user through the handler.
        CalvaNorSDK.INSTANCE.getApiManager().claimCodeOffer(couponCode, new GeneralPurposeUserResponseHandler(callback));
    }

    public void redeemProdutScanOffer(String termsId, String upcCode, PRApiResultCallback<PRUser> callback) {
        CalvaNorSDK.INSTANCE.getApiManager().redeemUPCCodeOffer(termsId, upcCode, new GeneralPurposeUserResponseHandler(callback));
    }

    public void registerPushId(final String pushId) {
        // Only the presence of a saved id is checked, so a different pushId is not sent while an
        // earlier one is stored; guests never register.
        String savedPushId = Utils.getSharedPrefString(FacebookSdk.getApplicationContext(), PUSH_ID);
        if (!isGuestSession() && TextUtils.isEmpty(savedPushId)) {
            if (PRLog.ENABLE_LOGS) {
                PRLog.d("REGISTER_PUSH", "registering PushId as there is no stored pushedId on this phone");
            }
            CalvaNorSDK.INSTANCE.getApiManager().registerPushId(pushId, new PRApiResultCallback<PRBaseResponse>() {
                @Override
                public void onError(PRBaseResponse prBaseResponse) {
                    if (PRLog.ENABLE_LOGS) {
                        PRLog.d("REGISTER_PUSH", "register PushId api resulted in error code " + prBaseResponse.getStatusCode());
                    }
                    // Removing the key on failure lets the next call try again.
                    Utils.deleteSharedPreferenceforKey(FacebookSdk.getApplicationContext(), PUSH_ID);
                }

                @Override
                public void onResponse(PRBaseResponse prBaseResponse) {
                    // The id is saved only after the server accepts it.
                    Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), PUSH_ID, pushId);
                }
            });
        }
    }

    public void reloadUser(PRApiResultCallback<PRUser> callback) {
        // Does not notify listeners; reloadUserAndNotify is the variant that does.
        CalvaNorSDK.INSTANCE.getApiManager().getUser(new GeneralPurposeUserResponseHandler(callback));
    }

    public void reloadUserAndNotify(PRApiResultCallback<PRUser> callback) {
        CalvaNorSDK.INSTANCE.getApiManager().getUser(new GeneralPurposeUserResponseHandler(callback, true));
    }

    /**
     * Deletes the stored card (or MasterPass card) of the currency, then reloads the user for the
     * callback.
     */
    public void removeCard(PRCurrency currency, boolean masterPassCard, final PRApiResultCallback<PRUser> callback) {
        // Requires a user. The card is looked up by currency on the user, and whatever that
        // returns is handed to the SDK.
        PRCard card = masterPassCard ? user.getMasterPassCard(currency) : user.getStoredCard(currency);
        CalvaNorSDK.INSTANCE.getApiManager().deleteFundingSource(card, currency, new PRApiResultCallback<PRBaseResponse>() {
            @Override
            public void onError(PRBaseResponse prBaseResponse) {
                // Errors run the outage check before the caller hears about them.
                handleResponseStatus(prBaseResponse);
                callback.onError(prBaseResponse);
            }

            @Override
            public void onResponse(PRBaseResponse prBaseResponse) {
                // After a delete the user is fetched again, so the callback receives the refreshed
                // user and this.user is replaced.
                reloadUser(callback);
            }
        });
    }

    public synchronized void removeUserUpdateListener(UserUpdateListener listener) {
        // Removes only the first matching entry.
        userUpdateListeners.remove(listener);
    }

    public void setBottomBarShown(BottomBarShown bottomBarShown) {
        this.bottomBarShown = bottomBarShown;
    }

    public void setChosenOperatorAndRole(String operatorId, PRRole role) {
        // There are three cases. An explicit role is taken as given, together with the operator
        // id. With no role but an operator id, the role is looked up in the user's role map and is
        // null if absent. Otherwise both are cleared.
        if (role != null) {
            chosenRole = role;
            chosenOperatorId = operatorId;
        } else if (operatorId != null && user.getRoles() != null) {
            chosenRole = user.getRoles().get(operatorId);
            chosenOperatorId = operatorId;
        } else {
            chosenRole = null;
            chosenOperatorId = null;
        }
    }

    public void setCredentialsToGuest() {
        // Clears memory only: persisted credentials and listeners are left as they are, and no
        // listener is notified.
        user = null;
        authToken = null;
        authNType = null;
        loginState = AppLoginState.GUEST;
    }

    public void setGoogleSignInClient(GoogleSignInClient client) {
        this.googleSignInClient = client;
    }

    public void setIdentifiedLocation(Location identifiedLocation) {
        this.identifiedLocation = identifiedLocation;
    }

    public void setTempAutoReloadConfigForCurrency(PRCurrency currency, PRAutoReloadConfig config) {
        // A later call for the same currency replaces the staged config.
        tempAutoReloadConfigs.put(currency, config);
    }

    public void setTempPin(String tempPin) {
        this.tempPin = tempPin;
    }

    public void setUser(PRUser user) {
        // The unread check runs after the user is stored. Setting null skips it, so the count
        // keeps its old value.
        this.user = user;
        if(user != null) {
            notifyUnreadMessagesChanged();
        }
    }

    private void notifyUnreadMessagesChanged() {
        // Broadcasts only when logged in and the count changed: a stored 3 with the user reporting
        // 5 sets 5 and broadcasts, while reporting 3 again does nothing.
        if (user != null && isUserLoggedIn() && user.getUnreadMessagesCount() != unreadMessagesCount) {
            unreadMessagesCount = user.getUnreadMessagesCount();
            LocalBroadCastHelper.sendLocalBroadcastCheckUserAlerts(context);
        }
    }

    public void setUserSelectedCurrency(PRCurrency currency) {
        // Saved only when the user has no default currency, under a per-user key: id "u1" gives
        // USER_SELECTED_CURRENCY_u1, holding the currency's index.
        if (currency != null && getUser() != null && getUser().getDefaultCurrency() == null) {
            Utils.setSharedPrefInt(FacebookSdk.getApplicationContext(), "USER_SELECTED_CURRENCY_" + getUser().getId(), currency.index());
        }
    }

    public void setWalletForSession(String walletForSession) {
        this.walletForSession = walletForSession;
    }

    public void signOut(String source) {
        // Provider sign-out runs only when a token is in memory; other auth types, such as EMAIL,
        // need no provider call.
        if (authToken != null) {
            if (authNType != null) {
                switch (authNType) {
                    case GOOGLE:
                        if (googleSignInClient != null) {
                            // The client is dropped after signing out.
                            googleSignInClient.signOut();
                            googleSignInClient = null;
                        }
                        break;

                    case FACEBOOK:
                        try {
                            // Failures are logged and sign-out continues.
                            LoginManager.getInstance().logOut();
                        } catch (Exception e) {
                            PRLog.d(TAG, "" + e);
                        }
                        break;
                }
            }
            authNType = null;
            authToken = null;
        }
        // clear the persisted auth info.
        AccountStorage.clearAuthInfo(context);
        // Biometric tokens are not cleared here; clearBioMetricTokens handles them separately.
        user = null;
        loginState = AppLoginState.GUEST;
        unreadMessagesCount = 0;
        // Listeners learn of the sign-out by receiving null, after all state has been reset.
        notifyUserUpdated(null);
        FlurryManager.logEventWithSource("User_SignOut", source);
    }

    public void signup(PRAuthNObject authInfo, AuthListener callback) {
        // If a referral code exists, add it to the auth data
        String referral = Utils.getSharedPrefString(FacebookSdk.getApplicationContext(), "REFERRAL_CODE");
        // A saved referral code is attached before sending; none is attached when the preference
        // is absent.
        if(authInfo != null && referral != null) {
            authInfo.setReferralCode(referral);
        }
        // isSignUp true makes the analytics event EVENT_SIGNUP instead of EVENT_SIGNIN.
        CalvaNorSDK.INSTANCE.getApiManager().signup(authInfo, false, new AuthResponseHandler(authInfo.getAuthType(), callback, authInfo.getEmail(), true));
    }

    public void updateAddFundsAmount(int amount) {
        // Unlike recordUserChosenAmount, this is not persisted.
        setFundingAmount(amount);
    }

    public void updateAutoReloadConfig(
            String pin,
            PRCurrency prCurrency,
            PRApiResultCallback<PRUser> callback) {
        // The settings staged with setTempAutoReloadConfigForCurrency are sent with the PIN.
        PRAutoReloadConfig config = getTempAutoReloadConfig(prCurrency);
        // Requires a staged config for the currency. The PIN is written into the staged object,
        // which stays in the map afterwards.
        config.setPin(pin);
        CalvaNorSDK.INSTANCE.getApiManager().updateAutoReloadSettings(config, prCurrency, new GeneralPurposeUserResponseHandler(callback));
    }

    public void updateCard(String pin, PRCurrency currency, PRCardInfo cardInfo, PRApiResultCallback<PRUser> callback) {
        cardInfo.setPin(pin);
        CalvaNorSDK.INSTANCE.getApiManager().updateCard(cardInfo, currency, new GeneralPurposeUserResponseHandler(callback));
    }

    public void updateBioMetricAuthTokens() {
        // Stores the current in-memory type and token for biometric sign-in; uponAuthSuccess calls
        // this after an EMAIL sign-in when the feature is on.
        AccountStorage.setBioMetricAuth(context, authNType, authToken);
    }

    public void updateUser(PRUser user, PRApiResultCallback<PRUser> callback) {
        // Listeners are not told; updateUserWithNotification is the notifying variant.
        CalvaNorSDK.INSTANCE.getApiManager().updateUser(user, new GeneralPurposeUserResponseHandler(callback));

    }

    public void updateUserWithNotification(PRUser user, PRApiResultCallback<PRUser> callback) {
        CalvaNorSDK.INSTANCE.getApiManager().updateUser(user, new GeneralPurposeUserResponseHandler(callback, true));
    }

    public void uponAuthSuccess(PRAuthNType authNType, PRUser user, AuthListener callback) {
        // State is set before setUser so that notifyUnreadMessagesChanged sees LOGGED_IN. The user
        // is stored before setChosenOperatorAndRole reads its role map.
        loginState = AppLoginState.LOGGED_IN;
        setUser(user);
        setChosenOperatorAndRole(user.getOperatorId(), null);
        if (authNType != null) {
            // Credentials are persisted only when the user has no two-factor phone; the in-memory
            // token below is set either way.
            if (TextUtils.isEmpty(user.getPhone2fa())) {
                AccountStorage.saveAuthInfo(context, authNType, user.getEmail(), user.getAuthToken());
            }
            authToken = user.getAuthToken();
            this.authNType = authNType;
            if (PRAuthNType.EMAIL.equals(authNType) && isBioMetricAuthEnabled() && TextUtils.isEmpty(user.getPhone2fa())) {
                // this user has sign in with password, update bio-metric tokens
                updateBioMetricAuthTokens();
            }
        }
        // The caller is told before listeners. A null authNType skips all token and storage
        // updates.
        if (callback != null) {
            callback.onUserAuthSuccess(user);
        }
        notifyUserUpdated(user);
    }

    public void checkUserSuspension(final Activity activity, final PRApiResultCallback<PRUser> resultCallback) {
        // The id is captured before the reload, so the dialog gets the id of the user signed in at
        // call time, or an empty string.
        final String userId = user != null ? user.getId() : "";
        reloadUser(new PRApiResultCallback<PRUser>() {
            @Override
            public void onError(PRBaseResponse prBaseResponse) {
                if (prBaseResponse != null) {
                    int statusCode = prBaseResponse.getStatusCode();
                    // These three codes show a dialog from Utils and are not passed to
                    // resultCallback. Other errors are forwarded, and a null error is ignored.
                    if (statusCode == 600 || statusCode == 110 || statusCode == 112) {
                        Utils.decideDialogToShowforReasonCode(statusCode, userId, activity);
                    } else if (resultCallback != null) {
                        resultCallback.onError(prBaseResponse);
                    }
                }
            }

            @Override
            public void onResponse(PRUser prUser) {
                if (resultCallback != null) {
                    resultCallback.onResponse(prUser);
                }
            }
        });

    }

    private String authTypeName(PRAuthNType authNType) {
        // PHONE and any other unlisted type map to an empty string.
        if (authNType != null) {
            switch (authNType) {
                case GOOGLE:
                    return "GOOGLE";
                case FACEBOOK:
                    return "FACEBOOK";
                case EMAIL:
                    return "EMAIL";
                case APPLE:
                    return "APPLE";
            }
        }
        return "";
    }

    private boolean isBioMetricAuthEnabled() {
        // Preference read on each call; defaults to off.
        return Utils.getSharedPrefBool(context, "CalvaNorSharedPref.BioMetricAuthEnabled", false);
    }

    private void setFundingAmount(int fundingAmount) {
        this.fundingAmount = fundingAmount;
    }

    private void setOperator(PROperator operator) {
        this.operator = operator;
    }

    private boolean hasRoleIn(String... checkedRoles) {
        // Returns false without a user, without an operator id on the user, or without a chosen
        // role. For example, chosen role Manager makes isOwnerManager true and isOwner false.
        if (user == null || user.getOperatorId() == null || getChosenRole() == null) {
            return false;
        }
        final String role = getChosenRole().getRole();
        if (TextUtils.isEmpty(role)) {
            return false;
        }
        for (String roleItem : checkedRoles) {
            if (role.equals(roleItem)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void notifyOutageClosed() {
        // Runs under the lock; each listener is called on whatever thread ended the outage.
        for (int i = 0; i < userUpdateListeners.size(); i++) {
            UserUpdateListener userUpdateListener = userUpdateListeners.get(i);
            userUpdateListener.onOutageClosed();
        }
    }

    private synchronized void notifyUserUpdated(PRUser user) {
        for (int i = 0; i < userUpdateListeners.size(); i++) {
            UserUpdateListener userUpdateListener = userUpdateListeners.get(i);
            userUpdateListener.onUserUpdated(user);
        }
    }

    private void openDeviceStorage() {
        deviceStorage = new DeviceStorage(context);
        try {
            deviceStorage.open();
        } catch (SQLException e) {
            // ignored; the storage simply stays unopened
        }
    }

    private void refetchOutageStatusIfActive() {
        // Called after successful responses: while an outage is flagged, a fresh check can end it.
        if (outageInProgress) {
            fetchOutageStatus();
        }
    }

    private synchronized void showOutageScreen() {
        // Opens the screen only on the change into an outage; later checks that still see an
        // outage do nothing.
        if (!outageInProgress) {
            outageInProgress = true;
            Intent openOutageIntent = new Intent(FacebookSdk.getApplicationContext(), OutageActivity.class);
            // NEW_TASK is required because the activity is started from the stored context, not an
            // Activity, and possibly from the background thread.
            openOutageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openOutageIntent);
        }
    }

    private synchronized void endOutage() {
        // Listeners hear onOutageClosed only on the change from outage back to normal.
        if (outageInProgress) {
            outageInProgress = false;
            notifyOutageClosed();
        }
    }

    private void handleResponseStatus(PRBaseResponse response) {
        // Negative status codes start a status check, while any other code, or a null response,
        // ends an outage. For example, -1 checks and 101 ends.
        if (response != null && response.getStatusCode() < 0) {
            fetchOutageStatus();
        } else {
            endOutage();
        }
    }

    private class GeneralPurposeUserResponseHandler implements PRApiResultCallback<PRUser> {

        /**
         * May be null; responses still update the user either way.
         */
        private final PRApiResultCallback<PRUser> callback;
        private boolean notifyListeners = false;

        GeneralPurposeUserResponseHandler(PRApiResultCallback<PRUser> callback) {
            this.callback = callback;
        }

        GeneralPurposeUserResponseHandler(PRApiResultCallback<PRUser> callback, boolean notifyListeners) {
            this.notifyListeners = notifyListeners;
            this.callback = callback;
        }

        @Override
        public void onError(PRBaseResponse prBaseResponse) {
            // Outage handling runs before the caller sees the error.
            getInstance().handleResponseStatus(prBaseResponse);
            if (callback != null) {
                callback.onError(prBaseResponse);
            }
        }

        @Override
        public void onResponse(PRUser prUser) {
            // update the internal user object with new data obtained.
            setUser(prUser);
            // With notifyListeners set, listeners hear about the user before the caller's callback
            // runs.
            if (notifyListeners) {
                notifyUserUpdated(prUser);
            }
            if (callback != null) {
                callback.onResponse(prUser);
            }
            // The outage recheck comes last, after the caller has handled the user.
            getInstance().refetchOutageStatusIfActive();
        }
    }

    class AuthResponseHandler implements PRApiResultCallback<PRUser> {

        private final boolean isSignUp;
        private String email;
        private final AuthListener listener;
        private PRAuthNType authType;

        AuthResponseHandler(PRAuthNType authType, AuthListener listener, String email, boolean isSignUp) {
            this.authType = authType;
            this.listener = listener;
            this.email = email;
            this.isSignUp = isSignUp;
        }

        @Override
        public void onError(PRBaseResponse prBaseResponse) {
            // Outage handling and the failure analytics event run before any state is cleared.
            getInstance().handleResponseStatus(prBaseResponse);
            reportEvent(false);
            // For code 101, pending saved credentials are wiped and the session becomes GUEST.
            // Biometric tokens are cleared in either case, and a logged-in session keeps its
            // state.
            if (101 == prBaseResponse.getStatusCode()) {
                if (hasPendingCredentials()) {
                    AccountStorage.clearAuthInfo(context);
                    setCredentialsToGuest();
                }
                clearBioMetricTokens(false);
            }
            if (listener != null) {
                listener.onUserAuthError(prBaseResponse, email);
            }
        }

        @Override
        public void onResponse(PRUser prUser) {
            // When two-factor is required, the listener gets the user but no session state changes
            // and no analytics event is sent; a later doTwoFAAuth call comes back through this
            // handler.
            if (prUser.is2FARequired()) {
                if (listener != null) {
                    listener.onUserAuthSuccess(prUser);
                }
            } else {
                // Order matters for reportEvent: after uponAuthSuccess, the role name reflects the
                // new user.
                uponAuthSuccess(authType, prUser, listener);
                reportEvent(true);
                getInstance().refetchOutageStatusIfActive();
            }
        }

        private void reportEvent(boolean isSuccess) {
            // Example: a failed Google sign-in by a guest logs EVENT_SIGNIN with status failure,
            // type GOOGLE and userRole guest.
            Map<String, String> paramMap = FlurryManager.getDataMap("status", isSuccess ? "success" : "failure");
            paramMap.put("type", authTypeName(authType));
            paramMap.put("userRole", getCurrentRoleName());
            FlurryManager.logEvent(isSignUp ? "EVENT_SIGNUP" : "EVENT_SIGNIN", paramMap);
        }
    }

    //region //<editor-fold desc="Init">
    public static AccountManager getInstance() {
        // Returns the holder's instance; init still has to be called on it before use.
        return AccountManagerHolder.INSTANCE;
    }
    //endregion //</editor-fold>
}
