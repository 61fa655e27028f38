package com.zenvemex.lineaMadrid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.zenvemex.lineaMadrid.activities.LoadingActivity;
import com.zenvemex.lineaMadrid.activities.MainActivity;
import com.zenvemex.lineaMadrid.models.Open311;
import com.zenvemex.lineaMadrid.models.RequestSteps;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;
import com.zenvemex.lineaMadrid.sql.ServiceSQLiteHelper;
import com.zenvemex.lineaMadrid.util.Util;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.open311.stub.Open311Server;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the Open311 stand-in on the port res/raw/server.json names, and the
 * statics that live across tests reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES")
public abstract class AppTestSupport {
	protected static Open311Server server;

	@Before
	public void resetApp() throws Exception {
		if (server == null) {
			server = Open311Server.start(Open311Server.DEFAULT_PORT);
		}
		server.setFailing(false);
		setStatic(ServiceSQLiteHelper.class, "mInstance");
		setStatic(RequestSQLiteHelper.class, "mInstance");
		setStatic(EventBus.class, "defaultInstance");
		Util.requestQueue = null;
		Open311.getInstance().getRetryMap().clear();
		RequestSteps.getInstance().clean();
		RequestSteps.account_id = null;
	}

	private static void setStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static android.content.Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, within a bounded wait. */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1);
		}
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the app at its launcher and returns the main menu it opens. */
	protected static MainActivity startApp() throws Exception {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		return Robolectric.buildActivity(MainActivity.class, nextStarted(loading)).setup().get();
	}

	/** Clicks the view that shows the given text. */
	protected static void click(Activity activity, int text) {
		View view = find(activity.getWindow().getDecorView(), activity.getString(text));
		assertTrue("no view shows " + activity.getString(text), view != null);
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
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
