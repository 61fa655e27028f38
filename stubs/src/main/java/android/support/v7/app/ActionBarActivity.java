// Stand-in for appcompat-v7's ActionBarActivity: a FragmentActivity whose support action bar wraps the platform one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    /** Null when the theme gives no action bar (the app's Theme.Holo.Light does). */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
