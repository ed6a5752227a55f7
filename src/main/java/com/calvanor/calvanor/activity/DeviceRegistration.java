/*
 * Runs a paged wizard that registers a new device for the chosen operator, or edits an existing
 * one. The next and back buttons check the current page and copy what it holds into the
 * identityInfo, deviceLocation, pictureInfo, otherInfo and priceInfo fields before the pager
 * moves. The identity page starts a server lookup. The final page builds a DeviceClaim, uploads a
 * local picture if there is one, and then registers or updates the device through the SDK's API
 * manager. A successful new registration stores the last-used values in shared preferences under
 * keys that end with the operator id. Permission outcomes start the scanner, the camera or a
 * location request, and their results come back through onActivityResult into the page at
 * currentIndex. The collected fields survive activity restarts through a retained
 * DeviceDataFragment, which onSaveInstanceState fills and onCreate reads back.
 */
package com.calvanor.calvanor.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.CalvaNorApp;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.DeviceRegistrationAdapter;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.CameraHelper;
import com.calvanor.calvanor.helpers.DeviceClaim;
import com.calvanor.calvanor.helpers.LocationHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.PRViewPager;
import com.calvanor.calvanor.views.device.BaseDeviceMetaView;
import com.calvanor.calvanor.views.device.BaseDeviceRegistrationView;
import com.calvanor.calvanor.views.device.CreditDesc;
import com.calvanor.calvanor.views.device.DeviceAddressView;
import com.calvanor.calvanor.views.device.DeviceConfigurationView;
import com.calvanor.calvanor.views.device.DeviceData;
import com.calvanor.calvanor.views.device.DeviceDataFragment;
import com.calvanor.calvanor.views.device.DeviceIdentityInfo;
import com.calvanor.calvanor.views.device.DeviceIdentityView;
import com.calvanor.calvanor.views.device.DeviceOtherInfo;
import com.calvanor.calvanor.views.device.DeviceOtherInfoView;
import com.calvanor.calvanor.views.device.DevicePictureInfo;
import com.calvanor.calvanor.views.device.DevicePictureView;
import com.calvanor.calvanor.views.device.DevicePriceInfo;
import com.calvanor.calvanor.views.device.DevicePricingView;
import com.calvanor.calvanor.views.device.DeviceSearchView;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCreditDescription;
import com.calvanor.payrangesdk.models.PRCreditOption;
import com.calvanor.payrangesdk.models.PRDeviceCategory;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRLocation;
import com.calvanor.payrangesdk.models.PRPricing;
import com.calvanor.payrangesdk.models.PRProfile;
import com.calvanor.payrangesdk.models.PRProfileList;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRUser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements PermissionHelper.PermissionListener, so every permission outcome comes back through
 * the four On* callbacks below. The request code given to requestPermission returns unchanged, and
 * that is how a camera grant tells barcode scanning apart from photo capture.
 */
public class DeviceRegistration extends CalvaNorBaseActivity implements PermissionHelper.PermissionListener {

    private Button nextButton;
    private Button backButton;
    private PRViewPager viewPager;
    private DeviceRegistrationAdapter adapter;
    private PermissionHelper permissionHelper;
    private DeviceClaim deviceClaim;
    private AlertDialog alertDialog;
    private ConfirmDialog confirmDialog;
    /**
     * Page that scanner and camera results are delivered to. onPause sets it from the pager, so it
     * points at the page that launched the external activity. onCreate restores it from retained
     * data, and it is 0 on a fresh launch.
     */
    private int currentIndex;
    /**
     * Taken from AccountManager in onResume. It is the suffix of every preference key and is sent
     * with the lookup, price profile and registration requests.
     */
    private String operatorId;
    private DeviceDataFragment dataFragment;
    /**
     * buildPageViews sets this to the address page's position, and requestLocationforAddressForm
     * overwrites it with the current page. The location callback fills the page at this index.
     */
    private int addressPageIndex;
    private static final String DEVICE_DATA_TAG = "devicedata";
    private DeviceIdentityInfo identityInfo;
    private DevicePictureInfo pictureInfo;
    private DeviceOtherInfo otherInfo;
    private DevicePriceInfo priceInfo;
    /**
     * Stored before the camera permission request, because openScanner runs later from the grant
     * callback. It then uses this value to pick the scan instruction and as the request code that
     * comes back in onActivityResult.
     */
    private int scanRequestCode;
    private CameraHelper cameraHelper;
    /**
     * Path returned by cameraHelper.takePhoto. onActivityResult builds the image from this file
     * before it tries the thumbnail in the result extras. It is reset to null only when the camera
     * helper is created.
     */
    private String photoPath;
    /**
     * Request codes for the settings screens and photo capture that this activity starts itself.
     */
    private static final int REQUEST_PICTURE_CAPTURE = 4001,
            REQUEST_APP_SETTINGS = 4004,
            REQUEST_LOCATION_SETTINGS = 4005;
    /**
     * Codes that pages pass to requestCameraforBarCodeScan. Each selects which field
     * onActivityResult fills with the scanned text.
     */
    public static final int SCAN_DEVICEID_AND_PIN = 4002,
            SCAN_MACHINE_ID = 4003,
            SCAN_MACHINE_POSITION = 4004,
            SCAN_SPID = 4005;
    /**
     * Comes from the "edit" intent extra, or from retained data. When true, the search page comes
     * first, the PIN is optional, updateDevice replaces registerDevice, and preferences are not
     * saved. fetchDeviceById can switch it back to false.
     */
    private boolean edit;
    /**
     * Server copy of the device, set by the lookup, by fetchDeviceById or by the registration
     * response. Its pulse-based flag decides whether the pricing page is reached, and each page
     * receives it in updateUI.
     */
    private PRDeviceInfo deviceInfo;
    /**
     * Null until a fetch succeeds. Because fetchPriceProfiles only requests while this is null, a
     * failed fetch is retried on the next pulse-based lookup and a loaded list is never refetched.
     */
    private List<PRProfile> priceProfiles;
    private PRLocation deviceLocation;
    private LocationHelper locationHelper;
    /**
     * Set only by showHarnessConfiguration. With it false, onHarnessConfigCancel finishes the
     * activity instead of returning to a page.
     */
    private boolean harnessConfigShown;
    private int returnPageIndex = -1; // Page index returned to when the harness configuration is canceled
    /**
     * Maps a credit option's short description to its CreditDesc and is filled in onCreate.
     * validatePricingAt uses the no-credit flag to accept a credit below 1 for that description.
     */
    private final Map<String,CreditDesc> creditDescriptions = new HashMap<>();

    private void showErrorDialog(int resId) {
        new AlertDialog(this, getResources()
                .getString(resId), getResources().getString(R.string.dialog_title_error)).show();
    }

    /**
     * The claim is built first because both the upload path and the submit path read deviceClaim.
     * With a local bitmap, submission waits for a successful upload, since uploadDeviceImage calls
     * submitDevice from its response callback.
     */
    private void saveAndSubmit() {
        buildDeviceClaim();

        if (pictureInfo != null && pictureInfo.getLocalImageBitmap() != null) {
            uploadDeviceImage();
        } else {
            submitDevice();
        }
    }

