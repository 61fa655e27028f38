package com.zenvemex.lineaMadrid.activities;

import android.os.Bundle;

import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.base.BaseActivity;

/**
 * Shows the legal terms on the use of the personal info.
 */
public class LegalTermsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing but the layout is set up; the screen has no logic of its own.
		setContentView(R.layout.activity_legal_terms);
	}
}
