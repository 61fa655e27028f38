/*
 * Tests that hand push messages to the app as the push service would, then check the stored report
 * and the notification that follow. push() runs the receiver the manifest declares, then runs the
 * GcmIntentService that receiver starts until the service releases the receiver's wake lock, so
 * the message's effects are complete when it returns. Reports come from storeSentReport, so their
 * service_request_id values are the ones the Open311 test server issued. A notification about a
 * stored report uses the report's row id as its notification id and opens that row in
 * RequestViewActivity.
 */
package com.zenvemex.lineaMadrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.PowerManager;

import com.zenvemex.lineaMadrid.activities.LoadingActivity;
import com.zenvemex.lineaMadrid.activities.RequestViewActivity;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

/** Job 7: a push updates the stored report and posts a notification that opens it. */
public class PushTest extends AppTestSupport {

	@Test
	public void closingPushUpdatesTheReportAndItsNotificationOpensIt() throws Exception {
		Request sent = storeSentReport("Farola caída sobre la acera");

		// The message is matched to the stored row by service_request_id, and its status and notes
		// replace the row's.
		push(message(sent.getService_request_id(), "closed", "Farola retirada"));

		Request stored = stored(sent);
		assertEquals(Request.STATUS_CLOSED, stored.getStatus());
		assertEquals("Farola retirada", stored.getStatus_notes());
		// Notification ids are ints and row ids are longs, hence the cast.
		Notification notification = notifications().getNotification((int) sent.getId());
		// The text is the notification_text template with @s replaced by the report's
		// service_request_id.
		assertEquals(context().getString(R.string.notification_text).replace("@s", sent.getService_request_id()),
				notification.extras.getString(Notification.EXTRA_TEXT));
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(RequestViewActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(sent.getId(), opens.getLongExtra(RequestViewActivity.POSITION, -1));
	}

	@Test
	public void notificationsOfTwoReportsOpenEachItsOwn() throws Exception {
		Request first = storeSentReport("Farola apagada en la esquina");
		Request second = storeSentReport("Farola caída sobre la acera");

		push(message(first.getService_request_id(), "closed", null));
		push(message(second.getService_request_id(), "closed", null));

		// Android treats PendingIntents that differ only in extras as the same one, so this checks
		// that the second notification still opens the second row, not the first.
		Notification notification = notifications().getNotification((int) second.getId());
		assertEquals(second.getId(), shadowOf(notification.contentIntent).getSavedIntent().getLongExtra(RequestViewActivity.POSITION, -1));
	}

	@Test
	public void duplicatedPushRekeysTheReportToItsParent() throws Exception {
		Request parent = storeSentReport("Farola apagada en la esquina");
		Request child = storeSentReport("Farola apagada en la esquina de enfrente");
		Bundle message = message(child.getService_request_id(), "duplicated", "Ya avisado");
		message.putString("parent_service_request_id", parent.getService_request_id());

		// A duplicated status with a parent id moves the stored child row onto the parent's
		// service_request_id.
		push(message);

		Request stored = stored(child);
		assertEquals(parent.getService_request_id(), stored.getService_request_id());
		assertEquals(Request.STATUS_DUPLICATED, stored.getStatus());
	}

	@Test
	public void pushWithoutAStoredReportOpensTheAppOrNothing() throws Exception {
		push(message("999", "closed", null));

		assertEquals(0, notifications().size());

		// A message with no id still posts a notification, under the fixed NOTIFICATION_ID, which
		// opens LoadingActivity.
		push(message(null, null, null));

		Notification notification = notifications().getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals(context().getString(R.string.notification_text_default), notification.extras.getString(Notification.EXTRA_TEXT));
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LoadingActivity.class.getName(), opens.getComponent().getClassName());
	}

	/** The extras the push service sends: no message_type. */
	private static Bundle message(String id, String status, String notes) {
		// Bundle takes null values, so a null argument stays as a key with no value.
		Bundle extras = new Bundle();
		extras.putString("service_request_id", id);
		extras.putString("status", status);
		extras.putString("status_notes", notes);
		return extras;
	}

	/**
	 * Hands the message, as the push service broadcasts it, to the receiver the manifest names for
	 * it (Robolectric does not register manifest receivers here), then runs the service it starts
	 * until that lets the wake lock go.
	 */
	private static void push(Bundle extras) throws Exception {
		Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.iam.lineaMadrid").putExtras(extras);
		List<ResolveInfo> receivers = context().getPackageManager().queryBroadcastReceivers(broadcast, 0);
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(context(), broadcast);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// Gives the service one start command by hand; its work is done once the wake lock is no
		// longer held.
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		idleUntil(() -> !wakeLock.isHeld());
	}

	private static Request stored(Request report) {
		return RequestSQLiteHelper.getInstance(context()).getReportBy("_id", report.getId());
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
