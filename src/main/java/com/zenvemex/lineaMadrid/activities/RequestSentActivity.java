/*
 * Shows the confirmation after a request is sent, with the ID passed in the "ID" extra when there
 * is one. It broadcasts "kill" so the earlier activities of the request flow close, then offers a
 * way home or to the request list.
 */
package com.zenvemex.lineaMadrid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.base.BaseActivity;

public class RequestSentActivity extends BaseActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The ID may be absent; the label then keeps the text it has in the layout.
		String id = getIntent().getStringExtra("ID");

		// Action bar
		final ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(
				R.color.actionbar_background_color));
		ab.setTitle(R.string.sent_title);

		// Layout
		setContentView(R.layout.activity_new_issue_sent);
		// finish all current activities that descend from me
		Intent intentKill = new Intent("kill");
		intentKill.setType("text/plain");
		sendBroadcast(intentKill);
		TextView textViewId = (TextView) findViewById(R.id.textView5);
		if (id != null) {
			textViewId.setText(id);
		}
	}

	public void goToHome(View v) {
		// Only closes this screen, because the earlier flow activities have already been told to
		// close.
		finish();
	}

	public void goToReports(View v) {
		Intent intent = new Intent(this, RequestListActivity.class);
		startActivity(intent);
		// Finishing after starting the list keeps this screen out of the back stack.
		finish();
	}

}
