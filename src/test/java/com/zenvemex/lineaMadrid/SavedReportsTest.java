/*
 * Robolectric tests of RequestListActivity, opened from the main menu over rows the base class
 * stores, and of Open311.saveRequest, which merges a server answer into a stored row. The list
 * shows the newest report first; pulling it asks for each sent report's status and posts unsent
 * ones again, against the Open311 test server or scripted Volley answers, leaving closed ones
 * alone. Row checks read the adapter item for the description and the row view for the status text
 * and icon. The saveRequest tests pass the server's own copy of a row, edited field by field, as
 * the answer; saveRequest returns null when nothing differs.
 */
package com.zenvemex.lineaMadrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvemex.lineaMadrid.activities.RequestListActivity;
import com.zenvemex.lineaMadrid.activities.RequestViewActivity;
import com.zenvemex.lineaMadrid.models.Open311;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;
import com.zenvemex.lineaMadrid.util.swipe.SwipeListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Job 5: the saved reports list, its refresh and its delete; Open311.saveRequest, which the refresh stores through. */
public class SavedReportsTest extends AppTestSupport {

	@Test
	public void listShowsReportsNewestFirstAndATapOpensOne() throws Exception {
		Activity main = startRegisteredApp();
		// Stored in this order with rising creation times, so the list must show them reversed.
		storeSentReport("Farola apagada en la esquina");
		Request second = storeSentReport("Farola caída sobre la acera");
		storeUnsentReport("Farola encendida de día");

		Activity list = openList(main).get();

		// Row 0 is the last stored, the unsent report; open and unsent rows both show the process
		// icon.
		assertRow(list, 0, "Farola encendida de día", R.string.status_no_send, R.drawable.icon_process);
		assertRow(list, 1, "Farola caída sobre la acera", R.string.status_open, R.drawable.icon_process);
		assertRow(list, 2, "Farola apagada en la esquina", R.string.status_open, R.drawable.icon_process);
		// Row 1 is the second report stored, whose screen the checks below expect.
		tap(list, 1);
		Intent view = nextStarted(list);
		assertEquals(RequestViewActivity.class.getName(), view.getComponent().getClassName());
		Activity report = Robolectric.buildActivity(RequestViewActivity.class, view).setup().get();
		assertEquals(second.getService_request_id(), text(report, R.id.id_service_request));
		assertEquals("Farola caída sobre la acera", text(report, R.id.textView_description));
	}

	@Test
	public void pullStoresNewStatusPostsUnsentAgainAndSkipsClosed() throws Exception {
		Activity main = startRegisteredApp();
		// A closed report the refresh must leave alone, beside a sent one the server now reports
		// closed and an unsent one to post again.
		Request closed = storeClosedReport("Farola ya reparada");
		Request sent = storeSentReport("Farola caída sobre la acera");
		server.setStatus(sent.getService_request_id(), "closed", "Farola retirada");
		Request unsent = storeUnsentReport("Farola encendida de día");
		Activity list = openList(main).get();

		pullDown(ptr(list));

		// Waits until both the post and the status fetch have reached the database.
		idleUntil(() -> report(unsent).getService_request_id() != null
				&& Request.STATUS_CLOSED.equals(report(sent).getStatus()));
		assertEquals(Request.STATUS_OPEN, report(unsent).getStatus());
		assertEquals(Request.STATUS_CLOSED, report(closed).getStatus());
		assertFalse(ptr(list).isRefreshing());
		shadowOf(Looper.getMainLooper()).idle();
		assertRow(list, 0, "Farola encendida de día", R.string.status_open, R.drawable.icon_process);
		// The closed row switches to the closed icon while the newest-first order stays.
		assertRow(list, 1, "Farola caída sobre la acera", R.string.status_close, R.drawable.icon_closed);
	}

	@Test
	public void pullWithNothingToFetchEndsTheRefresh() throws Exception {
		Activity main = startRegisteredApp();
		// With only a closed report the refresh has nothing to ask for, yet it must still end.
		storeClosedReport("Farola ya reparada");
		Activity list = openList(main).get();

		pullDown(ptr(list));

		idleUntil(() -> !ptr(list).isRefreshing());
	}

	@Test
	public void pullKeepsTheReportWhenTheAnswerIsEmptyOrMalformed() throws Exception {
		Activity main = startRegisteredApp();
		Request sent = storeSentReport("Farola caída sobre la acera");
		Activity list = openList(main).get();
		answerVolleyWith("[]", "<html>Error</html>");

		for (int pull = 0; pull < 2; pull++) {
			pullDown(ptr(list));
			idleUntil(() -> !ptr(list).isRefreshing());
		}

		assertEquals(Request.STATUS_OPEN, report(sent).getStatus());
	}

	@Test
	public void pullWithoutNetworkToastsError802AndEnds() throws Exception {
		Activity main = startRegisteredApp();
		Request unsent = storeUnsentReport("Farola encendida de día");
		Activity list = openList(main).get();
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		pullDown(ptr(list));

		// The list's no-network toast is error_802, not the error_902 of the single report screen,
		// and the unsent report gets no id.
		assertEquals(list.getString(R.string.error_802), ShadowToast.getTextOfLatestToast());
		assertFalse(ptr(list).isRefreshing());
		assertNull(report(unsent).getService_request_id());
	}

