/*
 * Queues an incoming deep link in shared preferences and acts on it later. parseCustomUrl,
 * directly or through parseCustomUrlFromIntent, classifies the link by the first type token that
 * matches. It then stores four values: the extracted payload, the type, the full original URL and
 * whether the link came from a push. handleCustomUrl reads those values back, sends guests to
 * sign-in, and copies transaction details into static CalvanorActivity fields. It then launches a
 * screen, calls the CustomUrlResultListener, or opens a browser or YouTube, and clears the stored
 * values only when the link is consumed, so parsing must come first and an unconsumed link is
 * retried on a later call. fetchReferralCode separately reads a Firebase Dynamic Link to save a
 * referral code.
 */
package com.calvanor.calvanor.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.activity.ArcSetupActivity;
import com.calvanor.calvanor.activity.LaunchUrlActivity;
import com.calvanor.calvanor.activity.MessageCenterActivity;
import com.calvanor.calvanor.activity.CalvanorActivity;
import com.calvanor.calvanor.activity.ProfileActivity;
import com.calvanor.calvanor.activity.SettingsActivity;
import com.calvanor.calvanor.activity.ViewTransactionsActivity;

public class CustomUrlHelper {

  /**
   * Type tokens: parseCustomUrl tests incoming URLs against these and stores the matching one
   * under CUSTOM_URL_TYPE_KEY, and handleCustomUrl switches on that stored value.
   */
  private static final String COUPON = "coupon";
  private static final String SPID = "spid";
  private static final String SETTINGS = "settings";
  private static final String TRANSACTIONS = "transactions";
  private static final String FUND = "fund";
  public static final String CLOSE_IAP_BROWSER = "closeiapbrowser";

  private static final String PROFILE = "profile";
  private static final String MESSAGE_CENTER = "message-center";
  public static final String REFRESH_USER = "refresh_user";

  public static final String PLAY_TXN_DONE = "play_txn_done";
  public static final String SHOW_PLAY_TAB = "show_play_tab";
  public static final String TXN_CALLBACK = "txn_callback";
  public static final String ORDER_NUM = "order_num";
  public static final String REGISTER_DEVICE = "registerdevice";
  public static final String SHOW_SCREEN = "show_screen";

  private static final String ONBOARDING_VERIFY = "onboarding-verify";
  /**
   * Links using this compact spelling are stored under the ONBOARDING_VERIFY type, so
   * handleCustomUrl needs only one case for both spellings.
   */
  private static final String ONBOARDING_VERIFY_COMPACT = "onboardingverify";
  public static final String HVC_WITH_CODE = "hvcCode";

  /**
   * Type stored for any URL that matches none of the other tokens; handleCustomUrl reaches it
   * through the default branch.
   */
  private static final String WEB_URL = "web-url";

  /**
   * Shared-preference keys for the queued link: the full URL, the extracted payload, the type
   * token and the from-push flag.
   */
  private static final String ORIGINAL_URL_KEY = "CB_ORIGINAL_URL";
  private static final String CUSTOM_URL_KEY = "CUSTOM_URL";
  private static final String CUSTOM_URL_TYPE_KEY = "CUSTOM_URL_TYPE";
  private static final String CUSTOM_URL_IN_PUSH_KEY = "CUSTOM_URL_IN_PUSH";
  public static final String REFERRAL_CODE = "REFERRAL_CODE";

  /**
   * May be null; every call on it is guarded, so a null listener silently drops coupon, funding,
   * phone-login and scan-to-pay events.
   */
  private final CustomUrlResultListener resultListener;
  /**
   * Host activity, used to start screens, resolve browser intents, run coupon redemption and, in
   * some cases, to be finished.
   */
  private final Activity activity;

