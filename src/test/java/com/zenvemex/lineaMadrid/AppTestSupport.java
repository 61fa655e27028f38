package com.zenvemex.lineaMadrid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.android.volley.toolbox.Volley;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.zenvemex.lineaMadrid.activities.LoadingActivity;
import com.zenvemex.lineaMadrid.activities.MainActivity;
import com.zenvemex.lineaMadrid.models.Open311;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.models.RequestSteps;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;
import com.zenvemex.lineaMadrid.sql.ServiceSQLiteHelper;
import com.zenvemex.lineaMadrid.util.Util;

import de.greenrobot.event.EventBus;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.open311.stub.Open311Server;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the Open311 stand-in on the port res/raw/server.json names, and the
 * statics that live across tests reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES")
public abstract class AppTestSupport {
	/**
	 * The server is started once and shared by every test in the JVM. Each test only resets its
	 * failing flag.
	 */
	protected static Open311Server server;

	@Before
	public void resetApp() throws Exception {
		if (server == null) {
			server = Open311Server.start(Open311Server.DEFAULT_PORT);
		}
		// An earlier test may have left the server failing, so every test starts with it
		// answering.
		server.setFailing(false);
		// Clearing these singletons makes each test build fresh helpers and a fresh event bus.
		// Otherwise they would keep the previous test's context and subscribers.
		setStatic(ServiceSQLiteHelper.class, "mInstance");
		setStatic(RequestSQLiteHelper.class, "mInstance");
		setStatic(EventBus.class, "defaultInstance");
		// A null queue lets the app build its own. answerVolleyWith replaces it only after this
		// reset.
		Util.requestQueue = null;
		// Pending retries and wizard state from an earlier test would otherwise carry into this
		// one.
		Open311.getInstance().getRetryMap().clear();
		RequestSteps.getInstance().clean();
		RequestSteps.account_id = null;
	}

	private static void setStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The field is static, so the instance argument is null.
		field.set(null, null);
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, within a bounded wait. */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The 20 s bound makes a condition that never holds fail the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs the posted main-thread work. The sleep gives background threads time
			// between passes.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Answers the app's next Volley calls in turn with these bodies; a null body is a lost connection. */
	protected static void answerVolleyWith(String... bodies) {
		Iterator<String> next = Arrays.asList(bodies).iterator();
		Util.requestQueue = Volley.newRequestQueue(context(), (request, headers) -> {
			// Each call takes the next body in order. A call past the last body throws from the
			// iterator.
			String body = next.next();
			if (body == null) {
				throw new IOException("no connection");
			}
			// Every answer is 200 OK, and only the body varies.
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
			response.setEntity(new StringEntity(body, "UTF-8"));
			return response;
		});
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent, so the first non-null read is kept in the
		// array for the return.
		idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the app at its launcher and returns the main menu it opens. */
	protected static MainActivity startApp() throws Exception {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// MainActivity is built from the intent LoadingActivity started, so it gets whatever
		// extras that intent carries.
		return Robolectric.buildActivity(MainActivity.class, nextStarted(loading)).setup().get();
	}

	/** Starts the app and waits until it has registered for push, as before a user's first report. */
	protected static MainActivity startRegisteredApp() throws Exception {
		MainActivity main = startApp();
		// The stored registration_id stays empty until push registration has saved one.
		idleUntil(() -> !context().getSharedPreferences("LoadingActivity", Context.MODE_PRIVATE)
				.getString("registration_id", "").isEmpty());
		return main;
	}

	/**
	 * Posts a report to the stand-in as the wizard does and stores it as the wizard does after the
	 * answer: status "open" with its service_request_id. Returns the stored row.
	 */
	protected static Request storeSentReport(String description) throws Exception {
		String body = HttpRequest.post(server.getBaseUrl() + "/requests").part("service_code", "101")
				.part("lat", "40.4168").part("long", "-3.7038").part("description", description)
				.part("address_string", "Calle Mayor 1").body();
		// The server answers with a JSON array, and only its first element is used.
		Request answer = new Gson().fromJson(body, Request[].class)[0];
		return storeReport(description, answer.getService_request_id(), answer.getServiceNotice(), Request.STATUS_OPEN);
	}

	/** Stores a sent report as a refresh stores it once the city has closed it. */
	protected static Request storeClosedReport(String description) throws Exception {
		Request report = storeSentReport(description);
		report.setStatus(Request.STATUS_CLOSED);
		RequestSQLiteHelper.getInstance(context()).updateReport(report);
		return report;
	}

	/** Stores a report the wizard could not send: status "" and no service_request_id. */
	protected static Request storeUnsentReport(String description) {
		return storeReport(description, null, null, Request.STATUS_NO_SEND);
	}

	private static Request storeReport(String description, String id, String notice, String status) {
		Request report = new Request("101", "Calle Mayor 1", 40.4168, -3.7038, null, null, description,
				"ana@example.com", "device", null, "Ana", "García", "600123456", null, id, -1,
				"Alumbrado público", null, null, null, notice, status, null, stamp());
		RequestSQLiteHelper helper = RequestSQLiteHelper.getInstance(context());
		helper.createReport(report);
		// The row is read back so the result carries its database id. get(0) must be the row just
		// stored: stamp() makes it the newest, and the list is expected newest first.
		return helper.getAllReports().get(0);
	}

	private static long lastStamp;

	/** A creation time later than the last one, so that reports never share one. */
	private static synchronized long stamp() {
		// For example, two calls in millisecond 1000 give 1000, then 1001. A clock that steps back
		// still gives lastStamp + 1.
		lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
		return lastStamp;
	}

	/** Drags a finger over the view, in its own coordinates, as one gesture. */
	protected static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		// All three events share one down time, so the view sees a single gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, toY, 0));
		// Idling lets the clicks, swipes or refreshes the gesture posted run before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pulls a pull-to-refresh layout down from its top, past the distance that starts a refresh. */
	protected static void pullDown(View layout) {
		// An unmeasured view has height 0, and the drag would then go nowhere.
		assertTrue("not laid out", layout.getHeight() > 0);
		// The drag starts 10 px below the top and ends at 90% of the height.
		drag(layout, layout.getWidth() / 2f, 10, layout.getWidth() / 2f, layout.getHeight() * 0.9f);
	}

	/** Clicks the view that shows the given text. */
	protected static void click(Activity activity, int text) {
		View view = find(activity.getWindow().getDecorView(), activity.getString(text));
		assertTrue("no view shows " + activity.getString(text), view != null);
		view.performClick();
	}

	private static View find(View view, String text) {
		// contentEquals compares against any CharSequence, so styled text matches too.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			// The search is depth-first, so the first match in child order wins when several views
			// show the text.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
