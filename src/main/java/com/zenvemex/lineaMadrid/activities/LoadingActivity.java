/*
 * Launch step that asks the push service for a registration id until one has been stored, then
 * starts the Open311 setup; the id lives in private preferences named after this class.
 */
package com.zenvemex.lineaMadrid.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.util.Util;

import java.io.IOException;

/**
 * The launcher: registers for push in the background and loads the service list, which opens the
 * main screen.
 */
public class LoadingActivity extends Activity {

	private static final String SENDER_ID = "lineaMadrid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		final SharedPreferences prefs = getSharedPreferences(LoadingActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		// An absent or empty id means registration has not yet succeeded, so every launch without
		// one tries again.
		if ("".equals(prefs.getString("registration_id", ""))) {
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// register blocks on the network, which is why it runs in doInBackground;
						// on IOException nothing is stored and the next launch retries.
						prefs.edit().putString("registration_id", gcm.register(SENDER_ID)).commit();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}

		// Runs whether or not registration was started, and does not wait for it, since the task
		// above is asynchronous.
		Util.initOpen311(this);
	}
}
