package com.zenvemex.lineaMadrid;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenvemex.lineaMadrid.activities.LoadingActivity;
import com.zenvemex.lineaMadrid.activities.RequestViewActivity;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Used as the notification id for every message that has no stored report, so each such
	 * notification replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 98880;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public static final String TAG = "LineaMadridGCM";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (extras != null) {
			// Filter messages based on message type; unknown message types
			// are ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				
				String txt = extras.getString("msg");
				String status_notes = extras.getString("status_notes");
				String status = extras.getString("status");
				// A missing status becomes "", which the checks below treat as "nothing to apply".
				if(status == null ) status = "";
				

				
				String service_request_id = extras.getString("service_request_id");
				
				// A duplicated report is stored under its child id; the row is looked up by that
				// id and then re-keyed to the parent id from the same message.
				if(status.toLowerCase().equals("duplicated")) {
					// Parent + Hijo
					String old_service_request_id = extras.getString("service_request_id");
					service_request_id = extras.getString("parent_service_request_id");
					if(old_service_request_id!=null) {
						
						RequestSQLiteHelper helper = RequestSQLiteHelper.getInstance(getBaseContext());
						Request request = helper.getReportBy("service_request_id", old_service_request_id);
						// The row is written only when the status actually changed, so a repeated
						// push does not rewrite it.
						if(request!=null && !status.equals("") && !request.getStatus().equals(status)) {
							request.setService_request_id(service_request_id);
							request.setStatus(status);
							request.setStatus_notes(status_notes);
							helper.updateReport(request);
						}
						
					}
					
				} else if(service_request_id!=null){

					RequestSQLiteHelper helper = RequestSQLiteHelper.getInstance(getBaseContext());
					Request request = helper.getReportBy("service_request_id", service_request_id);
					if(request!=null && !status.equals("") && !request.getStatus().equals(status)) {
						request.setStatus(status);
						request.setStatus_notes(status_notes);
						helper.updateReport(request);
					}
					
					// The "@s" placeholder in the resource text is replaced by the request id.
					if(txt==null) txt = getResources().getString(R.string.notification_text).replace("@s", service_request_id);
					// When no stored report matches, request is null and the NullPointerException
					// is swallowed, so no notification is shown for unknown ids.
					try {
						sendNotification(txt, request.getId());
					} catch (NullPointerException e) {
					}
				} else {
					if(txt==null) txt = getResources().getString(R.string.notification_text_default);
					sendNotification(txt);
				}
				
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		
		sendNotification(msg, -1);
	}
	
	// Put the message into a notification and post it; a report id other
	// than -1 opens that report when the notification is tapped.
	private void sendNotification(String msg, long id) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		
		Intent notification_intent;
		
		// -1 is the sentinel for "no report"; any other value is passed as the "position" extra to
		// the report screen.
		if(id!=-1) {
			notification_intent = new Intent(this, RequestViewActivity.class);
			notification_intent.putExtra(RequestViewActivity.POSITION, id);
		}else {
			notification_intent = new Intent(this, LoadingActivity.class);
		}
		// The report id is the request code, so each report's notification keeps its own
		// PendingIntent and extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, (int) id,
				notification_intent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.alert_warning)
				.setAutoCancel(true)
				.setLights(Color.BLUE, 500, 10000)
				.setContentTitle(
						getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		
		if(id!=-1) {
			// The report id is narrowed to int; ids beyond the int range would wrap and could
			// collide with other notifications.
			mNotificationManager.notify((int) id, mBuilder.build());
		}else {
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}
}