  /**
   * Resets all four queued-link values so handleCustomUrl finds an empty type and does nothing; a
   * null context leaves them untouched.
   */
  private static void clearCustomUrlPrefs(Context context) {
    if (context == null) return;
    Utils.setSharedPrefString(context, ORIGINAL_URL_KEY, "");
    Utils.setSharedPrefString(context, CUSTOM_URL_KEY, "");
    Utils.setSharedPrefString(context, CUSTOM_URL_TYPE_KEY, "");
    Utils.setSharedPrefBool(context, CUSTOM_URL_IN_PUSH_KEY, false);
  }

  /**
   * Starts the screen only for a non-guest session; for a guest nothing is launched. The extra is
   * added only when both tag and value are non-null, which is how launchActivity passes none.
   */
  private void launchActivityWithExtra(Class clazz, String extraTag, String extraValue) {
    if (!AccountManager.getInstance().isGuestSession()) {
      Intent intent = new Intent(activity, clazz);
      if (extraTag != null && extraValue != null) {
        intent.putExtra(extraTag, extraValue);
      }
      activity.startActivity(intent);
    }
  }

  private void openInBrowser(final Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // If no installed app can handle the URI, nothing is started and no error is raised.
    if (intent.resolveActivity(activity.getPackageManager()) != null) {
      activity.startActivity(intent);
    }
  }

