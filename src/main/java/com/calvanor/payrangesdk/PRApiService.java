/*
 * Declares the HTTP endpoints as Retrofit methods, grouped by account, wallet, messages, machines,
 * operators and scan to pay. Each method only builds a Call, and nothing goes out until that Call
 * is executed or enqueued, once per Call object. Most requests carry a free-form map whose entries
 * become the request body under the Retrofit instance's converter, so this interface checks none
 * of their keys. Path values and query values come straight from the arguments.
 */
package com.calvanor.payrangesdk;

import com.calvanor.payrangesdk.models.PRARCGetSetupUrl;
import com.calvanor.payrangesdk.models.PRAlertMessageList;
import com.calvanor.payrangesdk.models.PRAppleToken;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRBatchDeviceAndAuth;
import com.calvanor.payrangesdk.models.PRBatchDevicesInfo;
import com.calvanor.payrangesdk.models.PRCollection;
import com.calvanor.payrangesdk.models.PRCollectionList;
import com.calvanor.payrangesdk.models.PRDebugDataResponse;
import com.calvanor.payrangesdk.models.PRDeviceAndAuth;
import com.calvanor.payrangesdk.models.PRDeviceAuth;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRFWManageMsg;
import com.calvanor.payrangesdk.models.PRFirmwareChecksumResponse;
import com.calvanor.payrangesdk.models.PRGetLaunchUrl;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PRLightBoxResponse;
import com.calvanor.payrangesdk.models.PRLocalContentList;
import com.calvanor.payrangesdk.models.PRMessageList;
import com.calvanor.payrangesdk.models.PRNonce;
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
import com.calvanor.payrangesdk.request.TenytefasNonceRequest;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The server's REST API as PRApiManager uses it: one JSON endpoint per call, relative to the
 * configured API url. The user's token goes in the Authorization header.
 */
interface PRApiService {

    // Account and sign-in

    @GET("v1/config/public")
    Call<PRPublicConfig> getPublicConfig();

    /**
     * The body map is passed through unchanged, so the caller decides which fields the server
     * receives.
     */
    @POST("v1/auth/apple/token")
    Call<PRAppleToken> convertCodeToToken(@Body Map<String, Object> body);

    @POST("v1/auth/signup")
    Call<PRUser> signup(@Body Map<String, Object> body);

    @POST("v1/auth/login")
    Call<PRUser> login(@Body Map<String, Object> body);

    /**
     * Returns the same PRUser type as signup and login, so a caller can handle a refreshed session
     * the same way as a fresh one.
     */
    @POST("v1/auth/refresh")
    Call<PRUser> refreshToken(@Body Map<String, Object> body);

    /**
     * The three phone endpoints answer with PRPhoneUser rather than PRUser, so their results need
     * separate handling from the email-style auth calls.
     */
    @POST("v1/auth/phone/signup")
    Call<PRPhoneUser> phoneSignup(@Body Map<String, Object> body);

    @POST("v1/auth/phone/login")
    Call<PRPhoneUser> phoneLogin(@Body Map<String, Object> body);

    @POST("v1/auth/phone/verified")
    Call<PRPhoneUser> isPhoneVerified(@Body Map<String, Object> body);

    @POST("v1/auth/2fa")
    Call<PRUser> doTwoFactorAuth(@Body Map<String, Object> body);

    /**
     * Answers with a PRId instead of a user, since no session is created by a reset request.
     */
    @POST("v1/auth/password/reset")
    Call<PRId> requestResetPassword(@Body Map<String, Object> body);

    @POST("v1/user/password")
    Call<PRUser> changePassword(@Body Map<String, Object> body);

    @GET("v1/user")
    Call<PRUser> getUser();

    /**
     * Unlike most calls here, the whole PRUser object is the body, so every field it serializes is
     * sent, not only the changed ones.
     */
    @PUT("v1/user")
    Call<PRUser> updateUser(@Body PRUser user);

    @POST("v1/user/activate")
    Call<PRBaseResponse> activateUser(@Body Map<String, Object> body);

    @POST("v1/user/deactivate")
    Call<PRBaseResponse> deactivateUser(@Body Map<String, Object> body);

    @POST("v1/user/push")
    Call<PRBaseResponse> registerPushId(@Body Map<String, Object> body);

    @POST("v1/user/hvc")
    Call<PRUser> setupHVCForUser(@Body Map<String, Object> body);

    @GET("v1/user/arc/setup")
    Call<PRARCGetSetupUrl> getArcSetupUrl();

    @POST("v1/user/arc/check")
    Call<PRUser> checkArcSetup(@Body Map<String, Object> body);

    // Wallet and funding

    @POST("v1/user/funding/bank")
    Call<PRUser> addBankAccount(@Body Map<String, Object> body);

    @POST("v1/user/funding/cards")
    Call<PRUser> addCard(@Body Map<String, Object> body);

    /**
     * Same path as addCard, and only the HTTP method tells adding from updating apart.
     */
    @PUT("v1/user/funding/cards")
    Call<PRUser> updateCard(@Body Map<String, Object> body);