    /**
     * Acts only for a positive machine position. It also replaces the scan-to-pay codes with one
     * code equal to the position plus 10000; for example, position 7 gives the list ["10007"]. A
     * position of 0 or less leaves deviceInfo untouched.
     */
    private void applyMachinePositionToDevice() {
        if (deviceInfo != null && identityInfo != null && identityInfo.getMachinePosition() > 0) {
            deviceInfo.setMachinePosition(identityInfo.getMachinePosition());
            String[] scanToPayCodes = {String.valueOf(identityInfo.getMachinePosition() + 10000)}; // Default scan to pay id generated
            deviceInfo.setScanToPayCodes(Arrays.asList(scanToPayCodes));
        }
    }

    /**
     * Walks every page and pushes identityInfo into identity views and deviceLocation into the
     * address view. fetchDeviceById calls it right after clearDeviceData, so these views are
     * handed null values.
     */
    private void refreshIdentityViews() {
        for (int i = 0; i < adapter.getCount(); i++) {
            BaseDeviceRegistrationView view = adapter.getView(i);
            if (view instanceof DeviceIdentityView) {
                ((DeviceIdentityView) view).updateDeviceIdentityInfo(identityInfo);
            } else if (view instanceof DeviceAddressView) {
                ((DeviceAddressView) view).updateLocation(deviceLocation);
            }
        }
    }

    /**
     * Does nothing when identityInfo is null, which leaves deviceClaim as it was. An existing
     * claim is reused, so the operator id and tags set by an earlier submit attempt remain, and
     * the price and other-info fields change only when their info objects are non-null.
     */
    private void buildDeviceClaim() {
        if (identityInfo != null) {
            if (deviceClaim == null) {
                deviceClaim = new DeviceClaim(identityInfo.getDeviceId());
            } else {
                deviceClaim.setDeviceId(identityInfo.getDeviceId());
            }

            deviceClaim.setMachinePosition(identityInfo.getMachinePosition());
            deviceClaim.setMachineId(identityInfo.getMachineId());
            deviceClaim.setDevicePin(identityInfo.getPin());
            deviceClaim.setDeviceLocation(deviceLocation);

            // The flag is set only when the picture page chose the machine position and that
            // position is positive. This method never clears it.
            if (pictureInfo != null && pictureInfo.isUseMachinePosition()
                    && deviceClaim.getMachinePosition() > 0) {
                deviceClaim.setUseMachinePosition(true);
            }

            if (priceInfo != null) {
                deviceClaim.setPriceProfile(priceInfo);
            }

            if (otherInfo != null) {
                deviceClaim.setMachineDisplayName(otherInfo.getMachineDisplayName());
                deviceClaim.setCategory(otherInfo.getCategory());
                deviceClaim.setSubCategory(otherInfo.getSubCategory());
                deviceClaim.setServiceLocation(otherInfo.getServiceLocation());
                deviceClaim.setScanToPayIds(otherInfo.getScanToPayIds());
            }
        }
    }

    /**
     * Compresses the bitmap to a full-quality JPEG, Base64-encodes it and sends it with the device
     * id parsed as a long. The PIN is sent only for a new registration and is null in edit mode.
     * Submission continues only from the success callback, so after an error nothing is submitted.
     */
    private void uploadDeviceImage() {
        if (deviceClaim == null || deviceClaim.getDeviceId() == null) {
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap deviceImageBitmap = pictureInfo.getLocalImageBitmap();
        if (deviceImageBitmap == null) { return; }

        // Quality 100 is the highest JPEG quality, so the byte array can be large for camera-sized
        // images.
        deviceImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        showProgressDialog(R.string.progress_please_wait, R.string.status_image_upload);

        String deviceId = deviceClaim.getDeviceId();
        String pin = null;
        if (!isEdit()) {
            pin = deviceClaim.getDevicePin();
        }
        String encodedImage;
        try {
            // Base64.DEFAULT inserts line breaks. The regex strips every CR and LF combination so
            // the image goes out as one line. Encoding a large bitmap can exhaust the heap, so the
            // error is caught: the progress dialog closes and the user gets the low-memory message
            // instead of a crash.
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT).replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
        } catch (OutOfMemoryError e) {
            dismissProgressDialog();
            alertDialog = new AlertDialog(getActivityContext(),
                    getApplicationContext().getString(R.string.dev_reg_image_upload_failed_low_memory),
                    getApplicationContext().getString(R.string.dialog_title_error));
            alertDialog.show();

            return;
        }

        CalvaNorSDK.INSTANCE.getApiManager().uploadImage(Long.parseLong(deviceId), pin, encodedImage, new PRApiResultCallback<PRDeviceInfo>() {
            @Override
            public void onError(PRBaseResponse error) {
                dismissProgressDialog();
                int statusCode = error.getStatusCode();
                String message = error.getReason();

                // For these two status codes the server's own reason text is shown. Every other
                // failure gets the generic upload-failed message.
                if (statusCode == 3 || statusCode == 101) {
                    alertDialog = new AlertDialog(getActivityContext(),
                            message,
                            getApplicationContext().getString(R.string.dialog_title_error));
                    alertDialog.show();
                } else {
                    alertDialog = new AlertDialog(getActivityContext(),
                            getApplicationContext().getString(R.string
                                    .dev_reg_image_upload_failed),
                            getApplicationContext().getString(R.string.dialog_title_error));
                    alertDialog.show();
                }
            }

            @Override
            public void onResponse(PRDeviceInfo response) {
                dismissProgressDialog();
                submitDevice(); // Continue with device submission after image upload.
            }
        });
    }

