/*
 * Lets the user choose where a new request happens by moving a map, and turns the map centre into
 * a street address. On each resume it checks Play Services and GPS, may send the user to the
 * location settings, then takes one device fix and moves the camera there. Each settled camera
 * move is reverse-geocoded over HTTP, with the device geocoder as a fallback. Results travel as
 * EventBus events whose main-thread handlers update the street label, the number label and the
 * help text. The geocoded Address, kept only when the point is in Madrid, is handed to the shared
 * RequestSteps on submit before RequestServiceActivity starts.
 */
package com.zenvemex.lineaMadrid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.base.BaseKillFragmentActivity;
import com.zenvemex.lineaMadrid.models.RequestSteps;
import com.zenvemex.lineaMadrid.models.location.AddressComponent;
import com.zenvemex.lineaMadrid.models.location.Location;
import com.zenvemex.lineaMadrid.models.location.Response;
import com.zenvemex.lineaMadrid.util.Util;
import com.zenvemex.lineaMadrid.util.asyncgeocoder.AsyncGeocoder;
import com.zenvemex.lineaMadrid.util.asyncgeocoder.response.AsyncGeocoderResponseHandler;
import com.zenvemex.lineaMadrid.util.location.BestLocationListener;
import com.zenvemex.lineaMadrid.util.location.BestLocationProvider;
import com.zenvemex.lineaMadrid.util.volleyrequests.GsonGetRequest;
import com.zenvemex.lineaMadrid.util.volleyrequests.OkHttpStack;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;

