/*
 * Turns typed digits into a spaced phone number and reports the bare digits to a listener. Every
 * constructor installs a 13-character length filter, numeric input and a TextWatcher. Each edit
 * goes through formatPhone, which strips spaces, regroups the digits into blocks of 3, 4 and the
 * rest, writes the result back and moves the cursor to the end. Writing the text fires the watcher
 * again, so the shared suppressNextChange flag makes the watcher skip exactly that one callback.
 */
package com.philips.GoSure.login.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.philips.GoSure.common.support.PhoneValidator;

public class PhoneEditText extends EditText {

	public interface PhoneInputListener{
        /**
         * Called when the phone number text changes.
         *@param phone Phone text without any formatting.
         */
		void onPhoneTextChanged(String phone);
	}

    /**
     * Set just before the programmatic setText and cleared by the next onTextChanged; without it
     * formatPhone would call itself endlessly.
     */
    private boolean suppressNextChange = false;
	private PhoneInputListener inputListener;
	
	/**
	 * Eleven digits plus two separator spaces fit exactly, e.g. "123 4567 8901" is 13 characters.
	 */
	private final int maxLength = 13;
	
	public PhoneEditText(Context context) {
		super(context);
		setupTextWatcher();
	}

	public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupTextWatcher();
	}

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTextWatcher();
	}

	/**
	 * Worked cases after stripping spaces: "1234567" becomes "123 4567", and "12345678" becomes
	 * "123 4567 8".
	 */
	private void formatPhone(String phoneText) {
		// longer input is left as typed
		String formattedPhone = phoneText;
		// Spaces are removed before measuring, so the group breaks depend only on the digit count
		// and not on spaces already inserted.
		phoneText = phoneText.replaceAll(" ", "").trim();
		int length = phoneText.length();
		
		if(length <= 3){
			formattedPhone = phoneText.trim();
		}
		else if(length <=7){
			formattedPhone = phoneText.substring(0, 3).concat(" "+phoneText.substring(3, length));
		}
		else if(length <=11){
			formattedPhone = phoneText.substring(0, 3).concat(" "+phoneText.substring(3, 7)).concat(" "+phoneText.substring(7, length));
		}
		// Must be set before setText, because setText calls onTextChanged synchronously.
		suppressNextChange = true;
		setText(formattedPhone);
		// setText does not keep the caret at the end, so it is moved after the last character to
		// keep typing natural.
		setSelection(formattedPhone.length());
		if(inputListener != null){
			// The listener gets only the digits, with the grouping spaces removed.
			inputListener.onPhoneTextChanged(formattedPhone.replaceAll(" ", "").trim());
		}
	}
	
	private void setupTextWatcher() {

		// This replaces any filters set from XML attributes with just the length limit.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		setFilters(FilterArray);
		
		this.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		this.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // One change is skipped per flag set, then formatting resumes for the next real
                // edit.
                if(suppressNextChange)
                	suppressNextChange = false;
                else{
                	formatPhone(s.toString());
                }
            }
        });
		
	}
	
	/**
     *@return true if the input is a valid phone number.
     */
	public boolean isPhoneValid(){
		return PhoneValidator.isValidPhone(getTextOriginal());
	}
	
	/**
     *Get phone text without any formatting.
     */
	public String getTextOriginal(){
		// Blank or whitespace-only text gives ""; otherwise spaces are stripped, so "123 4567"
		// returns "1234567".
		if(!TextUtils.isEmpty(getText().toString().trim()))
			return getText().toString().trim().replaceAll(" ", "");
		else return "";
	}
	
	/**
     * Set an input listener to read when the input is changed
     */
	public void setInputListener(PhoneInputListener listener){
		inputListener = listener;
	}
	
}
