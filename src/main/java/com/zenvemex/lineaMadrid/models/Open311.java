/*
 * Sends service reports to the configured server and manages the state those uploads share. The
 * current endpoint (base URL, jurisdiction, API key, format) lives in static fields that
 * setCurrentServerDetails must fill before any URL or body is built. postServiceRequest sends a
 * ServiceRequest synchronously through one lazily built DefaultHttpClient, using a multipart body
 * when a media path is given and a form-encoded body otherwise. postRequest builds form pairs from
 * a Request and uploads them on an AsyncTask, then reports the outcome as a CreatedRequest event,
 * consulting the singleton's per-id retry map to decide whether a failure is re-sent or reported.
 * saveRequest merges a server copy of a report into the stored one and writes it only when a field
 * changed.
 */
package com.zenvemex.lineaMadrid.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.LoadingActivity;
import com.zenvemex.lineaMadrid.activities.RequestListActivity;
import com.zenvemex.lineaMadrid.activities.RequestSummaryActivity;
import com.zenvemex.lineaMadrid.sql.RequestSQLiteHelper;
import com.zenvemex.lineaMadrid.util.CreatedRequest;
import com.zenvemex.lineaMadrid.util.Media;
import com.zenvemex.lineaMadrid.util.Util;
import com.zenvemex.lineaMadrid.util.json.JSONArray;
import com.zenvemex.lineaMadrid.util.json.JSONException;
import com.zenvemex.lineaMadrid.util.json.JSONObject;
import com.zenvemex.lineaMadrid.util.volleyrequests.GsonGetRequest;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Open311{

    public static final String TAG = Open311.class.getName();
    /**
     * Form field names for the POST bodies built below; SERVICE_CODE is always added first in each
     * of the three body builders, followed by JURISDICTION and API_KEY when they are set.
     */
    public static final String SERVICE_CODE = "service_code";
    public static final String JURISDICTION = "jurisdiction_id";
    public static final String API_KEY = "api_key";
    public static final String CODE = "code";
    public static final String DESCRIPTION = "description";
    public static final String SERVICE_NOTICE = "service_notice";
    public static final String SERVICE_NAME = "service_name";
    public static final String EMAIL = "email";
    public static final String GROUP = "group";
    public static final String ADDRESS_STRING = "address_string";
    public static final String REQUESTED_DATETIME = "requested_datetime";
    public static final String UPDATED_DATETIME = "updated_datetime";
    public static final String EXPECTED_DATETIME = "expected_datetime";
    public static final String ADDRESS = "address";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "long";
    public static final String MEDIA_URL = "media_url";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_TYPE = "device_type";
    public static final String ACCOUNT_ID = "account_id";
    public static final String STATUS = "status";
    public static final String STATUS_NOTES = "status_notes";
    public static final String AGENCY_RESPONSIBLE = "agency_responsible";
    public static final String SERVICE_REQUEST_ID = "service_request_id";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String PHONE = "phone";
    public static final String MEDIA = "media";
    public static final String UTF_8 = "UTF-8";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String METADATA = "metadata";
    public static final String ORDER = "order";
    public static final String REQUIRED = "required";
    public static final String TEXT = "text";
    public static final String JSON = "json";
    public static final String STRING = "string";
    public static final String NUMBER = "number";
    public static final String VALUE = "value";
    public static final String TOKEN = "token";
    public static final String VALUES = "values";
    public static final String DATATYPE = "datatype";
    public static final String VARIABLE = "variable";
    public static final String URL = "url";
    public static final String NAME = "name";
    public static final String SUPPORTS_MEDIA = "supports_media";
    public static final String FORMAT = "format";
    public static final String KEY = "key";
    public static final String ATTRIBUTES = "attributes";
    public static final String TRUE = "true";
    public static final String DATETIME = "datetime";
    /**
     * JPEG quality on Bitmap.compress's 0–100 scale, applied to every uploaded image in both the
     * multipart path and the postRequest path.
     */
    public static final int MEDIA_QUALITY = 80;
	public static boolean isLatestServiceListLoaded = false;
    public static GsonGetRequest<ArrayList<Service>> sServiceRequestGson = null;
    
    
    /**
     * Milliseconds, used for both the socket read timeout and the connection timeout of the shared
     * client, so a stalled upload fails after 13 seconds.
     */
    private static final int TIMEOUT = 13000;
    private static final String SAVED_REPORTS_FILE = "service_requests";
    /**
     * Per-report retry flags keyed by the Request id. A true value makes the next failed upload be
     * re-sent; a false value makes the next failure final. The map is instance state, so it is
     * reached only through getInstance().
     */
    private  HashMap<Long, Boolean> retryRequestMap = new HashMap<Long, Boolean>();

    /**
     * Created on the first getClient call and then reused by every postServiceRequest call.
     */
    private static DefaultHttpClient mClient = null;
    /**
     * Single instance whose retry map is shared by all uploads, including the background tasks.
     */
    private static Open311 mInstance = null;


    // Keep current endpoint details so we have them globally
    public static String mBaseUrl;
    public static String mJurisdiction;
    public static String mApiKey;
    public static Jurisdiction sEndpoint;
    /**
     * Defaults to JSON until setCurrentServerDetails overwrites it; parseErrors parses an error
     * body only while this equals JSON.
     */
    public static String mFormat = JSON;

    /**
     * Private so the only instance comes from getInstance, keeping one retry map for the whole
     * app.
     */
    private Open311() {
    }

    /**
     * Synchronized so two threads calling at first use cannot create two instances with separate
     * retry maps.
     */
    public static synchronized Open311 getInstance() {
        if (mInstance == null) {
            mInstance = new Open311();
        }
        return mInstance;
    }

    /**
     * Builds the client on the first call and returns that same object afterwards. The Context is
     * used only on that first call to build the user agent, so contexts passed later have no
     * effect.
     */
    public static DefaultHttpClient getClient(Context c) {
        if (mClient == null) {
            // Re-use the same client across the entire application
            mClient = new DefaultHttpClient();

            // Set app user agent to [name]/[version] (Android/[release])
            String user_agent = "";
            try {
                // With flags 0 only versionName is read; for example, an app named X at version
                // 1.2 on Android 10 gets the agent "X/1.2 (Android/10)".
                PackageInfo mPackageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);

                user_agent = String.format("%s/%s (Android/%s)",
                        c.getString(R.string.app_name),
                        mPackageInfo.versionName,
                        Build.VERSION.RELEASE);
            } catch (PackageManager.NameNotFoundException e) {
                // set user agent without package info
                user_agent = String.format("%s (Android/%s)",
                        c.getString(R.string.app_name),
                        Build.VERSION.RELEASE);
            }
            catch(NullPointerException e) {
                // set user agent without package info
                user_agent = String.format("%s (Android/%s)",
                        c.getString(R.string.app_name),
                        Build.VERSION.RELEASE);
            }

            // HTTPS keeps the default certificate and host name checks
            final Scheme http = new Scheme("http", 80,  PlainSocketFactory.getSocketFactory());
            Scheme https = new Scheme("https", 443, SSLSocketFactory.getSocketFactory());

            // Register the above HTTP and HTTPS schemes
            mClient.getConnectionManager().getSchemeRegistry().register(http);
            mClient.getConnectionManager().getSchemeRegistry().register(https);

            // Set up app defaults
            mClient.getParams().setParameter("http.protocol.content-charset", UTF_8);
            // Forces HTTP/1.1 and UTF-8 content charset for every request sent by this client.
            mClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            mClient.getParams().setParameter("http.useragent", user_agent);
            // note that a value of '0' is interpreted as an infinite timeout
            mClient.getParams().setParameter("http.socket.timeout", TIMEOUT);
            // Note that a value of '0' is interpreted as an infinite timeout. 
            mClient.getParams().setParameter("http.connection.timeout", TIMEOUT);
        }

        return mClient;
    }


    /**
     * Stores the given endpoint's details as the current ones
     */
    public static void setCurrentServerDetails(Jurisdiction currentServer) {
        // The statics set here are read at call time by every URL and body builder below; the
        // endpoint's name and supports_media are not copied.
        mBaseUrl = currentServer.url;
        mJurisdiction = currentServer.jurisdiction_id;

        mApiKey = currentServer.api_key;

        mFormat = currentServer.format;
    }

    /**
     * POSTs the specified ServiceRequest to the server with optional media
     *
     * @param sr           the ServiceRequest to POST to the server
     * @param mediaPath path to the media to upload
     * @return the resulting ServiceRequests
     */
    public static ArrayList<Request> postServiceRequest(ServiceRequest sr, Context context, String mediaPath) throws JSONException, IOException, Open311Exception {

        // mBaseUrl is read at call time, so setCurrentServerDetails must have run first; for
        // example, a base B posts to B/requests.
        HttpPost request = new HttpPost(mBaseUrl + "/requests");

        // A non-null mediaPath switches to multipart so image bytes can be attached; otherwise the
        // body is form-urlencoded.
        if (mediaPath != null) {
            request.setEntity(prepareMultipartEntity(sr, context, mediaPath));
        } else {
            UrlEncodedFormEntity urlEntity = prepareUrlEncodedEntity(sr);
            request.setEntity(urlEntity);
        }

        // Blocks the calling thread until the response arrives or one of the 13-second timeouts
        // fires.
        HttpResponse r = getClient(context).execute(request);
        // The body is read before the status is checked because both the success branch and the
        // error branch parse it.
        String responseString = EntityUtils.toString(r.getEntity());
        int status = r.getStatusLine().getStatusCode();

        String message;
        ArrayList<Request> serviceRequests;
        // Codes 200, 201 and 202 parse the body as a JSON array of Request. Every other code falls
        // into the default branch, which builds a message and throws.
        switch (status) {
            case HttpStatus.SC_ACCEPTED:
            case HttpStatus.SC_CREATED:
            case HttpStatus.SC_OK:
                // We're all good
                Gson gson = new Gson();
                Type collectionType = new TypeToken<ArrayList<Request>>() {
                }.getType();
                // Gson returns null for an empty body, so a 2xx response can yield null as well as
                // a list.
                serviceRequests = gson.fromJson(responseString, collectionType);
                return serviceRequests;
            // FORBIDDEN shares the default branch; it is named so that the fallback below can
            // choose the 403 message.
            case HttpStatus.SC_FORBIDDEN:
            default:
                // Failed to create request
                try {
                    // Uses the first error's description. An empty array throws JSONException and
                    // gets the status-based message. A null result from parseErrors (non-JSON
                    // format) lands in the generic catch.
                    JSONArray errors = parseErrors(responseString);
                    message = errors.getJSONObject(0).getString("description");
                } catch (JSONException e) {
                    // Only a 403 gets its dedicated message; every other status falls back to the
                    // generic posting-failure text.
                    switch (status) {
                        case HttpStatus.SC_FORBIDDEN:
                            message = context.getResources().getString(R.string.error_403);
                            break;
                        default:
                            message = context.getResources().getString(R.string.failure_posting_service);
                            break;
                    }
                } catch (Exception e) {
                    message = context.getResources().getString(R.string.failure_posting_service);
                }
                // Every non-2xx path ends here, so callers get an Open311Exception rather than a
                // null list.
                throw new Open311Exception(message);
        }
    }

    /**
     * Parses the error response of a Service Request POST into a JSONArray.
     *
     * @param jsonString response from the ServiceRequest POST
     * @return the parsed JSONArray, or null if the format is not JSON or parsing fails
     */
    public static JSONArray parseErrors(String jsonString) {
        // The JSONException is swallowed, so callers only need to handle the null result.
        try {
            if (mFormat.equals(JSON)) {
                // Just return parsed JSON
                return new JSONArray(jsonString);
            }
        } catch (JSONException e) {
        }

        return null;
    }


    /**
     * Builds the X-DEVICE-ID and X-REQUEST-TIMESTAMP headers for a postRequest upload; for
     * example, timestamp 1500 is sent as the text "1500".
     */
    private static HashMap<String, String> getHeaders(String device_id, long timestamp) {

        HashMap<String, String> map = new HashMap<String, String>();

        try {
            map.put("X-DEVICE-ID", device_id);
        } catch (Exception e) {
            map.put("X-DEVICE-ID", "unknown");
        }
        try {
            map.put("X-REQUEST-TIMESTAMP", String.valueOf(timestamp));
        } catch (Exception e) {
            map.put("X-REQUEST-TIMESTAMP", "1");
        }

        return map;
    }

    /**
     * POSTs the specified Request to the server with optional media
     *
     * @param sr       the Request to POST to the server
     */
    public static void postRequest(final Request sr, final Context context) {

        // The pairs are collected before the task starts, so the background thread only reads this
        // finished list.
        final ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

        try {
            // Add required API fields
            pairs.add(new BasicNameValuePair(SERVICE_CODE, sr.service_code));
            if (mJurisdiction != null && mJurisdiction.length() > 0) {
                pairs.add(new BasicNameValuePair(JURISDICTION, mJurisdiction));
            }
            if (mApiKey != null && mApiKey.length() > 0) {
                pairs.add(new BasicNameValuePair(API_KEY, mApiKey));
            }
            // Only the file path is stored here; the background loop recognises the MEDIA name and
            // replaces it with JPEG bytes.
            if (sr.media_file != null)
                pairs.add(new BasicNameValuePair(MEDIA, sr.media_file));

            String device_id = Util.getDeviceID(context);
            // Stored on the Request so the X-DEVICE-ID header built in the task matches the
            // device_id form field.
            sr.device_id = device_id;

            // Account id source: a non-blank RequestSteps.account_id is used first. Otherwise the
            // registration_id is read from the preferences named after LoadingActivity. If that is
            // blank too, a Toast is shown and the request goes out without an account_id.
            if (RequestSteps.account_id == null || "".equals(RequestSteps.account_id.trim())) {
                String register_preferences = LoadingActivity.class.getSimpleName();
                SharedPreferences registerPrefs = context.getSharedPreferences(register_preferences, Context.MODE_PRIVATE);
                String registration_id = registerPrefs.getString("registration_id", "");
                if ("".equals(registration_id.trim())) {
                    Toast.makeText(context, R.string.error_402, Toast.LENGTH_SHORT).show();
                } else {
                    pairs.add(new BasicNameValuePair(ACCOUNT_ID, registration_id));
                }
            } else {
                pairs.add(new BasicNameValuePair(ACCOUNT_ID, RequestSteps.account_id));
            }

            pairs.add(new BasicNameValuePair(LATITUDE, String.valueOf(sr.getLat())));
            pairs.add(new BasicNameValuePair(LONGITUDE, String.valueOf(sr.getLongitude())));
            pairs.add(new BasicNameValuePair(DESCRIPTION, sr.getDescription()));
            if (sr.getAddress() != null) {
                pairs.add(new BasicNameValuePair(ADDRESS_STRING, sr.getAddress()));
            }

            pairs.add(new BasicNameValuePair(DEVICE_ID, device_id));
            pairs.add(new BasicNameValuePair(DEVICE_TYPE, "android"));

            if (sr.getFirst_name() != null)
                pairs.add(new BasicNameValuePair(FIRST_NAME, sr.getFirst_name()));
            if (sr.getLast_name() != null)
                pairs.add(new BasicNameValuePair(LAST_NAME, sr.getLast_name()));
            if (sr.getPhone() != null)
                pairs.add(new BasicNameValuePair(PHONE, sr.getPhone()));
            if (sr.getEmail() != null)
                pairs.add(new BasicNameValuePair(EMAIL, sr.getEmail()));

        } catch (Exception exception) {
            // Any failure while collecting fields drops the id from the retry map and posts a
            // CreatedRequest with null, the same failure event the task sends.
            exception.printStackTrace();
            Open311.getInstance().getRetryMap().remove(sr.getId());
            EventBus.getDefault().post(new CreatedRequest(null));
            return;
        }

        // doInBackground returns the parsed list on success and null on any failure; onPostExecute
        // treats anything other than a single-item list as a failure.
        AsyncTask<Void, Void, ArrayList<Request>> submitRequestTask = new AsyncTask<Void, Void, ArrayList<Request>>() {
            @Override
            protected ArrayList<Request> doInBackground(Void... params) {
                try {
                    long timestamp = sr.timestamp;
                    String device_id = sr.device_id;

                    // This upload goes through HttpRequest, not the shared DefaultHttpClient, so
                    // the timeouts and user agent set in getClient do not apply to it.
                    final HttpRequest post = HttpRequest.post(mBaseUrl + "/requests").
                            headers(getHeaders(device_id, timestamp)).
                            accept("application/json").
                            followRedirects(true);

                    for (BasicNameValuePair entry : pairs) {
                        if (entry.getName().equals(MEDIA)) {
                            // Two-pass decode: the first pass reads only the image dimensions,
                            // which Util.calculateInSampleSize turns into a sample size for a
                            // 640x480 target; the second pass then loads the reduced pixels.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(entry.getValue(), options);
                            // Calculate inSampleSize
                            options.inSampleSize = Util.calculateInSampleSize(options, 640, 480);
                            // Decode bitmap with inSampleSize set
                            options.inJustDecodeBounds = false;
                            Bitmap bmp = BitmapFactory.decodeFile(entry.getValue(), options);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The image is re-encoded as JPEG at MEDIA_QUALITY, so it is always
                            // uploaded as media.jpeg with type image/jpeg, whatever the source
                            // format.
                            bmp.compress(Bitmap.CompressFormat.JPEG, MEDIA_QUALITY, bos);
                            InputStream in = new ByteArrayInputStream(bos.toByteArray());
                            post.part(entry.getName(), "media.jpeg", "image/jpeg", in);
                        } else {
                            // String.valueOf turns a null value, such as a missing description,
                            // into the text "null".
                            post.part(entry.getName(), String.valueOf(entry.getValue()));
                        }
                    }

                    // Lets a RequestListActivity refresh its list on the UI thread before the
                    // response is read; other contexts get no refresh.
                    if (context instanceof RequestListActivity) {
                        ((RequestListActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((RequestListActivity) context).notifyDataSetChange();
                            }
                        });
                    }

                    // code() finishes sending the body and blocks until the response status
                    // arrives.
                    final int code = post.code();
                    // Any 2xx code counts as success here, a wider set than the 200/201/202
                    // accepted by postServiceRequest.
                    if (code >= 200 && code < 300) {
                        // This Gson expects dates as "yyyy-MM-dd HH:mm:ss", with a space and no
                        // zone; postServiceRequest uses a default Gson instead.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        Type collectionType = new TypeToken<ArrayList<Request>>() {
                        }.getType();
                        ArrayList<Request> requests = gson.fromJson(post.body(), collectionType);
                        // The sent report's local timestamp is copied onto the server copy only
                        // when exactly one Request comes back.
                        if (requests != null && requests.size() == 1)
                            requests.get(0).setTimestamp(timestamp);
                        return requests;
                    } else {
                        // Every non-2xx response counts as an error and may be retried
                        if (code == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                            Log.e(TAG, post.message());
                        }
                        if (code == HttpStatus.SC_FORBIDDEN) {
                            Log.e(TAG, post.message());
                        }
                        if (code == HttpStatus.SC_NOT_FOUND) {
                            Log.e(TAG, post.message());
                        }
                        if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_BAD_REQUEST) {
                            Log.e(TAG, post.message());
                        }
                        // getNewRequest unboxes the map value, so this id must already be in the
                        // map; a true value triggers a re-send.
                        if (Open311.getInstance().getNewRequest(sr.getId())) {
                            try {

                                Log.d(TAG, "Retrying request with id: " + sr.getId());
                                if (context instanceof RequestSummaryActivity) {
                                    ((RequestSummaryActivity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, context.getString(R.string.retrying_text), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // Waits 2 seconds on the background thread, then calls postRequest
                                // again, which rebuilds the fields and starts a new task. This
                                // task still returns null, so its onPostExecute sets the flag to
                                // false.
                                Thread.sleep(2000);
                                postRequest(sr, context);
                            } catch (InterruptedException ex) {
                                //do nothing
                            }
                        }
                        return null;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<Request> requests) {
                super.onPostExecute(requests);
                if (requests != null && requests.size() == 1) {
                    if (Open311.getInstance().containsRequest(sr.getId())) {
                        Open311.getInstance().getRetryMap().remove(sr.getId());
                    }
                    EventBus.getDefault().post(new CreatedRequest(requests.get(0)));
                } else {
                    if (Open311.getInstance().getNewRequest(sr.getId())) {
                        Open311.getInstance().setNewRequest(sr.getId(), false);
                    } else {
                        if (Open311.getInstance().containsRequest(sr.getId())) {
                            Open311.getInstance().getRetryMap().remove(sr.getId());
                        }
                        EventBus.getDefault().post(new CreatedRequest(null));
                    }
                }
            }
        };

        // Returns at once; listeners learn the result only through the CreatedRequest event.
        submitRequestTask.execute();
    }

    /**
     * Builds the body for POSTing a ServiceRequest to the server. The format that is used corresponds to
     * "Multipart" form-data:
     * {@code Content-Type: multipart/form-data; boundary=585b71a6-e61d-426f-92cb-4cd1e81ba58d }<br>
     * <br>
     * And the byte-encoded media payload is attached to the "media" key:
     * <br>
     * {@code name=media; filename=media.jpeg }
     *
     * @return the multipart entity for the POST
     * @throws UnsupportedEncodingException
     * @throws JSONException
     */


    public static MultipartEntity prepareMultipartEntity(ServiceRequest sr, Context context, String mediaPath) throws UnsupportedEncodingException, JSONException {
        // Parts come from sr.post_data. The image at mediaPath is read only when post_data has a
        // MEDIA key, so a mediaPath without that key uploads no image.
        MultipartEntity post = new MultipartEntity();

        // Unlike the post_data values below, these three parts are built without an explicit
        // charset.
        post.addPart(SERVICE_CODE, new StringBody(sr.service.getService_code()));
        // Jurisdiction and API key are added whenever they are non-null, even if empty, unlike the
        // length checks in prepareUrlEncodedEntity and postRequest.
        if (mJurisdiction != null) {
            post.addPart(JURISDICTION, new StringBody(mJurisdiction));
        }
        if (mApiKey != null) {
            post.addPart(API_KEY, new StringBody(mApiKey));
        }

        JSONObject data = sr.post_data;
        Iterator<?> keys = data.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                Object o = data.get(key);

                if (MEDIA.equals(key)) {
                    // Payload is media, and we will upload as body
                    Bitmap bm = Media.decodeSampledBitmap(mediaPath, 640, 480, context);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, MEDIA_QUALITY, stream);
                    byte[] byte_array = stream.toByteArray();

                    ByteArrayBody bab = new ByteArrayBody(byte_array, "media.jpeg");
                    post.addPart(key, bab);

                } else if (o instanceof JSONArray) {
                    // Array values become repeated parts under key[]; for example,
                    // {"tags":["a","b"]} yields two parts named tags[] holding a and b. An element
                    // whose getString throws is skipped.
                    String k = key + "[]";
                    JSONArray values = (JSONArray) o;
                    int length = values.length();
                    for (int i = 0; i < length; i++) {
                        try {
                            StringBody sb = new StringBody(values.getString(i), Charset.forName(UTF_8));
                            post.addPart(k, sb);
                        } catch (JSONException e) {
                            // ignore
                        }
                    }
                } else {
                    // Standard value
                    if (o instanceof Double) {

                        o = Double.toString((Double) o);
                    }
                    Charset chars = Charset.forName(UTF_8);
                    StringBody sb = new StringBody((String) o, chars);
                    post.addPart(key, sb);
                }
            } catch (JSONException e) {
                ;
            }
        }
        return post;
    }

    /**
     * Same field mapping as prepareMultipartEntity but with no MEDIA case, so a media value is
     * sent as ordinary text. Jurisdiction and API key are added only when non-empty.
     */
    private static UrlEncodedFormEntity prepareUrlEncodedEntity(ServiceRequest sr) throws UnsupportedEncodingException, JSONException {


        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair(SERVICE_CODE, sr.service.getService_code()));
        if (mJurisdiction != null && mJurisdiction.length() > 0) {
            pairs.add(new BasicNameValuePair(JURISDICTION, mJurisdiction));
        }
        if (mApiKey != null && mApiKey.length() > 0) {
            pairs.add(new BasicNameValuePair(API_KEY, mApiKey));
        }

        JSONObject data = sr.post_data;
        Iterator<?> keys = data.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                Object o = data.get(key);
                if (o instanceof JSONArray) {
                    // Sent as repeated key[] pairs, with the brackets percent-encoded in the form
                    // body.
                    String k = key + "[]";
                    JSONArray values = (JSONArray) o;
                    int length = values.length();
                    for (int i = 0; i < length; i++) {
                        try {
                            pairs.add(new BasicNameValuePair(k, values.getString(i)));
                        } catch (JSONException e) {
                            // ignore
                        }
                    }
                } else {
                    if (o instanceof Double) {

                        o = Double.toString((Double) o);
                    }
                    pairs.add(new BasicNameValuePair(key, (String) o));
                }
            } catch (JSONException e) {
                ;
            }
        }

        // Encodes names and values as UTF-8 application/x-www-form-urlencoded.
        return new UrlEncodedFormEntity(pairs, UTF_8);
    }

    /**
     * For a base B and jurisdiction J this yields B/services?jurisdiction_id=J; with a null or
     * empty jurisdiction it yields B/services.
     */
    public static String getServiceListUrl() {
        String url = mBaseUrl + "/services";

        if (mJurisdiction != null && mJurisdiction.length() > 0) {
            url += "?jurisdiction_id=" + mJurisdiction;
        }

        return url;
    }

	/**
	 * Merges the server copy request into the stored old report by mutating old. The result is
	 * written through RequestSQLiteHelper.updateReport only if something changed. Returns the
	 * updated old, or null when nothing changed.
	 */
	public static Request saveRequest(Context c, Request request, Request old)
	{
		RequestSQLiteHelper helper = RequestSQLiteHelper.getInstance(c);

		boolean need_update = false;

		// A "duplicated" status, in any letter case, only repoints old at the parent service
		// request id, skips every other comparison and always counts as a change.
		if(request.getStatus().toLowerCase().equals("duplicated"))
		{
			old.setService_request_id(request.getParent_service_request_id());

			need_update = true;
		}
		else
		{
			// Each field sits in its own try. A null value on request throws before comparing and
			// leaves old's field unchanged. A null on old simply compares unequal and is
			// overwritten, so fields can be filled in but not cleared.
			try
			{
				if(!request.getService_code().equals(old.getService_code()))
				{
					need_update = true;
					old.setService_code(request.getService_code());
				}
			}
			catch(NullPointerException e)
			{
				//null
			}

			try
			{
				if(!request.getAddress_string().equals(old.getAddress_string())){

					need_update = true;
					old.setAddress_string(request.getAddress_string());
				}
			}
			catch(NullPointerException e)
			{
				//null
			}

			try
			{
				if(!request.getAddress().equals(old.getAddress())) {
					need_update = true;
					old.setAddress(request.getAddress());
				}
			}
			catch(NullPointerException e)
			{
				//null
			}

			try
			{
				if(!request.getAddress_id().equals(old.getAddress_id())) {
					need_update = true;
					old.setAddress_id(request.getAddress_id());
				}
			}
			catch(NullPointerException e)
			{
				//null
			}

			try
			{
				if(!request.getStatus().equals(old.getStatus())) {
					need_update = true;
					old.setStatus(request.getStatus());
				}
			}
			catch(NullPointerException e)
			{
				//null
			}

			try
			{
				if(!request.getLongitude().equals(old.getLongitude())) {
					need_update = true;
					old.setLongitude(request.getLongitude());
				}
			}
			catch(NullPointerException e)
			{
				//null
			}

			try
			{
				if(!request.getLat().equals(old.getLat())) {
					need_update = true;
					old.setLat(request.getLat());
				}
			}
			catch(NullPointerException e)
			{
				//null
			}

			try
			{
				if(!request.getDescription().equals(old.getDescription())) {
					need_update = true;
					old.setDescription(request.getDescription());
				}
			}
			catch(NullPointerException e)
			{
				//null
			}

		}

		// Only a changed report is written; the null return tells the caller that no write
		// happened.
		if(need_update)
			helper.updateReport(old);
		else
			old = null;

		return old;
	}

    /**
     * Sets whether a failure of this id's next upload triggers a re-send (true) or is reported as
     * final (false).
     */
    public void setNewRequest(Long requestId, boolean newRequest) {
        retryRequestMap.put(requestId, newRequest);
    }

    /**
     * Unboxes the stored Boolean, so it must only be called for ids already put into the map.
     */
    public boolean getNewRequest(Long requestId) {
        return retryRequestMap.get(requestId);
    }

    public boolean containsRequest(Long requestId) {
        return retryRequestMap.containsKey(requestId);
    }

    /**
     * Returns the live map, not a copy, so removals through it, as postRequest does, change the
     * shared retry state.
     */
    public Map<Long, Boolean> getRetryMap() {
        return retryRequestMap;
    }
}
