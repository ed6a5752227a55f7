/*
 * Collects card number, expiry, CVC and zip in four EditTexts and mirrors each one into a single
 * Stripe Card model. Input filters limit what can be typed. Each field's text watcher reformats
 * the text, parses it into the Card, marks invalid values red, moves focus to the next field and
 * reports overall completeness to the AddCardListener. A full valid number collapses into a
 * last-four label and reveals the other fields; tapping that label, or backspacing in an empty
 * expiry field, brings number entry back. The setCreditCard methods fill fields with their watcher
 * detached, and getCard copies the model into a PRCardFormModel.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.models.PRCardFormModel;
import com.stripe.android.CardUtils;
import com.stripe.android.model.Card;

import java.util.Formatter;

/**
 * Acts as its own key, focus and editor-action listener for the child fields; addListeners wires
 * them and removeListeners detaches the same set, so the two must be changed together.
 */
public class AddCardView extends LinearLayout implements View.OnKeyListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

	/**
	 * Single model that every watcher and setter writes into; it is final and set in the
	 * constructor, and its starting values are the ones clearFields restores.
	 */
	private final Card card;
	private	ImageView cardIconView;
	private EditText cardNumberField, expirationField, cvcField, zipField;
    private TextView last4View, keyboardToggle;
    /**
     * Brand whose lengths and icon are currently applied; updateCardBrand does nothing while the
     * model keeps reporting this same string.
     */
    private String cardBrand = "Unknown";
	private AddCardListener listener;
    /**
     * Digit count, without spaces, that a complete number must reach; the field's length filter
     * allows the grouping spaces on top of it.
     */
    private int cardNumberLength = 16;
    /**
     * Exact CVC length that the CVC watcher and setCreditCardCVC wait for before validating;
     * applyBrandLayout sets it together with cardNumberLength.
     */
    private int cvcLength = 3;
    /**
     * Holds CARD_NUMBER, EXPIRY_DATE, CVV or ZIP, updated when a field gains focus and returned by
     * getCursorAt.
     */
    private String currentField;
    /**
     * Set once the user taps the keyboard toggle; while it is true, setKeyboardToggleVisible keeps
     * the toggle hidden.
     */
    private boolean alphaKeyboard;
    /**
     * One digit-only filter instance shared by the number, expiry and CVC fields.
     */
    private NumberFilter numberFilter;
    private ExpirationViewWatcher expirationWatcher;
    private CreditCardNumberWatcher cardNumberWatcher;
    private CVCViewWatcher cvcWatcher;
    private ZipCodeViewWatcher zipWatcher;

    private final String logTag = this.getClass().getSimpleName();

    /**
     * Same value as KeyEvent.KEYCODE_BACK, so handleBackspace treats the back key like delete on
     * an empty expiry field.
     */
    private static final int KEYCODE_BACK = 4;
    /**
     * Length of MM/YY including the slash; setCreditCardExpiry compares the stripped digits
     * against one less than this.
     */
    private static final int EXPIRY_LENGTH = 5;
    private static final int DEFAULT_CVC_LENGTH = 3;
    private static final int AMEX_CVC_LENGTH = 4;
    /**
     * Zip lengths are counted after whitespace is removed; only 5 or 6 such characters count as
     * valid.
     */
    private static final int ZIP_MAX_LENGTH = 6;
    private static final int ZIP_MIN_LENGTH = 5;

    /**
     * Chooses the zip hint, the zip keyboard type and whether the toggle may show; stays USD until
     * setCurrency is called.
     */
    private PRCurrency currency = PRCurrency.USD;

	/**
	 * Used for XML inflation; all child views are found and wired before the constructor returns.
	 */
	public AddCardView(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		this.card = new Card("", 12, 2014, "");
        initViews();
	}

	/**
	 * Completeness callbacks fire after each parsed change in any field, so onCardEntryComplete
	 * and onCardEntryInComplete can repeat; onActionDone fires only for Done on the number, expiry
	 * or CVC field when the whole card validates.
	 */
	public interface AddCardListener {
		void onCardEntryComplete();
        void onCardEntryInComplete();
		void onActionDone();
		void onZipFocusChange(boolean hasFocus);
	}

	/**
	 * Must be set before the user edits: the text watchers and handleBackspace call the listener
	 * without checking for null.
	 */
	public void setAddCardListener(AddCardListener listener){
		this.listener = listener;
	}

	//Initialize views and set up validation listeners
	private void initViews(){
		inflate(getContext(), R.layout.add_card_layout, this);
        // Created first because setCardNumberMaxLength and the expiry and CVC filter setup below
        // put it into their filter arrays.
        numberFilter = new NumberFilter();
		cardIconView = findViewById(R.id.credit_card_icon);
		cardNumberField = findViewById(R.id.credit_card_number);
		cardNumberField.setText("");
        setCardNumberMaxLength(cardNumberLength);
        // Watchers are only built here; addListeners attaches them at the end, so the setText("")
        // calls in between trigger none of them.
        cardNumberWatcher = new CreditCardNumberWatcher();
		expirationField = findViewById(R.id.credit_card_expiration);
        setExpirationFilters();
        expirationWatcher = new ExpirationViewWatcher();
		expirationField.setText("");
        cvcWatcher = new CVCViewWatcher();
		cvcField = findViewById(R.id.credit_card_cvc);
		cvcField.setText("");
        setCvcMaxLength(cvcLength);
        zipWatcher = new ZipCodeViewWatcher();
		zipField = findViewById(R.id.credit_card_zip);
		zipField.setText("");
        zipField.setHint(getCCZipHint());
        // Returning false lets the touch still reach the field and focus it; the toggle only
        // appears if the currency and keyboard conditions in setKeyboardToggleVisible hold.
        zipField.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setKeyboardToggleVisible(true);
                return false;
            }
        });

        keyboardToggle = findViewById(R.id.abc_keyboard);
        // Choosing the letter keyboard is one-way: alphaKeyboard stays true, so the toggle stays
        // hidden from then on.
        keyboardToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alphaKeyboard = true;
                setAlphaNumericKeyboardInput();
                setKeyboardToggleVisible(false);
            }
        });

        last4View = findViewById(R.id.credit_card_last_4);
        last4View.setTextIsSelectable(false);
        // Tapping the last-four label shows the number field again and hides expiry, CVC and zip.
        last4View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCardNumberEntry();
            }
        });

        currentField = "CARD_NUMBER";

        addListeners();
	}

    /**
     * Switches the zip field to letters-and-digits input only for CAD; other currencies leave its
     * input type as it is.
     */
    private void updateKeyboardForCurrency() {
        if (PRCurrency.CAD.equals(currency)) {
            setAlphaNumericKeyboardInput();
        }
    }

    /**
     * Picks the postal_code string for CAD and zip_code otherwise; setCurrency reapplies it.
     */
    private String getCCZipHint() {
        return PRCurrency.CAD.equals(currency) ? getContext().getString(R.string.postal_code) : getContext().getString(R.string.zip_code);
    }

    /**
     * Tests the brand last applied through updateCardBrand, not a fresh read of the model.
     */
    private boolean isAmexSelected() {
        return TextUtils.equals(cardBrand, "American Express");
    }

    private boolean isValidCardNumber(String cardNumber) {
        return CardUtils.isValidCardNumber(cardNumber);
    }

    private int cvcIconResource(boolean isAmex) {
        return isAmex ? R.drawable.ic_cvc_amex_2x : R.drawable.ic_cvc_2x;
    }

    /**
     * Any brand string other than the two named ones, including an unknown brand, gets 16 digits
     * and a 3-digit CVC.
     */
    private void applyBrandLayout(String brand) {
        if(TextUtils.equals(brand, "American Express")) {
            cardNumberLength = 15;
            cvcLength = 4;
        }else if(TextUtils.equals(brand, "Diners Club")){
            cardNumberLength = 14;
            cvcLength = 3;
        } else {
            cardNumberLength = 16;
            cvcLength = 3;
        }

        // Spaces added by formatCardNumber: 15 Amex digits grouped 4-6-5 need two spaces, so the
        // field accepts 17 characters; the default 16 digits in four groups need three, allowing
        // 19.
        int space = 3;
        if(TextUtils.equals(brand, "American Express") || TextUtils.equals(brand, "Diners Club")) {
            space = 2;
        }

        setCardNumberMaxLength(cardNumberLength + space);
        setCvcMaxLength(cvcLength);
    }

    /**
     * Detaches exactly what addListeners attaches, so clearFields can blank the fields without any
     * watcher parsing the empty text or notifying the listener.
     */
    private void removeListeners() {
        cardNumberField.removeTextChangedListener(cardNumberWatcher);
        cardNumberField.setOnEditorActionListener(null);
        cardNumberField.setOnFocusChangeListener(null);

        expirationField.removeTextChangedListener(expirationWatcher);
        expirationField.setOnKeyListener(null);
        expirationField.setOnEditorActionListener(null);
        expirationField.setOnFocusChangeListener(null);

        cvcField.removeTextChangedListener(cvcWatcher);
        cvcField.setOnFocusChangeListener(null);
        cvcField.setOnEditorActionListener(null);

        zipField.removeTextChangedListener(zipWatcher);
        zipField.setOnFocusChangeListener(null);
    }

    private void addListeners() {
        cardNumberField.addTextChangedListener(cardNumberWatcher);
        cardNumberField.setOnEditorActionListener(this);
        cardNumberField.setOnFocusChangeListener(this);

        expirationField.addTextChangedListener(expirationWatcher);
        expirationField.setOnKeyListener(this);
        expirationField.setOnEditorActionListener(this);
        expirationField.setOnFocusChangeListener(this);

        cvcField.addTextChangedListener(cvcWatcher);
        cvcField.setOnFocusChangeListener(this);
        cvcField.setOnEditorActionListener(this);

        zipField.addTextChangedListener(zipWatcher);
        zipField.setOnFocusChangeListener(this);
    }

    /**
     * The input type is updated before focus is requested, so zip already has its CAD input type
     * when it gains focus.
     */
    private void moveFocusToZip() {
        updateKeyboardForCurrency();
        zipField.requestFocus();
    }

    /**
     * Combines the number check, the model's own expiry and CVC checks and the zip length rule;
     * every watcher calls this after writing its field, so the listener hears the combined state.
     */
    private boolean isCardComplete() {
        return isValidCardNumber(card.getNumber()) && card.validateExpiryDate() &&  card.validateCVC() && isZipValid();
    }

    /**
     * Returns true only when the event is consumed: delete or back on an empty expiry field jumps
     * back to number entry. A delete with text present is not consumed, so the character is still
     * removed, after the listener is told the card is incomplete.
     */
    private boolean handleBackspace(int keyCode) {
        boolean handledBackspace = false;
        if(expirationField.getText().length() == 0 && (keyCode == KeyEvent.KEYCODE_DEL||keyCode == KEYCODE_BACK)) {
            handledBackspace = true;
            showCardNumberEntry();
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            listener.onCardEntryInComplete();
        }
        return handledBackspace;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only key-down on the expiry field is inspected; this key listener is attached to no
        // other field.
        if(v == expirationField && event.getAction() == KeyEvent.ACTION_DOWN) {
            handled = handleBackspace(keyCode);
        }
        return handled;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Hides the keyboard toggle when back is pressed while zip has focus; the event is always
        // passed on unchanged.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
           if(event.getAction() == KeyEvent.ACTION_DOWN && listener!=null && zipField.hasFocus()){
               setKeyboardToggleVisible(false);
           }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    private class ZipCodeViewWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs for null text or more than six non-whitespace characters: the listener hears
            // incomplete and the model keeps whatever zip it last stored.
            if(editable == null || (editable.toString().replaceAll("\\s", "").length()>ZIP_MAX_LENGTH && editable.toString().replaceAll("\\s", "").length()>ZIP_MIN_LENGTH)){
                listener.onCardEntryInComplete();
                zipField.setTextColor(Color.BLACK);
                return;
            }
            // Any shorter stripped text is stored, even under five characters; isCardComplete then
            // applies the 5-or-6 rule.
            card.setAddressZip(editable.toString().replaceAll("\\s", ""));
            if(isCardComplete()){
                listener.onCardEntryComplete();
            }else{
                listener.onCardEntryInComplete();
            }
        }
    }

    private boolean isZipValid() {
        int zipLength = 0;
        if(zipField!=null && !TextUtils.isEmpty(zipField.getText())){
            zipLength = zipField.getText().toString().replaceAll("\\s", "").length();
        }
        // Exactly 5 or 6 characters are accepted, counted with whitespace removed. The card model
        // stores the zip with whitespace removed.
        return zipLength == ZIP_MAX_LENGTH || zipLength == ZIP_MIN_LENGTH;
    }


	private class CVCViewWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Nothing is stored until exactly cvcLength digits are present; shorter text only
			// resets the color and reports incomplete, and the length filter stops typing past
			// cvcLength.
			if(s.length() == cvcLength) {
                card.setCVC(s.toString());
				// A CVC that passes the model's check moves focus on to zip before completeness is
				// reported.
				if(card.validateCVC()) {
					cvcField.setTextColor(Color.BLACK);
                    moveFocusToZip();
                    if(isCardComplete()){
                        listener.onCardEntryComplete();
                    }else{
                        listener.onCardEntryInComplete();
                    }
				} else {
                    listener.onCardEntryInComplete();
					cvcField.setTextColor(Color.RED);
				}
            } else {
                listener.onCardEntryInComplete();
				cvcField.setTextColor(Color.BLACK);
			}
		}
	}

    /**
     * setFilters replaces any earlier array, so the length and digit filters are rebuilt together
     * each time the length changes.
     */
    private void setCvcMaxLength(int length) {
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.LengthFilter(length);
        filters[1]  = numberFilter;
        cvcField.setFilters(filters);
    }

    private void updateCardBrand(String brand) {
        // Returning on an unchanged brand avoids resetting the icon and both filters on every
        // keystroke.
        if(TextUtils.equals(cardBrand, brand)) {
            return;
        }
        cardBrand = brand;
        cardIconView.setImageResource(Utils.getResIdForCardType(brand));
        applyBrandLayout(cardBrand);
    }

    private void setCardNumberMaxLength(int length) {
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.LengthFilter(length);
        filters[1] = numberFilter;
        cardNumberField.setFilters(filters);
    }

    private class CreditCardNumberWatcher implements TextWatcher {
        /**
         * Set in onTextChanged: true when the last change replaced no existing characters, so only
         * insertions are regrouped.
         */
        boolean isDeleting = false;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            isDeleting = before == 0;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(isDeleting) {
                // formatCardNumber calls setText, which runs this watcher again; that nested pass
                // counts the whole old text as replaced, so its flag is false and no second
                // regrouping happens, but it still runs the checks below.
                formatCardNumber(cardNumberField.getText().toString());
                isDeleting = false;
            }
			// Grouping spaces are removed before the digits reach the model and the length test.
			String cardNumber = cardNumberField.getText().toString().replace(" ", "");
			card.setNumber(cardNumber);
            // The brand is read back after each change, and a new brand can change
            // cardNumberLength before the comparison below.
            updateCardBrand(card.getBrand());
			// Example: with the default 16-digit layout, 15 digits only report incomplete; the
			// 16th triggers validation, and a valid number collapses to the last-four summary with
			// focus on expiry.
			if(cardNumber.length() == cardNumberLength) {
				if(isValidCardNumber(cardNumber)) {
					cardNumberField.setTextColor(Color.BLACK);
                    showLast4Summary();
                    if(isCardComplete()){
                        listener.onCardEntryComplete();
                    }else{
                        listener.onCardEntryInComplete();
                    }
					return;
				} else {
                    listener.onCardEntryInComplete();
					// An invalid full-length number stays in the field, shown red, and the summary
					// is not shown.
					cardNumberField.setTextColor(Color.RED);
				}
            } else {
                listener.onCardEntryInComplete();
				cardNumberField.setTextColor(Color.BLACK);
			}
		}
	}

    private void setExpirationFilters() {
        // Filters run in array order, so length and digit checks apply before the month check.
        InputFilter[] filters = new InputFilter[3];
        filters[0] = new InputFilter.LengthFilter(EXPIRY_LENGTH);
        filters[1] = numberFilter;
        filters[2] = new ExpirationViewFilter();
        expirationField.setFilters(filters);
    }

	private class ExpirationViewWatcher implements TextWatcher {

        private boolean isDeleting = false;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same insertion test as the number watcher; the setText below re-enters with the old
            // text counted as replaced, so the nested pass does nothing.
            isDeleting = before == 0;
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
                // The slash is removed so the digits can be split again: the first two form the
                // month and the rest the year.
                String cleanInput = s.toString().trim();
				cleanInput = cleanInput.replaceAll("/", "");
                if(isDeleting){
                    int firstMarker = -1;
                    int secondMarker = -1;
                    // Example: typing 4 into an empty field gives "4", shown as "04" with no year;
                    // typing 2 and then 5 gives "042" and "0425", shown as "04/2" and "04/25".
                    if(cleanInput.length()<2){
                        firstMarker = cleanInput.length();
                    }else{
                        secondMarker = cleanInput.length();
                        firstMarker = 2;
                    }

                    String month = cleanInput.substring(0, firstMarker);
                    String year = null;
                    if(secondMarker!=-1){
                        year = cleanInput.substring(firstMarker, secondMarker);
                    }
                    String dateString = buildExpiry(month, year);
                    // The cursor is moved to the end because setText resets it; the rebuilt text
                    // passes the digit filter because it arrives as more than one character.
                    expirationField.setText(dateString);
                    expirationField.setSelection(dateString.length());
                    // Only four digits are parsed into the model; a valid date moves focus to CVC,
                    // otherwise the field turns red. A number that will not parse ends in the
                    // Exception handler below.
                    if(cleanInput.length()==4) {
                        card.setExpMonth(Integer.valueOf(month));
                        card.setExpYear(Integer.valueOf(year));
                        if(card.validateExpiryDate()) {
                            expirationField.setTextColor(Color.BLACK);
                            cvcField.requestFocus();
                            if(isCardComplete()){
                                listener.onCardEntryComplete();
                            }else{
                                listener.onCardEntryInComplete();
                            }
                        } else {
                            listener.onCardEntryInComplete();
                            expirationField.setTextColor(Color.RED);
                        }
                    }else{
                        listener.onCardEntryInComplete();
                        expirationField.setTextColor(Color.BLACK);
                    }
                }
			} catch (StackOverflowError err) {
				// If re-entry through setText overflows the stack, this watcher detaches itself,
				// and later expiry edits are no longer parsed or reformatted.
				expirationField.removeTextChangedListener(expirationWatcher); //Remove the bad watcher
			} catch (Exception ex) {
				// Unparseable input is ignored
			}
		}
	}

    private class ExpirationViewFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Checks only a single typed character landing at index 1, the second month digit:
            // after 1 only 0 to 2 are kept, after 0 anything but 0, so 00 and 13 to 19 cannot be
            // typed. Returning "" drops the character and null keeps it.
            if(source.length()==1){
                char input = source.charAt(0);
                if(dstart==1){
                    char currentFirst = dest.charAt(0);
                    if(currentFirst=='1' && input > '2') {
                        return "";
                    }else if(currentFirst=='0' && input < '1'){
                        return "";
                    }
                }
            }
            return null;
        }
    }

    private class NumberFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only single-character insertions are screened, so multi-character text such as the
            // spaced number or MM/YY written by setText passes through unchanged.
            if(source.length() == 1){
                char input = source.charAt(0);
                if(!(input>='0' && input<='9')){
                    return "";
                }
            }
            return null;

        }
    }

    /**
     * Regroups by the model's current brand, American Express as 4-6-5, Diners Club as 4-6-4 and
     * any other brand as 4-4-4-4, then writes the result and puts the cursor at the end; this
     * setText re-enters the number watcher when it is attached.
     */
    private void formatCardNumber(String cardNumber){
        try {
            int innerDivisor = 0;
            cardNumber = cardNumber.replace(" ", "");
            if("American Express".equals(card.getBrand())) {
                innerDivisor = 5;
                cardNumber = groupDigits(cardNumber, new int[] { 4, innerDivisor + 1, innerDivisor });
            }
            else if("Diners Club".equals(card.getBrand())) {
                innerDivisor = 5;
                cardNumber = groupDigits(cardNumber, new int[] { 4, innerDivisor + 1, innerDivisor - 1 });
            } else {
                cardNumber = groupDigits(cardNumber, new int[] { 4, 4, 4, 4 });
            }
            cardNumberField.setText(cardNumber);
            cardNumberField.setSelection(cardNumberField.getText().length());
        } catch (StackOverflowError e) {
            FlurryManager.logEvent("EVENT_ERROR_STACK_OVER_FLOW", FlurryManager.getDataMap("at", "CC_FORMATTER"));
            if (PRLog.ENABLE_LOGS) {
                PRLog.d(logTag, "StackOverFlowError " + e.getMessage());
            }
        }
    }

    /**
     * Fills the number in code: the watcher is detached first, so no listener callbacks fire. A
     * full-length number switches to the last-four summary even when it is invalid, with the
     * hidden field colored red; number must not be null.
     */
    public void setCreditCardNumber(String number){
        cardNumberField.removeTextChangedListener(cardNumberWatcher);
        number = number.replace(" ", "");
        // The model and brand are updated before formatting, so both the grouping and the length
        // test below use the new brand's layout.
        card.setNumber(number);
        updateCardBrand(card.getBrand());
        formatCardNumber(number);
        if(number.length() == cardNumberLength) {
            if(isValidCardNumber(number)) {
                cardNumberField.setTextColor(Color.BLACK);
            } else {
                cardNumberField.setTextColor(Color.RED);
            }
            showLast4Summary();
        } else {
            cardNumberField.setTextColor(Color.BLACK);
        }
        cardNumberField.addTextChangedListener(cardNumberWatcher);
    }

    /**
     * Focus moves straight to expiry so that typing continues there.
     */
    private void showLast4Summary() {
        last4View.setText(card.getLast4());
        cardNumberField.setVisibility(View.GONE);
        last4View.setVisibility(View.VISIBLE);
        expirationField.setVisibility(View.VISIBLE);
        cvcField.setVisibility(View.VISIBLE);
        zipField.setVisibility(View.VISIBLE);
        expirationField.requestFocus();
    }

    private void showCardNumberEntry() {
        cardNumberField.setVisibility(View.VISIBLE);
        last4View.setVisibility(View.GONE);
        expirationField.setVisibility(View.GONE);
        cvcField.setVisibility(View.GONE);
        zipField.setVisibility(View.GONE);
    }

    /**
     * Each entry is a group size, and the insert position is the running total of groups plus the
     * spaces already added. Example: "123456" with groups 4,4,4,4 gets a space at 4, giving "1234
     * 56"; the next position, 9, is past the end, so the loop stops.
     */
    private String groupDigits(String number, int[] groups) {
        StringBuilder builder = new StringBuilder(number);
        int length = groups.length, pos = 0, sum = 0;
        if(number.length() == 0) {
            return "";
        }
        for(int i=0; i<length; i++) {
            if(i == 0) {
                pos = sum = groups[i];
            }else {
                sum += groups[i] + 1;
                pos = sum;
            }
            if(pos > builder.length()) {
                break;
            }
            builder.insert(pos, " ");
        }

        return builder.toString();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // CVC gaining focus shows the CVC hint icon, the American Express variant when that brand
        // is applied; any other focus change, including CVC losing focus, restores the brand icon.
        if(v == cvcField && hasFocus) {
            currentField = "CVV";
            cardIconView.setImageResource(cvcIconResource(isAmexSelected()));
        } else {
            cardIconView.setImageResource(Utils.getResIdForCardType(cardBrand));
        }

        if(v == cardNumberField && hasFocus){
            currentField = "CARD_NUMBER";
        }else if(v == expirationField && hasFocus){
            currentField = "EXPIRY_DATE";
        }

        // Zip focus changes, gained or lost, refresh the keyboard type and toggle and are passed
        // on to the listener if one is set.
        if(v == zipField){
            if(hasFocus){
                currentField = "ZIP";
            }
            updateKeyboardForCurrency();
            setKeyboardToggleVisible(hasFocus);
            if (listener != null) {
                listener.onZipFocusChange(hasFocus);
            }
        }
    }

    public void setAlphaNumericKeyboardInput(){
        // The visible-password variation with no suggestions gives a letters-and-digits keyboard
        // for the zip field.
        zipField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        zipField.setPrivateImeOptions("nm");
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done is consumed only when the model's full validateCard check passes; otherwise
        // returning false leaves Done to the field's default handling.
        if(actionId == EditorInfo.IME_ACTION_DONE){
            if(card.validateCard()){
                if(listener!=null){
                    listener.onActionDone();
                }
                return true;
            }
        }
        return false;
    }

    public void clearFields(){
        // Listeners are removed first so blanking the fields fires no watcher; the model is reset
        // and number entry is shown before they are reattached.
        removeListeners();
        cardNumberField.setText("");
        last4View.setText("");
        expirationField.setText("");
        cvcField.setText("");
        zipField.setText("");
        card.setNumber("");
        card.setExpMonth(12);
        card.setExpYear(2014);
        card.setCVC("");
        card.setAddressZip(null);
        if(cardNumberField.getVisibility() != View.VISIBLE){
            showCardNumberEntry();
        }
        addListeners();
    }

    private void setKeyboardToggleVisible(boolean visible) {
        // Example: with USD and the letter keyboard not yet chosen, focusing zip shows the toggle;
        // under CAD it always stays hidden.
        int visibility = visible && PRCurrency.USD.equals(currency) && !alphaKeyboard ? View.VISIBLE : View.GONE;
        keyboardToggle.setVisibility(visibility);
    }

    /**
     * Only the hint changes at once; the keyboard type and toggle follow the new currency the next
     * time zip gains focus or a CVC completes.
     */
    public void setCurrency(PRCurrency currency){
        this.currency = currency;
        zipField.setHint(getCCZipHint());
    }

    /**
     * Starts as CARD_NUMBER and afterwards names the field that most recently gained focus.
     */
    public String getCursorAt(){
        return currentField;
    }


    /**
     * A lone digit from 2 to 9 cannot start a two-digit month, so it is padded at once, "4"
     * becoming "04"; "0" and "1" stay single, waiting for a second digit.
     */
    private String padMonth(String month){
        if(month.length() == 1){
            Integer monthInt = Integer.valueOf(month);
            if(monthInt > 1){
                Formatter formatter = new Formatter();
                month = formatter.format("%02d", monthInt).toString();
                formatter.close();
            }
        }
        return month;
    }

    /**
     * Returns just the padded month while no year has been split off, otherwise MM/Y or MM/YY.
     */
    private String buildExpiry(String month, String year){
        StringBuilder formatter = new StringBuilder();
        formatter.append(padMonth(month));
        if(year!=null){
            formatter.append("/").append(year);
        }
        return formatter.toString();
    }

    /**
     * Year needs at least two characters, and everything after its first two is kept, so a
     * four-digit year leaves two digits; a one-digit month gets a leading zero, as "4" becomes
     * "04". Four cleaned digits are parsed into the model, and a valid date moves focus to CVC.
     */
    public void setCreditCardExpiry(String month, String year){
        String tempYear = year.substring(2,year.length());
        String tempMonth = month;
        if(tempMonth.length() == 1){
            tempMonth = "0".concat(month);
        }
        // No listener callbacks fire in this method, since the watcher is detached and nothing
        // here calls the listener.
        expirationField.removeTextChangedListener(expirationWatcher);
        String valueCleaned = tempMonth.concat(tempYear);
        String valueForField = buildExpiry(tempMonth,tempYear);
        expirationField.setText(valueForField);
        expirationField.setSelection(valueForField.length());
        if(valueCleaned.length()==EXPIRY_LENGTH-1){
            card.setExpMonth(Integer.valueOf(tempMonth));
            card.setExpYear(Integer.valueOf(tempYear));
            if(card.validateExpiryDate()) {
                expirationField.setTextColor(Color.BLACK);
                cvcField.requestFocus();
            } else {
                expirationField.setTextColor(Color.RED);
            }
        }else{
            expirationField.setTextColor(Color.BLACK);
        }
        expirationField.addTextChangedListener(expirationWatcher);
    }

    /**
     * Text is written only when its length equals the current cvcLength; any other length leaves
     * the field text as it was and just resets the color. No listener callbacks fire here.
     */
    public void setCreditCardCVC(String cvcString){
        cvcField.removeTextChangedListener(cvcWatcher);
        if(cvcString.length() == cvcLength){
            cvcField.setText(cvcString);
            cvcField.setSelection(cvcString.length());
            card.setCVC(cvcString);
            if(card.validateCVC()){
                cvcField.setTextColor(Color.BLACK);
                moveFocusToZip();
            }else{
                cvcField.setTextColor(Color.RED);
            }
        }else{
            cvcField.setTextColor(Color.BLACK);
        }

        cvcField.addTextChangedListener(cvcWatcher);
    }

    /**
     * Copies the model's current values, so a field that was never fully parsed, such as a partial
     * expiry or a zip over six characters, shows the last stored or reset value; card is always
     * set, so a model is always returned.
     */
    public PRCardFormModel getCard(){
        PRCardFormModel prCardFormModel = null;
        if(card!=null){
            prCardFormModel = new PRCardFormModel();
            prCardFormModel.setCardNumber(card.getNumber());
            if(card.getExpMonth()!=null){
                prCardFormModel.setExpiryMonth(card.getExpMonth());
            }
            prCardFormModel.setExpiryYear(card.getExpYear());
            prCardFormModel.setCvc(card.getCVC());
            prCardFormModel.setZip(card.getAddressZip());
        }
        return prCardFormModel;
    }
}
