/*
 * Robolectric tests of RequestViewActivity, which is opened with a report's row id under POSITION
 * and reads that report from the database. Pulling its refresh layout either fetches the report's
 * status or, for an unsent report, posts it again; answers come from the Open311 test server or
 * from bodies scripted with answerVolleyWith. Each refresh check first waits on the stored row,
 * then runs the main looper before reading the screen, since the row can change before the screen
 * shows it.
 */
package com.zenvemex.lineaMadrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvemex.lineaMadrid.activities.RequestViewActivity;
import com.zenvemex.lineaMadrid.models.Open311;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Job 6: one report's screen, its status and its refresh. */
public class ReportViewTest extends AppTestSupport {

	@Test
	public void showsStoredReportAndPullStoresItsClosing() throws Exception {
		startRegisteredApp();
		Request sent = storeSentReport("Farola caída sobre la acera");
		Activity screen = open(sent);
		// Every field comes from the row storeSentReport wrote, including the service_request_id
		// the server issued.
		assertEquals(sent.getService_request_id(), text(screen, R.id.id_service_request));
		assertEquals("Alumbrado público", text(screen, R.id.textView_type));
		assertEquals("Farola caída sobre la acera", text(screen, R.id.textView_description));
		assertEquals("Ana García", text(screen, R.id.textView_name));
		assertEquals("Calle Mayor 1", text(screen, R.id.textView_place));
		assertEquals(screen.getString(R.string.status_open), text(screen, R.id.status_text));

		// The server now reports this id as closed, which gives the pull below a change to store.
		server.setStatus(sent.getService_request_id(), "closed", "Farola retirada");
		pullDown(ptr(screen));

		idleUntil(() -> Request.STATUS_CLOSED.equals(stored(sent).getStatus()));
		assertFalse(ptr(screen).isRefreshing());
		// Runs what the refresh posted to the main thread, so the status text catches up with the
		// row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.status_close), text(screen, R.id.status_text));
	}

	@Test
	public void pullPostsAnUnsentReportAgainAndItGetsItsId() throws Exception {
		startRegisteredApp();
		// Stored with no service_request_id, so the pull posts it to the server instead of
		// fetching its status.
		Request unsent = storeUnsentReport("Farola encendida de día");
		Activity screen = open(unsent);
		assertEquals(screen.getString(R.string.status_no_send), text(screen, R.id.status_text));

		pullDown(ptr(screen));

		idleUntil(() -> stored(unsent).getService_request_id() != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Request.STATUS_OPEN, stored(unsent).getStatus());
		assertEquals(stored(unsent).getService_request_id(), text(screen, R.id.id_service_request));
		assertEquals(screen.getString(R.string.status_open), text(screen, R.id.status_text));
		// Once the post succeeds, the report leaves Open311's retry map.
		assertFalse(Open311.getInstance().containsRequest(unsent.getId()));
	}

	@Test
	public void pullKeepsTheReportWhenTheAnswerIsEmptyOrMalformed() throws Exception {
		Request sent = storeSentReport("Farola caída sobre la acera");
		Activity screen = open(sent);
		// The first pull gets an empty JSON array and the second a non-JSON body; neither may
		// change the shown or stored status.
		answerVolleyWith("[]", "<html>Error</html>");

		for (int pull = 0; pull < 2; pull++) {
			pullDown(ptr(screen));
			idleUntil(() -> !ptr(screen).isRefreshing());
			assertEquals(screen.getString(R.string.status_open), text(screen, R.id.status_text));
		}
		assertEquals(Request.STATUS_OPEN, stored(sent).getStatus());
	}

	@Test
	public void statusShowsSendingOrRetryingWhileTheReportIsInTheRetryMap() throws Exception {
		Request unsent = storeUnsentReport("Farola encendida de día");

		// While the report is in the retry map, true shows the sending text and false the retrying
		// text; a new screen is opened for each.
		Open311.getInstance().setNewRequest(unsent.getId(), true);
		assertEquals(context().getString(R.string.sending_issue_text), text(open(unsent), R.id.status_text));
		Open311.getInstance().setNewRequest(unsent.getId(), false);
		assertEquals(context().getString(R.string.retrying_issue_text), text(open(unsent), R.id.status_text));
	}

	@Test
	public void pullAnswersError008WhenClosedOrGoneAndError902WithoutNetwork() throws Exception {
		Intent gone = new Intent(context(), RequestViewActivity.class).putExtra(RequestViewActivity.POSITION, 4242L);
		Activity screen = null;
		// A row id with no report and a closed report must both answer the pull with error_008;
		// the loop leaves screen at the closed report for the network check.
		for (Activity shown : new Activity[] { Robolectric.buildActivity(RequestViewActivity.class, gone).setup().get(),
				open(storeClosedReport("Farola ya reparada")) }) {
			screen = shown;
			pullDown(ptr(screen));

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(screen.getString(R.string.error_008), shadowOf(dialog).getMessage().toString());
			// The neutral button dismisses the error and must also end the refresh.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(ptr(screen).isRefreshing());
		}

		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the pull fails at once with a toast and ends the refresh without
		// waiting on any answer.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		pullDown(ptr(screen));

		assertEquals(screen.getString(R.string.error_902), ShadowToast.getTextOfLatestToast());
		assertFalse(ptr(screen).isRefreshing());
	}

	@Test
	public void swipeRightClosesTheScreen() throws Exception {
		Activity screen = open(storeSentReport("Farola caída sobre la acera"));
		View content = ptr(screen);

		// A left-to-right drag across nearly the full width, with little vertical motion, must
		// finish the screen.
		drag(content, 20, 200, content.getWidth() - 20, 210);

		assertTrue(screen.isFinishing());
	}

	private static Activity open(Request report) {
		Intent intent = new Intent(context(), RequestViewActivity.class).putExtra(RequestViewActivity.POSITION, report.getId());
		return Robolectric.buildActivity(RequestViewActivity.class, intent).setup().get();
	}

	private static Request stored(Request report) {
		return RequestSQLiteHelper.getInstance(context()).getReportBy("_id", report.getId());
	}

	private static PullToRefreshLayout ptr(Activity activity) {
		return activity.findViewById(R.id.ptr_layout);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
