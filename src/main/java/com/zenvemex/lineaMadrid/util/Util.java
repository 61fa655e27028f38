/*
 * Static helpers for an Android client of an Open311 server. Startup runs through initOpen311,
 * which reads the server description from a raw JSON resource into the shared current_server and
 * then finishes the activity, fetches the service list with Volley, or opens MainActivity,
 * depending on the cached service count and connectivity. A successful fetch goes through
 * postResponseSetup and loadServiceDefinitions, which group the services and rewrite the SQLite
 * table. Any failure goes through postResponseError, which shows a blocking dialog and finishes
 * the activity. The rest handles bitmap sampling and saving, builds a ServiceRequest's post data,
 * and creates alert dialogs.
 */
package com.zenvemex.lineaMadrid.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.LoadingActivity;
import com.zenvemex.lineaMadrid.activities.MainActivity;
import com.zenvemex.lineaMadrid.models.Jurisdiction;
import com.zenvemex.lineaMadrid.models.Open311;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.models.Service;
import com.zenvemex.lineaMadrid.models.ServiceRequest;
import com.zenvemex.lineaMadrid.sql.ServiceSQLiteHelper;
import com.zenvemex.lineaMadrid.util.volleyrequests.GsonGetRequest;
import com.zenvemex.lineaMadrid.util.volleyrequests.OkHttpStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Util
{
	/**
	 * Shared by initOpen311 and loadServicesList. It is parsed only while null, so later calls
	 * reuse the first result.
	 */
	private static Jurisdiction current_server;
	
	/**
	 * Created on the first loadServicesList call and reused by every later one.
	 */
	public static RequestQueue	requestQueue	= null;

	/**
	 * Same as the two-argument form with show_menu true, so MainActivity opens after a successful
	 * load.
	 */
	public static void initOpen311(Activity activity)
	{
		initOpen311(activity, true);
	}
	public static void initOpen311(Activity activity, boolean show_menu)
	{
		// Cleared before any fetch, so the list counts as not loaded until a response has been
		// processed.
		Open311.isLatestServiceListLoaded = false;
		current_server = Util.loadServerPreferencesFromJson(activity, current_server, new Gson());
		Open311.sEndpoint = current_server;
		Open311.setCurrentServerDetails(current_server);

		// The cached service count picks the path. With none cached, having no network is fatal.
		// With some cached, a reachable network refreshes them; otherwise the cached ones are
		// used.
		ServiceSQLiteHelper db = ServiceSQLiteHelper.getInstance(activity);
		int services_count = db.getServicesCount();
		if (services_count == 0)
		{
			if (!Util.isNetworkAvailable(activity))
			{
				Toast.makeText(activity, R.string.error_1101, Toast.LENGTH_SHORT).show();
				activity.finish();
			}
			else
			{
				Util.loadServicesList(activity, show_menu);
			}
		}
		else
		{
			// Offline with show_menu false, nothing happens and the current activity stays open.
			if (services_count > 0 && Util.isNetworkAvailable(activity))
			{
				Util.loadServicesList(activity, show_menu);
			}
			else if (show_menu)
			{
				activity.finish();
				Intent intent = new Intent(activity, MainActivity.class);
				activity.startActivity(intent);
			}
		}
	}
	/**
	 * Picks the factor from the shorter side. For a 4000x3000 image and a 400x400 target, width is
	 * larger, so 3000/400 = 7.5 rounds to 8. The options must already hold the image bounds. When
	 * neither side exceeds the target, the factor stays 1.
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			// Calculate ratios of height and width to requested height and width
			if (width > height)
			{
				inSampleSize = Math.round((float) height / (float) reqHeight);
			}
			else
			{
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}
	/**
	 * Without current_server, error 1102 goes through the same dialog path as a failed request.
	 * Otherwise a GET to the service list URL is queued, and its callbacks run postResponseSetup
	 * or postResponseError on ctx.
	 */
	@SuppressWarnings("serial")
	public static void loadServicesList(final Activity ctx, final boolean show_menu)
	{
		if (requestQueue == null)
		{
			requestQueue = Volley.newRequestQueue(ctx, new OkHttpStack());
		}
		if (current_server == null)
		{
			postResponseError(new VolleyError(ctx.getResources().getString(R.string.error_1102)), ctx);
		}
		else
		{
			// The anonymous TypeToken subclass keeps the generic ArrayList<Service> type so Gson
			// can build the list elements. The request is also kept in
			// Open311.sServiceRequestGson.
			Open311.sServiceRequestGson = new GsonGetRequest<ArrayList<Service>>(Open311.getServiceListUrl(),
					new TypeToken<ArrayList<Service>>()
					{
					}.getType(), null, new Response.Listener<ArrayList<Service>>()
					{

						@Override
						public void onResponse(ArrayList<Service> response)
						{
							postResponseSetup(response, ctx, show_menu);
						}
					}, new Response.ErrorListener()
					{

						@Override
						public void onErrorResponse(VolleyError error)
						{
							postResponseError(error, ctx);
						}
					});
			requestQueue.add(Open311.sServiceRequestGson);
		}
	}
	/**
	 * The status is logged only when the server actually answered. Timeouts and connection errors
	 * have no networkResponse.
	 */
	public static void postResponseError(VolleyError error, final Activity ctx)
	{
		if (error.networkResponse != null)
		{
			Log.d("Status GET", error.networkResponse.statusCode + "");
		}
		Open311.isLatestServiceListLoaded = false;
		// The dialog cannot be cancelled, so the activity is finished only when the user presses
		// OK.
		toast(ctx, ctx.getString(R.string.failure_loading_services), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				ctx.finish();
			}

		}).show();

	}
	/**
	 * MainActivity opens only if the definitions were stored and show_menu is true. On failure,
	 * loadServiceDefinitions has already shown the error dialog.
	 */
	public static void postResponseSetup(ArrayList<Service> response, final Activity ctx, Boolean show_menu)
	{
		boolean failed = loadServiceDefinitions(response, ctx);
		if (!failed && show_menu)
		{
			ctx.finish();
			Intent intent = new Intent(ctx, MainActivity.class);
			ctx.startActivity(intent);
		}
	}
	/**
	 * Returns true on failure. Services are bucketed by group, and a null group becomes "". For
	 * example, A(X), B(null), C(X) gives X→[A,C] and ""→[B]. A null response throws inside the try
	 * and is reported as error 1103.
	 */
	public static boolean loadServiceDefinitions(ArrayList<Service> response, Activity ctx)
	{
		boolean failed = false;
		ArrayList<String> sGroups = new ArrayList<String>(); // Needed for keeping the order of groups
		HashMap<String, ArrayList<Service>> sServiceGroups = new HashMap<String, ArrayList<Service>>();

		try
		{
			for (Service s : response)
			{
				String group = s.getGroup();
				if (group == null)
				{
					group = "";
				}
				// The first service of a group creates its list. Later services of that group are
				// appended to it.
				if (!sGroups.contains(group))
				{
					sGroups.add(group);
					ArrayList<Service> temp = new ArrayList<Service>();
					temp.add(s);
					sServiceGroups.put(group, temp);
				}
				else
				{
					sServiceGroups.get(group).add(s);
				}
			}

			ServiceSQLiteHelper db = ServiceSQLiteHelper.getInstance(ctx);
			// An empty response leaves the stored services untouched. Otherwise all rows are
			// deleted and rewritten on one writable handle, which is then closed.
			if (sServiceGroups.size() > 0)
			{
				SQLiteDatabase db_writable = db.openWritable();
				db.deleteAll(db_writable);
				db.createAll(sServiceGroups, db_writable);
				db.close(db_writable);
			}
		}
		catch (Exception e)
		{
			failed = true;
			postResponseError(new VolleyError(ctx.getResources().getString(R.string.error_1103)), ctx);
		}
		return failed;
	}
	/**
	 * Reads a raw resource line by line. Lines are joined with no separator, so line breaks are
	 * dropped. On IOException, whatever was read so far is returned.
	 */
	public static String file_get_contents(Context context, int res_id)
	{
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		fIn = context.getResources().openRawResource(res_id);
		isr = new InputStreamReader(fIn);
		input = new BufferedReader(isr);
		try
		{
			String line = "";
			while ((line = input.readLine()) != null)
			{
				returnString.append(line);
			}
			fIn.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return returnString.toString();
	}
	/**
	 * Parses R.raw.server only when no details are passed in; a non-null argument comes back
	 * unchanged. A null Gson is replaced by a new one.
	 */
	public static Jurisdiction loadServerPreferencesFromJson(Context context, Jurisdiction mCurrentServerDetails,
			Gson json)
	{

		if (mCurrentServerDetails == null)
		{
			if (json == null)
				json = new Gson();
			mCurrentServerDetails = json.fromJson(file_get_contents(context, R.raw.server), new TypeToken<Jurisdiction>()
			{
			}.getType());
		}
		return mCurrentServerDetails;
	}
	/**
	 * Shows a non-cancelable error dialog whose only button dismisses it. The message is optional.
	 */
	public static void displayCrashDialog(Activity c, String msg)
	{
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(R.string.error_dialog_title).setCancelable(false)
				.setNegativeButton(R.string.button_accept_error, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id1)
					{
						dialog.dismiss();
					}
				});
		if (msg != null)
		{
			builder.setMessage(msg);
		}
		dialog = builder.create();
		dialog.show();
	}
	/**
	 * Returns the Settings.Secure ANDROID_ID value for the device.
	 */
	public static String getDeviceID(Context ctx)
	{
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	/**
	 * Saves the bitmap as a hidden JPEG file in the LineaMadrid folder on external storage.
	 * 
	 * @return the absolute path of the saved file, or null if it could not be saved
	 */
	public static String saveSecureBitmap(Bitmap imageBitmap, String prefix)
	{
		try
		{

			File sdCardDirectory = Environment.getExternalStorageDirectory();
			String sdCardPath = "LineaMadrid";
			File dir = new File(sdCardDirectory, sdCardPath);
			dir.mkdirs();
			File f = null;
			String photoName = "";
			// The name is "." + prefix + timestamp + counter + ".jpeg". The leading dot hides the
			// file from listings.
			SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyhhmmss");
			String nowString = formatter.format(new Date());

			// Tries counters 1 to 199 and stops at the first unused name. If all of them exist, f
			// is left on an existing file, and the check below returns null.
			for (int i = 1; i < 200; i++)
			{
				photoName = "." + prefix + nowString + i + ".jpeg";
				f = new File(dir, photoName);
				if (!f.exists())
				{
					break;
				}
			}
			if (!f.exists())
			{
				String fileName = f.getAbsolutePath();
				FileOutputStream fos;
				fos = new FileOutputStream(fileName);
				// JPEG at quality 80. Any exception on the way ends up returning null.
				imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.flush();
				fos.close();
				return fileName;
			}
		}
		catch (Exception ex)
		{

		}
		return null;
	}
	/**
	 * Same naming and counter scheme as saveSecureBitmap, but in the public DCIM/Camera folder.
	 * The file is visible (no leading dot) and written at JPEG quality 100. Returns null on any
	 * failure.
	 */
	public static String saveBitmap(Bitmap imageBitmap, String prefix)
	{
		try
		{

			File sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			String sdCardPath = "Camera";
			File dir = new File(sdCardDirectory, sdCardPath);
			dir.mkdirs();
			File f = null;
			String photoName = "";
			SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyhhmmss");
			String nowString = formatter.format(new Date());

			for (int i = 1; i < 200; i++)
			{
				photoName = prefix + nowString + i + ".jpeg";
				f = new File(dir, photoName);
				if (!f.exists())
				{
					break;
				}
			}
			if (!f.exists())
			{
				String fileName = f.getAbsolutePath();
				FileOutputStream fos;
				fos = new FileOutputStream(fileName);
				imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				return fileName;
			}
		}
		catch (Exception ex)
		{

		}
		return null;
	}
	/**
	 * File.createTempFile inserts generated characters between the prefix and ".jpeg", so the name
	 * is unique in DCIM/Camera. Throws IOException if the file cannot be created.
	 */
	public static File createImageTempFile(String prefix) throws IOException
	{
		File sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String sdCardPath = "Camera";
		File dir = new File(sdCardDirectory, sdCardPath);
		dir.mkdirs();
		
		// Create and save file on external storage
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = prefix + timeStamp + "_";
	    File image = File.createTempFile(imageFileName, ".jpeg", dir);
	    return image;
	}
	
	/**
	 * Decodes the photo downsampled to the view's size and shows it in the view.
	 */
	public static Bitmap adjustBitmapToResource(ImageView mImageView, String mCurrentPhotoPath)
	{
		// Get the dimensions of the View
		int targetW = mImageView.getWidth();
		int targetH = mImageView.getHeight();

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = 1;
		// Before layout the view measures 0x0, so the photo is decoded at full size. For a
		// 3000x2000 photo in a 600x500 view, min(5, 4) gives a factor of 4.
		if (targetW > 0 && targetH > 0)
		{
			scaleFactor = Math.min(photoW / targetW, photoH / targetH);
		}

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		mImageView.setImageBitmap(bitmap);
		mImageView.setVisibility(View.VISIBLE);
		return bitmap;
	}
	
	/**
	 * True only when an active network exists and is connected or connecting.
	 */
	public static boolean isNetworkAvailable(Context activity)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	/**
	 * Decodes the file, downsampled so it fits about sizeW by sizeH.
	 */
	public static Bitmap reduceBitmap(String file, int sizeW, int sizeH)
	{
		BitmapFactory.Options bitopt = new BitmapFactory.Options();
		bitopt.inJustDecodeBounds = true;
		Bitmap bit = null;
		// Read only the image bounds to compute the sample size
		BitmapFactory.decodeFile(file, bitopt);

		// Rounding up and keeping the larger ratio guarantees the requested box is not exceeded
		// before power-of-two rounding. For example, 4000x3000 into 800x800 gives h=4 and w=5, so
		// the factor is 5. When both ratios are at most 1, the default factor of 1 is used.
		int h = (int) Math.ceil(bitopt.outHeight / (float) sizeH);
		int w = (int) Math.ceil(bitopt.outWidth / (float) sizeW);

		if (h > 1 || w > 1)
		{
			if (h > w)
			{
				bitopt.inSampleSize = h;

			}
			else
			{
				bitopt.inSampleSize = w;
			}
		}
		bitopt.inJustDecodeBounds = false;
		bit = BitmapFactory.decodeFile(file, bitopt);
		return bit;
	}
	/**
	 * Returns null when no stored service matches request.service_name (after a toast) or when any
	 * exception occurs.
	 */
	public static ServiceRequest getServiceRequest(Context context, Request request)
	{
		// Replaces the stored media URI with the path returned by Media.getRealPathFromUri before
		// it is copied into the post data.
		if(request.getMedia_file() != null)
		{
			request.setMedia_file(Media.getRealPathFromUri(Uri.parse(request.getMedia_file()),context));
		}
		ServiceRequest mServiceRequest = null;
		try
		{
			ServiceSQLiteHelper db = ServiceSQLiteHelper.getInstance(context);
			Service service = db.getServiceBy("service_name", request.service_name);
			if(service == null)
			{
				Toast.makeText(context, context.getString(R.string.error_801), Toast.LENGTH_SHORT).show();
			}
			else
			{
				mServiceRequest = new ServiceRequest(service, context);
				String device_id = Util.getDeviceID(context);
				mServiceRequest.post_data.put("media", request.media_file);
				mServiceRequest.post_data.put("lat", request.getLat());
				mServiceRequest.post_data.put("long", request.getLongitude());
				// account_id is first set from the request as is. It is only replaced when that
				// value is null or blank.
				mServiceRequest.post_data.put("account_id", request.account_id);
				
				if (request.account_id != null && !"".equals(request.account_id.trim()))
				{
					// If the account id is provided use it.
					mServiceRequest.post_data.put("account_id", request.account_id);
				}
				else
				{
					// If the account id is not provided detect and use registration id
					boolean missing_registration_id = false;
					try
					{
						// The registration id is read from the preferences file named after
						// LoadingActivity.
						SharedPreferences prefs = context.getSharedPreferences(
								LoadingActivity.class.getSimpleName(), Context.MODE_PRIVATE);
						String registration_id = prefs.getString("registration_id", "");
						if (registration_id == null || "".equals(registration_id.trim()))
						{
							// Neither an account id nor a registration id is available
							missing_registration_id = true;
						}
						else
						{
							// If registration id is available use it.
							mServiceRequest.post_data.put("account_id", registration_id);
						}
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// A missing registration id only shows a toast. The request is still built and
					// returned with the blank account_id.
					if (missing_registration_id)
					{
						try
						{
							Toast.makeText(context, R.string.error_402, Toast.LENGTH_SHORT).show();								
						}
						catch (Exception e1)
						{
						}
					}
				}
				
				// These keys are written for every request that found a service. device_type is
				// fixed to "android".
				mServiceRequest.post_data.put("service_code", request.service_code);
				mServiceRequest.post_data.put("service_name", request.service_name);
				mServiceRequest.post_data.put("description", request.description);
				mServiceRequest.post_data.put("address_string", request.getAddress());
				mServiceRequest.post_data.put("device_id", device_id);
				mServiceRequest.post_data.put("device_type", "android");
			}
		}
		catch(Exception e)
		{
			mServiceRequest = null;
		}
		return mServiceRequest;
	}
	/**
	 * Each toast overload only builds the dialog, so the caller must call show(). This one and the
	 * next show the message with an OK button that just dismisses.
	 */
	public static AlertDialog toast(int title, int msg, Context ctx)
	{
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ctx);
		myAlertDialog.setTitle(title);
		myAlertDialog.setMessage(msg);
		myAlertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				arg0.dismiss();
			}
		});
		return myAlertDialog.create();

	}
	public static AlertDialog toast(int title, CharSequence msg, Context ctx)
	{
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ctx);
		myAlertDialog.setTitle(title);
		myAlertDialog.setMessage(msg);
		myAlertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				arg0.dismiss();
			}
		});
		return myAlertDialog.create();

	}
	/**
	 * Non-cancelable dialog with the error title. What OK does is left entirely to the listener;
	 * postResponseError, for example, dismisses and finishes.
	 */
	public static AlertDialog toast(Context ctx, CharSequence message, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ctx);
		myAlertDialog.setTitle(R.string.error_dialog_title);
		myAlertDialog.setMessage(message);
		myAlertDialog.setCancelable(false);
		myAlertDialog.setNeutralButton(R.string.ok, listener);
		return myAlertDialog.create();
	}

}
