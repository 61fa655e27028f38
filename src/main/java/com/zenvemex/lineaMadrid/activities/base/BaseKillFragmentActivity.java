/*
 * Gives fragment-based screens the same kill behaviour by reusing BaseKillActivity's static
 * registration.
 */
package com.zenvemex.lineaMadrid.activities.base;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity that finishes on the "kill" broadcast, like BaseKillActivity.
 */
public class BaseKillFragmentActivity extends FragmentActivity {

	private BroadcastReceiver killReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered in onCreate and unregistered in onDestroy, so it lives
		// exactly as long as this activity.
		killReceiver = BaseKillActivity.registerKillReceiver(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(killReceiver);
		super.onDestroy();
	}
}
