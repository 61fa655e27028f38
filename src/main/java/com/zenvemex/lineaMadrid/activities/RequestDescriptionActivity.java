/*
 * Collects the free-text description for a request being built in the shared RequestSteps object,
 * shows a live character count, and checks the text before moving to the summary screen. onCreate
 * sets up the layout and the text watcher. showNext checks that the text is not blank and is
 * longer than five characters. For service code "200" it also requires a name, last name, email
 * and phone in the stored personal info, and otherwise offers a dialog that leads to the profile
 * screen. Only when the flow advances does saveChanges copy the text into RequestSteps before
 * RequestSummaryActivity starts.
 */
package com.zenvemex.lineaMadrid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.base.BaseKillActivity;
import com.zenvemex.lineaMadrid.models.Preferences;
import com.zenvemex.lineaMadrid.models.RequestSteps;
import com.zenvemex.lineaMadrid.models.Service;
import com.zenvemex.lineaMadrid.util.Util;
import com.zenvemex.lineaMadrid.util.json.JSONObject;

public class RequestDescriptionActivity extends BaseKillActivity {
	private EditText description = null;
	private TextView numberOfCharacters = null;
	private RequestSteps requestSteps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// RequestSteps is shared across the request screens, and saveChanges writes the
		// description back into it.
		requestSteps = RequestSteps.getInstance();
		setContentView(R.layout.activity_new_issue_description);
		description  =(EditText)findViewById(R.id.description_text);
		numberOfCharacters  =(TextView)findViewById(R.id.tv_numb_of_charact);
		this.textListener();
	}
	
	private void textListener(){
		description.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Below 1200 characters the counter goes back to grey, so deleting from 1200 down
				// to 1199 clears the red set in afterTextChanged.
				if(s.length() < 1200 ){
					numberOfCharacters.setTextColor(RequestDescriptionActivity.this.getResources().getColor(R.color.zenvemex_grey_light));
					}
				}
			@Override
			public void afterTextChanged(Editable s) {
				// Red is set only at exactly 1200, so a longer text would keep whatever colour
				// onTextChanged last left.
				if(s.length() == 1200 ){numberOfCharacters.setTextColor(Color.RED);}
				// The count uses the untrimmed length, so "  hi " shows 5.
				numberOfCharacters.setText(RequestDescriptionActivity.this.getResources().getString(R.string.number_of_characters,s.toString().length()));
			}
		}); 
	}
	
	public void showNext(View view) {
		// Trimming makes whitespace-only text such as "   " count as empty, which gives error_301.
		if (description.getText()==null || description.getText().toString().trim().equals("") ){
			Util.toast(R.string.error_301_title, R.string.error_301,this).show();
		}else if (description.getText().toString().trim().length()<= 5 ){
			Util.toast(R.string.error_301_title, R.string.error_302,this).show();
		}else {
			Service sr =requestSteps.service;
			// Only service code "200" needs complete contact data, and any other non-null service
			// skips this check.
			if(sr!=null && sr.getService_code().equals("200")){
				JSONObject mPersonalInfo = Preferences.getPersonalInfo(this);
				String name=mPersonalInfo.optString(ProfileActivity.FIELDS[0]);
				String last_name=mPersonalInfo.optString(ProfileActivity.FIELDS[1]);
				String email=mPersonalInfo.optString(ProfileActivity.FIELDS[2]);
				String phone=mPersonalInfo.optString(ProfileActivity.FIELDS[3]);

				// Any of the four fields being empty or null opens the dialog instead of
				// advancing.
				if(name==null || last_name==null || email==null || phone==null ||"".equals(name)||"".equals(last_name)||"".equals(email)||"".equals(phone)) {
					showDialog();
				} else {
					// saveChanges must run before the next activity starts so the summary reads
					// the current text from RequestSteps.
					saveChanges();
					Intent mainIntent = new Intent(this,RequestSummaryActivity.class);
					startActivity(mainIntent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);		
				}
			}else if(sr!=null){
				saveChanges();
				Intent mainIntent = new Intent(this,RequestSummaryActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);	
			}
		}

	}

	@Override
	public void onBackPressed() {
		finish();
		// The right-sliding transition replaces the default closing animation.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		super.onBackPressed();
	}
	private void showDialog(){
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(R.string.new_issue_category_dialog_title);
        myAlertDialog.setMessage(R.string.new_issue_category_dialog_text);
        myAlertDialog.setPositiveButton(R.string.new_issue_category_dialog_yes,
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(RequestDescriptionActivity.this, ProfileActivity.class);
				// The profile screen is started without finishing this one, so the user comes back
				// here after filling in the data.
				intent.putExtra(ProfileActivity.MORE_EXTRA ,true);
				RequestDescriptionActivity.this.startActivity(intent);
            }});
        myAlertDialog.setNegativeButton(R.string.new_issue_category_dialog_no,
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }});
        myAlertDialog.show();

	}
	private void saveChanges(){
		// The raw, untrimmed text is stored, even though validation measured the trimmed length.
		if(description!=null && description.getText()!=null)requestSteps.description = description.getText().toString();		
	}
}
