/*
 * Extra-options screen that shows the installed app's version name and code, read from
 * PackageManager. Its click handlers open a dialer, city web pages and the app's store page, and
 * each one catches failures and shows a toast. Back simply finishes the activity.
 */
package com.zenvemex.lineaMadrid.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.base.BaseKillActivity;

public class OptionsActivity extends BaseKillActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.color.actionbar_background_color));
		ab.setTitle(R.string.other_options_title);
		setContentView(R.layout.activity_other_options);

		PackageManager manager = this.getPackageManager();
		try {
			// Reads the installed package, not build constants. For versionName "2.0" and
			// versionCode 7, the label reads the other_options_version text followed by " 2.0
			// (7)".
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			TextView view = (TextView) findViewById(R.id.text_version);
			StringBuffer bf = new StringBuffer();
			bf.append(getString(R.string.other_options_version));
			bf.append(" ");
			bf.append(info.versionName);
			bf.append(" (");
			bf.append(info.versionCode);
			bf.append(")");
            view.setText(bf);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * Just call 010
	 */
	public void call(View v) {
		try {
			// ACTION_VIEW with a tel: URI only opens a dialer with the number filled in, so unlike
			// ACTION_CALL it needs no call permission and the user still confirms.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + "010"));
			startActivity(Intent.createChooser(intent, getString(R.string.other_options_nav_dialog)));
			
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_601, Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * Open the city web site
	 */
	public void showMadrid(View v) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.madrid.es/"));
			startActivity(Intent.createChooser(intent, getString(R.string.other_options_nav_dialog)));

		} catch (Exception e) {
			Toast.makeText(this, R.string.error_602, Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * Open the electronic office web site
	 */
	public void showSede(View v) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sede.madrid.es/"));
			startActivity(Intent.createChooser(intent, getString(R.string.other_options_nav_dialog)));
			
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_602, Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * Open the app's store page
	 */
	public void rate(View v) {
		try {
			// The market: scheme is handled by an installed store app; if none can handle it,
			// startActivity throws and the error_602 toast appears.
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
			startActivity(goToMarket);
			
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_602, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