	@Test
	public void deleteRemovesTheReportForGood() throws Exception {
		Activity main = startRegisteredApp();
		Request kept = storeSentReport("Farola apagada en la esquina");
		storeSentReport("Farola caída sobre la acera");
		ActivityController<RequestListActivity> controller = openList(main);
		SwipeListView rows = controller.get().findViewById(R.id.example_lv_list);

		swipeLeft(rows, 0);
		// Advances the main looper clock a second so the swipe animation ends and the row's delete
		// button shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Row 0 is the newest report, so this deletes the second one stored and keeps the first.
		View delete = rows.getChildAt(0).findViewById(R.id.button_delete);
		assertTrue(delete.isShown());
		delete.performClick();
		// Takes the list through pause, stop and destroy before reading the database, so whatever
		// it does on leaving has run.
		controller.pause().stop().destroy();

		List<Request> stored = helper().getAllReports();
		assertEquals(1, stored.size());
		assertEquals(kept.getService_request_id(), stored.get(0).getService_request_id());
		Activity again = openList(main).get();
		assertEquals(1, ((SwipeListView) again.findViewById(R.id.example_lv_list)).getCount());
		assertRow(again, 0, "Farola apagada en la esquina", R.string.status_open, R.drawable.icon_process);
	}

	@Test
	public void saveRequestStoresWhatChangedAndKeepsWhatTheServerLeftOut() throws Exception {
		Request stored = storeSentReport("Farola caída sobre la acera");
		Request answer = serverCopy(stored);
		answer.setStatus(Request.STATUS_CLOSED);
		answer.setAddress("Calle Mayor 3");
		// A null field in the answer is one the server left out, so the stored description must
		// survive.
		answer.setDescription(null);

		// A non-null result means a row was written.
		assertNotNull(Open311.saveRequest(context(), answer, stored));

		Request after = report(stored);
		assertEquals(Request.STATUS_CLOSED, after.getStatus());
		assertEquals("Calle Mayor 3", after.getAddress());
		assertEquals("Farola caída sobre la acera", after.getDescription());
	}

	@Test
	public void saveRequestOfADuplicateRekeysItToTheParent() throws Exception {
		Request parent = storeSentReport("Farola apagada en la esquina");
		Request child = storeSentReport("Farola apagada en la esquina de enfrente");
		Request answer = serverCopy(child);
		answer.setStatus(Request.STATUS_DUPLICATED);
		answer.setParent_service_request_id(parent.getService_request_id());

		assertNotNull(Open311.saveRequest(context(), answer, child));

		assertEquals(parent.getService_request_id(), report(child).getService_request_id());
	}

	@Test
	public void saveRequestWithNothingChangedWritesNothing() throws Exception {
		Request stored = storeSentReport("Farola caída sobre la acera");

		// The server's own copy matches the row in every field, so saveRequest returns null.
		assertNull(Open311.saveRequest(context(), serverCopy(stored), stored));
	}

	@Test
	public void storedReportComesBackWithItsOwnServiceNotice() throws Exception {
		Request stored = storeSentReport("Farola caída sobre la acera");

		String notice = "Aviso recibido. Gracias por su colaboración."; // the stand-in's answer to the post
		// Both the single-row read and the full-list read must return the notice stored with the
		// post.
		assertEquals(notice, report(stored).getServiceNotice());
		assertEquals(notice, helper().getAllReports().get(0).getServiceNotice());
	}

	/** Opens the list from the main menu. */
	private static ActivityController<RequestListActivity> openList(Activity main) throws Exception {
		// Builds the list from the intent the menu click started; the controller is returned so a
		// caller can drive the list's lifecycle.
		click(main, R.string.main_saved_reports);
		return Robolectric.buildActivity(RequestListActivity.class, nextStarted(main)).setup();
	}

	private static RequestSQLiteHelper helper() {
		return RequestSQLiteHelper.getInstance(context());
	}

	private static Request report(Request stored) {
		return helper().getReportBy("_id", stored.getId());
	}

	/** The server's answer for a stored report, as the refresh reads it. */
	private static Request serverCopy(Request stored) throws Exception {
		// GETs the report's own URL from the Open311 test server and takes the first element of
		// the JSON array; an empty array throws ArrayIndexOutOfBoundsException.
		String body = com.github.kevinsawicki.http.HttpRequest.get(stored.getServiceRequestUrl(context(), stored.getService_request_id())).body();
		return new com.google.gson.Gson().fromJson(body, Request[].class)[0];
	}

	private static PullToRefreshLayout ptr(Activity activity) {
		return activity.findViewById(R.id.ptr_layout);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void tap(Activity list, int position) {
		SwipeListView rows = list.findViewById(R.id.example_lv_list);
		// getChildAt indexes visible rows, so it matches the adapter position only while the list
		// sits at its top, as these short lists do.
		View row = rows.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		// A drag that starts and ends at one point is a tap on the row's middle.
		drag(rows, rows.getWidth() / 2f, y, rows.getWidth() / 2f, y);
	}

	private static void swipeLeft(SwipeListView rows, int position) {
		View row = rows.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		// Drags from 90% to 10% of the width along the row's middle, a leftward swipe.
		drag(rows, rows.getWidth() * 0.9f, y, rows.getWidth() * 0.1f, y);
	}

	private static void assertRow(Activity list, int position, String description, int status, int icon) {
		SwipeListView rows = list.findViewById(R.id.example_lv_list);
		View row = rows.getChildAt(position);
		Request shown = (Request) rows.getItemAtPosition(position);
		assertEquals(description, shown.getDescription());
		assertEquals(list.getString(status), ((TextView) row.findViewById(R.id.row_status)).getText().toString());
		// getCreatedFromResId gives the resource the drawable came from, so the icon is checked by
		// resource id rather than by its pixels.
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.row_status_icon)).getDrawable()).getCreatedFromResId());
	}
}
