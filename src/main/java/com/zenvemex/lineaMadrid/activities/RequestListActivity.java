/*
 * Shows the locally saved requests in a swipe list and refreshes their status from the server on
 * pull-to-refresh. Requests are loaded from RequestSQLiteHelper into mReports on create and on
 * each resume, and the adapter displays that list. A pull counts the non-closed requests into
 * request_count and then works in a background task. Requests with a service request id get a
 * Volley status call, and requests without one are re-posted through Open311. Each response, error
 * or CreatedRequest event decrements the counter through finish_refreshing, which ends the pull at
 * zero. Swipe dismissals change only the in-memory list, and onPause then rewrites the whole
 * table.
 */
package com.zenvemex.lineaMadrid.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.base.BaseActivity;
import com.zenvemex.lineaMadrid.adapters.RequestAdapter;
import com.zenvemex.lineaMadrid.models.Open311;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;
import com.zenvemex.lineaMadrid.util.Util;
import com.zenvemex.lineaMadrid.util.swipe.BaseSwipeListViewListener;
import com.zenvemex.lineaMadrid.util.swipe.SwipeListView;
import com.zenvemex.lineaMadrid.util.volleyrequests.GsonPostServiceRequest;
import com.zenvemex.lineaMadrid.util.volleyrequests.OkHttpStack;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class RequestListActivity extends BaseActivity {
	/**
	 * The extra under this key carries the request's database id, not its list position.
	 */
	private static final String POSITION = "position";

	private static final String TAG = RequestListActivity.class.getName();
	private SwipeListView swipeListView;
	private ArrayList<Request> mReports;
	private RequestSQLiteHelper helper;
	private RequestAdapter adapter;
	/**
	 * Swipe dismissals set this flag, which tells onPause to rewrite the stored table.
	 */
	private boolean mDataChanged = false;
	PullToRefreshLayout ptrLayout;
	/**
	 * Counts the refresh calls still outstanding, and finish_refreshing decrements it.
	 */
	int request_count;
	AsyncTask<Void, Void, Void> refreshTask;

	private void loadRequest(){
		helper = RequestSQLiteHelper.getInstance(this);
		// Replaces mReports with a new list, which is why onResume hands it to the adapter through
		// updateSavedReports.
		mReports = helper.getAllReports();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadRequest();
		if(adapter != null){
			adapter.updateSavedReports(mReports);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Receives the EventBus result of a re-posted request. The event counts toward request_count,
	 * and then only the first local entry with the same timestamp takes the server's token, id,
	 * notice and status before being saved.
	 */
	public void onEvent(com.zenvemex.lineaMadrid.util.CreatedRequest ev) {
		finish_refreshing();
		Request request = ev.request;
		try{
			if (request != null) {
				for (Request request_in : mReports){
					if(request_in.getTimestamp() == ev.request.getTimestamp()){
						SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						// The requested time is the moment the event arrives, formatted as ISO
						// 8601 with a numeric zone offset.
						String requested_datetime = isoDate.format(new Date());
						if(ev.request.getToken()!=null)request_in.setToken(ev.request.getToken());
						if(ev.request.getService_request_id()!=null)request_in.setService_request_id(ev.request.getService_request_id());
						if(ev.request.getServiceNotice()!=null)request_in.setServiceNotice(ev.request.getServiceNotice());
						if(ev.request.getStatus()!=null)request_in.setStatus(ev.request.getStatus());
						else request_in.setStatus("open");
						request_in.setRequested_datetime(requested_datetime);
						helper.updateReport(request_in);
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}catch (Exception e){	}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}




	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		// Registration happens before super.onCreate and ends in onDestroy, so events also arrive
		// while the activity is paused.
		EventBus.getDefault().register(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saved_report);
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.color.actionbar_background_color));
		ab.setTitle(R.string.requests_title);

		loadRequest();

		swipeListView = (SwipeListView) findViewById(R.id.example_lv_list);
		ptrLayout = (PullToRefreshLayout)findViewById(R.id.ptr_layout);
		ActionBarPullToRefresh.from(this).options(Options.create().scrollDistance(.75f).minimize(1000).build())
		.allChildrenArePullable().listener(new OnRefreshListener() {
			@Override public void onRefreshStarted(View view) { refreshStarted(view); }
		}).setup(ptrLayout); 

		adapter = new RequestAdapter(mReports, this, swipeListView);
		swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			public void onClickFrontView(int position) {
				// The position indexes mReports, the same list the adapter shows.
				Request request = mReports.get(position);
				Intent intentView = new Intent(getBaseContext(), RequestViewActivity.class);
				intentView.putExtra(POSITION, request.getId());
				startActivity(intentView);
			}

			public void onClickBackView(int position) {
				super.onClickBackView(position);
				swipeListView.closeOpenedItem(position);
			}

			// Positions arrive in descending order, so each removal leaves the later indices
			// valid, for example [4, 1] removes 4 and then 1.
			public void onDismiss(int[] reverseSortedPositions) {
				for(int position : reverseSortedPositions){					
					mReports.remove(position);
					mDataChanged = true;
				}
				adapter.notifyDataSetChanged();
				swipeListView.closeOpenedItems();
			}
		});

		swipeListView.setAdapter(adapter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) { super.onPostCreate(savedInstanceState); }
	private void finish_refreshing(){
		// Runs once per response, error or CreatedRequest event. Only reaching exactly zero
		// redraws the list and ends the pull, so a stray extra call makes the count negative and
		// the pull is never closed by this method.
		request_count--;
		if(request_count==0){
			adapter.notifyDataSetChanged();
			ptrLayout.setRefreshComplete();
		}
	}
	

	
	public void refreshStarted(View view) {
		if(Util.isNetworkAvailable(getBaseContext())){
			// Cancelling the earlier task stops it from queuing more calls before the counter is
			// reset.
			if (refreshTask!=null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) refreshTask.cancel(true);
			request_count = 0;
			// A null status counts as open, which matches the skip rule in the loop below.
			for (Request request:mReports) if (!(request.getStatus() != null && request.getStatus().equals("closed")))request_count++;			
			// With no call to wait for, nothing else would end the pull.
			if (request_count == 0) ptrLayout.setRefreshComplete();
			// Iterates a copy, taken here on the UI thread, because swipe dismissals can change
			// mReports while the task runs.
			final List<Request> copy = new ArrayList<Request>(mReports);
			refreshTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if (mReports.size()>0 ){
						if (Util.requestQueue==null)
							Util.requestQueue = Volley.newRequestQueue(getBaseContext(), new OkHttpStack());
						// Calls still queued from an earlier refresh are cancelled, so their
						// callbacks do not decrement the freshly reset counter.
						Util.requestQueue.cancelAll(StringRequest.class);
						Util.requestQueue.cancelAll(GsonPostServiceRequest.class);
						for (final Request request:copy){
							if (isCancelled())
								return null;
							if (request.getStatus() != null && request.getStatus().equals("closed"))
								continue;
							String request_id = request.getService_request_id();
							if(request_id != null){
								// Requests that already have a server id are polled at their
								// service request URL.
								com.android.volley.Request<String> updateServiceRequest = new	com.zenvemex.lineaMadrid.util.volleyrequests.StringRequest(request.getServiceRequestUrl(getBaseContext(),request_id),
										new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										// The counter is decremented before parsing, so the pull
										// still ends when the body is empty or malformed.
										finish_refreshing();
										if(response!= null && !response.equals("")){
											ArrayList<Request>  results;
											try {
												results = new Gson().fromJson(response, new TypeToken<ArrayList<Request>>(){}.getType());
											} catch (JsonSyntaxException e) {
												return;
											}
											// Only the first element of the returned array is
											// used; an empty array changes nothing.
											if (results == null || results.isEmpty()) return;
											// The first result is passed, together with the local
											// request, to Open311.saveRequest.
											Request request_out= Open311.saveRequest(getBaseContext(), results.get(0), request);
											if(request_out!=null){
												for (Request request_in : mReports){
													if(request_out.getService_request_id().equals(request_in.getService_request_id())){
													}
												}
											}
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										finish_refreshing();
									}
								});
								// A 30-second timeout with zero retries means each call ends in
								// exactly one response or one error.
								updateServiceRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0,1));
								Util.requestQueue.add(updateServiceRequest);
							}else{
								Log.d(TAG,"Request id to retry : " + request.getId());
								// Requests without a server id are marked as new and re-posted,
								// and their outcome comes back later as a CreatedRequest event
								// handled by onEvent.
								Open311.getInstance().setNewRequest(request.getId(),true);
								Open311.postRequest(request,RequestListActivity.this);
							}
						}
					}
					return null;
				}
			};
			refreshTask.execute();
		}else{
			// When offline nothing is sent, and the pull is closed at once.
			Toast.makeText(getBaseContext(), R.string.error_802, Toast.LENGTH_SHORT).show();
			ptrLayout.setRefreshComplete();
		}

	}


	@Override
	public void onPause() {
		// All rows are deleted and recreated from mReports, so dismissed entries disappear from
		// storage, and nothing is written when no dismissal happened.
		if (mDataChanged) {
			SQLiteDatabase db  = helper.openWritable();
			helper.deleteAll(db);
			if(mReports.size()>0) for (Request r : mReports)helper.createReport(r, db);
			helper.close();
			mDataChanged = false;
		}
		super.onPause();
	}

	public void notifyDataSetChange(){
		adapter.notifyDataSetChanged();
	}

	/**
	 * onEvent subscribes to the util package's CreatedRequest type, so posting this nested class
	 * does not reach it.
	 */
	public class CreatedRequest {
		public Request request;
		public List<Request> response;
		public CreatedRequest(Request request, List<Request> r) {
			this.request = request;
			this.response = r;
		}
	}

	public class UpdatedRequest {
		public Request request;
		public String response;
		public UpdatedRequest(Request request, String r) {
			this.request = request;
			this.response = r;
		}
	}
}
