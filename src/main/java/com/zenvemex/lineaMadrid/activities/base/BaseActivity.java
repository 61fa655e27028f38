package com.zenvemex.lineaMadrid.activities.base;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the screens outside the new-report wizard.
 */
public class BaseActivity extends ActionBarActivity {
}
