/*
 * Drives the start screen through Robolectric in three situations: a normal start, a start with no
 * active network, and a start whose service server fails. Each test builds LoadingActivity with
 * setup(), which runs its lifecycle through resume. It then checks what the screen left behind:
 * the next started activity, the stored services and saved registration id, a toast or an alert
 * dialog, and whether the activity is finishing.
 */
package com.zenvemex.lineaMadrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenvemex.lineaMadrid.activities.LoadingActivity;
import com.zenvemex.lineaMadrid.activities.MainActivity;
import com.zenvemex.lineaMadrid.models.Service;
import com.zenvemex.lineaMadrid.sql.ServiceSQLiteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Job 1: the start registers for push, loads the services and opens the main menu. */
public class StartTest extends AppTestSupport {

	@Test
	public void startStoresServicesAndRegistrationAndOpensMainMenu() throws Exception {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();

		assertEquals(MainActivity.class.getName(), nextStarted(loading).getComponent().getClassName());
		assertTrue(loading.isFinishing());
		// The services come from the shared ServiceSQLiteHelper singleton, so this reads what the
		// start wrote. The test expects exactly six, with the one named "Vehículo abandonado"
		// stored under code "200".
		ArrayList<Service> services = ServiceSQLiteHelper.getInstance(context()).getAllServices();
		assertEquals(6, services.size());
		assertEquals("200", ServiceSQLiteHelper.getInstance(context())
				.getServiceBy("service_name", "Vehículo abandonado").getService_code());
		// The registration id may be saved after the main menu has already been started, so the
		// test polls with idleUntil instead of reading it once. The empty-string default means
		// "not saved yet".
		idleUntil(() -> !context().getSharedPreferences("LoadingActivity", Context.MODE_PRIVATE)
				.getString("registration_id", "").isEmpty());
	}

	@Test
	public void withoutNetworkAndCachedServicesTheAppCloses() {
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity check find no connection. Because no
		// services are cached either, the start can only show error 1101 and close.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();

		assertEquals(loading.getString(R.string.error_1101), ShadowToast.getTextOfLatestToast());
		assertTrue(loading.isFinishing());
	}

	@Test
	public void serverErrorShowsFailureDialogThatClosesTheApp() throws Exception {
		server.setFailing(true);
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();

		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(loading.getString(R.string.failure_loading_services), shadowOf(dialog).getMessage().toString());
		// The neutral button is the dialog's way out. The main looper is idled afterwards so the
		// work the click posts runs before isFinishing is checked.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loading.isFinishing());
	}
}
