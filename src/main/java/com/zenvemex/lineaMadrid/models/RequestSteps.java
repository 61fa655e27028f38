/*
 * Holds the in-progress request wizard state: the chosen service, the picked address, the
 * description and an optional media path. The state lives in one lazily created shared instance.
 * getInstance creates it on first call, and clean drops it so the next getInstance starts empty.
 * The static account_id is not reset by clean. Request's wizard constructor reads all of this
 * state.
 */
package com.zenvemex.lineaMadrid.models;

import android.location.Address;

public class RequestSteps {
    private static RequestSteps mInstance;
    public static String account_id = null;

    public String media_path = null;
    public Address address = null;
    public Service service = null;
    public String description = null;

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized RequestSteps getInstance() {
        if (null == mInstance) {
            mInstance = new RequestSteps();
        }
        return mInstance;
    }

    public boolean hasMedia() {
        return media_path != null;
    }

    /**
     * Only clears the static reference, so callers still holding the old instance keep its values.
     */
    public void clean() {
        mInstance = null;
    }

    public Double getLatitude() {
        return address.getLatitude();
    }

    public Double getLongitude() {
        return address.getLongitude();
    }

    public String getAddressID() {
        return null;
    }

    /**
     * A null address makes the call throw, which is caught so that null is returned instead.
     */
    public String getAddressText() {
        String out = null;
        try {
            out = address.getAddressLine(0);
        } catch (NullPointerException e) {
        }
        return out;
    }

    public String getAddressString() {
        String out = null;
        try {
            out = address.toString();
        } catch (NullPointerException e) {
        }
        return out;
    }
}
