/*
 * Models a service request as a Gson-mapped object whose public fields double as JSON keys, with
 * the longitude field mapped to "long". A request is built in one of two ways. One is from the
 * RequestSteps singleton plus the user's JSON profile, which starts it in the unsent status
 * stamped with the current time. The other fills it in whole through the long positional
 * constructor or the setters. Its status string chooses the icon and the localized label shown for
 * it. getServiceRequestUrl builds the endpoint URL for a request id from the shared Open311
 * endpoint, loading that endpoint on first use.
 */
package com.zenvemex.lineaMadrid.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.util.Util;
import com.zenvemex.lineaMadrid.util.json.JSONObject;

import java.util.Date;

public class Request {
    /**
     * Marks a request built locally but not yet sent; getStatusIcon and getStatus(Context) handle
     * it exactly like a null status.
     */
    public static final String STATUS_NO_SEND = "";
    public static final String STATUS_OPEN = "open";
    public static final String STATUS_CLOSED = "closed";
    public static final String STATUS_DUPLICATED = "duplicated";

    public String service_code = null;
    public String service_name = null;
    public Double lat = null;
    /**
     * The JSON key is "long", which cannot be a Java field name because it is a keyword, so Gson
     * maps it onto this field instead.
     */
    @SerializedName("long")
    public Double longitude = null;
    
    public String address = null;
    public String address_string = null;
    public String address_id = null;
    public String media_url = null;
    public String media_file = null;
    public String description = null;
    public String email = null;
    public String device_id = null;
    public String account_id = null;
    public String first_name = null;
    public String last_name = null;
    public String phone = null;
    /**
     * Stays -1 unless setId or the full constructor supplies another value.
     */
    public long id = -1;
    public String requested_datetime = null;
    public String service_request_id = null;
    public String parent_service_request_id = null;
    public String token = null;
    public String service_notice = null;

    public String status = null;
    public String status_notes = null;

    /**
     * Only the wizard constructor replaces this default, with the creation time in epoch
     * milliseconds.
     */
    public long timestamp = 1;

    public Request() {
    }

    /**
     * Arguments are assigned by position, and their order differs from the field order. For
     * example, service_name is the 17th parameter and id the 16th, so callers must follow this
     * parameter list exactly. Some parameters are renamed on the way in: street goes to address,
     * media to media_url, imagePath to media_file and description_text to description.
     * parent_service_request_id is not set here and stays null.
     */
    public Request(String service_code, String street, Double latitude, Double longitude,
                   String media, String imagePath, String description_text, String email,
                   String deviceId, String accountId, String first_name, String last_name,
                   String phone, String requested_datetime, String service_request_id,
                   long id, String service_name, String address_string, String address_id,
                   String token, String service_notice, String status, String status_notes,
                   long timestamp) {
        this.service_code = service_code;
        this.service_name = service_name;
        this.address = street;
        this.address_string = address_string;
        this.address_id = address_id;
        this.lat = latitude;
        this.longitude = longitude;
        this.media_url = media;
        this.media_file = imagePath;
        this.description = description_text;
        this.email = email;
        this.device_id = deviceId;
        this.account_id = accountId;
        this.first_name = first_name;
        this.last_name = last_name;
        this.phone = phone;
        this.id = id;
        this.requested_datetime = requested_datetime;
        this.service_request_id = service_request_id;
        this.service_notice = service_notice;
        this.token = token;
        this.status = status;
        this.status_notes = status_notes;
        this.timestamp = timestamp;
    }

    /**
     * Builds an unsent request from the wizard state; request.service must be non-null and
     * jsonUser supplies contact fields, with optString yielding "" rather than null when a key is
     * absent.
     */
    public Request(RequestSteps request, JSONObject jsonUser, String deviceId) {
        this.service_code = request.service.getService_code();
        this.service_name = request.service.getService_name();
        this.address = request.getAddressText();
        this.address_string = request.getAddressString();
        this.address_id = request.getAddressID();
        // getLatitude and getLongitude dereference the wizard's address without a null check, so
        // an address must be chosen before this constructor runs. The address text calls above
        // tolerate a missing address, but these two do not.
        this.lat = request.getLatitude();
        this.longitude = request.getLongitude();
        this.media_file = request.media_path;
        this.description = request.description;
        this.device_id = deviceId;
        // Read from the static field on RequestSteps, not from the passed instance, so it survives
        // RequestSteps.clean().
        this.account_id = RequestSteps.account_id;
        this.email = jsonUser.optString("email");
        this.first_name = jsonUser.optString("first_name");
        this.last_name = jsonUser.optString("last_name");
        this.phone = jsonUser.optString("phone");

        // Every wizard-built request starts unsent, and its timestamp is the moment of
        // construction.
        this.status = Request.STATUS_NO_SEND;
        this.timestamp = new Date().getTime();
    }

