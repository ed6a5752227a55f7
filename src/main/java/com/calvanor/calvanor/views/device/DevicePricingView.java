/*
 * Builds the pricing step of device registration: a cash-per-pulse field, credit rows held by
 * MultiCreditPricingAdapater, an optional price-profile spinner and a pulse-timing dialog, all
 * feeding one DevicePriceInfo. Pricing is filled only once, guarded by pricingLoaded, from the
 * device passed to updateUI or from values saved in shared preferences under keys suffixed with
 * the chosen operator id. Choosing a profile replaces priceInfo with that profile's pricing.
 * Editing a credit row or the timings marks the price as modified and moves the spinner back to
 * its placeholder. getPriceInfo then merges the current rows and field text into priceInfo for the
 * caller.
 */
package com.calvanor.calvanor.views.device;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.DeviceRegistration;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.PulseTimingFieldsDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.LinearLayoutManagerWithSmoothScroller;
import com.calvanor.payrangesdk.models.PRCreditOption;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRPricing;
import com.calvanor.payrangesdk.models.PRProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

@SuppressLint("ViewConstructor")
public class DevicePricingView extends BaseDeviceRegistrationView {
    private static final String DEFAULT_CREDIT_DESCRIPTION = "credit";
    private static final int DEFAULT_CASH_PER_PULSE = 25;
    /**
     * Preference key prefixes. The operator id is appended to each, so every operator keeps its
     * own last profile, credit rows and pulse timings.
     */
    public static final String LAST_PROFILE_ID_USED_FOR_ = "LAST_PROFILE_ID_USED_FOR_";
    public static final String LAST_CREDIT_OPTIONS_USED_FOR_ = "LAST_CREDIT_OPTIONS_USED_FOR_";
    public static final String LAST_PULSE_TIMINGS_USED_FOR_ = "LAST_PULSE_TIMINGS_USED_FOR_";

    private EditText cashPerPulseField;
    MultiCreditPricingAdapater creditAdapter;
    private PulseTimingFieldsDialog pulseTimingsDialog;
    private LinearLayout profilesLayout;
    private Spinner profileSpinner;
    private ArrayAdapter<PRProfile> profileAdapter;
    /**
     * Set from the activity in updateUI. The spinner lists these after a placeholder at position
     * 0, so spinner position n is index n - 1 here.
     */
    private List<PRProfile> profiles;

    /**
     * Replaced as a whole by updateUI before the first load and by each profile selection, so a
     * reference obtained earlier may no longer be the object this view edits.
     */
    private DevicePriceInfo priceInfo;