public class RequestLocationActivity extends BaseKillFragmentActivity implements
		GoogleMap.OnCameraChangeListener {

	private static final double MAX_LATITUDE = 40.560000;
	private static final double MIN_LATITUDE = 40.319549;
	private static final double MIN_LONGITUDE = -3.810000;
	private static final double MAX_LONGITUDE = -3.520000;

	/**
	 * Static, so every instance of this activity shares it. It is set false when the user declines
	 * to turn on GPS, so later checks skip the dialog and go straight to the location fix.
	 * onCreate and the location button set it true again.
	 */
	private static boolean show_dialog = true;
	private boolean fire_update = true;
	public ImageButton button_location;
	public TextView helptext;
	public int play_services_available;

	public Address address;

	public static final float DEFAULT_ZOOM = 16;

	/**
	 * Starts at -1 so that it can never match a real zoom, which means the first camera callback
	 * never starts geocoding.
	 */
	private float previousZoomLevel = -1.0f;

	private float zoomLevel = DEFAULT_ZOOM;

	private GoogleMap googleMap;

	private TextView searchKey;
	private TextView searchKeyNumber;

	private RequestSteps requestSteps;

	/**
	 * Holds the last point sent to geocoding or taken from the device fix. The asynchronous
	 * geocoder callbacks read this field when they run, not the value the request was built with.
	 */
	private LatLng latLng;
	BestLocationProvider mBestLocationProvider;

	private static final String REPORT_LAT = "LATITUDE_REPORT";

	private static final String REPORT_LNG = "LONGITUDE_REPORT";

	/**
	 * Makes the next onResume skip one location check, so a saved or restored map point is not
	 * replaced by a fresh device fix; onResume clears it again.
	 */
	boolean restored = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate; without it the bus keeps delivering events to
		// a destroyed activity.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Util.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.error_103, Toast.LENGTH_SHORT).show();

			// finish() does not return from onCreate; the rest of the setup still runs and the
			// activity closes afterwards.
			finish();

		}

		// Resets the shared static flag, so a new instance asks about GPS again even if an earlier
		// one was told no.
		show_dialog = true;
		this.requestSteps = RequestSteps.getInstance();

		// EventBus
		EventBus.getDefault().register(this);

		setContentView(R.layout.activity_new_issue_map);

		button_location = (ImageButton) findViewById(R.id.button_location);
		helptext = (TextView) findViewById(R.id.helpTextView);
		button_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				show_dialog = true;
				checkPlayServicesAndGeo();

			}
		});

		setUpMap();

	}

	/**
	 * Does nothing when Play Services report anything other than SUCCESS. With GPS on it starts
	 * the one-shot fix; with GPS off it goes through showDialogQuestion, which may skip straight
	 * to the fix.
	 */
	private void checkPlayServicesAndGeo() {
		play_services_available = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(RequestLocationActivity.this);
		if (play_services_available == ConnectionResult.SUCCESS) {

			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			boolean isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			boolean isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!isGPSEnabled) {
				showDialogQuestion(isNetworkEnabled);
			} else {
				goToCurrentLocation();
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag here means only one resume is skipped; every resume after that checks
		// the location again.
		if (restored) {
			restored = false;
		} else {
			checkPlayServicesAndGeo();
		}
	}

	/**
	 * "No" starts the fix with whatever providers are on. "Yes" opens the location settings, and
	 * when the user comes back onResume runs the check again, which goes to the current location
	 * if GPS is now on.
	 */
	private void showDialogQuestion(boolean isNetworkEnabled) {
		if (show_dialog) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(R.string.new_issue_map_dialog_title);
			myAlertDialog.setMessage(R.string.new_issue_map_dialog_text);
			myAlertDialog.setNegativeButton(
					R.string.new_issue_map_dialog_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							show_dialog = false;
							goToCurrentLocation();
							dialog.dismiss();

						}
					});
			myAlertDialog.setPositiveButton(R.string.new_issue_map_dialog_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
			myAlertDialog.show();
		} else {
			goToCurrentLocation();
		}

	}

	/**
	 * function to load map. If map is not created it will create it for you
	 * */
	private void setUpMap() {
		if (googleMap == null) {
			// The map is looked up only once, and its settings are applied only when getMap
			// returned a map.
			googleMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			// check if map is created successfully or not
			if (googleMap != null) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				googleMap.setMyLocationEnabled(false);
				googleMap.getUiSettings().setMyLocationButtonEnabled(false);
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setZoomGesturesEnabled(true);
				// Camera callbacks from this listener are what trigger reverse geocoding of the
				// map centre.
				googleMap.setOnCameraChangeListener(this);
			}

		}
		// goToCurrentLocation depends on this provider, so setUpMap must have run before any
		// location check.
		mBestLocationProvider = new BestLocationProvider(this, true, true,
				10000, 1000, 2, 0);
	}

	/**
	 * The label is looked up on first use. A null message also clears the stored address, so
	 * submit refuses until a new address has been geocoded.
	 */
	public void onEventMainThread(UpdateStreetText ev) {

		if (searchKey == null) {
			searchKey = (TextView) findViewById(R.id.description_text);
		}
		if (ev.getMsg() != null) {
			helptext.setVisibility(View.INVISIBLE);
			searchKey.setVisibility(View.VISIBLE);
			searchKey.setText(ev.getMsg());
		} else {
			address = null;
			helptext.setVisibility(View.VISIBLE);
			searchKey.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * A non-null message hides the address labels and shows the help text. searchKeyNumber must
	 * already have been looked up by an UpdateStreetNumber event.
	 */
	public void onEventMainThread(OutOfRange ev) {

		if (ev.getMsg() != null) {
			helptext.setVisibility(View.VISIBLE);
			searchKey.setVisibility(View.INVISIBLE);
			searchKeyNumber.setVisibility(View.INVISIBLE);
		} else {
			helptext.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * A null message and an empty string both hide the number label; any other text is shown as it
	 * is.
	 */
	public void onEventMainThread(UpdateStreetNumber ev) {

		if (searchKeyNumber == null) {
			searchKeyNumber = (TextView) findViewById(R.id.search_key_number);
		}
		if (ev.getMsg() != null) {

			if ("".equals(ev.getMsg())) {
				searchKeyNumber.setVisibility(View.INVISIBLE);
			} else {
				searchKeyNumber.setVisibility(View.VISIBLE);
				searchKeyNumber.setText(ev.getMsg());
			}

		} else {
			searchKeyNumber.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The address reaches the next screen through the RequestSteps singleton, not through intent
	 * extras.
	 */
	public void submit(View view) {
		if (address != null) {
			requestSteps.address = address;
			sendCoordinates();
		} else {
			Util.toast(R.string.error_101_title, R.string.error_101, this)
					.show();
		}
	}

	private void sendCoordinates() {

		Intent mainIntent = new Intent(getBaseContext(),
				RequestServiceActivity.class);
		startActivity(mainIntent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved only when a point exists. Otherwise the restore step finds its -1.0 defaults and
		// leaves restored false.
		if (latLng != null) {
			// When the activity is only stopped and not recreated, this same instance still skips
			// the next location check, so the point the user chose stays on the map.
			restored = true;
			outState.putDouble(REPORT_LAT, latLng.latitude);
			outState.putDouble(REPORT_LNG, latLng.longitude);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		final double reportLatitude = savedInstanceState.getDouble(REPORT_LAT,
				-1.0);
		final double reportLongitude = savedInstanceState.getDouble(REPORT_LNG,
				-1.0);

		// A missing key returns -1.0, so both coordinates must be present before the camera is
		// moved.
		if (reportLatitude != -1.0 && reportLongitude != -1.0) {
			restored = true;
			// onRestoreInstanceState runs after onCreate, so the map built in setUpMap is normally
			// in place here.
			if (googleMap != null) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(reportLatitude, reportLongitude),
						DEFAULT_ZOOM));
			}
		}
	}

	private void goToCurrentLocation() {
		// Each call registers a new listener; the listener stops updates after the first fix it
		// receives.
		mBestLocationProvider
				.startLocationUpdatesWithListener(new LocationListener());

	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		zoomLevel = cameraPosition.zoom;
		if (previousZoomLevel == cameraPosition.zoom) {
			if (!fire_update) {
				fire_update = true;
			} else {

				LatLng latLng = googleMap.getCameraPosition().target;

				// Compares object references, so any new target object counts as a change.
				if (latLng != this.latLng) {

					this.latLng = latLng;
					getCurrentLocation(latLng);
				}

			}
		}
		previousZoomLevel = cameraPosition.zoom;

	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	private void getCurrentLocation(LatLng latLng) {
		this.latLng = latLng;
		// A latitude of exactly 0 is treated as having no position, and the labels are reset.
		if (latLng == null || latLng.latitude == 0) {
			sendNotFoundToBus();
			return;
		} else {
			// The Volley queue is static on Util and is created lazily on first use, then shared.
			if (Util.requestQueue == null) {
				Util.requestQueue = Volley.newRequestQueue(
						RequestLocationActivity.this, new OkHttpStack());
			}

			// Sends "latitude,longitude" as the address parameter and asks for Spanish text; Gson
			// maps the JSON onto Response.
			GsonGetRequest<Response> getRequest = new GsonGetRequest<Response>(
					"http://maps.google.com/maps/api/geocode/json?address="
							+ latLng.latitude + "," + latLng.longitude
							+ "&sensor=false&language=es", Response.class,
					null, new com.android.volley.Response.Listener<Response>() {
						@Override
						public void onResponse(Response response) {
							if (response != null && response.isOK()) {

								Location street_location = response
										.getStreetLocation();
								if (street_location != null) {

									// Street labels are posted when either the formatted text
									// contains "madrid" or isInMadrid() is true. A selectable
									// address is stored only when isInMadrid() is true.
									if (street_location.formatted_address
											.toLowerCase().contains("madrid")
											|| street_location.isInMadrid()) {

										// A route component posts the street name. If there is
										// more than one, the label ends up showing the last one.
										for (AddressComponent address_components : street_location.address_components) {
											if (address_components.isRoute()) {
												EventBus.getDefault()
														.post(new UpdateStreetText(
																address_components.long_name));
											}
											// The number is posted only when the whole text parses
											// as an int. For example, "12" is posted, but "12-14"
											// is not and no number event is sent for it.
											if (address_components
													.isStreetNumber()
													&& isNumeric(address_components.long_name)) {
												EventBus.getDefault()
														.post(new UpdateStreetNumber(
																address_components.long_name));

											}

										}
										if (street_location.isInMadrid()) {
											Address address = new Address(
													Locale.getDefault());
											address.setAddressLine(
													0,
													street_location.formatted_address);
											address.setLatitude(RequestLocationActivity.this.latLng.latitude);
											address.setLongitude(RequestLocationActivity.this.latLng.longitude);
											RequestLocationActivity.this.address = address;
										} else {
											RequestLocationActivity.this.address = null;
										}

									} else {

										// sendNotFoundToBus already posts OutOfRange with the help
										// text; this second non-null event keeps the help text
										// visible and the labels hidden.
										sendNotFoundToBus();
										EventBus.getDefault().post(
												new OutOfRange("out"));

									}
								} else {
									sendNotFoundToBus();
								}
							} else {
								sendNotFoundToBus();
							}
						}
					}, new com.android.volley.Response.ErrorListener() {
						// On any Volley error the device geocoder is asked for up to 10 results at
						// the current latLng, and the first result is used.
						@Override
						public void onErrorResponse(VolleyError error) {
							// Fall back to the device geocoder
							AsyncGeocoder.getInstance(
									RequestLocationActivity.this).getFromLocation(
									RequestLocationActivity.this.latLng.latitude,
									RequestLocationActivity.this.latLng.longitude, 10,
									new AsyncGeocoderResponseHandler() {

										@Override
										public void onSuccess(
												List<Address> addresses) {

											if (addresses != null
													&& addresses.size() > 0) {

												Address bestaddress = addresses
														.get(0);
												bestaddress
														.setLatitude(RequestLocationActivity.this.latLng.latitude);
												bestaddress
														.setLongitude(RequestLocationActivity.this.latLng.longitude);
												// Stored before the Madrid check; outside Madrid,
												// sendNotFoundToBus clears it again.
												RequestLocationActivity.this.address = bestaddress;
												// The locality is compared case-insensitively, so
												// "Madrid" and "MADRID" both pass.
												if (bestaddress != null
														&& bestaddress
																.getLocality() != null
														&& bestaddress
																.getLocality()
																.toLowerCase()
																.equals("madrid")) {
													EventBus.getDefault()
															.post(new UpdateStreetText(
																	bestaddress
																			.getThoroughfare()));
													// If the sub-thoroughfare is null and the feature
													// name starts with a digit, for example "23", the
													// feature name is used as the number. Otherwise the
													// sub-thoroughfare is posted, and a null value there
													// hides the number label.
													if (bestaddress
															.getSubThoroughfare() == null
															&& null != bestaddress
																	.getFeatureName()
															&& isNumeric(bestaddress
																	.getFeatureName()
																	.substring(
																			0,
																			1))) {
														EventBus.getDefault()
																.post(new UpdateStreetNumber(
																		bestaddress
																				.getFeatureName()));
													} else {
														EventBus.getDefault()
																.post(new UpdateStreetNumber(
																		bestaddress
																				.getSubThoroughfare()));
													}

												} else {
													sendNotFoundToBus();
													EventBus.getDefault()
															.post(new OutOfRange(
																	"out"));
												}
											} else {
												sendNotFoundToBus();
											}

										}

										@Override
										public void onException(
												Exception exception) {
											// Any geocoder failure resets the labels and the
											// address just as "not found" does.
											sendNotFoundToBus();

										}
									});

						}
					});

			Util.requestQueue.add(getRequest);

		}

	}

	/**
	 * Accepts exactly what Integer.parseInt accepts: "7" and "-7" give true, while null, "", "7a"
	 * and values beyond the int range give false.
	 */
	private static boolean isNumeric(String input) {
		boolean response = false;
		try {
			Integer.parseInt(input);
			response = true;
		} catch (NumberFormatException ex) {
			// input is not an Integer
		}
		return response;
	}

	/**
	 * Takes a single fix: the first non-null location moves the camera, is geocoded and stops the
	 * updates. The other callbacks are left empty.
	 */
	class LocationListener extends BestLocationListener {

		@Override
		public void onLocationUpdate(android.location.Location location,
				BestLocationProvider.LocationType type, boolean isFresh) {

			if (location != null) {
				latLng = new LatLng(location.getLatitude(),
						location.getLongitude());
				CameraPosition camPos = new CameraPosition.Builder()
						.target(latLng).zoom(DEFAULT_ZOOM).build();

				googleMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(camPos));
				// Geocodes the fix directly rather than waiting for the camera callbacks, which
				// would only fire once the zoom matched.
				getCurrentLocation(latLng);
				mBestLocationProvider.stopLocationUpdates();
			}

		}

		@Override
		public void onLocationUpdateTimeoutExceeded(
				BestLocationProvider.LocationType type) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	}

	/**
	 * A non-null message shows the help text and hides both address labels; a null message only
	 * hides the help text.
	 */
	private class OutOfRange {
		String msg;

		public OutOfRange(String message) {
			this.msg = message;
		}

		public String getMsg() {
			return msg;
		}
	}

	private class UpdateStreetText {
		String msg;

		public UpdateStreetText(String message) {
			this.msg = message;
		}

		public String getMsg() {
			return msg;
		}
	}

	/* Number Street */
	private class UpdateStreetNumber {
		String msg;

		public UpdateStreetNumber(String message) {
			this.msg = message;
		}

		public String getMsg() {
			return msg;
		}
	}

	/**
	 * The order matters. The first two events make the handlers look up the street and number
	 * labels, which the OutOfRange handler then uses. The null street event also clears the
	 * address.
	 */
	private void sendNotFoundToBus() {
		EventBus.getDefault().post(new UpdateStreetText(null));
		EventBus.getDefault().post(new UpdateStreetNumber(null));
		EventBus.getDefault().post(
				new OutOfRange(getResources().getString(
						R.string.new_issue_map_help_text)));
	}

}
