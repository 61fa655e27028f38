/*
 * Shows the report being built in the shared RequestSteps instance, together with the personal
 * info from Preferences, and then sends it. onCreate registers with the EventBus and sets up the
 * image options. It then fills the views and prepares the post data. submit builds a Request,
 * flags its id with Open311.setNewRequest and posts it. onEvent handles the CreatedRequest
 * outcome. It dismisses the dialog and stores the row through RequestSQLiteHelper, either with an
 * empty status followed by a "kill" broadcast, or as "open" with the server fields followed by
 * RequestSentActivity.
 */
package com.zenvemex.lineaMadrid.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.base.BaseKillActivity;
import com.zenvemex.lineaMadrid.models.Open311;
import com.zenvemex.lineaMadrid.models.Preferences;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.models.RequestSteps;
import com.zenvemex.lineaMadrid.models.ServiceRequest;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;
import com.zenvemex.lineaMadrid.util.CreatedRequest;
import com.zenvemex.lineaMadrid.util.Util;
import com.zenvemex.lineaMadrid.util.json.JSONObject;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RequestSummaryActivity extends BaseKillActivity {

	private LinearLayout linearlayout_name,linearlayout_email,linearlayout_phone;
	private TextView category_name, description, place,name, email, phone;
	DisplayImageOptions options;
	private ImageView image=null;
	private RequestSteps requestSteps;
	private ServiceRequest mServiceRequest;
	private ProgressDialog pDialog;
	private RequestSQLiteHelper helper;
	private Request request;
	/**
	 * Read by index in populateViewWithData: 0 is the first name, 1 the last name, 2 the email and
	 * 3 the phone.
	 */
	public static final String[] FIELDS = { "first_name", "last_name", "email", "phone" };
	/**
	 * Stays null until populateViewWithData loads it. Both Request constructors in this class
	 * receive it.
	 */
	private JSONObject mPersonalInfo = null;
	
	@Override
	protected void onDestroy() {
		// Pairs with the register call in onCreate, so the bus stops delivering CreatedRequest
		// events to a destroyed screen.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// Registered before anything is posted, so onEvent can receive the CreatedRequest that
		// follows a submit.
		EventBus.getDefault().register(this);
		requestSteps = RequestSteps.getInstance();
		
		//Setup the configuration of the image loader
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(false)
				.showImageForEmptyUri(R.drawable.icon_camera)
				.showImageOnFail(R.drawable.icon_camera)
				.showImageOnLoading(R.drawable.icon_camera)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(200))
				.considerExifParams(true)
				.build();
		
		
		//Setup the helper of the database
		helper = RequestSQLiteHelper.getInstance(this);
		
		//Setup the layout
		setContentView(R.layout.activity_new_issue_summary);
		// setupView has to run first: populateViewWithData sets mPersonalInfo there, and
		// setupReport builds a Request from it.
		setupView();
		setupReport();
	}	
	
	public void submit( View view ) {
	
		// A new dialog is created for each submit. onEvent dismisses it when the outcome arrives.
		pDialog = new ProgressDialog( this );
		pDialog.setMessage( getString( R.string.new_issue_summary_dialog_msg ) );
		pDialog.setCancelable( true );
		pDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		pDialog.show();
		
		
		// Rebuilt from the current steps, which replaces the Request made in initServiceRequest.
		// This instance's id is the one flagged here, and it is the one onEvent stores.
		request = new Request(requestSteps, mPersonalInfo, Util.getDeviceID(this));
		Open311.getInstance().setNewRequest(request.getId(), true);
		Open311.postRequest(request, this);
    
	}
	
	private void setupView() {
		category_name = (TextView) findViewById( R.id.textView_type );
		description = (TextView) findViewById( R.id.textView_description );
		name = (TextView) findViewById( R.id.textView_name );
		email = (TextView) findViewById( R.id.textView_email );
		
		linearlayout_name = (LinearLayout) findViewById( R.id.linearlayout_name );
		linearlayout_email = (LinearLayout) findViewById( R.id.linearlayout_email );
		linearlayout_phone = (LinearLayout) findViewById( R.id.linearlayout_phone );
		
		phone = (TextView) findViewById( R.id.textView_phone );
		place = (TextView) findViewById( R.id.textView_place );
		image = (ImageView) findViewById( R.id.imageViewToReplace );
		
		populateViewWithData();
	}

	private void setupReport() {
		mServiceRequest = new ServiceRequest(requestSteps.service,  this);
		initServiceRequest();
	}

	private void populateViewWithData() {
		
		mPersonalInfo = Preferences.getPersonalInfo(this);
		
		String firstName = mPersonalInfo.optString(FIELDS[0]);
		String lastName = mPersonalInfo.optString(FIELDS[1]);
		String emailId = mPersonalInfo.optString(FIELDS[2]);
		// All whitespace is removed from the phone number, so "600 12 34 56" is shown as
		// "600123456".
		String phoneNo = mPersonalInfo.optString(FIELDS[3]).replaceAll("\\s+","");
		
		
		// Each block shows its row only for a non-empty value. Rows are never hidden here, so
		// their layout defaults apply otherwise.
		if( firstName != null && !firstName.equals("") ) {
			linearlayout_name.setVisibility( View.VISIBLE );
			name.setText( firstName );
			
		} 
		if( lastName != null && !lastName.equals("") ) {
			linearlayout_name.setVisibility( View.VISIBLE );
			// The last name is appended to whatever the name view holds. First name "Ana" and last
			// name "Ruiz" give "Ana Ruiz".
			name.setText( (name.getText() != null ? name.getText() : "") + " " + lastName );
		 }
		if( emailId != null && !emailId.equals("") ) {
			linearlayout_email.setVisibility( View.VISIBLE );
			email.setText( emailId );
		}
		if( phoneNo != null  && !phoneNo.equals("") ) {
			linearlayout_phone.setVisibility( View.VISIBLE );
			phone.setText( phoneNo );
		} 
		
		if( requestSteps.service != null )
			category_name.setText( requestSteps.service.getService_name() );
		
		if( requestSteps.description != null )
			description.setText( requestSteps.description );
		
		// The place text is set only when an address object exists. If it has no readable text,
		// the not-found string is shown instead.
		if( requestSteps.address != null ) {
			if( requestSteps.getAddressText() != null )
				place.setText( requestSteps.getAddressText() );
			else 
				place.setText( getString( R.string.summary_address_not_found_text ) );
		}
		
		if( requestSteps.hasMedia() ) {
			try {
				ImageLoader.getInstance().displayImage("file:///" + requestSteps.media_path, image, options);
			} catch (Exception e) {
				e.printStackTrace();
				image.setImageDrawable(getResources().getDrawable(R.drawable.camera));
			}
		}
	}
	

	/**
	 * Any exception is printed and swallowed. Keys after the failing put are then missing from
	 * post_data, and request keeps its previous value.
	 */
	private void initServiceRequest() {
		
		try {
			String device_id = Util.getDeviceID(this);
			
			mServiceRequest.post_data.put( "media" , requestSteps.media_path );
			mServiceRequest.post_data.put( "lat", requestSteps.getLatitude() );
			mServiceRequest.post_data.put( "long", requestSteps.getLongitude() );
			// The account id is chosen in order: the static RequestSteps.account_id if it is not
			// blank, otherwise the registration_id saved under LoadingActivity's preferences. If
			// both are blank, a toast is shown, no account_id key is put, and building continues.
			if(RequestSteps.account_id != null && !"".equals(RequestSteps.account_id.trim())){
				mServiceRequest.post_data.put( "account_id", RequestSteps.account_id );
			}else{
				String registrationId = this.getSharedPreferences(LoadingActivity.class.getSimpleName(), Context.MODE_PRIVATE)
						.getString("registration_id", "") ;
				if("".equals(registrationId.trim())){
					Toast.makeText(getBaseContext(),R.string.error_402,Toast.LENGTH_SHORT).show();
				}else{
					mServiceRequest.post_data.put( "account_id", registrationId);
				}
			}
			mServiceRequest.post_data.put( "description", requestSteps.description );
			mServiceRequest.post_data.put( "address_string", requestSteps.getAddressText() );
			mServiceRequest.post_data.put( "device_id", device_id );
			mServiceRequest.post_data.put( "device_type", "android" );
			
			// This Request is replaced in submit before anything is sent.
			request = new Request(requestSteps, mPersonalInfo, device_id);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null ev.request means the post failed. Both branches rely on request having been set by
	 * submit.
	 */
	public void onEvent(CreatedRequest ev) {
		 
		// pDialog is only created in submit; a screen recreated meanwhile, as on rotation, has none.
		if( pDialog != null && pDialog.isShowing() ) 
			pDialog.dismiss();
		
		if(ev.request == null){ //update our db row as failed
			
			// The empty status records the stored row as not sent.
			request.setStatus("");
			helper.createReport(request);
			
			Toast.makeText(getBaseContext(),R.string.error_401,Toast.LENGTH_SHORT).show();
			// The "kill" broadcast closes the screens of the report flow.
			Intent intentKill = new Intent("kill");
			intentKill.setType("text/plain");
			sendBroadcast(intentKill);
			return;		
		}
		
		// The requested time is the local time when the answer arrives, formatted with a numeric
		// zone offset such as +0100.
		SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String requested_datetime = isoDate.format( new Date() );
         
		
		request.token = ev.request.getToken();
		request.service_request_id = ev.request.getService_request_id();
		request.service_notice = ev.request.getServiceNotice();
		request.requested_datetime = requested_datetime;
		request.setStatus("open");
		
		helper.createReport(request);

		Intent intent = new Intent( getBaseContext(), RequestSentActivity.class );
		// RequestSentActivity receives the server-assigned id under "ID".
		intent.putExtra( "ID", request.getService_request_id() );
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
		
	
	@Override
	public void onBackPressed() {
		// The slide-right animation reverses the slide-left one used when moving forward in the
		// flow.
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);    
		super.onBackPressed();
	}
}
