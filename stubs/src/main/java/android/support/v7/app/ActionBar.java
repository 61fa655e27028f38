// Stand-in for appcompat-v7's ActionBar: forwards the calls the app makes to the platform android.app.ActionBar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {

    public static final int DISPLAY_SHOW_TITLE = android.app.ActionBar.DISPLAY_SHOW_TITLE;

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setBackgroundDrawable(Drawable d) {
        bar.setBackgroundDrawable(d);
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    public void setDisplayOptions(int options) {
        bar.setDisplayOptions(options);
    }
}
