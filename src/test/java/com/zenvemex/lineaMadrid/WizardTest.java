/*
 * Walks the new-report wizard through Robolectric, one step activity at a time: photo, map
 * location, service, description, summary and sent. Each step's started intent is checked and then
 * used to build the next activity. The steps share state through the RequestSteps singleton, which
 * several tests fill or inspect directly. The device geocoder and the media provider are replaced
 * by the nested classes, whose static fields each test sets before use. Other tests pin down
 * single rules: error codes for bad photos, places and descriptions, how a geocoder reply is
 * chosen, and how sending survives recreation and server failure.
 */
package com.zenvemex.lineaMadrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zenvemex.lineaMadrid.activities.MainActivity;
import com.zenvemex.lineaMadrid.activities.ProfileActivity;
import com.zenvemex.lineaMadrid.activities.RequestDescriptionActivity;
import com.zenvemex.lineaMadrid.activities.RequestLocationActivity;
import com.zenvemex.lineaMadrid.activities.RequestPhotoActivity;
import com.zenvemex.lineaMadrid.activities.RequestSentActivity;
import com.zenvemex.lineaMadrid.activities.RequestServiceActivity;
import com.zenvemex.lineaMadrid.activities.RequestSummaryActivity;
import com.zenvemex.lineaMadrid.models.Open311;
import com.zenvemex.lineaMadrid.models.Preferences;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.models.RequestSteps;
import com.zenvemex.lineaMadrid.models.location.Response;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;
import com.zenvemex.lineaMadrid.sql.ServiceSQLiteHelper;
import com.zenvemex.lineaMadrid.util.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Job 4: the new-report wizard from photo to sent report, and the rules it rests on. */
@Config(shadows = WizardTest.DeviceGeocoder.class)
public class WizardTest extends AppTestSupport {

