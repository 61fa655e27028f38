package com.zenvemex.lineaMadrid.activities.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * A screen that finishes when the "kill" broadcast (type text/plain) is sent, as when a report has
 * been sent.
 */
public class BaseKillActivity extends ActionBarActivity {

	private BroadcastReceiver killReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
		// long as the activity.
		killReceiver = registerKillReceiver(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(killReceiver);
		super.onDestroy();
	}

	/**
	 * Registers on the activity a receiver that finishes it on "kill".
	 */
	public static BroadcastReceiver registerKillReceiver(final Activity activity) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				activity.finish();
			}
		};
		IntentFilter filter = new IntentFilter("kill");
		try {
			// Only an intent that carries the text/plain type matches; the "kill" action alone
			// does not.
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// Cannot happen for this fixed, well-formed type.
			e.printStackTrace();
		}
		activity.registerReceiver(receiver, filter);
		return receiver;
	}
}