  /**
   * Resolves a Firebase Dynamic Link from the intent and saves the text after the first '=' as the
   * referral code. Listeners are bound to the activity, so the Tasks API removes them when that
   * activity stops.
   */
  public static void fetchReferralCode(final Activity activity, Intent intent) {
    FirebaseDynamicLinks.getInstance()
        .getDynamicLink(intent)
        .addOnSuccessListener(
            activity,
            new OnSuccessListener<PendingDynamicLinkData>() {
              @Override
              public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                if (pendingDynamicLinkData != null) {
                  // Example: a link ending "?code=ABC" splits into ["...?code", "ABC"], so "ABC"
                  // is stored. A link with more '=' signs yields only the piece between the first
                  // two, for instance "1&b" from "?a=1&b=2".
                  String splitUrl[] = pendingDynamicLinkData.getLink().toString().split("=");
                  // A link with no '=' produces a single element, so nothing is saved and the
                  // prefs are left as they are.
                  if (splitUrl.length < 2) {
                    return;
                  }
                  Utils.setSharedPrefString(
                      FacebookSdk.getApplicationContext(), REFERRAL_CODE, splitUrl[1]);
                  // A referral code containing PAYR_ARC also marks the device as seen. For a guest
                  // it defers setup through a pending flag; for a signed-in user it opens setup
                  // straight away.
                  if (splitUrl[1].contains("PAYR_ARC")) {
                    Utils.setSharedPrefBool(
                        FacebookSdk.getApplicationContext(), "ARC_DEVICE_SEEN", true);
                    if (AccountManager.getInstance().isGuestSession()) {
                      Utils.setSharedPrefBool(
                          FacebookSdk.getApplicationContext(),
                          "ARC_SETUP_PENDING",
                          true);
                    } else {
                      Intent arcintent =
                          new Intent(FacebookSdk.getApplicationContext(), ArcSetupActivity.class);
                      arcintent.putExtra("autoStartSetup", false);
                      // NEW_TASK is required because the activity is started from the application
                      // context rather than from an activity.
                      arcintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      FacebookSdk.getApplicationContext().startActivity(arcintent);
                    }
                  }
                  Log.d(REFERRAL_CODE, splitUrl[1]);
                  // Clears every queued custom-URL value once a referral code has been handled.
                  clearCustomUrlPrefs(activity.getApplicationContext());
                }
              }
            })
        .addOnFailureListener(
            activity,
            new OnFailureListener() {
              @Override
              public void onFailure(@NonNull Exception e) {
                Log.w("Dynamic Link", "getDynamicLink:onFailure", e);
              }
            });
  }

  /**
   * Routes a web URL by simple substring: anything containing youtu.be or youtube.com goes to
   * YouTube and everything else goes to the browser. Empty input does nothing.
   */
  private void handleWebUrl(String url) {

    if (!TextUtils.isEmpty(url)) {
      Uri uri = Uri.parse(url);
      if (uri != null) {
        if (url.contains("youtu.be") || url.contains("youtube.com")) {
          openYouTube(uri);
        } else {
          openInBrowser(uri);
        }
      }
    }
  }

  private void openYouTube(Uri uri) {
    if (uri != null) {
      // The video id comes from the v query parameter or, when that is missing, from the last path
      // segment. For example, watch?v=xyz gives "xyz" and youtu.be/abc gives "abc".
      String videoId = uri.getQueryParameter("v");
      if (TextUtils.isEmpty(videoId)) {
        videoId = uri.getLastPathSegment();
      }
      Intent intent =
          YouTubeIntents.createPlayVideoIntentWithOptions(activity, videoId, true, false);
      try {
        activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        openInBrowser(uri);
      }
    }
  }

  /**
   * Redemption runs through CouponRedemptionHelper and reports its outcome to the listener; an
   * empty coupon is ignored.
   */
  private void redeemCouponFromUrl(String coupon) {
    if (!TextUtils.isEmpty(coupon)) {
      CouponRedemptionHelper helper =
          new CouponRedemptionHelper(
              activity,
              new CouponRedemptionHelper.CouponRedemptionListener() {
                @Override
                public void onRedemption(boolean isSuccess) {
                  if (resultListener != null) {
                    resultListener.onCouponRedemption(isSuccess);
                  }
                }
              });
      helper.redeemCoupon(coupon);
    }
  }

  /**
   * Callbacks that handleCustomUrl and handlePendingSPID use to hand link actions back to the host
   * screen.
   */
  public interface CustomUrlResultListener {

    /**
     * Receives the trimmed payload of an onboarding-verify link; this is the one link type guests
     * may use without being sent to sign-in.
     */
    void onPhoneLogin(String url);

    void onCouponRedemption(boolean isSuccess);

    /**
     * Called for closeiapbrowser links.
     */
    void hideFundingBar();

    void openFundingBar();

    /**
     * Receives the SPID payload, both from handleCustomUrl and from handlePendingSPID.
     */
    void onScanToPay(String url);
  }

  public CustomUrlHelper(Activity activity, CustomUrlResultListener listener) {
    this.activity = activity;
    this.resultListener = listener;
  }

  /**
   * Passes fromPush as false, so a web URL that was queued from a push is left unopened and kept
   * in prefs by this overload.
   */
  public void handleCustomUrl() {
    handleCustomUrl(false);
  }

  /**
   * Re-delivers a queued SPID payload. The SPID case in handleCustomUrl never clears the prefs, so
   * the value is still present; this method does not clear it either.
   */
  public void handlePendingSPID() {
    String type =
        Utils.getSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY);
    if (!TextUtils.isEmpty(type)) {
      if (type.equals(SPID) && resultListener != null) {
        String spid = Utils.getSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_KEY);
        resultListener.onScanToPay(spid);
      }
    }
  }

  // Also records whether or not the custom URL came from a push
  public void parseCustomUrl(String parsedUrl, boolean fromPush) {
    // Type and payload are emptied first, so an empty URL leaves no type behind and
    // handleCustomUrl then does nothing. The original URL and push flag are not reset on that
    // path.
    Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_KEY, "");
    Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, "");

    if (!TextUtils.isEmpty(parsedUrl)) {
      // Tokens are tested in this order and the first match wins, so a URL that could match
      // several tokens is classified by the earliest one.
      if (Utils.isCustomUrl(parsedUrl, COUPON)) {
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(), CUSTOM_URL_KEY, Utils.parseCustomUrl(parsedUrl, COUPON));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, COUPON);
      } else if (Utils.isCustomUrl(parsedUrl, SPID)) {
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(), CUSTOM_URL_KEY, Utils.parseCustomUrl(parsedUrl, SPID));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, SPID);
      } else if (Utils.isCustomUrl(parsedUrl, ONBOARDING_VERIFY_COMPACT)) {
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(),
            CUSTOM_URL_KEY,
            Utils.parseCustomUrl(parsedUrl, ONBOARDING_VERIFY_COMPACT));
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, ONBOARDING_VERIFY);
      } else if (Utils.isCustomUrl(parsedUrl, ONBOARDING_VERIFY)) {
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(),
            CUSTOM_URL_KEY,
            Utils.parseCustomUrl(parsedUrl, ONBOARDING_VERIFY));
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, ONBOARDING_VERIFY);
      } else if (Utils.isCustomUrl(parsedUrl, SETTINGS)) {
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(), CUSTOM_URL_KEY, Utils.parseCustomUrl(parsedUrl, SETTINGS));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, SETTINGS);
      } else if (Utils.isCustomUrl(parsedUrl, TRANSACTIONS)) {
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(),
            CUSTOM_URL_KEY,
            Utils.parseCustomUrl(parsedUrl, TRANSACTIONS));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, TRANSACTIONS);
      } else if (Utils.isCustomUrl(parsedUrl, FUND)) {
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(), CUSTOM_URL_KEY, Utils.parseCustomUrl(parsedUrl, FUND));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, FUND);
      } else if (Utils.isCustomUrl(parsedUrl, CLOSE_IAP_BROWSER)) {
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(),
            CUSTOM_URL_KEY,
            Utils.parseCustomUrl(parsedUrl, CLOSE_IAP_BROWSER));
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, CLOSE_IAP_BROWSER);
      } else if (Utils.isCustomUrl(parsedUrl, PROFILE)) {
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(), CUSTOM_URL_KEY, Utils.parseCustomUrl(parsedUrl, PROFILE));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, PROFILE);
      } else if (Utils.isCustomUrl(parsedUrl, MESSAGE_CENTER)) {
        Utils.setSharedPrefString(
            FacebookSdk.getApplicationContext(),
            CUSTOM_URL_KEY,
            Utils.parseCustomUrl(parsedUrl, MESSAGE_CENTER));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, MESSAGE_CENTER);
      } else if (Utils.isCustomUrl(parsedUrl, REFRESH_USER)) {
        Utils.setSharedPrefString(
                FacebookSdk.getApplicationContext(),
                CUSTOM_URL_KEY,
                Utils.parseCustomUrl(parsedUrl, REFRESH_USER));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, REFRESH_USER);
      } else if (Utils.isCustomUrl(parsedUrl, PLAY_TXN_DONE)) {
        Utils.setSharedPrefString(
                FacebookSdk.getApplicationContext(),
                CUSTOM_URL_KEY,
                Utils.parseCustomUrl(parsedUrl, PLAY_TXN_DONE));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, PLAY_TXN_DONE);
      } else if (Utils.isCustomUrl(parsedUrl, SHOW_PLAY_TAB)) {
        Utils.setSharedPrefString(
                FacebookSdk.getApplicationContext(),
                CUSTOM_URL_KEY,
                Utils.parseCustomUrl(parsedUrl, SHOW_PLAY_TAB));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, SHOW_PLAY_TAB);
      } else if (Utils.isCustomUrl(parsedUrl, TXN_CALLBACK)) {
        Utils.setSharedPrefString(
                FacebookSdk.getApplicationContext(),
                CUSTOM_URL_KEY,
                Utils.parseCustomUrl(parsedUrl, TXN_CALLBACK));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, TXN_CALLBACK);
      } else if (Utils.isCustomUrl(parsedUrl, ORDER_NUM)) {
        Utils.setSharedPrefString(
                FacebookSdk.getApplicationContext(),
                CUSTOM_URL_KEY,
                Utils.parseCustomUrl(parsedUrl, ORDER_NUM));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, ORDER_NUM);
      } else if (Utils.isCustomUrl(parsedUrl, REGISTER_DEVICE)) {
        Utils.setSharedPrefString(
                FacebookSdk.getApplicationContext(),
                CUSTOM_URL_KEY,
                Utils.parseCustomUrl(parsedUrl, REGISTER_DEVICE));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, REGISTER_DEVICE);
      } else if (Utils.isCustomUrl(parsedUrl, SHOW_SCREEN)) {
        Utils.setSharedPrefString(
                FacebookSdk.getApplicationContext(),
                CUSTOM_URL_KEY,
                Utils.parseCustomUrl(parsedUrl, SHOW_SCREEN));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, SHOW_SCREEN);
      } else if (Utils.isCustomUrl(parsedUrl, HVC_WITH_CODE)) {
        Utils.setSharedPrefString(
                FacebookSdk.getApplicationContext(),
                CUSTOM_URL_KEY,
                Utils.parseCustomUrl(parsedUrl, HVC_WITH_CODE));
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, HVC_WITH_CODE);
      } else {
        // Unmatched URLs trigger a Dynamic Link lookup on the activity's launch intent. When its
        // success callback runs with a link containing '=', it clears all custom-URL prefs,
        // including the web-url entry written just below.
        fetchReferralCode(activity, activity.getIntent());
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_KEY, parsedUrl);
        Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY, WEB_URL);
      }

      // Set original url includes parameter info
      Utils.setSharedPrefString(FacebookSdk.getApplicationContext(), ORIGINAL_URL_KEY, parsedUrl);
      Utils.setSharedPrefBool(FacebookSdk.getApplicationContext(), CUSTOM_URL_IN_PUSH_KEY, fromPush);
    }
  }

  public void parseCustomUrlFromIntent(Intent intent) {
    // Only intents that carry a data URI are parsed, and they are always recorded as not coming
    // from a push.
    if (intent.getDataString() != null) {
      String parsedUrl = intent.getDataString();
      parseCustomUrl(parsedUrl, false);
    }
  }

  /**
   * Acts on the queued link. The prefs are cleared only when a branch marks the link consumed, so
   * a link that was skipped, such as a coupon while logged out, stays queued for the next call.
   */
  public void handleCustomUrl(boolean fromPush) {
    boolean loadingToken = false;
    boolean consumed = false;

    String parsedOriginalUrl =
        Utils.getSharedPrefString(FacebookSdk.getApplicationContext(), ORIGINAL_URL_KEY);
    String parsedUrl =
        Utils.getSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_TYPE_KEY);
    String parsedData =
        Utils.getSharedPrefString(FacebookSdk.getApplicationContext(), CUSTOM_URL_KEY);
    boolean isUrlFromPush =
        Utils.getSharedPrefBool(FacebookSdk.getApplicationContext(), CUSTOM_URL_IN_PUSH_KEY, false);
    // The payload is trimmed before use; a missing payload becomes "" rather than null.
    String urlData = TextUtils.isEmpty(parsedData) ? "" : parsedData.trim();

    if (!TextUtils.isEmpty(parsedUrl)) {

      // For guests, every type except onboarding-verify (matched case-insensitively here) triggers
      // the sign-in dialog. The method then returns without clearing, so the link survives until
      // after sign-in. This happens only when the host is a CalvanorActivity; other hosts fall
      // through.
      if (AccountManager.getInstance().isGuestSession()
          && !parsedUrl.equalsIgnoreCase(ONBOARDING_VERIFY)) {

        if (activity instanceof CalvanorActivity) {
          CalvanorActivity calvanorActivity = (CalvanorActivity) activity;
          if (calvanorActivity != null) {
            calvanorActivity.showSignInDialog(false);
            return;
          }
        }
      }

      // Transaction callback and order number are copied from the original URL into static
      // CalvanorActivity fields before the switch, whichever activity hosts the helper; only
      // non-null extractions overwrite the current values.
      if (parsedOriginalUrl != null) {
        final String extractedCallback = Utils.parseCustomUrl(parsedOriginalUrl, TXN_CALLBACK);

        if (extractedCallback != null) {
          if (activity instanceof CalvanorActivity) {
            CalvanorActivity calvanorActivity = (CalvanorActivity) activity;
            if (calvanorActivity != null) {
              CalvanorActivity.txnCallback = extractedCallback;
            }
          } else {
            CalvanorActivity.txnCallback = extractedCallback;
          }
        }

        final String extractedOrderNum = Utils.parseCustomUrl(parsedOriginalUrl, ORDER_NUM);

        if (extractedOrderNum != null) {
          if (activity instanceof CalvanorActivity) {
            CalvanorActivity calvanorActivity = (CalvanorActivity) activity;
            if (calvanorActivity != null) {
              CalvanorActivity.orderNum = extractedOrderNum;
            }
          } else {
            CalvanorActivity.orderNum = extractedOrderNum;
          }
        }
      }

      // The string switch is case-sensitive, unlike the guest check above, and any type without a
      // case, including web-url, goes to default.
      switch (parsedUrl) {
        case COUPON:
          // When logged out the coupon is not consumed, so it stays queued.
          if (AccountManager.getInstance().isUserLoggedIn()) {
            redeemCouponFromUrl(urlData);
            consumed = true;
          }
          break;

        case SPID:
          // SPID is never marked consumed, and loadingToken also blocks clearing, so the payload
          // remains for handlePendingSPID.
          loadingToken = true;
          if (resultListener != null) {
            resultListener.onScanToPay(urlData);
          }
          break;

        case SETTINGS:
          launchActivity(SettingsActivity.class);
          consumed = true;
          break;

        case TRANSACTIONS:
          launchActivity(ViewTransactionsActivity.class);
          consumed = true;
          break;

        case FUND:
          if (resultListener != null) {
            resultListener.openFundingBar();
          }
          consumed = true;
          break;

        case CLOSE_IAP_BROWSER:
          if (resultListener != null) {
            resultListener.hideFundingBar();
          }
          consumed = true;
          break;

        case PROFILE:
          launchActivity(ProfileActivity.class);
          consumed = true;
          break;

        case ONBOARDING_VERIFY:
          if (resultListener != null) {
            resultListener.onPhoneLogin(urlData);
          }
          consumed = true;
          break;

        case REFRESH_USER:
          if (activity instanceof CalvanorActivity) {
            final CalvanorActivity calvaNorActivity = (CalvanorActivity) activity;
            if (calvaNorActivity != null) {
              calvaNorActivity.refreshAccount("custom_url");
            }
          }
          consumed = true;
          break;

        case HVC_WITH_CODE:
          // Only a logged-in user consumes the code. A CalvanorActivity host acts on it at once;
          // any other host stores the code in the static field and finishes itself.
          if (AccountManager.getInstance().isUserLoggedIn()) {
            if (activity instanceof CalvanorActivity) {
              final CalvanorActivity calvaNorActivity = (CalvanorActivity) activity;
              if (calvaNorActivity != null) {
                CalvanorActivity.hvcCode = urlData;
                calvaNorActivity.doHVCNow();
              }
            } else {
              CalvanorActivity.hvcCode = urlData;
              activity.finish();
            }
            consumed = true;
          }

          break;

        case REGISTER_DEVICE:
          // As with HVC, a CalvanorActivity host registers immediately, while any other host only
          // stores the data and finishes.
          if (activity instanceof CalvanorActivity) {
            final CalvanorActivity calvaNorActivity = (CalvanorActivity) activity;
            if (calvaNorActivity != null) {
              CalvanorActivity.registrationData = urlData;
              calvaNorActivity.doRegisterDevice();
            }
          } else {
            CalvanorActivity.registrationData = urlData;
            activity.finish();
          }
          consumed = true;
          break;

        // Handled exactly like refresh_user: the account is refreshed when the host is a
        // CalvanorActivity, and the link is consumed either way.
        case PLAY_TXN_DONE:
            if (activity instanceof CalvanorActivity) {
              final CalvanorActivity calvaNorActivity = (CalvanorActivity) activity;
              if (calvaNorActivity != null) {
                calvaNorActivity.refreshAccount("custom_url");
              }
            }
            consumed = true;
            break;

        case SHOW_PLAY_TAB:
          if (activity instanceof CalvanorActivity) {
            final CalvanorActivity calvaNorActivity = (CalvanorActivity) activity;
            if (calvaNorActivity != null) {
              CalvanorActivity.expIdToLoad = urlData;
              calvaNorActivity.launchPendingExperience();
            }
          } else {
            CalvanorActivity.expIdToLoad = urlData;
            activity.finish();
          }
          consumed = true;
          break;

        case ORDER_NUM:
          // A CalvanorActivity host only records the order number; only other hosts are finished.
          if (activity instanceof CalvanorActivity) {
            final CalvanorActivity calvaNorActivity = (CalvanorActivity) activity;
            if (calvaNorActivity != null) {
              CalvanorActivity.orderNum = urlData;
            }
          } else {
            CalvanorActivity.orderNum = urlData;
            activity.finish();
          }
          consumed = true;
          break;

        case TXN_CALLBACK:
            if (activity instanceof CalvanorActivity) {
              final CalvanorActivity calvaNorActivity = (CalvanorActivity) activity;
              if (calvaNorActivity != null) {
                CalvanorActivity.txnCallback = urlData;
              }
            } else {
              CalvanorActivity.txnCallback = urlData;
              activity.finish();
            }
            consumed = true;
            break;

        case MESSAGE_CENTER:
          launchActivity(MessageCenterActivity.class);
          consumed = true;
          break;

        case SHOW_SCREEN:
            // The payload becomes the LAUNCH_TYPE extra. Guests get no screen, yet the link is
            // still marked consumed and cleared.
            launchActivityWithExtra(LaunchUrlActivity.class, "LAUNCH_TYPE", urlData);
            consumed = true;
            break;

        default:
          // A non-push URL opens on any call. A push URL opens only when the caller passes
          // fromPush=true; otherwise it stays queued. Empty payloads and payloads starting with
          // "payr" are cleared without opening anything.
          if (!TextUtils.isEmpty(urlData) && !urlData.startsWith("payr")) {
            if (isUrlFromPush && fromPush) {
              consumed = true;
              handleWebUrl(urlData);
            } else if (!isUrlFromPush) {
              consumed = true;
              handleWebUrl(urlData);
            }
          } else {
            consumed = true;
          }
          break;
      }

      // Clears only consumed links, and never a link that is waiting for a SPID token.
      if (consumed && !loadingToken) {
        clearCustomUrlPref();
      }
    }
  }

  /**
   * Public entry point for clearing the queue, using the application context.
   */
  public static void clearCustomUrlPref() {
    clearCustomUrlPrefs(FacebookSdk.getApplicationContext());
  }

  private void launchActivity(Class clazz) {
    launchActivityWithExtra(clazz, null, null);
  }

  /**
   * Reports the stored push flag, which parseCustomUrl last set and clearing resets to false.
   */
  public boolean isCustomUrlFromPush() {
    return Utils.getSharedPrefBool(FacebookSdk.getApplicationContext(), CUSTOM_URL_IN_PUSH_KEY, false);
  }

  public boolean isCalvaNorUrl(String url) {
    boolean isCalvaNorUrl = false;

    if (url.startsWith("payr://") || url.indexOf("calvanor.com/download") > 0) {

      isCalvaNorUrl = true;
    }

    return isCalvaNorUrl;
  }
}