    /**
     * Removal uses a POST to a delete sub-path, not an HTTP DELETE, so the map body can name the
     * source.
     */
    @POST("v1/user/funding/cards/delete")
    Call<PRBaseResponse> deleteFundingSource(@Body Map<String, Object> body);

    @PUT("v1/user/autoreload")
    Call<PRUser> updateAutoReloadSettings(@Body Map<String, Object> body);

    @POST("v1/user/fund/stored")
    Call<PRUser> fundWithStoredSource(@Body Map<String, Object> body);

    @POST("v1/user/fund/token")
    Call<PRUser> fundWithToken(@Body Map<String, Object> body);

    /**
     * One of the few calls with a typed request class in place of a map, so the body shape is
     * fixed by that class.
     */
    @POST("v1/user/fund/masterpass")
    Call<PRLightBoxResponse> getLightBoxUrlForMasterPass(@Body MasterPassLightBoxRequest body);

    @POST("v1/offers/claim")
    Call<PRUser> claimCodeOffer(@Body Map<String, Object> body);

    @POST("v1/offers/upc")
    Call<PRUser> redeemUPCCodeOffer(@Body Map<String, Object> body);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null walletId sends the
     * request with no walletId at all.
     */
    @GET("v1/user/transactions")
    Call<PRTransactionList> fetchUserTransactions(@Query("walletId") String walletId);

    // Messages and tracking

    @GET("v1/user/messages")
    Call<PRMessageList> fetchUserMessages(@Query("offset") int offset);

    /**
     * A primitive int, so an offset is always sent, with zero for the first page.
     */
    @GET("v1/user/alerts")
    Call<PRAlertMessageList> fetchUserAlertMessages(@Query("offset") int offset);

    /**
     * Retrofit URL-encodes the path value by default, so a message id with reserved characters
     * still lands in one path segment.
     */
    @PUT("v1/user/messages/{id}")
    Call<PRBaseResponse> updateMessageStatus(@Path("id") String messageId, @Body Map<String, Object> body);

    @POST("v1/events")
    Call<PRBaseResponse> trackEvents(@Body Map<String, Object> body);

    @POST("v1/errors")
    Call<PRBaseResponse> trackError(@Body Map<String, Object> body);

    /**
     * Boxed doubles, so passing null for either coordinate drops that parameter from the URL
     * instead of failing.
     */
    @GET("v1/local-content")
    Call<PRLocalContentList> getLocalContentList(@Query("lat") Double latitude, @Query("lng") Double longitude);

    /**
     * Fetching and verifying the nonce both take the same request class and both return PRNonce.
     */
    @POST("v1/integrity/nonce")
    Call<PRNonce> fetchNonce(@Body TenytefasNonceRequest body);

    @POST("v1/integrity/verify")
    Call<PRNonce> verifyIntegrityNonce(@Body TenytefasNonceRequest body);

    // Machines

    @GET("v1/devices/{id}")
    Call<PRDeviceInfo> fetchDeviceInfo(@Path("id") long deviceId);

    /**
     * The batch fetch sends its ids in a POST body rather than in the URL, so the list length is
     * not bound by URL size.
     */
    @POST("v1/devices/batch")
    Call<PRBatchDevicesInfo> fetchDevices(@Body Map<String, Object> body);

    @POST("v1/devices/authorizations")
    Call<PRBatchDeviceAndAuth> requestBatchDeviceWithAuthorization(@Body Map<String, Object> body);

    /**
     * Returns only the authorization, while the info-and-authorization variant below returns the
     * device details as well in one round trip.
     */
    @POST("v1/devices/{id}/authorization")
    Call<PRDeviceAuth> requestDeviceAuthorization(@Path("id") long deviceId, @Body Map<String, Object> body);

    @POST("v1/devices/{id}/info-and-authorization")
    Call<PRDeviceAndAuth> requestDeviceWithAuthorization(@Path("id") long deviceId, @Body Map<String, Object> body);

    @POST("v1/devices/{id}/maintenance-authorization")
    Call<PRDeviceAuth> fetchMaintenanceAuth(@Path("id") long deviceId, @Body Map<String, Object> body);

    @POST("v1/devices/{id}/firmware/manage")
    Call<PRFWManageMsg> fetchFWManageMsg(@Path("id") long deviceId, @Body Map<String, Object> body);

    @POST("v1/devices/{id}/wifi")
    Call<PRFWManageMsg> fetchWiFiManageMsg(@Path("id") long deviceId, @Body Map<String, Object> body);

    @POST("v1/devices/{id}/pricing-config")
    Call<PRFWManageMsg> fetchPricingConfigMsg(@Path("id") long deviceId, @Body Map<String, Object> body);

    /**
     * Both flags are primitives, so each request always carries install and force as true or
     * false.
     */
    @GET("v1/devices/{id}/firmware/checksum")
    Call<PRFirmwareChecksumResponse> getFirmwareChecksum(@Path("id") long deviceId, @Query("install") boolean install, @Query("force") boolean force);