    /**
     * Called only after a successful new registration. Each remembered value is either written or
     * its key is deleted, so a value from an earlier registration never outlives an empty field in
     * this one.
     */
    private void savePreferences() {
        if (identityInfo != null && identityInfo.getMachinePosition() > 0) {
            Utils.setSharedPrefInt(getApplicationContext(),
                    "LAST_REGISTERED_MACHINE_POSITION_FOR_" + operatorId,
                    identityInfo.getMachinePosition());
        } else {
            Utils.deleteSharedPreferenceforKey(getApplicationContext(),
                    "LAST_REGISTERED_MACHINE_POSITION_FOR_" + operatorId);
        }

        // With otherInfo null, the category, sub-category and service location keys are left as
        // they were.
        if (otherInfo != null) {
            if (!TextUtils.isEmpty(otherInfo.getCategory())) {
                Utils.setSharedPrefString(getApplicationContext(),
                        "LAST_CATEGORY_USED_FOR_" + operatorId, otherInfo.getCategory());
                // A sub-category is kept only together with a category. When the category is
                // empty, both keys are deleted.
                if (!TextUtils.isEmpty(otherInfo.getSubCategory())) {
                    Utils.setSharedPrefString(getApplicationContext(),
                            "LAST_SUB_CATEGORY_USED_FOR_" + operatorId, otherInfo.getSubCategory());
                } else {
                    Utils.deleteSharedPreferenceforKey(getApplicationContext(), "LAST_SUB_CATEGORY_USED_FOR_" + operatorId);
                }
            } else {
                Utils.deleteSharedPreferenceforKey(getApplicationContext(),
                        "LAST_CATEGORY_USED_FOR_" + operatorId);
                Utils.deleteSharedPreferenceforKey(getApplicationContext(),
                        "LAST_SUB_CATEGORY_USED_FOR_" + operatorId);
            }

            if (!TextUtils.isEmpty(otherInfo.getServiceLocation())) {
                Utils.setSharedPrefString(getApplicationContext(),
                        "LAST_SERVICE_LOCATION_USED_FOR_" + operatorId,
                        otherInfo.getServiceLocation());
            } else {
                Utils.deleteSharedPreferenceforKey(getApplicationContext(),
                        "LAST_SERVICE_LOCATION_USED_FOR_" + operatorId);
            }
        }

        // Pricing is remembered only when at least one credit option exists. Otherwise all three
        // pricing keys are removed.
        if (priceInfo != null && priceInfo.getPricing() != null
                && priceInfo.getPricing().getCreditOptions() != null
                && !priceInfo.getPricing().getCreditOptions().isEmpty()) {

            PRPricing pricing = priceInfo.getPricing();

            // An unmodified profile is stored by its id alone, and the custom option and timing
            // keys are deleted. A modified or id-less pricing stores the options and timings and
            // deletes the profile id, so exactly one of the two forms remains.
            if (!TextUtils.isEmpty(priceInfo.getProfileIdUsed()) && !priceInfo.isPriceModified()) {
                Utils.setSharedPrefString(getApplicationContext(),
                        "LAST_PROFILE_ID_USED_FOR_" + operatorId,
                        priceInfo.getProfileIdUsed());

                // remove custom credit options and pulse timings
                Utils.deleteSharedPreferenceforKey(getApplicationContext(), "LAST_CREDIT_OPTIONS_USED_FOR_" + operatorId);
                Utils.deleteSharedPreferenceforKey(getApplicationContext(), "LAST_PULSE_TIMINGS_USED_FOR_" + operatorId);
            } else {
                // A HashSet keeps no order, so the leading position index in each entry is the
                // only record of option order. For example, the first option with description
                // Wash, pulse count 4, credit 1 and the default flag gives an entry that starts
                // with "0,Wash," and ends with ",4,1,1".
                Set<String> creditOptions = new HashSet<>();

                for (int i=0; i<pricing.getCreditOptions().size(); i++) {
                    PRCreditOption cOption = pricing.getCreditOptions().get(i);
                    // Saving credit option meta data in format:
                    // position, short desc, price, pulse count, credit, isDefault
                    String creditOptionMetaData = i + ","
                            + cOption.getShortDescription() + "," + cOption.getPrice() + ","
                            + cOption.getPulseCount() + "," + cOption.getCredit() + ","
                            + (cOption.isDefault() ? 1 : 0);
                    creditOptions.add(creditOptionMetaData);
                }

                Utils.setSharedPrefStringSet(getApplicationContext(),
                        "LAST_CREDIT_OPTIONS_USED_FOR_" + operatorId,
                        creditOptions);

                // remove profile used
                Utils.deleteSharedPreferenceforKey(getApplicationContext(), "LAST_PROFILE_ID_USED_FOR_" + operatorId);

                // save pulse timings meta data
                // pulse on time, pulse off time, inhibit threshold, pulse max width
                int pulseOnTime = pricing.getPulseOnTime();
                int pulseOffTime = pricing.getPulseOffTime();
                int pulseInhibitThreshold = pricing.getPulseInhibitThreshold();
                int pulseMaxWidth = pricing.getPulseMaxWidth();

                // For example, on time 50, off time 100, inhibit threshold 0 and max width 200 are
                // stored as "50,100,0,200".
                String pulseTimings = pulseOnTime + "," + pulseOffTime + ","
                        + pulseInhibitThreshold + "," + pulseMaxWidth;
                Utils.setSharedPrefString(getApplicationContext(),
                        "LAST_PULSE_TIMINGS_USED_FOR_" + operatorId,
                        pulseTimings);
            }
        } else {
            Utils.deleteSharedPreferenceforKey(getApplicationContext(), "LAST_PROFILE_ID_USED_FOR_" + operatorId);
            Utils.deleteSharedPreferenceforKey(getApplicationContext(), "LAST_CREDIT_OPTIONS_USED_FOR_" + operatorId);
            Utils.deleteSharedPreferenceforKey(getApplicationContext(), "LAST_PULSE_TIMINGS_USED_FOR_" + operatorId);
        }
    }

    /**
     * Casts the page, so the position must hold a DevicePictureView. pictureInfo is stored even
     * when this returns false, which lets the back button keep the user's choice. It returns true
     * for either a picture or a machine-position choice.
     */
    private boolean hasPictureAt(int position) {
        DevicePictureView pictureView = ((DevicePictureView)getPageView(position));
        if (pictureView != null) {
            pictureInfo = pictureView.getPictureInfo();
            return (pictureInfo != null && pictureInfo.hasPictureOrPosition());
        }
        return false;
    }

