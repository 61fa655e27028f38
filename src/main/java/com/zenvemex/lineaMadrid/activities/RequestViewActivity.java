/*
 * Shows one stored report, found by the row id passed under POSITION, and lets the user pull to
 * refresh it. refreshStarted flags the report as sending in Open311 and redraws. A background task
 * then queues one Volley request: a GET of the report's status when it has a service_request_id,
 * otherwise a POST that sends it again. The listeners update the stored row, remove the id from
 * Open311's retry map and redraw through refreshViewData. The status line in refreshViewData reads
 * that same retry-map state. Swiping right closes the screen.
 */
package com.zenvemex.lineaMadrid.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.base.BaseActivity;
import com.zenvemex.lineaMadrid.models.Open311;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.models.ServiceRequest;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;
import com.zenvemex.lineaMadrid.util.Util;
import com.zenvemex.lineaMadrid.util.swipe.OnSwipeTouchListener;
import com.zenvemex.lineaMadrid.util.volleyrequests.GsonPostServiceRequest;
import com.zenvemex.lineaMadrid.util.volleyrequests.OkHttpStack;
import com.zenvemex.lineaMadrid.util.volleyrequests.StringRequest;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class RequestViewActivity extends BaseActivity {
	/**
	 * The extra is a long row id. The default of -1 is treated as missing.
	 */
	public static final String POSITION = "position";
	/**
	 * The "_id" of the report row in RequestSQLiteHelper.
	 */
	private long mPosition;
	
	private LinearLayout linearlayout_name,linearlayout_email,linearlayout_phone, linearlayout_status_notes;
	
	private RequestSQLiteHelper helper;
	private Request request = null;
	DisplayImageOptions options;
	private PullToRefreshLayout ptrLayout;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		final Intent intent = getIntent();
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable( getResources().getDrawable( R.color.actionbar_background_color) );
		ab.setTitle( R.string.request_title );
		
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
		
		mPosition = intent.getLongExtra( POSITION, -1 );
		// With no id, the screen only shows a toast and finishes. The layout is never set, so
		// nothing below runs.
		if( mPosition == -1 ) {
			Toast.makeText( this, getString( R.string.error_901 ), Toast.LENGTH_SHORT ).show();
			finish();
		} else {
			helper = RequestSQLiteHelper.getInstance(this);
			// If no row matches, request stays null and the views keep their layout defaults;
			// refreshing then answers as for a closed report.
			request = helper.getReportBy( "_id", Long.valueOf(mPosition) );
			setContentView( R.layout.activity_report );
			
			RelativeLayout relativeLayout = (RelativeLayout) findViewById( R.id.relativeLayout );
			ScrollView scrollView = (ScrollView) findViewById( R.id.scrollView );
			
			ptrLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);

			// Any child of ptrLayout can start a pull, and each pull calls refreshStarted.
			ActionBarPullToRefresh.from(this)
				.options(
					Options.create()
						.scrollDistance(.75f)
						.minimize(1000)
						.build())
				.allChildrenArePullable()
				.listener(new OnRefreshListener() {
					@Override
					public void onRefreshStarted(View view) {
						refreshStarted( view );
					}
				})
				.setup(ptrLayout);
			
			// The same right-swipe listener is set on both the outer layout and the scroll view,
			// so a swipe over either one closes the screen.
			relativeLayout.setOnTouchListener(new OnSwipeTouchListener() {
				   @Override
				    public boolean onSwipeRight() {
					   finish();
				        return true;
				    }
				});
			scrollView.setOnTouchListener(new OnSwipeTouchListener() {
				   @Override
				    public boolean onSwipeRight() {
					   finish();
				        return true;
				    }
				});
			
			// refreshViewData reads request fields without null checks, so it runs only when a row
			// was found.
			if(request != null){
				refreshViewData();
			}
		}
	}
	
	/**
	 * Kept so that a new pull can cancel a task that has not finished yet.
	 */
	AsyncTask<Void,Void,Void> refreshTask;
	/**
	 * The offline and closed, unknown status or missing report checks return early, and each one
	 * ends the refresh indicator itself.
	 */
	public void refreshStarted(View view) {

		// Offline, the refresh ends at once and no flag is set.
		if(!Util.isNetworkAvailable(this.getBaseContext())){
			Toast.makeText(getBaseContext(),R.string.error_902,Toast.LENGTH_SHORT).show();
			ptrLayout.setRefreshComplete();
			return;
		}
		
		if(request == null || request.getStatus() == null || request.getStatus().equals("closed")){
			Util.toast(this,getString(R.string.error_008), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ptrLayout.setRefreshComplete();
				}
			}).show();
			return;
		}
		
		// Setting the flag before the redraw makes setStatusInfo show the sending text and the
		// rotating icon while the request is out.
		Open311.getInstance().setNewRequest(request.getId(), true);
		refreshViewData();
		
		// cancel(true) stops an unfinished earlier task. Volley requests that are already queued
		// are handled separately below.
		if(refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED){
			refreshTask.cancel(true);
		}
		refreshTask = new AsyncTask<Void,Void,Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				
				com.android.volley.Request updateServiceRequest = null;
				// A report that already has a service_request_id is fetched by that id. Otherwise
				// it is posted again as a new request.
				if (request.getService_request_id() != null) {
					
					String request_id = request.getService_request_id();
					updateServiceRequest = new StringRequest( 
							request.getServiceRequestUrl(RequestViewActivity.this.getBaseContext(), request_id),
							
							new Response.Listener<String>() {
						@Override
						public void onResponse( String response ) {
							// Volley delivers these callbacks on the main thread, so they can
							// touch views directly, unlike the catch below.
							ptrLayout.setRefreshComplete();
							// The answer ends the sending state that refreshStarted set.
							Open311.getInstance().getRetryMap().remove(Long.valueOf(request.getId()));
							// An empty, malformed or empty-array reply leaves the stored row
							// untouched.
							if(response == null || "".equals(response)) {
								RequestViewActivity.this.refreshViewData();
								return;
							}
						
							Gson gson = new Gson();
							// The reply is parsed as a JSON array of Request. Only its first
							// element is used.
							Type listType = new TypeToken<ArrayList<Request>>() {}.getType();
							ArrayList<Request> results;
							try {
								results = gson.fromJson(response, listType);
							} catch (JsonSyntaxException e) {
								results = null;
							}
							if(results == null || results.isEmpty()) {
								RequestViewActivity.this.refreshViewData();
								return;
							}
							
							// saveRequest stores what changed, if anything, before the redraw.
							Open311.saveRequest(RequestViewActivity.this.getBaseContext(), results.get( 0 ), request);
							RequestViewActivity.this.refreshViewData();
						}						
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse( VolleyError error ) {
							ptrLayout.setRefreshComplete();
							// On failure, the id is removed from the retry map, and the redraw
							// shows the status the row already had.
							Open311.getInstance().getRetryMap().remove(Long.valueOf(request.getId()));
							RequestViewActivity.this.refreshViewData();
						}						
					});

				} else {
					try {
						// A NullPointerException anywhere while building this POST goes to the
						// catch below.
						ServiceRequest serviceRequest = Util.getServiceRequest( RequestViewActivity.this.getApplication().getBaseContext(), request );
						updateServiceRequest = new GsonPostServiceRequest(RequestViewActivity.this.getBaseContext(), Open311.mBaseUrl + "/requests", 
								new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										// Only an id the retry map holds is removed.
										if (Open311.getInstance().containsRequest(request.getId())){
											Open311.getInstance().getRetryMap().remove(Long.valueOf(request.getId()));
										}
										RequestViewActivity.this.refreshViewData();
										ptrLayout.setRefreshComplete();
									}
								}, 
								new Response.Listener<List<Request>>() {

									@Override
									public void onResponse(List<Request> response) {
										ptrLayout.setRefreshComplete();
										if (response != null && response.size() > 0) {
											Request request_new = response.get(0);
											
											// An answer without a service_request_id leaves the
											// row and the retry map as they were, and the screen
											// is not redrawn.
											if( request_new.getService_request_id() != null ) {
												SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
												String requested_datetime = isoDate.format(new Date());

												if (request_new.getToken() != null) {
													request.setToken(request_new.getToken());
												}
												
												if (request_new.getServiceNotice() != null) {
													request.setServiceNotice(request_new.getServiceNotice());
												}
												
												// The row already exists, so updateReport changes it
												// in place. Token and notice are copied only when
												// present, and the status becomes "open".
												request.setService_request_id(request_new.getService_request_id());
												request.setRequested_datetime(requested_datetime);
												request.setStatus("open");
												helper.updateReport(request);
												
												if (Open311.getInstance().containsRequest(request.getId()))
													Open311.getInstance().getRetryMap().remove(Long.valueOf(request.getId()));
												
												RequestViewActivity.this.refreshViewData();
											} 
										}
									}	
								}, serviceRequest, request.getMedia_file(), request.getTimestamp());
						
					} catch (NullPointerException e1) {
						// doInBackground runs off the main thread, so the toast and the refresh
						// indicator are handled through runOnUiThread.
						RequestViewActivity.this.runOnUiThread(new Runnable() {
							public void run() {
							
								Toast.makeText(RequestViewActivity.this,RequestViewActivity.this.getString(R.string.error_009),Toast.LENGTH_LONG).show();
								
								// Remove from Retry map
								if(Open311.getInstance().containsRequest(request.getId())){ 
									Open311.getInstance().getRetryMap().remove(Long.valueOf(request.getId()));
								}
				
								ptrLayout.setRefreshComplete();		
							}
						});
					}
				}
				
				// A static queue shared through Util is created on first use, with OkHttpStack as
				// its transport.
				if (Util.requestQueue == null) {
					Util.requestQueue = Volley.newRequestQueue(RequestViewActivity.this.getBaseContext(), new OkHttpStack());
				}

				if(updateServiceRequest != null){
					Util.requestQueue.cancelAll(com.android.volley.toolbox.StringRequest.class);
					Util.requestQueue.cancelAll(GsonPostServiceRequest.class);
					// The request times out after 30000 ms, with zero retries and a backoff
					// multiplier of 1.
					updateServiceRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
					
					Util.requestQueue.add(updateServiceRequest);
				}
					
				// All further work happens in the Volley listeners. The task itself only builds
				// and queues the request.
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			};
		};
		
		refreshTask.execute();
		
	}

	/**
	 * Requires request to be non-null. The layouts are looked up once and cached. Rows are only
	 * ever made visible, so a value that later becomes empty keeps the text it showed before.
	 */
	private void refreshViewData(){
		if( linearlayout_name == null )
			linearlayout_name = (LinearLayout) findViewById( R.id.linearlayout_name );
		if( linearlayout_email == null )
			linearlayout_email = (LinearLayout) findViewById( R.id.linearlayout_email );
		if( linearlayout_phone == null )
			linearlayout_phone = (LinearLayout) findViewById( R.id.linearlayout_phone );
		if( linearlayout_status_notes == null )
			linearlayout_status_notes = (LinearLayout) findViewById( R.id.linearlayout_status_notes );
		
		TextView id_service_request = (TextView) findViewById( R.id.id_service_request );
		id_service_request.setText(request.getService_request_id());
		
		TextView type = (TextView) findViewById( R.id.textView_type );
		type.setText( request.getService_name() );
		
		TextView description = (TextView) findViewById( R.id.textView_description );
		description.setText( request.getDescription() );
		
		TextView name = (TextView) findViewById( R.id.textView_name );
		if( request.getFirst_name() != null && !request.getFirst_name().equals("") ) {
			linearlayout_name.setVisibility( View.VISIBLE );
			name.setText( request.getFirst_name() );
			
		} 
		if( request.getLast_name() != null && !request.getLast_name().equals("") ) {
			linearlayout_name.setVisibility( View.VISIBLE );
			// Built from the stored names, so a redraw does not append the last name again.
			name.setText( (request.getFirst_name() != null ? request.getFirst_name() : "") + " " + request.getLast_name() );
		 }
				
		TextView email = (TextView) findViewById( R.id.textView_email );
		if( request.getEmail() != null  && !request.getEmail().equals("") ) {
			linearlayout_email.setVisibility( View.VISIBLE );
			email.setText( request.getEmail() );
		}
		
		TextView phone = (TextView) findViewById( R.id.textView_phone );
		if( request.getPhone() != null  && !request.getPhone().equals("") ) {
			linearlayout_phone.setVisibility( View.VISIBLE );
			phone.setText( request.getPhone() );
		}
		
		TextView status_notes= (TextView) findViewById( R.id.textView_status_notes );
		if( request.getStatus_notes() != null && !request.getStatus_notes().equals("") ) {
			linearlayout_status_notes.setVisibility( View.VISIBLE );
			status_notes.setText( request.getStatus_notes() );
		}
		
		TextView place = (TextView) findViewById( R.id.textView_place );
		// When there is no address, lat and longitude are passed as format arguments to the
		// not-found text.
		place.setText( ( request.getAddress() != null ? request.getAddress() : getResources().getString( R.string.summary_address_not_found_text, request.getLat(), request.getLongitude() ) ) );
		
		
		
		ImageView media = (ImageView) findViewById( R.id.imageViewToReplace );
		if( request.getMedia_file() != null ) {
			ImageLoader.getInstance().displayImage("file://" + request.getMedia_file(), media, options);			
		}		
		
		TextView status_text = (TextView) findViewById(R.id.status_text);
		ImageView status_icon = (ImageView) findViewById(R.id.status_icon);
		setStatusInfo(status_text, status_icon);
		
	}
	/**
	 * Picks one of three states. If the id is in the retry map and flagged new, it shows the
	 * sending text and rotates the icon. If the id is in the map but not flagged new, it shows the
	 * retrying text. Otherwise it shows the report's own status and stops the icon's animation.
	 */
	private void setStatusInfo(TextView textStatus, ImageView imageStatus){
		Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
		
		if(Open311.getInstance().containsRequest(request.getId()) && Open311.getInstance().getNewRequest(request.getId())){
			textStatus.setText(getString(R.string.sending_issue_text));

			// Rotate icon 
			imageStatus.startAnimation(rotate);
		}else if(Open311.getInstance().containsRequest(request.getId()) && !Open311.getInstance().getNewRequest(request.getId())){ // Retry
			// This branch neither starts nor clears the animation, so the icon keeps whatever
			// animation it already had.
			textStatus.setText(getString(R.string.retrying_issue_text));
			
		}else{ // Normal status
			textStatus.setText(request.getStatus(this));
			
			// Stop icon animation
			imageStatus.clearAnimation();
		}	
	}
}
