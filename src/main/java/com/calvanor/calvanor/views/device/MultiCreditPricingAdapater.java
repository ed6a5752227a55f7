/*
 * Backs a list of editable credit-option rows, each holding a description, a price in cents, a
 * pulse count, a credit count and a default flag. Each row's view holder owns three text watchers.
 * On every bind they are pointed at the row's position, and they write parsed input straight into
 * the shared creditOptions list. Description choices come from the account's public config,
 * optionally filtered by location category, or from built-in string arrays when the config has
 * none. creditValues, descriptionLabels and the creditDescriptions map are kept index-aligned.
 * init copies the caller's options into that list, getCreditOptions hands back the edited list,
 * and structural changes post a full refresh to a Handler.
 */
package com.calvanor.calvanor.views.device;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.ArrayUtils;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.InputFilterMinMax;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.models.PRCreditDescription;
import com.calvanor.payrangesdk.models.PRCreditOption;
import com.calvanor.payrangesdk.models.PRPublicConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiCreditPricingAdapater extends RecyclerView.Adapter<MultiCreditPricingAdapater.ViewHolder> {

    // Descriptions from this index on in the built-in list carry no credit
    public static final int LAUNDRY_DESCRIPTION_START_INDEX = 8;

    /**
     * creditRowModified fires on any changed field value, description pick, default click, added
     * row or deleted row; onFocusChange fires with the row position when a price field loses
     * focus.
     */
    interface OnCreditRowModification{
        void creditRowModified();
        void onFocusChange(int position);
    }

    /**
     * Maps a description value to its position in creditValues and descriptionLabels and to
     * whether that description carries no credit; bind uses it to pick the spinner entry and to
     * disable the credits field.
     */
    private final Map<String, CreditDesc> creditDescriptions;

    /**
     * Working copies of the options, written in place by the row watchers, the spinner and the
     * radio buttons, and returned as-is by getCreditOptions.
     */
    private final List<PRCreditOption> creditOptions = new ArrayList<>();
    private final Activity activity;
    private final OnCreditRowModification rowModificationListener;
    /**
     * Parallel to descriptionLabels. After category filtering the array keeps the full config
     * length, so slots past the matched count stay null.
     */
    private String[] creditValues;
    private List<String> descriptionLabels = new ArrayList<>();


    /**
     * True when exactly one row exists; bind then hides the delete control.
     */
    private boolean singleRow;

    MultiCreditPricingAdapater(Activity activity, OnCreditRowModification listener){
        this.activity = activity;
        this.rowModificationListener = listener;
        creditDescriptions = new HashMap<>();
        // Runs after activity is assigned because the built-in fallback reads its resources; the
        // null category keeps every config description.
        reloadDescriptions(null);
    }

    /**
     * One instance per view holder, re-pointed at a new row by setPosition on each bind.
     */
    private class PriceEditTextListener implements TextWatcher, View.OnFocusChangeListener{

        private int position;

        /**
         * The size check ignores positions left stale by a removal. Comparing before storing means
         * the setText done during bind, which re-enters this watcher with the row's own value,
         * reports no modification.
         */
        void updatePriceAt(int price){
            if (creditOptions.size() > position){
                if (price != creditOptions.get(position).getPrice()){
                    notifyRowModified();
                }
                creditOptions.get(position).setPrice(price);
            }
        }

        void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onFocusChange(View view, boolean b) {
            // Only losing focus is reported; gaining focus is ignored.
            if (!b){
                if (rowModificationListener != null){
                    rowModificationListener.onFocusChange(position);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (creditOptions.size() > position) {
                if (!TextUtils.isEmpty(charSequence.toString())) {
                    try {
                        // Dollar input is stored in cents
                        BigDecimal price = new BigDecimal(charSequence.toString().trim()).movePointRight(2);
                        // The cast truncates toward zero, so fractions of a cent are dropped.
                        // "2.505" gives 250.
                        int intPrice = (int) price.doubleValue();
                        // Amounts too large for an int are clamped to Integer.MAX_VALUE by the
                        // cast.
                        updatePriceAt(intPrice);
                    } catch (NumberFormatException e){
                        // Text BigDecimal cannot parse, such as "." or "-", is stored as a price
                        // of 0.
                        updatePriceAt(0);
                    }
                } else {
                    // A cleared field stores 0 rather than keeping the previous price.
                    updatePriceAt(0);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Works like the price watcher, without a focus callback.
     */
    private class PulsesEditTextListener implements TextWatcher{

        private int position;

        void setPosition(int position){
            this.position = position;
        }

        void updatePulseCountAt(int pulseCount){
            if (creditOptions.size() > position){
                if (pulseCount != creditOptions.get(position).getPulseCount()){
                    notifyRowModified();
                }
                creditOptions.get(position).setPulseCount(pulseCount);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (creditOptions.size() > position) {
                // isDigitsOnly rejects signs and decimal points, so "-3" or "2.5" store 0, while
                // "12" stores 12.
                if (!TextUtils.isEmpty(charSequence.toString()) && TextUtils.isDigitsOnly(charSequence.toString())) {
                    updatePulseCountAt(Integer.parseInt(charSequence.toString()));
                } else {
                    updatePulseCountAt(0);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Works like the pulse watcher, but for the credit count.
     */
    private class CreditsEditTextListener implements TextWatcher{

        private int position;

        void setPosition(int position){
            this.position = position;
        }

        void updateCreditAt(int credit){
            if (creditOptions.size() > position){
                if (credit != creditOptions.get(position).getCredit()){
                    notifyRowModified();
                }
                creditOptions.get(position).setCredit(credit);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (creditOptions.size() > position) {
                if (!TextUtils.isEmpty(charSequence.toString()) && TextUtils.isDigitsOnly(charSequence.toString())) {
                    updateCreditAt(Integer.parseInt(charSequence.toString()));
                } else {
                    updateCreditAt(0);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Row positions reach the spinner, radio and delete listeners through view tags that bind
     * sets; a tag stays null until the first bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        private final PriceEditTextListener priceListener;
        private final PulsesEditTextListener pulsesListener;
        private final CreditsEditTextListener creditsListener;

        private final LinearLayout itemLayout;

        private final Spinner descriptionSpinner;

        private final RadioButton defaultRadio;

        private final EditText priceEdit;
        private final EditText pulsesEdit;
        private final EditText creditsEdit;

        private final LinearLayout deleteRowLayout;
        private final ImageView deleteButton;

        ViewHolder(LinearLayout itemLayout, PriceEditTextListener priceListener, PulsesEditTextListener pulsesListener,
                   CreditsEditTextListener creditsListener) {
            super(itemLayout);
            this.itemLayout = itemLayout;
            this.priceListener = priceListener;
            this.pulsesListener = pulsesListener;
            this.creditsListener = creditsListener;

            descriptionSpinner = itemLayout.findViewById(R.id.description);
            // The spinner adapter wraps the descriptionLabels list object that exists when the
            // holder is created.
            ArrayAdapter<String> MyAdapter = new ArrayAdapter<>(activity,
                    R.layout.spinner_drop_down,descriptionLabels);
            descriptionSpinner.setAdapter(MyAdapter);
            descriptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Integer tag = (Integer)adapterView.getTag();
                    if (tag != null && creditOptions.size() > tag){
                        // A selection index past the label count falls back to the first value;
                        // null values from unfilled slots are skipped.
                        String value = creditValues[descriptionLabels.size() <= i ? 0 : i];
                        // The spinner also reports the selection made by setSelection during bind,
                        // and this equality check keeps that echo from counting as a change.
                        if (value != null && !value.equals(creditOptions.get(tag).getShortDescription())){
                            creditOptions.get(tag).setShortDescription(value);
                            notifyRowModified();
                            // Rebinding the row re-evaluates the no-credit flag, so the credits
                            // field is enabled or cleared to match the new description.
                            notifyItemChanged(tag);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            priceEdit = itemLayout.findViewById(R.id.price);
            priceEdit.addTextChangedListener(priceListener);
            priceEdit.setOnFocusChangeListener(priceListener);

            pulsesEdit = itemLayout.findViewById(R.id.pulses);
            // Pulses and credits share the same 1 to 5000 filter arguments.
            pulsesEdit.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "5000") });
            pulsesEdit.addTextChangedListener(pulsesListener);

            creditsEdit = itemLayout.findViewById(R.id.credits);
            creditsEdit.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "5000") });
            creditsEdit.addTextChangedListener(creditsListener);

            defaultRadio = itemLayout.findViewById(R.id.default_credit_radio_button);
            // Checked changes only move the default flag. The separate click listener reports the
            // modification, since setChecked during bind also triggers onCheckedChanged and must
            // not count as a user edit.
            defaultRadio.setOnCheckedChangeListener(this);
            defaultRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyRowModified();
                }
            });

            deleteRowLayout = itemLayout.findViewById(R.id.delete_row_layout);
            deleteButton = itemLayout.findViewById(R.id.delete_row);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Unchecking, which happens as setDefaultRow rebinds the other rows, is ignored.
            if (b) {
                Integer tag = (Integer)compoundButton.getTag();
                if (tag != null){
                    setDefaultRow(tag);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Dismisses the soft keyboard through the clicked view's window token before the row
            // disappears.
            hideKeyboard(view);
            Integer tag = (Integer)view.getTag();
            if (tag != null){
                removeRow(tag);
                notifyRowModified();
            }
        }
    }

    /**
     * Removing shifts later rows down one position; the posted full refresh rebinds every tag and
     * watcher position to match. An out-of-range position does nothing.
     */
    private void removeRow(int position){
        if (creditOptions.size() > position) {
            PRCreditOption option = creditOptions.get(position);
            boolean isDefault = option != null && option.isDefault();
            creditOptions.remove(position);
            updateSingleRow();
            notifyAdapterChanged();
            // The removed row was the default one, so make the first row the default
            if (isDefault) {
                // Fifty milliseconds later the first row becomes default. If the list is now
                // empty, setDefaultRow's size check makes this a no-op.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setDefaultRow(0);
                    }
                }, 50);
            }
        }
    }

    private void hideKeyboard(View view){
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the refresh runs after the current
     * callback. This avoids calling notifyDataSetChanged while RecyclerView is mid-bind or
     * mid-layout, which it rejects; bind can reach here through setChecked and setDefaultRow.
     */
    private void notifyAdapterChanged(){
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private void notifyRowModified(){
        if (rowModificationListener != null) {
            rowModificationListener.creditRowModified();
        }
    }

    /**
     * Clearing every flag before setting one leaves exactly one default row; an index at or past
     * the list size changes nothing.
     */
    private void setDefaultRow(int index){
        if (creditOptions.size() > index) {
            for (PRCreditOption option : creditOptions) {
                option.setDefault(false);
            }
            creditOptions.get(index).setDefault(true);
            notifyAdapterChanged();
        }
    }

    /**
     * Copies each field into a new PRCreditOption, so edits never touch the caller's objects.
     * Unlike addRow, it does not report a modification.
     */
    public void init(List<PRCreditOption> creditOptions){
        this.creditOptions.clear();
        for (PRCreditOption option : creditOptions){
            PRCreditOption copy = new PRCreditOption();
            copy.setCredit(option.getCredit());
            copy.setPrice(option.getPrice());
            copy.setPulseCount(option.getPulseCount());
            copy.setDescription(option.getDescription());
            copy.setShortDescription(option.getShortDescription());
            copy.setDefault(option.isDefault());
            this.creditOptions.add(copy);
        }
        updateSingleRow();
        notifyAdapterChanged();
    }

    void addRow(){
        PRCreditOption newOption = new PRCreditOption();
        // New rows start on the first description value; the other fields keep whatever
        // PRCreditOption's constructor sets.
        newOption.setShortDescription(creditValues[0]);
        creditOptions.add(newOption);
        updateSingleRow();
        notifyRowModified();
        notifyAdapterChanged();
    }

    /**
     * The built-in fallback ignores the category and reassigns descriptionLabels to a new list,
     * while the config path refills the existing list in place. For example, with four config
     * descriptions where only the second and fourth match, they get indices 0 and 1 and
     * creditValues slots 2 and 3 stay null.
     */
    void reloadDescriptions(String vendLocationCategory){
        PRPublicConfig publicConfig = AccountManager.getInstance().getPublicConfig();
        if (publicConfig == null || publicConfig.getCreditDescriptionList() == null){
            creditDescriptions.clear();
            creditValues = activity.getResources().getStringArray(R.array.credit_descriptions_value);
            descriptionLabels = ArrayUtils.toArrayList(activity.getResources().getStringArray(R.array.credit_descriptions_label));
            for (int i = 0; i < creditValues.length; i++){
                // With the built-in arrays, index 7 still carries credit, while index 8 and above
                // are flagged no-credit.
                boolean hasCredit = i < LAUNDRY_DESCRIPTION_START_INDEX;
                creditDescriptions.put(creditValues[i], new CreditDesc(i, !hasCredit));
            }
            return;
        }

        creditValues = new String[publicConfig.getCreditDescriptionList().size()];
        descriptionLabels.clear();
        creditDescriptions.clear();

        int index = 0;
        for (PRCreditDescription description : publicConfig.getCreditDescriptionList()){

            // A null category admits every description.
            if (description.isCategory(vendLocationCategory) || vendLocationCategory == null) {
                creditDescriptions.put(description.getValue(),
                        new CreditDesc(index, description.isNoCredit()));
                creditValues[index] = description.getValue();
                descriptionLabels.add(description.getLabel());
                index++;
            }
        }
    }

    /**
     * A description missing from the map selects entry 0 and leaves the credits field enabled.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        PRCreditOption option = creditOptions.get(position);

        if (option != null){

            CreditDesc desc = null;

            if (option.getShortDescription() != null && creditDescriptions.get(option.getShortDescription()) != null){
                desc = creditDescriptions.get(option.getShortDescription());
            }

            int descIndex = desc != null ? desc.getIndex(): 0;
            boolean noCredit = desc != null && desc.isNoCredit();
            // Guards stored indices that exceed the current label list, such as after a reload
            // with fewer descriptions.
            if (descIndex >= descriptionLabels.size()){
                descIndex = 0;
            }

            holder.descriptionSpinner.setSelection(descIndex);
            holder.descriptionSpinner.setTag(position);

            // Each setPosition comes before its setText so that the watcher fired by setText
            // writes into the bound row, not the holder's previous one.
            holder.priceListener.setPosition(position);
            holder.priceEdit.setText(Utils.formatValueToDollars(option.getPrice(), null));

            holder.pulsesListener.setPosition(position);
            // Zero or negative pulse counts show as an empty field.
            holder.pulsesEdit.setText(option.getPulseCount() > 0 ? String.valueOf(option.getPulseCount()) : "");

            holder.creditsListener.setPosition(position);
            if (noCredit) {
                // Clearing the text fires the credits watcher, which stores a credit of 0 for
                // no-credit rows.
                holder.creditsEdit.setText("");
                holder.creditsEdit.setEnabled(false);
            } else {
                holder.creditsEdit.setText(option.getCredit() > 0 ? String.valueOf(option.getCredit()) : "");
                holder.creditsEdit.setEnabled(true);
            }

            holder.defaultRadio.setTag(position);
            // Checking the radio here goes through onCheckedChanged, which re-applies this same
            // row as default via setDefaultRow and posts another refresh.
            holder.defaultRadio.setChecked(option.isDefault());

            holder.deleteButton.setTag(position);

            holder.deleteRowLayout.setVisibility(singleRow ? View.GONE : View.VISIBLE);
        }

        // Even positions get white and odd positions off-white, giving alternating row colours.
        if (position%2 == 0){
            holder.itemLayout.setBackgroundResource(R.color.white);
        } else {
            holder.itemLayout.setBackgroundResource(R.color.off_white);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multi_credit_pricing_item, parent, false);
        // Each holder gets its own watchers, so rows never share a position field.
        return new ViewHolder(layout, new PriceEditTextListener(), new PulsesEditTextListener(),
                new CreditsEditTextListener());
    }

    private void updateSingleRow(){
        // Recomputed after every add, remove and init so that bind can hide the delete control on
        // a lone row.
        singleRow = creditOptions.size() == 1;
    }

    @Override
    public int getItemCount() {
        return creditOptions != null ? creditOptions.size() : 0;
    }

    /**
     * Returns the internal list itself, not a copy, so it reflects every edit and later edits
     * change it too.
     */
    List<PRCreditOption> getCreditOptions(){
        return creditOptions;
    }
}
