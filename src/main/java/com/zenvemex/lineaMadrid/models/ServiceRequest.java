package com.zenvemex.lineaMadrid.models;

import android.content.Context;

import com.zenvemex.lineaMadrid.util.json.JSONObject;

/**
 * A request for one service, with the form fields to post in post_data.
 */
public class ServiceRequest {
    public Service service;
    /**
     * Starts empty, so post_data is never null; callers add the form fields to it.
     */
    public JSONObject post_data = new JSONObject();

    public ServiceRequest(Service service, Context context) {
        this.service = service;
    }
}