    @GET
    Call<ResponseBody> downloadFirmwareImage(@Url String url);

    @POST("v1/devices/{id}/firmware/progress")
    Call<PRBaseResponse> updateFirmwareProgress(@Path("id") long deviceId, @Body Map<String, Object> body);

    @POST("v1/devices/{id}/transactions")
    Call<PRTransactionUploadResponse> uploadTransactions(@Path("id") long deviceId, @Body Map<String, Object> body);

    @POST("v1/devices/{id}/debug")
    Call<PRDebugDataResponse> uploadDebugData(@Path("id") long deviceId, @Body Map<String, Object> body);

    @PUT("v1/devices/{id}/timer")
    Call<PRBaseResponse> updateDeviceTimer(@Path("id") long deviceId, @Body Map<String, Object> body);

    /**
     * Starting a collection is keyed by the numeric device id and returns a PRId. Ending it uses
     * the collections path with a string id.
     */
    @POST("v1/devices/{id}/collections")
    Call<PRId> startCollectionService(@Path("id") long deviceId, @Body Map<String, Object> body);

    @PUT("v1/collections/{id}/end")
    Call<PRCollection> endCollectionService(@Path("id") String serviceId, @Body Map<String, Object> body);

    /**
     * The page is a required primitive, so a request always names a page.
     */
    @GET("v1/devices/{id}/collections")
    Call<PRCollectionList> fetchCollectionList(@Path("id") long deviceId, @Query("page") int page);

    @POST("v1/devices/{id}/image")
    Call<PRDeviceInfo> uploadImage(@Path("id") long deviceId, @Body Map<String, Object> body);

    @POST("v1/devices/{id}/scan-to-pay")
    Call<PRSimpleMessageResponse> associateScanToPayId(@Path("id") long deviceId, @Body Map<String, Object> body);

    // Operators

    @GET("v1/operators/{id}")
    Call<PROperator> fetchOperator(@Path("id") String operatorId);

    @POST("v1/operators/devices/lookup")
    Call<PRDeviceInfo> lookupDevice(@Body Map<String, Object> body);

    /**
     * Registering and updating share the same path. POST takes a map body, while PUT sends a whole
     * PRDeviceInfo.
     */
    @POST("v1/operators/devices")
    Call<PRDeviceInfo> registerDevice(@Body Map<String, Object> body);

    @PUT("v1/operators/devices")
    Call<PRDeviceInfo> updateDevice(@Body PRDeviceInfo info);

    @GET("v1/operators/{id}/pricing-profiles")
    Call<PRProfileList> fetchPricingProfiles(@Path("id") String operatorId);

    @GET("v1/operators/{id}/stats")
    Call<PROperatorStats> fetchOperatorStats(@Path("id") String operatorId, @Query("duration") String duration);

    /**
     * A null chartId or duration is left out of the query by Retrofit, not sent as an empty value.
     */
    @GET("v1/operators/{id}/stats/details")
    Call<PROperatorStatsDetails> fetchOperatorStatsDetails(@Path("id") String operatorId, @Query("duration") String duration, @Query("chartId") String chartId);

    /**
     * The summary carries no duration and reuses the details response type.
     */
    @GET("v1/operators/{id}/stats/summary")
    Call<PROperatorStatsDetails> fetchOperatorStatsSummary(@Path("id") String operatorId);

    @POST("v1/operators/{id}/temp-auth")
    Call<PRTempAuthorizeInfo> getTempAuthforOperator(@Path("id") String operatorId, @Body Map<String, Object> body);

    @POST("v1/operators/refund-codes")
    Call<PRRefundCode> createRefundCode(@Body Map<String, Object> body);

    /**
     * These two use the plural users path with an explicit user id, unlike the current-user calls
     * under v1/user.
     */
    @GET("v1/users/{id}/preferences")
    Call<PRUserPreferences> fetchUserPreferences(@Path("id") String userId);

    /**
     * The request body is a PRPreferences, but the answer comes back as PRUserPreferences.
     */
    @PUT("v1/users/{id}/preferences")
    Call<PRUserPreferences> updateUserPreferences(@Path("id") String userId, @Body PRPreferences preferences);

    // Scan to pay and web pages

    @GET("v1/virtual-devices/{id}")
    Call<PRVirtualDeviceInfo> fetchVirtualDeviceInfo(@Path("id") String deviceId, @Query("qr") String qrData);

    /**
     * The payment details are in the map body, while the virtual device is named in the path.
     */
    @POST("v1/virtual-devices/{id}/payments")
    Call<PRVirtualDeviceTransaction> sendPaymentToVirtualDevice(@Path("id") String deviceId, @Body Map<String, Object> body);

    /**
     * No path or query values, so everything that selects the page goes in the body map.
     */
    @POST("v1/launch-url")
    Call<PRGetLaunchUrl> getLaunchUrl(@Body Map<String, Object> body);
}
