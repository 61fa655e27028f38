/*
 * Edits and saves the user's first name, last name, email and phone. It loads the current values
 * from Preferences into four fields and adds watchers that color each field red or black as the
 * user types. Tapping save runs the validators and then either shows one combined error toast or
 * writes the values back to Preferences. A caller may pass an Intent under INTENT_EXTRA, which is
 * started after a successful save, and a boolean under MORE_EXTRA, which makes both names
 * required. Email and phone are required in every case.
 */
package com.zenvemex.lineaMadrid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.models.Preferences;
import com.zenvemex.lineaMadrid.util.Util;
import com.zenvemex.lineaMadrid.util.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileActivity extends ActionBarActivity {

	public static final String INTENT_EXTRA = "success_intent";
	public static final String MORE_EXTRA = "more_data";
	/**
	 * Keys in the personal-info JSON, indexed 0 to 3 below as first name, last name, email and
	 * phone, so their order matters. MainActivity reads the "email" and "phone" keys by name.
	 */
	public static final String[] FIELDS = { "first_name", "last_name", "email", "phone" };
	
	JSONObject mPersonalInfo = null;
	/**
	 * Intent started after a successful save; when it is null, saving just closes the screen.
	 */
	Intent success_intent = null;
	EditText firstName;
	EditText lastName;
	EditText emailId;
	EditText phoneNo;
	Pattern email_pattern;
	Pattern phone_pattern;
	
	private final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	
	/**
	 * Taken from MORE_EXTRA and false by default; when true, save also requires non-blank first
	 * and last names.
	 */
	boolean code_200 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_personal_info);
		
		try {
			// Any exception from action bar setup is swallowed, for example when the theme has no
			// action bar and the call returns null.
			ActionBar ab = getSupportActionBar();
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
			ab.setBackgroundDrawable( getResources().getDrawable(R.color.actionbar_background_color) );
		} catch (Exception e) {}
		
		
		if(getIntent()!=null) {
			
			try {
				// A missing extra yields null, so the screen just finishes after saving.
				success_intent = getIntent().getParcelableExtra(INTENT_EXTRA);
			} catch (Exception e) {
				success_intent = null;
			}
			code_200 = getIntent().getBooleanExtra(MORE_EXTRA, false);
		}
		firstName = (EditText) findViewById(R.id.editTextName);
		lastName = (EditText) findViewById(R.id.editTextLastname);
		emailId = (EditText) findViewById(R.id.editTextEmail);
		phoneNo = (EditText) findViewById(R.id.editTextPhone);

		final View info_text = findViewById(R.id.textView_info); 
		
		info_text.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity( new Intent(ProfileActivity.this, LegalTermsActivity.class));
			}
		});
		
		// Formatting inserts spaces, dashes and brackets; the validators strip them before
		// matching the pattern.
		phoneNo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		// The same JSON object is updated in saveAndExitIfNeed and saved back, so saving
		// overwrites only these four keys within it.
		mPersonalInfo = Preferences.getPersonalInfo(this);
		
		firstName.setText(mPersonalInfo.optString(FIELDS[0]));
		lastName.setText(mPersonalInfo.optString(FIELDS[1]));
		emailId.setText(mPersonalInfo.optString(FIELDS[2]));
		phoneNo.setText(mPersonalInfo.optString(FIELDS[3]));
		
		email_pattern = Pattern.compile(EMAIL_PATTERN);
		// An optional +34, then nine digits, the first of which is 6 to 9. "+34 612 345 678"
		// becomes "+34612345678" after stripping and matches; "512345678" fails on its first
		// digit.
		phone_pattern = Pattern.compile("(\\+34)?[6-9][0-9]{8}");
		
		lastName.addTextChangedListener(new TextWatcher()
		{
		@Override
		public void afterTextChanged(Editable s) {
			if(lastName.getText() != null)
			{	
				// Coloring only: fewer than 2 characters shows red. On save, names are checked
				// only for being non-blank, and only when code_200 is true.
				if(lastName.getText().toString().length()<2)
				{
					lastName.setTextColor(getResources().getColor(R.color.zenvemex_text_red));
				}
				else
				{
					lastName.setTextColor(getResources().getColor(R.color.zenvemex_text_black));
				}
				
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		int count) {
		}
		});
		
		
		firstName.addTextChangedListener(new TextWatcher()
		{
		@Override
		public void afterTextChanged(Editable s) {
			if(firstName.getText() != null)
			{	
				if(firstName.getText().toString().length()<2)
				{
					firstName.setTextColor(getResources().getColor(R.color.zenvemex_text_red));
				}
				else
				{
					firstName.setTextColor(getResources().getColor(R.color.zenvemex_text_black));
				}
				
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		int count) {
		}
		});
		
		emailId.addTextChangedListener(new TextWatcher() {
		    
		    

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
				if (emailId.getText() != null) 
				{
					// matches() tests the whole string; the color is a hint and does not block
					// anything.
					Matcher matcher = email_pattern.matcher(emailId.getText().toString());
					if(!matcher.matches())
					{
						emailId.setTextColor(getResources().getColor(R.color.zenvemex_text_red));
					}
					else
					{
						emailId.setTextColor(getResources().getColor(R.color.zenvemex_text_black));
					}
						
				}
		    }
		});
		
		
		
		phoneNo.addTextChangedListener(new TextWatcher() {
		    

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count)
		    {
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after){
		    }

		    @Override
		    public void afterTextChanged(Editable s){
				// An empty phone is skipped, so clearing the field leaves its last color in place.
				if (phoneNo.getText() != null && !"".equals(phoneNo.getText().toString()))
				{
					// Removes the spaces, brackets and dashes that the formatting watcher inserts
					// before matching; "612-34 56 78" becomes "612345678".
					String phoneNumber = phoneNo.getText().toString().replaceAll("[\\s()-]+","");
					Matcher matcher = phone_pattern.matcher(phoneNumber);
					if(!matcher.matches())
					{
						phoneNo.setTextColor(getResources().getColor(R.color.zenvemex_text_red));
					}
					else
					{
						phoneNo.setTextColor(getResources().getColor(R.color.zenvemex_text_black));
					}
				}
		    }
		});		
	} 
	
	/**
	 * Check if firstName input is not empty, when more data is required
	 * 
	 * @return true if firsName is not empty or not required
	 */
	private boolean isValidFirstName(){
		if( code_200 ) {
			if( firstName.getText() == null || firstName.getText().toString().replaceAll("\\s+","").equals("") ) return false;
		}
		return true;
	}
	
	/**
	 * Check if lastName input is not empty, when more data is required
	 * 
	 * @return true if lastName is not empty or not required
	 */
	private boolean isValidLastName(){
		if( code_200 ) {
			if( lastName.getText() == null || lastName.getText().toString().replaceAll("\\s+","").equals("") ) return false;
		}
		return true;
	}
	
	/**
	 * Check if email has correct format
	 * 
	 * @return true if email format is correct
	 */
	private boolean isValidEmail() {
		// Blank is tested after trimming, but the pattern is matched against the untrimmed text,
		// so a trailing space fails.
		if ( emailId.getText() == null || emailId.getText().toString().trim().equals("") ) return false;
		Matcher matcher = email_pattern.matcher(emailId.getText());
		if ( !matcher.matches() ) return false;
		return true;
	} 
	
	/**
	 * Check if phone has correct format
	 * 
	 * @return true if phone format is correct
	 */
	private boolean isValidPhone() {
		if ( phoneNo.getText() == null || "".equals(phoneNo.getText().toString()) ) return false;
		String phoneNumber = phoneNo.getText().toString().replaceAll("[\\s()-]+","");
		Matcher matcher = phone_pattern.matcher(phoneNumber);
		if ( !matcher.matches() ) return false;
		return true;
	}
	
	/**
	 * All four checks run, so every problem is listed at once, in the order email, phone, first
	 * name, last name. The messages are joined with <br> and rendered through Html.fromHtml in a
	 * single toast.
	 */
	public void saveChange(View v) {
		ArrayList<String> errors = new ArrayList<String>();
		
		if( !isValidEmail() ) errors.add(getString(R.string.error_003));
		if( !isValidPhone() ) errors.add(getString(R.string.error_004));
		if( !isValidFirstName() ) errors.add(getString(R.string.error_005));
		if( !isValidLastName() ) errors.add(getString(R.string.error_006));
		
		if( errors.size() > 0 ) {
			String error_msg = "";
			for( String msg : errors ) {
				error_msg += msg + "<br>" ;
			}
			Util.toast(R.string.data_error, Html.fromHtml(error_msg), this).show();
		} else {
			saveAndExitIfNeed();
		}
	}
	
	private void saveAndExitIfNeed() {
		
		try {
			// Values are stored as typed, so the phone keeps its formatting characters. A failing
			// put is only logged, and the save still goes ahead.
			mPersonalInfo.put(FIELDS[0], firstName.getText().toString());
			mPersonalInfo.put(FIELDS[1], lastName.getText().toString());
			mPersonalInfo.put(FIELDS[2], emailId.getText().toString());
			mPersonalInfo.put(FIELDS[3], phoneNo.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Preferences.setPersonalInfo( mPersonalInfo, this);
		
		// The next screen is started before finish(), so the user moves forward rather than
		// returning to the launcher.
		if( success_intent != null ) startActivity(success_intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