	/** The device geocoder's answer; the web geocoder is unreachable here. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static because Robolectric creates the shadow instances itself, so the test can only
		 * reach it this way. locate sets it before each map step, and an empty list means the
		 * device found no address.
		 */
		static List<Address> addresses;
		/**
		 * Set on each lookup and cleared by locate beforehand. A non-null value tells locate that
		 * a lookup has started and which thread to join.
		 */
		static Thread caller;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Records the calling thread before answering, so the waiting code can join it.
			caller = Thread.currentThread();
			return addresses;
		}
	}

	/** The device's media provider, which turns a camera's file output into a media URI; here it keeps the file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Returned by query for any URI, whatever the projection or selection. It stays null
		 * unless a test sets it.
		 */
		static Cursor rows;

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Builds a Spanish-locale address whose first address line joins street, number and locality.
	 * For example, ("Madrid", "Calle Mayor", "1") gives "Calle Mayor, 1, Madrid", the place text
	 * the summary test expects.
	 */
	private static Address address(String locality, String street, String number) {
		Address address = new Address(new Locale("es", "ES"));
		address.setLocality(locality);
		address.setThoroughfare(street);
		address.setSubThoroughfare(number);
		address.setAddressLine(0, street + ", " + number + ", " + locality);
		return address;
	}

	/**
	 * Saves the profile through Preferences with only the first name varying. An empty first name
	 * leaves the profile incomplete for the service-200 test.
	 */
	private static void saveProfile(String firstName) throws Exception {
		Preferences.setPersonalInfo(new JSONObject().put("first_name", firstName).put("last_name", "García")
				.put("email", "vecina@example.es").put("phone", "612 34 56 78"), context());
	}

	/**
	 * Writes a real 64x48 black RGB JPEG, creating the parent folders first so any cache path
	 * works. It returns the same file so it can be used inline.
	 */
	private static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/**
	 * Asserts that the next started intent targets the expected step. It then builds that step
	 * from the same intent, so any extras carry over the way the app passes them.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = nextStarted(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the map step at a device location and waits for the geocoder's answer. */
	private static RequestLocationActivity locate(Activity photo, Address found) throws Exception {
		// A null place becomes an empty list rather than null, which means the geocoder "found
		// nothing".
		DeviceGeocoder.addresses = found == null ? Collections.<Address>emptyList() : Collections.singletonList(found);
		DeviceGeocoder.caller = null;
		// The permission and the enabled GPS provider are set before the step is built, so they
		// are already in place when it is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) context().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final RequestLocationActivity location = next(photo, RequestLocationActivity.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.4153);
		fix.setLongitude(-3.7074);
		// The simulated fix goes to the location listeners, which then ask the geocoder for this
		// point.
		shadowOf(manager).simulateLocation(fix);
		// First waits until a lookup has begun, then joins that thread for up to ten seconds so
		// its answer is ready. Only then does it idle the main looper to run the UI updates that
		// were posted.
		idleUntil(() -> DeviceGeocoder.caller != null);
		DeviceGeocoder.caller.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}

	private static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void reportGoesFromPhotoToSentAndIsStoredOpen() throws Exception {
		MainActivity main = startApp();
		saveProfile("Ana");
		click(main, R.string.main_new_issue);
		// The new-issue button first shows a dialog, and its negative button is the one that leads
		// on to the photo step here.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		RequestPhotoActivity photo = next(main, RequestPhotoActivity.class);

		click(photo, R.string.new_issue_search_photo);
		File picked = jpeg(new File(context().getCacheDir(), "farola.jpg"));
		// Answers the gallery intent with a plain file URI, so the photo step can use the file
		// path directly.
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		click(photo, R.string.next);
		assertTrue(new File(RequestSteps.getInstance().media_path).exists());

		RequestLocationActivity location = locate(photo, address("Madrid", "Calle Mayor", "1"));
		assertEquals("Calle Mayor", ((TextView) location.findViewById(R.id.description_text)).getText().toString());
		assertEquals("1", ((TextView) location.findViewById(R.id.search_key_number)).getText().toString());
		click(location, R.string.next);

		RequestServiceActivity services = next(location, RequestServiceActivity.class);
		ListView list = (ListView) services.findViewById(R.id.list_services);
		// The list items are the service names. The search finds the item by label because its
		// position in the list is not fixed.
		int position = 0;
		while (!"Alumbrado público".equals(list.getItemAtPosition(position))) {
			position++;
		}
		list.performItemClick(null, position, position);

		RequestDescriptionActivity description = next(services, RequestDescriptionActivity.class);
		((EditText) description.findViewById(R.id.description_text)).setText("Farola apagada en la esquina");
		click(description, R.string.next);

		RequestSummaryActivity summary = next(description, RequestSummaryActivity.class);
		assertEquals("Alumbrado público", ((TextView) summary.findViewById(R.id.textView_type)).getText().toString());
		assertEquals("Calle Mayor, 1, Madrid", ((TextView) summary.findViewById(R.id.textView_place)).getText().toString());
		assertEquals("Ana García", ((TextView) summary.findViewById(R.id.textView_name)).getText().toString());
		click(summary, R.string.send);

		RequestSentActivity sent = next(summary, RequestSentActivity.class);
		// Idles the looper so the send result is stored before the database is read.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<Request> stored = RequestSQLiteHelper.getInstance(context()).getAllReports();
		assertEquals(1, stored.size());
		assertEquals("open", stored.get(0).getStatus());
		assertNotNull(stored.get(0).getService_request_id());
		assertEquals("Farola apagada en la esquina", stored.get(0).getDescription());
		assertEquals(stored.get(0).getService_request_id(), ((TextView) sent.findViewById(R.id.textView5)).getText().toString());
		// Each earlier step must have finished itself, so the back button cannot return into a
		// sent report.
		for (Activity step : new Activity[] { photo, location, services, description, summary }) {
			assertTrue(step.getClass().getSimpleName(), step.isFinishing());
		}
	}

	@Test
	public void cameraPhotoIsKeptForTheReport() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Registering a resolver for ACTION_IMAGE_CAPTURE makes the app see an installed camera.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// The fake provider is registered under the media authority, so media lookups reach it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		RequestPhotoActivity photo = Robolectric.buildActivity(RequestPhotoActivity.class).setup().get();

		click(photo, R.string.new_issue_take_photo);
		Intent capture = shadowOf(photo).getNextStartedActivity();
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Acts as the camera: it writes the image at the output URI the app chose. It then returns
		// RESULT_OK with an empty intent, since the picture is already in that file.
		jpeg(new File(output.getPath()));
		shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, new Intent());
		click(photo, R.string.next);

		assertEquals(RequestLocationActivity.class.getName(), nextStarted(photo).getComponent().getClassName());
		File kept = new File(RequestSteps.getInstance().media_path);
		assertTrue(kept.exists());
		// The kept copy has a hidden name that starts with ".IMG_".
		assertTrue(kept.getName().startsWith(".IMG_"));

		// Back at the photo step, a camera opened again and cancelled leaves the kept photo
		click(photo, R.string.new_issue_take_photo);
		// A cancelled capture must not replace or clear the photo kept earlier.
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		click(photo, R.string.next);
		assertEquals(kept.getPath(), RequestSteps.getInstance().media_path);
	}

	@Test
	public void pickWithoutAFilePathIsRefusedWithError002() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		RequestPhotoActivity photo = Robolectric.buildActivity(RequestPhotoActivity.class).setup().get();
		MatrixCursor noPathColumn = new MatrixCursor(new String[] { MediaStore.Images.Media.DISPLAY_NAME });
		noPathColumn.addRow(new Object[] { "farola.jpg" });

		// Two failing cases are checked: a row with no DATA column, and a DATA column with no
		// rows. Both must show error 002 and leave media_path null.
		for (Cursor rows : new Cursor[] { noPathColumn, new MatrixCursor(new String[] { MediaStore.Images.Media.DATA }) }) {
			MediaProvider.rows = rows;
			click(photo, R.string.new_issue_search_photo);
			shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/7")));

			assertEquals(photo.getString(R.string.error_002), ShadowToast.getTextOfLatestToast());
			assertNull(RequestSteps.getInstance().media_path);
		}
	}

	@Test
	public void placeOutsideMadridOrWithoutAddressIsRefused() throws Exception {
		// Covers a place whose locality is not Madrid and a point with no address at all. Both
		// must show the help text, and pressing next must show error 101 and start nothing.
		for (Address found : new Address[] { address("Alcobendas", "Calle Marquesa Viuda de Aldama", "10"), null }) {
			RequestPhotoActivity photo = Robolectric.buildActivity(RequestPhotoActivity.class).setup().get();
			click(photo, R.string.next);
			RequestLocationActivity location = locate(photo, found);
			assertEquals(View.VISIBLE, location.findViewById(R.id.helpTextView).getVisibility());

			click(location, R.string.next);

			assertEquals(location.getString(R.string.error_101), dialogMessage());
			assertNull(shadowOf(location).getNextStartedActivity());
		}
	}

	@Test
	public void placeTheWebGeocoderCannotNameClearsTheEarlierAddress() throws Exception {
		RequestPhotoActivity photo = Robolectric.buildActivity(RequestPhotoActivity.class).setup().get();
		click(photo, R.string.next);
		// Queues a ZERO_RESULTS reply for the web geocoder, which is asked once the camera moves.
		answerVolleyWith(null, "{\"status\":\"ZERO_RESULTS\",\"results\":[]}");
		RequestLocationActivity location = locate(photo, address("Madrid", "Calle Mayor", "1"));
		assertNotNull(location.address);

		((SupportMapFragment) location.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4200, -3.7000), RequestLocationActivity.DEFAULT_ZOOM));

		// Moving the camera to a point the web geocoder cannot name must clear the device address
		// found earlier.
		idleUntil(() -> location.address == null);
		click(location, R.string.next);
		assertEquals(location.getString(R.string.error_101), dialogMessage());
	}

	@Test
	public void geocoderReplyPrefersStreetAddressInMadrid() {
		// Three results are built: a street address with Madrid as its locality, an unnamed route,
		// and Alcobendas, where Madrid appears only as an administrative area.
		String street = "{\"formatted_address\":\"Calle Mayor, 1, 28013 Madrid, España\",\"types\":[\"street_address\"],"
				+ "\"address_components\":[{\"long_name\":\"Madrid\",\"types\":[\"locality\",\"political\"]}]}";
		String unnamed = "{\"formatted_address\":\"Unnamed Road, Madrid\",\"types\":[\"route\"]}";
		String area = "{\"formatted_address\":\"Alcobendas, Madrid, España\",\"types\":[\"locality\"],"
				+ "\"address_components\":[{\"long_name\":\"Alcobendas\",\"types\":[\"locality\"]},"
				+ "{\"long_name\":\"Madrid\",\"types\":[\"administrative_area_level_2\"]}]}";
		Gson gson = new Gson();

		// The street result is placed last so the test shows it is picked by its type, not by its
		// position.
		Response reply = gson.fromJson("{\"status\":\"OK\",\"results\":[" + unnamed + "," + area + "," + street + "]}", Response.class);
		assertTrue(reply.isOK());
		assertEquals("Calle Mayor, 1, 28013 Madrid, España", reply.getStreetLocation().formatted_address);
		assertTrue(reply.getStreetLocation().isInMadrid());

		Response noStreet = gson.fromJson("{\"status\":\"OK\",\"results\":[" + unnamed + "," + area + "]}", Response.class);
		// With no street address, the area result is chosen over the unnamed route. The test
		// asserts it is not in Madrid, because Madrid appears there only as an administrative
		// area, not as the locality.
		assertEquals("Alcobendas, Madrid, España", noStreet.getStreetLocation().formatted_address);
		assertTrue(!noStreet.getStreetLocation().isInMadrid());

		// A reply holding only an unnamed route, or a ZERO_RESULTS reply, yields no location.
		assertNull(gson.fromJson("{\"status\":\"OK\",\"results\":[" + unnamed + "]}", Response.class).getStreetLocation());
		assertNull(gson.fromJson("{\"status\":\"ZERO_RESULTS\",\"results\":[]}", Response.class).getStreetLocation());
	}

	@Test
	public void descriptionIsCheckedAndServiceTwoHundredNeedsTheWholeProfile() throws Exception {
		startApp();
		saveProfile("");
		RequestSteps.getInstance().service = ServiceSQLiteHelper.getInstance(context()).getServiceBy("service_code", "200");
		RequestDescriptionActivity description = Robolectric.buildActivity(RequestDescriptionActivity.class).setup().get();
		EditText text = (EditText) description.findViewById(R.id.description_text);

		// Spaces alone count as no description and give error 301.
		text.setText("   ");
		click(description, R.string.next);
		assertEquals(description.getString(R.string.error_301), dialogMessage());
		// "  abcde  " still gives error 302. The counter shows "9/1200" because it counts all nine
		// characters, spaces included.
		text.setText("  abcde  ");
		click(description, R.string.next);
		assertEquals(description.getString(R.string.error_302), dialogMessage());
		assertEquals("9/1200", ((TextView) description.findViewById(R.id.tv_numb_of_charact)).getText().toString());

		text.setText("Coche abandonado hace meses");
		click(description, R.string.next);
		// With service 200 and an incomplete profile, the dialog asks for more details. Its
		// positive button opens ProfileActivity with MORE_EXTRA set, and the description is not
		// kept.
		assertEquals(description.getString(R.string.new_issue_category_dialog_text), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent profile = shadowOf(description).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getBooleanExtra(ProfileActivity.MORE_EXTRA, false));
		assertNull(RequestSteps.getInstance().description);
	}

	/** Starts the app and fills the wizard's steps up to the summary. */
	private static void readySteps() throws Exception {
		startApp();
		saveProfile("Ana");
		RequestSteps steps = RequestSteps.getInstance();
		// Service 101 is used so the summary does not stop for profile checks.
		steps.service = ServiceSQLiteHelper.getInstance(context()).getServiceBy("service_code", "101");
		steps.address = address("Madrid", "Calle Mayor", "1");
		steps.address.setLatitude(40.4153);
		steps.address.setLongitude(-3.7074);
		steps.description = "Farola apagada en la esquina";
	}

	@Test
	public void answerAfterTheSummaryIsRecreatedIsStillStored() throws Exception {
		readySteps();
		// The server fails when send is pressed. The summary is then recreated while the request
		// is pending, and the server recovers so the retried send succeeds. The answer must still
		// reach the new instance, which opens the sent screen and stores the report as open.
		server.setFailing(true);
		ActivityController<RequestSummaryActivity> summary = Robolectric.buildActivity(RequestSummaryActivity.class).setup();

		click(summary.get(), R.string.send);
		summary.recreate();
		server.setFailing(false);

		assertEquals(RequestSentActivity.class.getName(), nextStarted(summary.get()).getComponent().getClassName());
		ArrayList<Request> stored = RequestSQLiteHelper.getInstance(context()).getAllReports();
		assertEquals(1, stored.size());
		assertEquals("open", stored.get(0).getStatus());
	}

	@Test
	public void failingServerIsRetriedOnceThenReportIsStoredUnsent() throws Exception {
		readySteps();
		server.setFailing(true);
		RequestSummaryActivity summary = Robolectric.buildActivity(RequestSummaryActivity.class).setup().get();

		click(summary, R.string.send);

		// After the single retry also fails, the app shows error 401. The report is stored with an
		// empty status and no request id, the retry map is emptied, and the summary closes.
		idleUntil(() -> summary.getString(R.string.error_401).equals(ShadowToast.getTextOfLatestToast()));
		ArrayList<Request> stored = RequestSQLiteHelper.getInstance(context()).getAllReports();
		assertEquals(1, stored.size());
		assertEquals("", stored.get(0).getStatus());
		assertNull(stored.get(0).getService_request_id());
		assertTrue(Open311.getInstance().getRetryMap().isEmpty());
		assertTrue(summary.isFinishing());
	}
}