    /**
     * Reads the field as a decimal amount and returns it in hundredths, accepting a comma as the
     * separator. For example, "1,25" becomes 1.25, times 100 gives 125. Empty or unparseable text
     * yields 0, which restorePricing later skips because it only copies positive values.
     */
    private int getCashPerPulseFromView() {
        String cashPerPulse = cashPerPulseField.getText().toString();
        if (!TextUtils.isEmpty(cashPerPulse)) {
            try {
                return (int) Math.round(Double.parseDouble(cashPerPulse.replace(',', '.')) * 100);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Set at the end of restorePricing. Once it is true, restorePricing and the rebuild in
     * updateUI are skipped, so later updateUI calls don't overwrite the user's edits.
     */
    private boolean pricingLoaded;
    private String operatorId;

    /**
     * Rebuilds the credit rows saved for this operator, or returns null when nothing is saved.
     * Each set entry is a comma-separated record of row index, short description, price, pulse
     * count, credit and a default flag where 1 means true. For example, "0,wash,150,2,1,1" gives
     * row 0, priced 150, with 2 pulses, 1 credit, marked default.
     */
    private List<PRCreditOption> getCreditOptionsFromPref() {
        Set<String> savedStringSet = Utils.getSharedPrefStringSet(getActivity().getApplicationContext(), LAST_CREDIT_OPTIONS_USED_FOR_ + operatorId, null);
        if (savedStringSet != null) {
            List<CreditOptionWithIndex> creditOptions = new ArrayList<>();
            for (String optionString : savedStringSet) {
                String[] optionAttrs = optionString.split(",");
                CreditOptionWithIndex newOption = new CreditOptionWithIndex();
                newOption.setCreditIndex(Integer.parseInt(optionAttrs[0]));
                newOption.setShortDescription(optionAttrs[1]);
                newOption.setPrice(Integer.parseInt(optionAttrs[2]));
                newOption.setPulseCount(Integer.parseInt(optionAttrs[3]));
                newOption.setCredit(Integer.parseInt(optionAttrs[4]));
                newOption.setDefault(Integer.parseInt(optionAttrs[5]) == 1);
                creditOptions.add(newOption);
            }

            //sort by position in ArrayList
            Collections.sort(creditOptions, new Comparator<CreditOptionWithIndex>() {
                // A string set keeps no order, so the saved index is the only way to restore the
                // rows' original sequence. Rows are sorted in ascending index.
                @Override
                public int compare(CreditOptionWithIndex lhs, CreditOptionWithIndex rhs) {
                    if (lhs.getCreditIndex() == rhs.getCreditIndex()) {
                        return 0;
                    } else if (lhs.getCreditIndex() < rhs.getCreditIndex()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
            List<PRCreditOption> restoredOptions = new ArrayList<PRCreditOption>();
            restoredOptions.addAll(creditOptions);
            return restoredOptions;
        } else {
            return null;
        }
    }

    /**
     * Fallback single row used when there are no existing rows, no matching profile and no saved
     * rows: 1 credit for 1 pulse at DEFAULT_CASH_PER_PULSE, marked default.
     */
    private PRCreditOption getDefaultCredit() {
        PRCreditOption defaultCredit = new PRCreditOption();
        defaultCredit.setCredit(1);
        defaultCredit.setPulseCount(1);
        defaultCredit.setDefault(true);
        defaultCredit.setShortDescription(DEFAULT_CREDIT_DESCRIPTION);
        defaultCredit.setPrice(DEFAULT_CASH_PER_PULSE);
        return defaultCredit;
    }

    /**
     * Returns the saved fields in the order on time, off time, inhibit threshold, max width, or
     * null when none are saved. restorePricing applies them only when exactly four are present.
     */
    private String[] getPulseTimingsFromPref() {
        String savedTimings = Utils.getSharedPrefString(getActivity().getApplicationContext(), LAST_PULSE_TIMINGS_USED_FOR_ + operatorId);
        if (!TextUtils.isEmpty(savedTimings)) {
            return savedTimings.split(",");
        } else {
            return null;
        }
    }

    /**
     * Empty and non-numeric text both map to -1, the same value the dialog handler uses for timing
     * fields that are absent.
     */
    private int parseIntOrDefault(String valueString) {
        if (!TextUtils.isEmpty(valueString)) {
            try {
                return Integer.parseInt(valueString);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Called when a credit row or the pulse timings change. Resetting the spinner to the
     * placeholder fires its listener with position 0, which sets priceModified as well, and shows
     * that the pricing no longer matches a chosen profile.
     */
    private void markPriceModified() {
        if (priceInfo != null) {
            priceInfo.setPriceModified(true);
        }
        profileSpinner.setSelection(0);
    }

    /**
     * Fills the view from the first source that applies: credit options already in priceInfo, then
     * the profile this operator used last, then saved credit rows with optional saved timings,
     * then one default credit. Nothing happens until priceInfo exists, and it runs at most once
     * because pricingLoaded is set at the end.
     */
    private void restorePricing() {
        if (priceInfo != null && !pricingLoaded) {
            String profileIdUsed = Utils.getSharedPrefString(getActivity().getApplicationContext(), LAST_PROFILE_ID_USED_FOR_ + operatorId);
            if (profiles!=null){
                // First item is the "select profile" placeholder
                List profileItems = new ArrayList<>();
                profileItems.add(getActivity().getString(R.string.select_profile));
                profileItems.addAll(profiles);


                profileAdapter.clear();
                profileAdapter.addAll(profileItems);

                // The profile row shows whenever the activity supplied a profile list, even an
                // empty one.
                profilesLayout.setVisibility(VISIBLE);
            } else {
                profilesLayout.setVisibility(GONE);
            }

            List<PRCreditOption> creditOptionsToSet = null;
            if (priceInfo != null && priceInfo.getPricing() != null && priceInfo.getPricing().getCreditOptions() != null
                    && !priceInfo.getPricing().getCreditOptions().isEmpty()) {
                creditAdapter.init(priceInfo.getPricing().getCreditOptions());
            } else {
                // Check if a spinner value has previously saved
                int indexOfProfileWithId = -1;
                if (profiles != null && !TextUtils.isEmpty(profileIdUsed)) {
                    for (int i = 0; i < profiles.size(); i++) {
                        if (profileIdUsed.equals(profiles.get(i).getId())) {
                            indexOfProfileWithId = i;
                            break;
                        }
                    }
                }

                if (indexOfProfileWithId > -1) {
                    // Select the previously used profile (offset by the placeholder item)
                    final int position = indexOfProfileWithId;
                    // The selection is posted rather than set directly, so it runs after this call
                    // returns. The spinner listener then handles position + 1 and loads that
                    // profile's pricing and credit rows, which is why this branch makes no
                    // creditAdapter.init call.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            profileSpinner.setSelection(position + 1);
                        }
                    });
                } else {
                    //Check if credit options selected before are persisted
                    creditOptionsToSet = getCreditOptionsFromPref();
                    if (creditOptionsToSet != null && !creditOptionsToSet.isEmpty()) {
                        String[] pulseTimingsToSet = getPulseTimingsFromPref();
                        // Saved timings are applied only as a full set of four. The new PRPricing
                        // replaces whatever updateUI built, which held no credit options, or this
                        // branch would not have been reached.
                        if (pulseTimingsToSet != null && pulseTimingsToSet.length == 4) {
                            PRPricing pricing = new PRPricing();
                            pricing.setPulseOnTime(parseIntOrDefault(pulseTimingsToSet[0]));
                            pricing.setPulseOffTime(parseIntOrDefault(pulseTimingsToSet[1]));
                            pricing.setPulseInhibitThreshold(parseIntOrDefault(pulseTimingsToSet[2]));
                            pricing.setPulseMaxWidth(parseIntOrDefault(pulseTimingsToSet[3]));
                            priceInfo.setPricing(pricing);
                        }
                    } else {
                        creditOptionsToSet = new ArrayList<>();
                        creditOptionsToSet.add(getDefaultCredit());
                    }

                    creditAdapter.init(creditOptionsToSet);
                }
            }

            // Set the cash per pulse from saved value
            if (priceInfo != null && priceInfo.getPricing() != null && priceInfo.getPricing().getCashPerPulse() > 0) {
                // Zero or negative values are skipped, so the field keeps the text set earlier,
                // starting with DEFAULT_CASH_PER_PULSE from init.
                setCashPerPulseText(priceInfo.getPricing().getCashPerPulse());
            }

            pricingLoaded = true;
        }
    }

    /**
     * Expects priceInfo to be non-null; missing pricing is created. The credit rows and the field
     * text overwrite the stored credit options and cash per pulse.
     */
    public DevicePriceInfo getPriceInfo() {
        PRPricing pricing = priceInfo.getPricing();
        if (pricing == null) {
            pricing = new PRPricing();
        }
        pricing.setCreditOptions(creditAdapter.getCreditOptions());
        pricing.setCashPerPulse(getCashPerPulseFromView());
        priceInfo.setPricing(pricing);

        return priceInfo;
    }

    public DevicePricingView(DeviceRegistration activity, DevicePriceInfo priceInfo) {
        super(activity);
        this.priceInfo = priceInfo;
    }

    @Override
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_device_reg_pricing, this);
        cashPerPulseField = findViewById(R.id.cash_per_pulse);
        // The field starts at DEFAULT_CASH_PER_PULSE, in hundredths like every value passed to
        // setCashPerPulseText, until restorePricing or a profile selection replaces it.
        setCashPerPulseText(DEFAULT_CASH_PER_PULSE);

        final RecyclerView recyclerView = findViewById(R.id.multi_credit_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));
        creditAdapter = new MultiCreditPricingAdapater(getActivity(), new MultiCreditPricingAdapater.OnCreditRowModification() {
            @Override
            public void onFocusChange(int rowPosition) {
                // RecyclerView throws if an adapter change is reported while it is computing
                // layout, so a focus change that arrives mid-layout skips the row refresh.
                if (!recyclerView.isComputingLayout()) {
                    creditAdapter.notifyItemChanged(rowPosition);
                }
            }

            @Override
            public void creditRowModified() {
                markPriceModified();
            }
        });
        recyclerView.setAdapter(creditAdapter);

        profilesLayout = findViewById(R.id.price_profiles_layout);
        profileAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_drop_down, new ArrayList<PRProfile>());
        profileSpinner = findViewById(R.id.price_profiles);
        profileSpinner.setAdapter(profileAdapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, and the others map to profiles[position - 1]. For
                // example, position 2 selects profiles.get(1).
                if (position > 0) {
                    final int profilePosition = position - 1;
                    if (profiles != null && profiles.size() > profilePosition) {
                        PRProfile newProfile = profiles.get(profilePosition);
                        if (newProfile != null && newProfile.getPricing() != null) {
                            PRPricing oldProfilePricing = newProfile.getPricing();
                            // A fresh DevicePriceInfo replaces the current one, so earlier timings
                            // are dropped. Only the profile's pricing fields, name and id are
                            // carried over, with priceModified false.
                            priceInfo = new DevicePriceInfo();
                            PRPricing newPricing = new PRPricing();
                            newPricing.setCashPerPulse(oldProfilePricing.getCashPerPulse());
                            newPricing.setCashPerPulse(oldProfilePricing.getCashPerPulse());
                            newPricing.setCreditOptions(oldProfilePricing.getCreditOptions());
                            newPricing.setPulseMaxWidth(oldProfilePricing.getPulseMaxWidth());
                            newPricing.setPulseOnTime(oldProfilePricing.getPulseOnTime());
                            newPricing.setPulseOffTime(oldProfilePricing.getPulseOffTime());
                            newPricing.setPulseInhibitThreshold(oldProfilePricing.getPulseInhibitThreshold());
                            priceInfo.setPricing(newPricing);
                            priceInfo.setProfileName(newProfile.getProfileName());
                            priceInfo.setProfileIdUsed(newProfile.getId());
                            priceInfo.setPriceModified(false);

                            priceInfo.setProfileIdUsed(newProfile.getId());

                            // The field and the rows are refreshed from the profile because
                            // getPriceInfo reads them back and overwrites the stored pricing with
                            // them.
                            setCashPerPulseText(newPricing.getCashPerPulse());
                            creditAdapter.init(priceInfo.getPricing().getCreditOptions());
                        }
                    }
                } else {
                    // Choosing the placeholder, directly or through markPriceModified, marks the
                    // pricing as custom.
                    priceInfo.setPriceModified(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        TextView addRowLink = findViewById(R.id.add_credit_row);
        addRowLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                creditAdapter.addRow();
                // The scroll waits 50 ms so that the new row is in the adapter's count and laid
                // out before scrolling to the last index.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(creditAdapter.getItemCount() - 1);
                    }
                }, 50);
            }
        });

        TextView editPulseTimings = findViewById(R.id.edit_pulse_timings);
        editPulseTimings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built once and reused. Its listener reads the priceInfo field at
                // dismiss time, so it edits the current object even after a profile swap.
                if (pulseTimingsDialog == null) {
                    pulseTimingsDialog = new PulseTimingFieldsDialog(getActivity(), new CalvaNorDialogListenerImpl() {
                        @Override
                        public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String resultValueString) {
                            if (result.equals(CalvaNorDialog.Result.SAVE)) {
                                // Fields the dialog doesn't return default to -1; for example,
                                // "100,50" gives on time 100, off time 50, and -1 for the inhibit
                                // threshold and max width. The new PRPricing holds only timings,
                                // and getPriceInfo later refills its credit rows and cash per
                                // pulse from the views.
                                String[] timingFields = resultValueString.trim().split(",");
                                int numFields = timingFields.length;

                                if (priceInfo != null) {
                                    PRPricing pricing = new PRPricing();
                                    pricing.setPulseOnTime(numFields > 0 ? parseIntOrDefault(timingFields[0]) : -1);
                                    pricing.setPulseOffTime(numFields > 1 ? parseIntOrDefault(timingFields[1]) : -1);
                                    pricing.setPulseInhibitThreshold(numFields > 2 ? parseIntOrDefault(timingFields[2]) : -1);
                                    pricing.setPulseMaxWidth(numFields > 3 ? parseIntOrDefault(timingFields[3]) : -1);
                                    priceInfo.setPricing(pricing);
                                    markPriceModified();
                                }
                            }
                        }
                    });
                }
                // The dialog fields are refilled from the current pricing each time it opens,
                // after show.
                pulseTimingsDialog.show();
                pulseTimingsDialog.updateUI(priceInfo.getPricing());
            }
        });

        AccountManager accountManager = AccountManager.getInstance();
        // operatorId stays null unless both a role and an operator are chosen. It is set before
        // restorePricing, which builds every preference key from it.
        if (accountManager.getChosenRole() != null && accountManager.getChosenOperatorId() != null) {
            operatorId = accountManager.getChosenOperatorId();
        }

        restorePricing();
    }


    @Override
    public void updateUI(PRDeviceInfo deviceInfo, boolean isEditMode) {
        // Profiles and the category come from the activity when there is one. The device's own
        // category is used only when there is no activity.
        String category = null;
        if (getActivity()!=null)
        {
            profiles = getActivity().getPriceProfiles();
            category = getActivity().getDeviceCategory();
        }
        else{
            if (deviceInfo!=null&&deviceInfo.getDeviceCategory()!=null&&deviceInfo.getDeviceCategory().getCategory()!=null){
                category=deviceInfo.getDeviceCategory().getCategory();
            }
        }

        // Descriptions are reloaded on every call, even after pricing has loaded, so a category
        // change updates row labels without touching prices.
        creditAdapter.reloadDescriptions(category);
        if (!pricingLoaded) {
            // Before the first load, priceInfo is rebuilt from the device's credit options and
            // pulse timings; no cash per pulse is taken from the device. With a null device,
            // restorePricing falls back to a profile, saved values or the default credit.
            priceInfo = new DevicePriceInfo();

            if (deviceInfo != null) {
                PRPricing pricing = new PRPricing();
                pricing.setCreditOptions(deviceInfo.getCreditOptions());
                pricing.setPulseMaxWidth(deviceInfo.getPulseMaxWidth());
                pricing.setPulseInhibitThreshold(deviceInfo.getPulseInhibitThreshold());
                pricing.setPulseOnTime(deviceInfo.getPulseOnTime());
                pricing.setPulseOffTime(deviceInfo.getPulseOffTime());
                priceInfo.setPricing(pricing);
            }

            restorePricing();
        }
    }

    private void setCashPerPulseText(int cashPerPulse) {
        // Takes hundredths, the same unit getCashPerPulseFromView returns, and formats them with
        // Utils.formatValueToDollars.
        cashPerPulseField.setText(Utils.formatValueToDollars(cashPerPulse, null));
    }

    @Override
    public ViewSection getViewSection() {
        return DevicePricingView.ViewSection.PRICING;
    }

    @Override
    public int getTitle(boolean editMode) {
        return editMode ? R.string.dev_edit_step5_title : R.string.dev_reg_step5_title;
    }
}
