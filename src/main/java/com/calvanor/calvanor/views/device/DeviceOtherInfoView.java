/*
 * Registration step for category, sub-category, service location, display name and scan-to-pay
 * ids. Its spinners are filled from the account's public config. Each spinner adapter shows labels
 * with a prompt at position 0, and parallel value lists map spinner position p to value index p -
 * 1. Choosing a category loads its sub-categories, and choosing a sub-category can generate a
 * display name from the machine position. Values come in through the constructor or updateUI, fall
 * back to last-used values per operator for new registrations, and are applied once by
 * prefillFromInfo. getOtherInfo reads the selections back.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.DeviceRegistration;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.models.PRDeviceCategory;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRField;
import com.calvanor.payrangesdk.models.PROperator;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRSubCategories;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class DeviceOtherInfoView extends BaseDeviceRegistrationView {
    /**
     * Prefixes for shared-preference keys. The operator id is appended, so last-used choices are
     * remembered per operator.
     */
    public static final String LAST_CATEGORY_USED_FOR_ = "LAST_CATEGORY_USED_FOR_";
    public static final String LAST_SUB_CATEGORY_USED_FOR_ = "LAST_SUB_CATEGORY_USED_FOR_";
    public static final String LAST_SERVICE_LOCATION_USED_FOR_ = "LAST_SERVICE_LOCATION_USED_FOR_";
    private DeviceOtherInfo otherInfo;
    private Spinner categorySpinner;
    private Spinner subCategorySpinner;
    private Spinner serviceLocationSpinner;
    /**
     * Hold config values in the same order as the labels in the adapters, minus the prompt entry.
     */
    private List<String> categoryOptions;
    private List<String> subCategoryOptions;
    private List<String> serviceLocationOptions;
    private EditText scanToPayInput;
    private EditText displayNameInput;
    private String operatorId;
    /**
     * Set after the first prefill, so later updateUI calls don't override the user's spinner
     * choices.
     */
    private boolean prefilled;
    private boolean scanToPayEnabled;

    public DeviceOtherInfoView(DeviceRegistration activity, DeviceOtherInfo otherInfo) {
        super(activity);
        this.otherInfo = otherInfo;
    }

    /**
     * Puts the "select" prompt at index 0 ahead of the labels, which is why every selection lookup
     * subtracts 1.
     */
    private ArrayAdapter createAdapter(List<String> elements) {
        List<String> listWithPrompt = new ArrayList<>();
        listWithPrompt.add(getActivity().getString(R.string.select));
        listWithPrompt.addAll(elements);
        return new ArrayAdapter<>(getActivity(), R.layout.spinner_drop_down, listWithPrompt);
    }

    /**
     * Replaces otherInfo with a new object built from the widgets, and that object does not carry
     * a machine position. The sub-category is read only when a category is chosen, and a spinner
     * still on the prompt leaves its field null.
     */
    public DeviceOtherInfo getOtherInfo() {
        otherInfo = new DeviceOtherInfo();
        if (categorySpinner.getSelectedItemPosition() > 0) {
            otherInfo.setCategory(categoryOptions.get(categorySpinner.getSelectedItemPosition() - 1));
            if (subCategorySpinner.getSelectedItemPosition() > 0) {
                otherInfo.setSubCategory(subCategoryOptions.get(subCategorySpinner.getSelectedItemPosition() - 1));
            }

        }
        if (serviceLocationSpinner.getSelectedItemPosition() > 0) {
            otherInfo.setServiceLocation(serviceLocationOptions.get(serviceLocationSpinner.getSelectedItemPosition() - 1));
        }
        otherInfo.setMachineDisplayName(displayNameInput.getText().toString());
        otherInfo.setScanToPayIds(scanToPayInput.getText().toString());
        return otherInfo;
    }

    /**
     * Trims each name and skips empty ones. For example, [" A ", "", "B"] gives "A,B", and a null
     * or empty list gives "".
     */
    private String joinWithCommas(List<String> nameList) {

        String names = "";

        if (nameList != null && nameList.size() > 0) {
            StringBuilder appendedNames = new StringBuilder();

            for (String name : nameList) {
                name = name.trim();
                if (!TextUtils.isEmpty(name)) {
                    appendedNames.append(name).append(",");
                }
            }

            // Removes the trailing comma left by the loop.
            if (appendedNames.length() > 0) {
                appendedNames.deleteCharAt(appendedNames.length() - 1);
            }
            names = appendedNames.toString();
        }

        return names;
    }

    /**
     * Picks either each field's value or its label, in list order, so value and label lists line
     * up by index. A null list gives an empty list.
     */
    private List<String> extractValues(List<PRField> items, boolean isValue) {
        List<String> list = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                PRField field = items.get(i);
                list.add(isValue ? field.getValue() : field.getLabel());
            }
        }
        return list;
    }

    @Override
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_device_reg_other_info, this);

        PRPublicConfig publicConfig = AccountManager.getInstance().getPublicConfig();

        // Values are kept for lookups, while the adapter shows the matching labels.
        categoryOptions = extractValues(publicConfig.getDeviceCategories(), true);
        categorySpinner = findViewById(R.id.category);
        categorySpinner.setAdapter(createAdapter(extractValues(publicConfig.getDeviceCategories(), false)));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds labels, so the sub-category map is looked up by the matching
                // value, or by the prompt text at position 0. A missing entry gives null, and
                // loadSubCategories then keeps the current sub-category list.
                String key = position > 0 ? categoryOptions.get(position - 1) : (String) parent.getItemAtPosition(position);
                Map<String, PRSubCategories> subs = publicConfig.getDeviceSubCategories();
                if (subs != null) {
                    PRSubCategories subOptions = subs.get(key);
                    loadSubCategories(subOptions);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        subCategorySpinner = findViewById(R.id.sub_category);
        // Any real choice (not the prompt) passes its label to updateDisplayName.
        subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    String name = (String) parent.getItemAtPosition(position);
                    updateDisplayName(name);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // Stays disabled until loadSubCategories finds a non-empty list.
        subCategorySpinner.setEnabled(false);

        serviceLocationOptions = extractValues(publicConfig.getDeviceServiceLocations(), true);
        serviceLocationSpinner = findViewById(R.id.service_location);
        serviceLocationSpinner.setAdapter(createAdapter(extractValues(publicConfig.getDeviceServiceLocations(), false)));

        displayNameInput = findViewById(R.id.display_name);
        scanToPayInput = findViewById(R.id.scan_to_pay);

        PROperator operator = AccountManager.getInstance().getOperator();
        // The scan button appears only for operators with scan-to-pay enabled. Otherwise the whole
        // input row is hidden and updateScanToPayIds ignores incoming ids.
        if (operator != null && operator.isScanToPayEnabled()) {
            scanToPayEnabled = true;
            ImageButton scannerButton = findViewById(R.id.scan_spid);
            scannerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().requestCameraforBarCodeScan(4005);
                }
            });
        } else {
            LinearLayout scanToPayLayout = findViewById(R.id.scan_to_pay_layout);
            scanToPayLayout.setVisibility(View.GONE);
        }
        // If there is no operator, operatorId stays null, and string concatenation turns the
        // preference keys into the prefix followed by "null".
        if (operator != null)
            operatorId = operator.getId();
        // Applies any info passed to the constructor once the widgets exist.
        prefillFromInfo();
    }

    public void updateScanToPayIds(String scanToPayIds) {
        if (scanToPayEnabled && !TextUtils.isEmpty(scanToPayIds))
            scanToPayInput.setText(scanToPayIds);
    }

    /**
     * Runs at most once per view, guarded by prefilled. The display name is replaced only by
     * non-empty text.
     */
    private void prefillFromInfo() {
        if (otherInfo != null && !prefilled) {
            restoreSelection(otherInfo.getCategory(), otherInfo.getSubCategory());
            selectServiceLocation(otherInfo.getServiceLocation());
            if (!TextUtils.isEmpty(otherInfo.getMachineDisplayName()))
                displayNameInput.setText(otherInfo.getMachineDisplayName());
            prefilled = true;
        }
    }

    /**
     * indexOf returns -1 for a value that is not in the options, so setSelection(index + 1) lands
     * on the prompt at 0. For example, with categories [A, B], "B" selects position 2 and "Z"
     * selects position 0.
     */
    private void restoreSelection(final String category, final String subCategory) {
        if (!TextUtils.isEmpty(category)) {
            int index = categoryOptions.indexOf(category);
            categorySpinner.setSelection(index + 1);
        }
        // Sub-categories load immediately for the restored category, so the delayed selection
        // below finds a filled subCategoryOptions.
        Map<String, PRSubCategories> subs = AccountManager.getInstance().getPublicConfig().getDeviceSubCategories();
        if (categorySpinner.getSelectedItemPosition() > 0 && subs != null) {
            PRSubCategories subOptions = subs.get(category);
            loadSubCategories(subOptions);

            if (!TextUtils.isEmpty(subCategory)) {
                // The category listener fires after setSelection returns, but it does not reload
                // a sub-category list that is already loaded, so the selection is kept.
                // Unknown values select the prompt, as above.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int index = subCategoryOptions.indexOf(subCategory);
                        subCategorySpinner.setSelection(index + 1);
                    }
                }, 200 /*ms*/);
            }
        }
    }

    /**
     * Needs a positive machine position and a non-empty label. The text comes from
     * R.string.dynamic_display_name, filled with the label and the position formatted by
     * Utils.normalizeTo2Digits, and it overwrites what the user typed.
     */
    private void updateDisplayName(String subcategory) {
        if (otherInfo != null &&
                otherInfo.getMachinePosition() > 0 &&
                !TextUtils.isEmpty(subcategory)) {
            String maskedPos = Utils.normalizeTo2Digits(otherInfo.getMachinePosition());
            displayNameInput.setText(getContext().getString(R.string.dynamic_display_name, subcategory, maskedPos));
        }
    }

    private void selectServiceLocation(String serviceLocation) {
        if (!TextUtils.isEmpty(serviceLocation)) {
            int index = serviceLocationOptions.indexOf(serviceLocation);
            serviceLocationSpinner.setSelection(index + 1);
        }
    }

    /**
     * The sub-category set whose adapter is currently installed, compared by reference.
     */
    private PRSubCategories loadedSubOptions;

    /**
     * Reloading the same object is skipped, so the category listener that fires after a
     * programmatic selection keeps the chosen sub-category. Null leaves the current list in place.
     */
    private void loadSubCategories(PRSubCategories subOptions) {
        if (subOptions != null && subOptions != loadedSubOptions) {
            loadedSubOptions = subOptions;
            subCategoryOptions = extractValues(subOptions.getList(), true);
            subCategorySpinner.setAdapter(createAdapter(extractValues(subOptions.getList(), false)));
            subCategorySpinner.setEnabled(subCategoryOptions != null && !subCategoryOptions.isEmpty());
        }
    }

    @Override
    public int getTitle(boolean isEdit) {
        return isEdit ? R.string.dev_edit_step4_title : R.string.dev_reg_step4_title;
    }

    @Override
    public ViewSection getViewSection() {
        return ViewSection.OTHER_INFO;
    }

    /**
     * Copies the device's category, names, joined scan-to-pay codes and position into otherInfo.
     * Before the first prefill of a new registration, it fills empty category, sub-category and
     * location from the operator's last-used preferences. It then shows the scan-to-pay ids and
     * regenerates the display name if a sub-category is already selected.
     */
    @Override
    public void updateUI(PRDeviceInfo device, boolean isEdit) {
        if (device != null) {
            if (otherInfo == null)
                otherInfo = new DeviceOtherInfo();

            PRDeviceCategory devCategory = device.getDeviceCategory();
            if (devCategory != null) {
                otherInfo.setCategory(devCategory.getCategory());
                otherInfo.setSubCategory(devCategory.getSubCategory());
                otherInfo.setServiceLocation(devCategory.getServiceLocation());
            }

            otherInfo.setMachineDisplayName(device.getMachineName());
            otherInfo.setScanToPayIds(joinWithCommas(device.getScanToPayCodes()));
            otherInfo.setMachinePosition(device.getMachinePosition());
        }

        if (!prefilled && otherInfo != null) {
            if (!getActivity().isEdit()) {
                if (TextUtils.isEmpty(otherInfo.getCategory())) {
                    otherInfo.setCategory(Utils.getSharedPrefString(getActivity().getApplicationContext(),
                            LAST_CATEGORY_USED_FOR_ + operatorId));
                }
                if (TextUtils.isEmpty(otherInfo.getSubCategory())) {
                    otherInfo.setSubCategory(Utils.getSharedPrefString(getActivity().getApplicationContext(),
                            LAST_SUB_CATEGORY_USED_FOR_ + operatorId));
                }
                if (TextUtils.isEmpty(otherInfo.getServiceLocation())) {
                    otherInfo.setServiceLocation(Utils.getSharedPrefString(getActivity().getApplicationContext(),
                            LAST_SERVICE_LOCATION_USED_FOR_ + operatorId));
                }
            }
            prefillFromInfo();
        }

        // Runs even after the prefill, so a later device update still refreshes the scan-to-pay
        // ids and the generated name.
        if(otherInfo != null){
            updateScanToPayIds(otherInfo.getScanToPayIds());
            if(this.subCategorySpinner.getSelectedItemPosition()  > 0){
                updateDisplayName((String)this.subCategorySpinner.getSelectedItem());
            }
        }
    }
}