    public String getParent_service_request_id() {
        return parent_service_request_id;
    }

    public void setParent_service_request_id(String parent_service_request_id) {
        this.parent_service_request_id = parent_service_request_id;
    }

    public String getStatus_notes() {
        return status_notes;
    }

    public void setStatus_notes(String status_notes) {
        this.status_notes = status_notes;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the same field as getLongitude, only typed as Number. Together with setLong it
     * follows the "long" JSON name.
     */
    public Number getLong() {
        return this.longitude;
    }

    public void setLong(Double lon) {
        this.longitude = lon;
    }

    /**
     * Only a closed status gets icon_closed. A null status, the unsent status, the open status and
     * any unrecognised value all fall through to icon_process.
     */
    public Drawable getStatusIcon(Context context) {
        if (this.status == null || this.status.equals(Request.STATUS_NO_SEND))
            return context.getResources().getDrawable(R.drawable.icon_process);

        if (this.status.equals(Request.STATUS_CLOSED)) {
            return context.getResources().getDrawable(R.drawable.icon_closed);
        } else if (this.status.equals(Request.STATUS_OPEN)) {
            return context.getResources().getDrawable(R.drawable.icon_process);
        } else {
            return context.getResources().getDrawable(R.drawable.icon_process);
        }
    }

    /**
     * Maps the four known statuses to localized strings, with null counted as unsent. Any other
     * value is returned as-is, so a status of "pending" comes back as "pending".
     */
    public String getStatus(Context context) {
        if (this.status == null || this.status.equals(Request.STATUS_NO_SEND))
            return context.getString(R.string.status_no_send);

        if (this.status.equals(Request.STATUS_CLOSED))
            return context.getString(R.string.status_close);
        else if (this.status.equals(Request.STATUS_OPEN))
            return context.getString(R.string.status_open);
        else if (this.status.equals(Request.STATUS_DUPLICATED))
            return context.getString(R.string.status_duplicated);
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * This pair and getService_notice/setService_notice read and write the same service_notice
     * field.
     */
    public String getServiceNotice() {
        return service_notice;
    }

    public void setServiceNotice(String service_notice) {
        this.service_notice = service_notice;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public String getService_code() {
        return service_code;
    }

    public void setService_code(String service_code) {
        this.service_code = service_code;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getService_notice() {
        return service_notice;
    }

    public void setService_notice(String service_notice) {
        this.service_notice = service_notice;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress_id() {
        return address_id;
    }

    public void setAddress_id(String address_id) {
        this.address_id = address_id;
    }

    public String getAddress_string() {
        return address_string;
    }

    public void setAddress_string(String address_string) {
        this.address_string = address_string;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public String getMedia_file() {
        return media_file;
    }

    public void setMedia_file(String media_file) {
        this.media_file = media_file;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    /**
     * An alias of getAccount_id/setAccount_id; both pairs share account_id.
     */
    public String getAccountId() {
        return account_id;
    }

    public void setAccountId(String accountId) {
        this.account_id = accountId;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRequested_datetime() {
        return requested_datetime;
    }

    public void setRequested_datetime(String requested_datetime) {
        this.requested_datetime = requested_datetime;
    }

    public String getService_request_id() {
        return service_request_id;
    }

    public void setService_request_id(String service_request_id) {
        this.service_request_id = service_request_id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * If the shared static Open311.sEndpoint is still null, it is first loaded from saved server
     * preferences, and that object is then reused by every later call. The result joins the
     * endpoint's url and the given id, so a url of B and an id of 42 yields "B/requests/42". The
     * id comes from the argument, not from this object's service_request_id.
     */
    public String getServiceRequestUrl(Context context, String request_id) {
        if (Open311.sEndpoint == null)
            Open311.sEndpoint = Util.loadServerPreferencesFromJson(context, Open311.sEndpoint, new Gson());
        final String baseUrl = Open311.sEndpoint.url;
        return String.format("%s/requests/%s", baseUrl, request_id);
    }
}