    /**
     * Runs after a successful submit. For a device whose auth type is "bksmart", the pager steps
     * to the next page; every other device closes the activity.
     */
    private void advanceOrFinish() {
        if (deviceInfo != null && viewPager != null && "bksmart".equals(deviceInfo.getAuthType())) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            finish();
        }
    }

    /**
     * Clears only the per-page values. deviceInfo, deviceClaim and edit are kept.
     */
    private void clearDeviceData() {
        identityInfo = null;
        deviceLocation = null;
        pictureInfo = null;
        otherInfo = null;
        priceInfo = null;
    }

    /**
     * Page order is the optional search page (edit mode only), then identity, address, picture,
     * other info, pricing and configuration. For a new registration, identity is 0, address is 1
     * and configuration is 5; edit mode shifts each by one. Configuration must stay last because
     * showHarnessConfiguration jumps to getCount() - 1. Each page receives the currently held
     * info, so rebuilt pages show retained data.
     */
    private List<BaseDeviceRegistrationView> buildPageViews() {
        List<BaseDeviceRegistrationView> pageViews = new ArrayList<>();

        if (edit) {
            pageViews.add(new DeviceSearchView(this, identityInfo));
        }

        pageViews.add(new DeviceIdentityView(this, identityInfo));
        // Identity is the default page for returning from harness configuration.
        returnPageIndex = pageViews.size() - 1;

        pageViews.add(new DeviceAddressView(this, deviceLocation));
        addressPageIndex = pageViews.size() - 1;

        pageViews.add(new DevicePictureView(this, pictureInfo));
        pageViews.add(new DeviceOtherInfoView(this, otherInfo));
        pageViews.add(new DevicePricingView(this, priceInfo));
        pageViews.add(new DeviceConfigurationView(this));

        return pageViews;
    }

    private void dismissCalvaNorDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Skips the request when profiles are already loaded. The result arrives asynchronously and
     * only sets the field, so getPriceProfiles can return null until the request completes.
     */
    private void fetchPriceProfiles() {
        if (priceProfiles == null) {
            CalvaNorSDK.INSTANCE.getApiManager().fetchPricingProfiles(
                    operatorId, new PRApiResultCallback<PRProfileList>() {
                @Override
                public void onResponse(PRProfileList prProfileList) {
                    priceProfiles = prProfileList.getProfiles();
                }

                @Override
                public void onError(PRBaseResponse error) {
                    priceProfiles = null;
                }
            });
        }
    }

    /**
     * Needs a non-null deviceClaim. Scan-to-pay ids are split on commas, so "101,102" becomes
     * ["101","102"]; an empty string leaves the codes unset. Using the machine position sends an
     * empty image URL. Pulse timings are copied only when positive, so a 0 leaves that request
     * field unset, while cash per pulse is always copied when pricing exists.
     */
    private PRDeviceInfo buildDeviceInfoRequest() {
        PRDeviceInfo prDeviceInfo = new PRDeviceInfo(deviceClaim.getDeviceId());
        prDeviceInfo.setMachineName(deviceClaim.getMachineDisplayName());
        prDeviceInfo.setMachineId(deviceClaim.getMachineId());
        prDeviceInfo.setMachinePosition(deviceClaim.getMachinePosition());
        if (!TextUtils.isEmpty(deviceClaim.getScanToPayIds())) {
            prDeviceInfo.setScanToPayCodes(
                    Arrays.asList(deviceClaim.getScanToPayIds().split(",")));
        }
        prDeviceInfo.setOperatorId(deviceClaim.getOperatorId());
        prDeviceInfo.setTags(deviceClaim.getTags());
        prDeviceInfo.setDeviceLocation(deviceClaim.getDeviceLocation());

        PRDeviceCategory deviceCategory = new PRDeviceCategory();
        deviceCategory.setCategory(deviceClaim.getCategory());
        deviceCategory.setSubCategory(deviceClaim.getSubCategory());
        deviceCategory.setServiceLocation(deviceClaim.getServiceLocation());
        prDeviceInfo.setDeviceCategory(deviceCategory);

        if (deviceClaim.isUseMachinePosition()
                && deviceClaim.getMachinePosition() > 0) {
            prDeviceInfo.setMachineImageUrl("");
        }

        PRProfile priceProfile = deviceClaim.getPriceProfile();
        if (priceProfile != null && priceProfile.getPricing() != null) {
            PRPricing pricing = priceProfile.getPricing();
            prDeviceInfo.setCashPerPulse(pricing.getCashPerPulse());
            if (pricing.getPulseOnTime() > 0) {
                prDeviceInfo.setPulseOnTime(pricing.getPulseOnTime());
            }

            if (pricing.getPulseOffTime() > 0) {
                prDeviceInfo.setPulseOffTime(pricing.getPulseOffTime());
            }

            if (pricing.getPulseInhibitThreshold() > 0) {
                prDeviceInfo.setPulseInhibitThreshold(pricing.getPulseInhibitThreshold());
            }

            if (pricing.getPulseMaxWidth() > 0) {
                prDeviceInfo.setPulseMaxWidth(pricing.getPulseMaxWidth());
            }

            if (pricing.getCreditOptions() != null
                    && !pricing.getCreditOptions().isEmpty()) {
                prDeviceInfo.setCreditOptions(pricing.getCreditOptions());
            }
        }

        return prDeviceInfo;
    }

    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Created once and cached. On each page selection it updates the title, hides back on page 0,
     * re-enables next, and lets the page refresh from deviceInfo.
     */
    private ViewPager.OnPageChangeListener getPageChangeListener() {
        if (pageChangeListener == null) {
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    updateTitleForPage(position);

                    if (position == 0) {
                        backButton.setVisibility(View.INVISIBLE);
                    } else {
                        backButton.setVisibility(View.VISIBLE);
                    }

                    nextButton.setEnabled(true);

                    BaseDeviceRegistrationView view = adapter.getView(position);
                    if (view != null) {
                        // Compares with the pager's recorded last position; moving from page 2 to
                        // page 3 gives isForward true.
                        boolean isForward = viewPager.getLastPosition() < position;
                        view.updateUI(deviceInfo, isForward);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
        }
        return pageChangeListener;
    }

    private void openLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(settingsIntent, REQUEST_LOCATION_SETTINGS);
    }

    /**
     * Opens this app's details screen in system settings so the user can grant a permission that
     * can no longer be requested in-app.
     */
    private void openAppSettings(int requestCode) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getActivityContext().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Closes any open confirm dialog first so only one is held in confirmDialog. Choosing the
     * settings button, which gives the DONE result, opens the app details settings.
     */
    private void showCameraPermissionDialog(int title, int resId) {
        dismissCalvaNorDialog();
        confirmDialog = new ConfirmDialog(getActivityContext(),
                title,
                resId,
                R.string.settings,
                new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dlg, CalvaNorDialog.Result result, String text) {
                        if (result.equals(CalvaNorDialog.Result.DONE)) {
                            openAppSettings(REQUEST_APP_SETTINGS);
                        }
                    }
                });
        confirmDialog.show();
    }

    /**
     * Status 4 and status 6 map to fixed messages whatever the reason says. A resId of 0 means no
     * mapping, so the server reason is shown, or the general failure text when the reason is
     * empty. For example, status 9 with an empty reason shows the general failure message.
     */
    private void showRegistrationError(int statusCode, String reason) {
        dismissProgressDialog();

        int resId = 0;

        switch (statusCode) {
            case 4:
                // duplicate device claim
                resId = R.string.dev_reg_duplicate_dev_claim;
                break;
            case 6:
                // currency type mis-match
                resId = R.string.dev_reg_currency_mismatch;
                break;
        }

        // has error status resource
        String message;
        if (resId > 0) {
            message = getString(resId);
        } else if (TextUtils.isEmpty(reason)) {
            // no reason given but there is an error
            message = getString(R.string.dev_reg_general_fail_message);
        } else {
            message = reason;
        }

        alertDialog = new AlertDialog(getActivityContext(), message, getString(R.string.dialog_title_error));
        alertDialog.show();
    }

    /**
     * For the GPS-off message, DONE opens the system location settings. For any other message it
     * opens the app details settings instead.
     */
    private void showLocationPermissionDialog(int title, int resId) {
        dismissCalvaNorDialog();
        confirmDialog = new ConfirmDialog(getActivityContext(),
                title,
                resId,
                R.string.settings,
                new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dlg, CalvaNorDialog.Result result, String text) {
                        if (result.equals(CalvaNorDialog.Result.DONE)) {
                            if (resId == R.string.location_permission_denied_gps_off) {
                                openLocationSettings();
                            } else {
                                openAppSettings(REQUEST_LOCATION_SETTINGS);
                            }
                        }
                    }
                });
        confirmDialog.show();
    }

    /**
     * Shared by register and update. The request code it holds is really a string resource id for
     * the success toast. On success the response replaces deviceInfo before onRegistrationSuccess,
     * so advanceOrFinish checks the auth type the server returned.
     */
    private class DeviceResponseHandler implements PRApiResultCallback<PRDeviceInfo> {

        private final int requestCode;

        private DeviceResponseHandler(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        public void onResponse(PRDeviceInfo response) {
            deviceInfo = response;
            onRegistrationSuccess(requestCode);
        }

        @Override
        public void onError(PRBaseResponse error) {
            int statusCode = error.getStatusCode();
            String reason = error.getReason();
            showRegistrationError(statusCode, reason);
        }
    }

    /**
     * The toast comes first, then the progress dialog closes. Preferences are saved only for a new
     * registration, and then the wizard advances or closes.
     */
    private void onRegistrationSuccess(int successMessage) {
        Utils.showNormalToast(getApplicationContext(), successMessage);
        dismissProgressDialog();
        if (!isEdit()) {
            savePreferences();
        }
        advanceOrFinish();
    }

    /**
     * No validation is done here. The address is accepted as entered, and the method returns false
     * only when no page exists at that position.
     */
    private boolean saveAddressAt(int position) {
        DeviceAddressView addressView = ((DeviceAddressView)getPageView(position));
        if (addressView != null) {
            deviceLocation = addressView.getDeviceLocation();
            return true;
        }
        return false;
    }

    /**
     * The device id must be exactly 8 characters and pass Utils.isNumber: "12345678" passes, while
     * "1234567" and "1234ABCD" fail. A 4-character PIN is required only outside edit mode.
     * identityInfo is replaced only on success, and a missing page or info returns false without a
     * dialog.
     */
    private boolean validateIdentityAt(int position) {
        DeviceIdentityView identityView = ((DeviceIdentityView)getPageView(position));
        if (identityView != null) {
            DeviceIdentityInfo info = identityView.getDeviceIdentityInfo();
            if (info != null) {
                if (TextUtils.isEmpty(info.getDeviceId())
                        || info.getDeviceId().length() != 8
                        || !Utils.isNumber(info.getDeviceId())) {
                    new AlertDialog(this,
                            getResources().getString(R.string.dev_scan_id_empty_message),
                            getResources().getString(R.string.dialog_title_error)).show();
                    return false;
                }
                if (!edit && (TextUtils.isEmpty(info.getPin())
                        || info.getPin().length() != 4)) {
                    new AlertDialog(this,
                            getResources().getString(R.string.dev_pin_empty_message),
                            getResources().getString(R.string.dialog_title_error)).show();
                    return false;
                }
                identityInfo = info;
                return true;
            }
        }
        return false;
    }

    /**
     * A non-empty display name is the only requirement. A null info object also shows the
     * empty-name dialog.
     */
    private boolean validateOtherInfoAt(int position) {
        DeviceOtherInfoView infoView = ((DeviceOtherInfoView)getPageView(position));
        if (infoView != null) {
            DeviceOtherInfo info = infoView.getOtherInfo();
            if (info != null && !TextUtils.isEmpty(info.getMachineDisplayName())) {
                otherInfo = info;
                return true;
            } else {
                new AlertDialog(this,
                        getResources().getString(R.string.dev_display_name_empty_message),
                        getResources().getString(R.string.dialog_title_error)).show();
                return false;
            }
        }
        return false;
    }

    /**
     * Every option needs a non-empty description, a pulse count of at least 1, and a credit of at
     * least 1 unless its description maps to a no-credit CreditDesc. For example, credit 0 with a
     * description missing from the map fails, while the same option with a no-credit description
     * passes. Checking stops at the first invalid option.
     */
    private boolean validatePricingAt(int position) {
        DevicePricingView priceView = ((DevicePricingView)getPageView(position));
        if (priceView != null) {
            DevicePriceInfo info = priceView.getPriceInfo();
            if (info != null && info.getPricing() != null
                    && info.getPricing().getCreditOptions() != null
                    && !info.getPricing().getCreditOptions().isEmpty()) {
                boolean hasInvalidValue = false;
                for (PRCreditOption option : info.getPricing().getCreditOptions()) {
                    CreditDesc desc = creditDescriptions.get(option.getShortDescription());
                    if (TextUtils.isEmpty(option.getShortDescription())
                            || option.getPulseCount() < 1
                            || (option.getCredit() < 1 && (desc == null || !desc.isNoCredit()))) {
                        hasInvalidValue = true;
                        break;
                    }
                }
                if (hasInvalidValue) {
                    new AlertDialog(this,
                            getResources().getString(R.string.dev_credits_not_valid),
                            getResources().getString(R.string.dialog_title_error)).show();
                    return false;
                }
                priceInfo = info;
                return true;
            } else {
                new AlertDialog(this,
                        getResources().getString(R.string.dev_credits_empty_message),
                        getResources().getString(R.string.dialog_title_error)).show();
                return false;
            }
        }
        return false;
    }

    /**
     * Runs only after validateIdentityAt, so identityInfo holds an 8-digit numeric id that
     * Long.valueOf can parse. The pager moves forward only from the success callback, not from the
     * button handler.
     */
    private void lookupDeviceOnServer() {
        showProgressDialog(R.string.progress_please_wait, R.string.lookingup_device);
        CalvaNorSDK.INSTANCE.getApiManager().lookupDevice(Long.valueOf(identityInfo.getDeviceId()),
                identityInfo.getPin(), identityInfo.getMachineId(), operatorId,
                new PRApiResultCallback<PRDeviceInfo>() {
            @Override
            public void onError(PRBaseResponse error) {
                dismissProgressDialog();
                int statusCode = error.getStatusCode();
                if (statusCode == 3) {
                    showErrorDialog(R.string.dev_not_found);
                } else if (statusCode == 101) {
                    showErrorDialog(R.string.error_pin_incorrect);
                } else if (statusCode == 103) {
                    // The same status code gets an edit-permission message when editing and a
                    // duplicate-claim message when registering.
                    if (isEdit()) {
                        showErrorDialog(R.string.dev_edit_permission_denied);
                    } else {
                        showErrorDialog(R.string.dev_reg_duplicate_dev_claim);
                    }
                } else {
                    showErrorDialog(R.string.dev_reg_general_fail_message);
                }
            }

            @Override
            public void onResponse(PRDeviceInfo deviceInfo) {
                dismissProgressDialog();
                // For a new registration, a device that already has an operator id is rejected as
                // a duplicate claim.
                if (!TextUtils.isEmpty(deviceInfo.getOperatorId()) && !isEdit()) {
                    showErrorDialog(R.string.dev_reg_duplicate_dev_claim);
                    return;
                }

                DeviceRegistration.this.deviceInfo = deviceInfo;
                applyMachinePositionToDevice();
                // Cleared so the address page does not carry over a location from a previously
                // looked-up device.
                deviceLocation = null;
                viewPager.moveForward();
                if (DeviceRegistration.this.deviceInfo.isPulseBasedDevice()) {
                    fetchPriceProfiles();
                }
            }
        });
    }

    /**
     * With GPS off, a dialog is shown and no request is made. Otherwise a single fix is stored in
     * AccountManager and written into the address page at addressPageIndex; a null location is
     * ignored.
     */
    private void requestCurrentLocation() {
        if (!Utils.isGPSEnabled(getActivityContext())) {
            showLocationPermissionDialog(R.string.error_sorry, R.string.location_permission_denied_gps_off);
        } else {
            locationHelper.requestLocationUpdate(new LocationHelper.LocationHelperListener() {
                @Override
                public void onLocationIdentified(Location location) {
                    if (location != null) {
                        AccountManager.getInstance().setIdentifiedLocation(location);
                        if (addressPageIndex > -1) {
                            DeviceAddressView addressView = (DeviceAddressView) adapter.getView(addressPageIndex);
                            if (addressView != null) {
                                addressView.setLocationFieldsWithCurrentLocation(location);
                            }
                        }
                    }
                }
            });
        }
    }

    private void takePictureWithCamera() {
        // App needs to ignore the next pause event, as the camera app coming foreground
        // will trigger pause event.
        ((CalvaNorApp)getApplication()).ignoreAppStateEvents();
        // The path returned here is read back in onActivityResult to build the captured image.
        photoPath = cameraHelper.takePhoto(REQUEST_PICTURE_CAPTURE);
    }

    /**
     * Requires a camera, otherwise it only shows a toast. scanRequestCode is also the activity
     * request code, so the result tells which field to fill. Only the device-id-and-PIN scan sets
     * the "show_blukey" extra.
     */
    private void openScanner() {
        if (cameraHelper.hasCamera()) {
            Utils.hideKeyboard(getActivityContext(), viewPager);

            Intent intent = new Intent(getActivityContext(), ScannerActivity.class);

            if(scanRequestCode == SCAN_DEVICEID_AND_PIN){
                intent.putExtra("scan_instruction",
                    getResources().getString(R.string.dev_reg_scan_instruction));
                intent.putExtra("show_blukey", true);

            } else {
                intent.putExtra("scan_instruction",
                        getResources().getString(R.string.dev_reg_scan_instruction_general));
            }

            // App needs to ignore the next pause event, as the scanner app coming foreground
            // will trigger pause event.
            ((CalvaNorApp)getApplication()).ignoreAppStateEvents();

            startActivityForResult(intent, scanRequestCode);
        } else {
            Utils.showNormalToast(getActivityContext().getApplicationContext(), getResources().getString(R.string.no_cam_found));
        }
    }

    /**
     * The progress message depends on edit mode. Requests are sent only when AccountManager holds
     * auth credentials.
     */
    private void submitDevice() {
        showProgressDialog(R.string.progress_please_wait, edit
                ? R.string.status_dev_updating : R.string.status_dev_reg);

        if (AccountManager.getInstance().hasAuthCredentials()) {
            if (edit) {
                CalvaNorSDK.INSTANCE.getApiManager().updateDevice(buildDeviceInfoRequest(),
                        new DeviceResponseHandler(R.string.dev_edit_success_message));
            } else {
                // The operator id and this operator's user tags go on the claim before
                // buildDeviceInfoRequest runs, because that method copies both from the claim. The
                // PIN is passed to registerDevice separately from the request object.
                deviceClaim.setOperatorId(operatorId);
                PRUser user = AccountManager.getInstance().getUser();
                if (user != null && user.getTags() != null
                        && user.getTags().get(operatorId) != null) {
                    deviceClaim.setTags(user.getTags().get(operatorId));
                }
                CalvaNorSDK.INSTANCE.getApiManager().registerDevice(buildDeviceInfoRequest(),
                        deviceClaim.getDevicePin(),
                        new DeviceResponseHandler(R.string.dev_reg_success_message));
            }
        }
    }

    /**
     * Applies the same 8-digit numeric rule as the identity page. The progress dialog shown here
     * is dismissed by fetchDeviceById's callbacks.
     */
    private void searchDeviceById(String deviceId) {
        if (AccountManager.getInstance().hasAuthCredentials()) {
            if (deviceId.length() != 8 || !Utils.isNumber(deviceId)) {
                AlertDialog alertDialog = new AlertDialog(this,
                        getResources().getString(R.string.dev_scan_id_empty_message),
                        null);
                alertDialog.show();
            } else {
                showProgressDialog(R.string.progress_please_wait, R.string.searching_deviceId);
                fetchDeviceById(Long.valueOf(deviceId));
            }
        }
    }

    private void updateTitleForPage(int position) {
        BaseDeviceRegistrationView view = getPageView(position);
        if (view != null) {
            setActionBarTitle(view.getTitle(isEdit()));
        }
    }

    /**
     * The next button dispatches on the current page's section, and each step stores that page's
     * info before moving on. Pulse-based devices go other info, then pricing, then submit; other
     * devices submit from the other-info page. The button text changes to register or update on
     * the page before submission.
     */
    private void setupButtonListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                // Guards against a current item beyond the page count before the adapter lookup.
                if (adapter.getCount() > position) {
                    BaseDeviceRegistrationView view = adapter.getView(position);
                    if (view != null) {
                        switch (view.getViewSection()) {
                            // The search section exists only in edit mode, where it is page 0.
                            case SEARCH:
                                DeviceSearchView searchView = (DeviceSearchView) view;
                                searchDeviceById(searchView.getDeviceIdToSearch());
                                break;
                            case IDENTITY:
                                if (validateIdentityAt(viewPager.getCurrentItem())) {
                                    lookupDeviceOnServer();
                                }
                                break;
                            case LOCATION:
                                if (saveAddressAt(viewPager.getCurrentItem())) {
                                    viewPager.moveForward();
                                }
                                break;
                            case PICTURE:
                                if (hasPictureAt(viewPager.getCurrentItem())) {
                                    viewPager.moveForward();
                                    // A non-pulse device's next page, other info, is its last, so
                                    // the button now shows the submit label.
                                    if (!deviceInfo.isPulseBasedDevice()) {
                                        updateNextButtonText();
                                    }
                                } else {
                                    String message = getResources().getString(R.string.no_dev_reg_image);
                                    alertDialog = new AlertDialog(getActivityContext(), message,
                                            getApplicationContext().getString(R.string.dialog_alert_title));
                                    alertDialog.show();
                                }
                                break;
                            case OTHER_INFO:
                                if (validateOtherInfoAt(viewPager.getCurrentItem())) {
                                    if (deviceInfo.isPulseBasedDevice()) {
                                        viewPager.moveForward();
                                        updateNextButtonText();
                                    } else {
                                        saveAndSubmit();
                                    }
                                }
                                break;
                            case PRICING:
                                if (validatePricingAt(viewPager.getCurrentItem())) {
                                    saveAndSubmit();
                                }
                                break;
                        }
                    }
                }
            }

        });

        // Back stores the address and picture choices before leaving so they are not lost. Leaving
        // other info or pricing resets the label to next. Sections without a case, such as search,
        // do nothing.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                if (adapter.getCount() > position) {
                    BaseDeviceRegistrationView view = adapter.getView(position);
                    if (view != null) {
                        switch (view.getViewSection()) {
                            case IDENTITY:
                                viewPager.moveBackward();
                                break;
                            case LOCATION:
                                saveAddressAt(viewPager.getCurrentItem());
                                viewPager.moveBackward();
                                break;
                            case PICTURE:
                                hasPictureAt(viewPager.getCurrentItem());
                                viewPager.moveBackward();
                                break;
                            case OTHER_INFO:
                                viewPager.moveBackward();
                                nextButton.setText(getResources().getString(R.string.next));
                                break;
                            case PRICING:
                                viewPager.moveBackward();
                                nextButton.setText(getResources().getString(R.string.next));
                                break;
                        }
                    }
                }
            }

        });
    }

    private void updateNextButtonText() {
        nextButton.setText(edit
                ? getResources().getString(R.string.update)
                : getResources().getString(R.string.register));
    }

    /**
     * Returns the activity itself, so anonymous listeners can pass it where a context or this
     * activity is required.
     */
    private DeviceRegistration getActivityContext() {
        return this;
    }

    /**
     * Returns null when there is no adapter or the position is beyond the page count.
     */
    private BaseDeviceRegistrationView getPageView(int position) {
        if (adapter != null && adapter.getCount() > position) {
            return adapter.getView(position);
        }
        return null;
    }

    /**
     * Paging is disabled so only the buttons and the code move pages. The listener is registered
     * before the adapter and pages are set.
     */
    private void setupPager() {
        adapter = new DeviceRegistrationAdapter();

        viewPager.addOnPageChangeListener(getPageChangeListener());
        viewPager.setPagingEnabled(false);
        viewPager.setAdapter(adapter);
        adapter.updateViews(buildPageViews());
    }

    /**
     * Permanently denied permissions get dialogs whose action leads to settings, because the
     * system will not ask again.
     */
    @Override
    public void OnNeverAskAgain(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            showLocationPermissionDialog(R.string.permission_needed,
                    R.string.location_permission_dev_reg_denied_for_app);
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            showCameraPermissionDialog(R.string.permission_needed,
                    R.string.camera_permission_denied_permanently);
        }
    }

    @Override
    public void OnPermissionDenied(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            showLocationPermissionDialog(R.string.error_sorry,
                    R.string.location_permission_dev_reg_denied_for_app);
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            showCameraPermissionDialog(R.string.error_sorry,
                    R.string.camera_permission_denied_for_scanning);
        }
    }

    /**
     * A camera grant with REQUEST_PICTURE_CAPTURE takes a photo. Any other code is a scan code
     * from requestCameraforBarCodeScan and opens the scanner.
     */
    @Override
    public void OnPermissionGranted(String permission, int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            requestCurrentLocation();
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            if (requestCode != REQUEST_PICTURE_CAPTURE) {
                openScanner();
            } else {
                takePictureWithCamera();
            }
        }
    }

    /**
     * After the user accepts the explanation, the same permission is requested again with the same
     * request code, passing false as the third argument.
     */
    @Override
    public void OnShowRationale(final String permission, final int requestCode) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            new ErrorDialog(getActivityContext(),
                    getString(R.string.location_permission_dev_reg_rationale_title),
                    getString(R.string.location_permission_dev_reg_rationale),
                    new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dlg, CalvaNorDialog.Result result, String text) {
                            if (result == CalvaNorDialog.Result.DONE) {
                                permissionHelper
                                        .requestPermission(permission, requestCode, false);
                            }
                        }
                    }).show();
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            new ErrorDialog(getActivityContext(),
                    getString(R.string.camera_permission_rationale_title),
                    getString(R.string.camera_permission_rationale),
                    new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dlg, CalvaNorDialog.Result result, String text) {
                            if (result == CalvaNorDialog.Result.DONE) {
                                permissionHelper
                                        .requestPermission(permission, requestCode, false);
                            }
                        }
                    }).show();
        }
    }

    /**
     * Prefers the category entered on the other-info page, then the server copy's category, and
     * otherwise returns null.
     */
    public String getDeviceCategory() {
        if (otherInfo != null) {
            return otherInfo.getCategory();
        } else if (deviceInfo != null && deviceInfo.getDeviceCategory() != null) {
            return deviceInfo.getDeviceCategory().getCategory();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Scan results are delivered to the page at currentIndex. onPause stored that index when
        // the scanner came to the foreground, so it is the page that started the scan.
        if (resultCode == RESULT_OK
                && (requestCode == SCAN_DEVICEID_AND_PIN || requestCode == SCAN_MACHINE_ID
                    || requestCode == SCAN_MACHINE_POSITION || requestCode == SCAN_SPID)) {
            if (data != null) {
                String id = data.getStringExtra("ScannerActivity.scannedData");
                if (TextUtils.isEmpty(id)) {
                    return;
                }
                if (requestCode == SCAN_DEVICEID_AND_PIN) {
                    // A space separates id and PIN: "12345678 4321" gives id "12345678" and PIN
                    // "4321". Text without a space gives a null PIN.
                    String [] deviceIdPinArray = id.split(" ");
                    String deviceid = deviceIdPinArray.length > 0 ? deviceIdPinArray[0].trim() : null;
                    String pin = deviceIdPinArray.length > 1 ? deviceIdPinArray[1].trim() : null;
                    if (currentIndex > -1) {
                        BaseDeviceMetaView deviceView = (BaseDeviceMetaView) adapter.getView(currentIndex);

                        if (deviceView != null) {
                            DeviceIdentityInfo info = new DeviceIdentityInfo(deviceid, pin);
                            deviceView.updateDeviceIdentityInfo(info);
                        }
                    }
                } else if (requestCode == SCAN_MACHINE_ID) {
                    if (currentIndex > -1) {
                        BaseDeviceMetaView deviceView = (BaseDeviceMetaView) adapter.getView(currentIndex);
                        if (deviceView != null) {
                            DeviceIdentityInfo info = new DeviceIdentityInfo(null, null);
                            info.setMachineId(id);
                            deviceView.updateDeviceIdentityInfo(info);
                        }
                    }
                } else if (requestCode == SCAN_MACHINE_POSITION) {
                    // Keeps only the last three digits, so "001234" becomes "234" before
                    // Utils.getNumber parses it. Non-digit text only shows a toast.
                    if (TextUtils.isDigitsOnly(id)) {
                        if (id.length() > 3) {
                            id = id.substring(id.length() - 3);
                        }

                        if (currentIndex > -1) {
                            BaseDeviceMetaView deviceView = (BaseDeviceMetaView) adapter.getView(currentIndex);

                            if (deviceView != null) {
                                DeviceIdentityInfo info = new DeviceIdentityInfo(null, null);
                                info.setMachinePosition(Utils.getNumber(id));
                                deviceView.updateDeviceIdentityInfo(info);
                            }
                        }
                    } else {
                        Utils.showNormalToast(getApplicationContext(), R.string
                                .scan_only_number_for_machine_position);
                    }
                } else if (requestCode == SCAN_SPID) {
                    if (currentIndex > -1) {
                        DeviceOtherInfoView infoView = (DeviceOtherInfoView)adapter.getView(currentIndex);
                        if (infoView != null) {
                            infoView.updateScanToPayIds(id);
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_PICTURE_CAPTURE && resultCode == RESULT_OK) {
            if (currentIndex > -1) {
                DevicePictureView pictureView = (DevicePictureView) adapter.getView(currentIndex);

                if (pictureView != null) {
                    Bitmap image;
                    // Picture saved at the path returned by the camera helper
                    if (!TextUtils.isEmpty(photoPath)) {
                        image = cameraHelper.buildBitMap(photoPath);
                    } else if (data != null && data.getExtras() != null) {
                        // Picture returned in the result extras
                        image = (Bitmap) data.getExtras().get("data");
                    } else {
                        image = null;
                    }

                    if (image != null) {
                        pictureView.updateImage(image);
                    } else {
                        new ErrorDialog(getActivityContext(), getString(R.string
                                .dev_reg_image_upload_failed), null).show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation. Only the DONE result runs the default back handling, hides
        // the keyboard and finishes.
        CalvaNorDialog confirmDialog = new ConfirmDialog(getActivityContext(),
                R.string.dialog_alert_title, edit ? R.string.dev_edit_cancel_message
                : R.string.dev_reg_cancel_message, R.string.dialog_yes, R.string.no,
                new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dlg, CalvaNorDialog.Result result, String text) {
                        if (result.equals(CalvaNorDialog.Result.DONE)) {
                            DeviceRegistration.super.onBackPressed();
                            Utils.hideKeyboard(getActivityContext(), viewPager);
                            getActivityContext().finish();
                        }
                    }
                });
        confirmDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_registration);
        Intent intent = getIntent();
        // Read from the intent first; retained data below can override it after a restart.
        edit = intent.getBooleanExtra("edit", false);
        nextButton = findViewById(R.id.dev_reg_nextBtn);
        backButton = findViewById(R.id.dev_reg_backBtn);
        viewPager = findViewById(R.id.device_reg_view_pager);

        // find the retained fragment on activity restarts
        FragmentManager fm = getSupportFragmentManager();
        dataFragment = (DeviceDataFragment) fm.findFragmentByTag(DEVICE_DATA_TAG);

        // create the fragment and data the first time
        if (dataFragment == null) {
            // add the fragment
            dataFragment = new DeviceDataFragment();
            fm.beginTransaction().add(dataFragment, DEVICE_DATA_TAG).commit();
        } else {
            DeviceData deviceData = dataFragment.getDeviceData();
            if (deviceData != null) {
                identityInfo = deviceData.getDeviceIdentityInfo();
                deviceInfo = deviceData.getDeviceInfo();
                deviceLocation = deviceData.getDeviceLocation();
                pictureInfo = deviceData.getDevicePictureInfo();
                otherInfo = deviceData.getDeviceOtherInfo();
                priceInfo = deviceData.getDevicePriceInfo();
                edit = deviceData.isEdit();
                currentIndex = deviceData.getCurrentIndex();
            }
            // The fragment is emptied after restoring so the same snapshot is not applied on a
            // later restart.
            dataFragment.setDeviceData(null); // release data after restoring.
        }

        permissionHelper = new PermissionHelper(this, this);

        // Pages are built after the restore so each starts from the restored info. The title and
        // current item then move to the restored index, or to 0 on a fresh launch.
        setupPager();
        setupButtonListeners();
        updateTitleForPage(currentIndex);
        viewPager.setCurrentItem(currentIndex);

        PRPublicConfig publicConfig = AccountManager.getInstance().getPublicConfig();
        if (publicConfig != null && publicConfig.getCreditDescriptionList() != null) {
            int count = publicConfig.getCreditDescriptionList().size();
            for (int i=0; i<count; i++) {
                PRCreditDescription desc = publicConfig.getCreditDescriptionList().get(i);
                // Each description value maps to its list index and its no-credit flag from the
                // public config.
                creditDescriptions.put(desc.getValue(), new CreditDesc(i, desc.isNoCredit()));
            }
        } else {
            String[] descriptions = getResources().getStringArray(R.array.credit_descriptions_value);
            for (int i = 0; i < descriptions.length; i++) {
                // Without a public config, entries at index 8 and above are flagged no-credit; a
                // 10-entry array marks indexes 8 and 9.
                creditDescriptions.put(descriptions[i], new CreditDesc(i, i >= 8));
            }
        }
    }

    /**
     * Posts the change with runOnUiThread so it can be called from any thread. It returns to
     * returnPageIndex, which is the page harness configuration was opened from (the identity page
     * before that), and shows both buttons again.
     */
    public void onHarnessConfigCancel() {
        if (harnessConfigShown && returnPageIndex > -1) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(returnPageIndex);
                        nextButton.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {}
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item returns true without further handling. Other items get the default
        // handling.
        return item.getItemId() == android.R.id.home || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so scanner or camera results, which arrive after this pause, go to the page
        // that was showing.
        currentIndex = viewPager.getCurrentItem();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The helper decides the outcome and reports it through the On* callbacks above.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AccountManager instance = AccountManager.getInstance();

        // Without a chosen role and operator, the activity finishes. operatorId is refreshed on
        // every resume.
        if (instance.getChosenRole() != null && instance.getChosenOperatorId() != null) {
            operatorId = instance.getChosenOperatorId();
        } else {
            finish();
        }

        // The helpers are created once. photoPath is cleared only then, so a pending capture path
        // survives later resumes.
        if (cameraHelper == null) {
            cameraHelper = new CameraHelper(this);
            photoPath = null;
        }

        if (locationHelper == null) {
            locationHelper = new LocationHelper(this);
        }

        // Lets the current page refresh itself after returning from the scanner, camera or
        // settings.
        BaseDeviceRegistrationView view = adapter.getView(currentIndex);
        if (view != null) {
            view.onViewResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Snapshots the per-page info, deviceInfo, edit mode and current page into the retained
        // fragment. deviceClaim and priceProfiles are not kept, and creditDescriptions is rebuilt
        // in onCreate.
        DeviceData retainedData = new DeviceData();
        retainedData.setDeviceIdentityInfo(identityInfo);
        retainedData.setDeviceInfo(deviceInfo);
        retainedData.setDeviceLocation(deviceLocation);
        retainedData.setDevicePictureInfo(pictureInfo);
        retainedData.setDeviceOtherInfo(otherInfo);
        retainedData.setDevicePriceInfo(priceInfo);
        retainedData.setCurrentIndex(viewPager.getCurrentItem());
        retainedData.setEdit(edit);
        dataFragment.setDeviceData(retainedData);
        super.onSaveInstanceState(outState);
    }

    public void requestCameraforBarCodeScan(int code) {
        // Stored before the request, because the grant callback opens the scanner with this code.
        scanRequestCode = code;
        permissionHelper.requestPermission(Manifest.permission.CAMERA, scanRequestCode);
    }

    public void requestCameraforPicture() {
        permissionHelper.requestPermission(Manifest.permission.CAMERA, REQUEST_PICTURE_CAPTURE);
    }

    public void requestLocationforAddressForm() {
        // Records the requesting page so the location callback fills this page.
        addressPageIndex = viewPager.getCurrentItem();
        permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                1);
    }

    /**
     * Closes the progress dialog opened by searchDeviceById. An unregistered device can be
     * switched to a new registration, a device of another operator is refused, and a device of
     * this operator is taken on for editing.
     */
    private void fetchDeviceById(long deviceId) {
        CalvaNorSDK.INSTANCE.getApiManager().fetchDeviceInfo(deviceId, new PRApiResultCallback<PRDeviceInfo>() {
            @Override
            public void onError(PRBaseResponse error) {
                dismissProgressDialog();
                if (error.getStatusCode() == 3) {
                    showErrorDialog(R.string.dev_not_found);
                } else {
                    showErrorDialog(R.string.dev_reg_general_fail_message);
                }
            }

            @Override
            public void onResponse(PRDeviceInfo deviceInfo) {
                dismissProgressDialog();
                String devOperatorId = deviceInfo.getOperatorId();

                if (TextUtils.isEmpty(devOperatorId)) {
                    new ConfirmDialog(getActivityContext(), R.string.confirmation_title,
                            R.string.dev_not_registered, R.string.dialog_yes, R.string.no,
                            new CalvaNorDialogListenerImpl() {
                            @Override
                            public void onDismiss(CalvaNorDialog dlg, CalvaNorDialog.Result result, String text) {
                                if (result.equals(CalvaNorDialog.Result.DONE)) {
                                    // Leaving edit mode and rebuilding drops the search page, so
                                    // the identity page becomes page 0 and is prefilled with the
                                    // device id and no PIN.
                                    edit = false;
                                    DeviceRegistration.this.deviceInfo = deviceInfo;
                                    clearDeviceData();
                                    identityInfo = new DeviceIdentityInfo(DeviceRegistration.this.deviceInfo.getId(), null);

                                    List<BaseDeviceRegistrationView> views = buildPageViews();
                                    adapter.updateViews(views);
                                    // step forward and back so the pager refreshes the current page
                                    viewPager.moveForward();
                                    viewPager.moveBackward();
                                }
                            }
                        }).show();
                } else if (!devOperatorId.equals(operatorId)) {
                    showErrorDialog(R.string.dev_not_registered_for_operator);
                } else {
                    // Same operator: the per-page values are cleared, the views refreshed, and the
                    // pager moves from search to identity.
                    DeviceRegistration.this.deviceInfo = deviceInfo;
                    clearDeviceData();
                    refreshIdentityViews();
                    viewPager.moveForward();
                }
            }
        });
    }

    /**
     * Jumps to the last page, which buildPageViews always makes the configuration page, and hides
     * both buttons. returnPageIndex remembers where onHarnessConfigCancel should return.
     */
    public void showHarnessConfiguration() {
        if (viewPager != null && adapter != null) {
            harnessConfigShown = true;
            returnPageIndex = viewPager.getCurrentItem();
            viewPager.setCurrentItem(adapter.getCount() - 1);
            nextButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        }
    }

    /************** Getters ***************/

    public List<PRProfile> getPriceProfiles() {
        return priceProfiles;
    }

    public boolean isEdit() {
        return edit;
    }

}
