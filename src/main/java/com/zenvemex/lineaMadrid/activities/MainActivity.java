/*
 * Home screen whose public methods taking a View act as button handlers, opening other screens,
 * web pages or phone calls. Starting a new report first clears the shared RequestSteps singleton
 * and then runs a chain of dialogs. One choice leads to a three-button call dialog. The other
 * checks the saved email and phone from Preferences and then either opens RequestPhotoActivity
 * directly or asks the user to fill in the profile first. In that case the photo intent travels to
 * ProfileActivity as an extra, so the flow continues there after saving. Failures to start a call
 * or a browser are caught and shown as short toasts instead of crashing.
 */
package com.zenvemex.lineaMadrid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.models.Preferences;
import com.zenvemex.lineaMadrid.models.RequestSteps;
import com.zenvemex.lineaMadrid.util.json.JSONObject;

public class MainActivity extends Activity {
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
	}


	/*
	 * Push new issue event
	 */
	public void showNewIssues(View vi) {
		
		// Wipes any report data left from an earlier attempt, before any dialog choice, so a
		// report that is started later begins empty.
		RequestSteps.getInstance().clean();
		showAlertDialog();
	}

	/*
	 * Push saved event
	 */
	public void showSavedReports(View vi) {
		
		Intent mainIntent = new Intent(this, RequestListActivity.class);
		startActivity(mainIntent);
	}

	/*
	 * Push settings event
	 */
	public void showSettings(View vi) {
		Intent mainIntent = new Intent(this, ProfileActivity.class);
		startActivity(mainIntent);
	}

	/*
	 * Push other options event
	 */
	public void showOptions(View vi) {
		Intent mainIntent = new Intent(this, OptionsActivity.class);
		startActivity(mainIntent);
	}

	/*
	 * Ask before calling 010
	 */
	public void call010(View v) {
		showOpen010IntentDialog();
	}

	/*
	 * Open the city web site
	 */
	public void showMadrid(View v) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.madrid.es/"));
			// The chooser lets the user pick which app opens the page; any exception from starting
			// it is reported with the error_602 toast.
			startActivity(Intent.createChooser(intent, getString(R.string.other_options_nav_dialog)));

		} catch (Exception e) {
			Toast.makeText(this, R.string.error_602, Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * Open the Twitter profile
	 */
	public void showTwitter(View v) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/Lineamadrid"));
			startActivity(Intent.createChooser(intent, getString(R.string.other_options_nav_dialog)));
			
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_602, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Alert dialog - call 010
	 */
	private void showOpen010IntentDialog() {

		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MainActivity.this);

		myAlertDialog.setTitle(R.string.call_010_title);
		myAlertDialog.setMessage(R.string.call_010_message);

		myAlertDialog.setPositiveButton(R.string.call_010_yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				try {
					// ACTION_CALL dials at once, without the dialer's confirmation, and needs the
					// CALL_PHONE permission; if starting it throws, for example with a
					// SecurityException, the catch shows error_601.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:915298210"));
					startActivity(intent);
					
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, R.string.error_601, Toast.LENGTH_SHORT).show();
				}
			}
		});

		myAlertDialog.setNegativeButton(R.string.call_010_no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				
			}
		});

		myAlertDialog.show();
		
	}
	
	/**
	 * Alert dialog - new issue
	 */
	private void showAlertDialog() {

		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MainActivity.this);

		myAlertDialog.setTitle(R.string.new_issue_alert_dialog_title);
		// Not cancelable, so back or an outside tap cannot close it; the user must pick one of the
		// two buttons.
		myAlertDialog.setCancelable(false);
		myAlertDialog.setMessage(R.string.new_issue_alert_dialog_message);

		myAlertDialog.setPositiveButton(R.string.new_issue_alert_dialog_yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				// The positive answer does not start a report; it opens the call dialog instead.
				showAlertNextDialog();
			}
		});

		myAlertDialog.setNegativeButton(R.string.new_issue_alert_dialog_no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				JSONObject mPersonalInfo = Preferences.getPersonalInfo(MainActivity.this);
				String email = mPersonalInfo.optString("email");
				String phone = mPersonalInfo.optString("phone");
				if (email != null && !email.trim().equals("") && phone != null && !phone.trim().equals("")) {
					Intent intent = new Intent(MainActivity.this, RequestPhotoActivity.class);
					startActivity(intent);
				} else {
					showProfileDialog();
				}
			}
		});

		myAlertDialog.show();
	}

	/**
	 * Alert dialog - emergency button (third dialog)
	 */
	@SuppressWarnings("deprecation")
	private void showAlertNextDialog() {
	    
	    // Built with create() and then setButton so that three buttons can be set. BUTTON1,
	    // BUTTON2 and BUTTON3 are the deprecated names for positive, negative and neutral, which
	    // is why the deprecation warning is suppressed.
	    final AlertDialog alertDialog = new AlertDialog.Builder(this)
	    									.setTitle(R.string.new_issue_alert_next_dialog_title)
	    									.setMessage(R.string.new_issue_alert_next_dialog_message)
	    									.create();
	    
	    alertDialog.setButton(AlertDialog.BUTTON1, getString(R.string.new_issue_alert_next_dialog_yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int arg1) {
	        	try {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:112"));
					startActivity(intent);
	        	} catch (Exception e) {
					Toast.makeText(MainActivity.this, R.string.error_601, Toast.LENGTH_SHORT).show();
				}
	        }
	    });
	    // The neutral button only closes the dialog; it places no call and starts no report.
	    alertDialog.setButton(AlertDialog.BUTTON3, getString(R.string.new_issue_alert_next_dialog_none), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    alertDialog.setButton(AlertDialog.BUTTON2, getString(R.string.new_issue_alert_next_dialog_no), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int arg1) {
	        	try {
	        		Intent intent = new Intent(Intent.ACTION_CALL);
	        		intent.setData(Uri.parse("tel:092"));
	        		startActivity(intent);
	        	} catch (Exception e) {
					Toast.makeText(MainActivity.this, R.string.error_601, Toast.LENGTH_SHORT).show();
				}
	        }
	    });
	      
	    alertDialog.show();
	}
	
	

	/**
	 * Alert dialog - personal info is required before a new report
	 */
	private void showProfileDialog() {

		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MainActivity.this);

		myAlertDialog.setTitle(R.string.new_issue_photo_dialog_title);
		myAlertDialog.setMessage(R.string.new_issue_photo_dialog_text);

		myAlertDialog.setPositiveButton(R.string.new_issue_photo_dialog_yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				// The RequestPhotoActivity intent rides along as a parcelable extra under
				// ProfileActivity.INTENT_EXTRA. ProfileActivity starts it after a successful save,
				// so the user lands on the photo step rather than back here.
				Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
				Intent intent_result = new Intent(getApplicationContext(), RequestPhotoActivity.class);
				intent.putExtra(ProfileActivity.INTENT_EXTRA, intent_result);
				startActivity(intent);
			}
		});

		myAlertDialog.setNegativeButton(R.string.new_issue_photo_dialog_no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});

		myAlertDialog.show();
	}

	
}
