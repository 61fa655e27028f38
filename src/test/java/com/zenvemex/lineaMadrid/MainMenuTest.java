/*
 * Robolectric tests that press main menu, profile and options buttons by their shown text and
 * check which intent each press starts. Started activities are only recorded, never run, so a
 * check reads the recorded intent and, where the next screen matters, builds that activity from it
 * by hand. getNextStartedActivity removes the intent it returns, so each call sees the start after
 * the one before; peekNextStartedActivity leaves it queued. Dialog answers go through
 * clickInDialog, which acts on the newest dialog, so clicks must follow the order in which the app
 * opens its dialogs.
 */
package com.zenvemex.lineaMadrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvemex.lineaMadrid.activities.LegalTermsActivity;
import com.zenvemex.lineaMadrid.activities.MainActivity;
import com.zenvemex.lineaMadrid.activities.OptionsActivity;
import com.zenvemex.lineaMadrid.activities.ProfileActivity;
import com.zenvemex.lineaMadrid.activities.RequestListActivity;
import com.zenvemex.lineaMadrid.activities.RequestPhotoActivity;
import com.zenvemex.lineaMadrid.models.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** Jobs 2, 3 and 8: the main menu, the profile with its checks, and the options screen. */
public class MainMenuTest extends AppTestSupport {

	/**
	 * Presses one button of the most recently shown dialog, then drains the main looper so that
	 * whatever the click posts, such as the next dialog or a started activity, exists before the
	 * caller looks for it.
	 */
	private static AlertDialog clickInDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Returns the intent carried under EXTRA_INTENT, the shape Intent.createChooser gives; if
	 * nothing was started, getNextStartedActivity returns null and this throws
	 * NullPointerException.
	 */
	private static Intent chosen(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void newReportAsksForEmergencyThenForTheProfile() throws Exception {
		MainActivity main = startApp();

		click(main, R.string.main_new_issue);
		// The first dialog asks about an emergency; its yes opens a second dialog whose two
		// buttons each place a call.
		clickInDialog(DialogInterface.BUTTON_POSITIVE);
		clickInDialog(DialogInterface.BUTTON_POSITIVE);
		// Peeking leaves the intent queued, so the next line reads this same call intent to check
		// its number.
		assertEquals(Intent.ACTION_CALL, shadowOf(main).peekNextStartedActivity().getAction());
		assertEquals("tel:112", shadowOf(main).getNextStartedActivity().getDataString());
		click(main, R.string.main_new_issue);
		clickInDialog(DialogInterface.BUTTON_POSITIVE);
		clickInDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("tel:092", shadowOf(main).getNextStartedActivity().getDataString());

		// No emergency and no email or phone yet: the profile dialog, whose yes opens the profile
		click(main, R.string.main_new_issue);
		// With no email or phone saved yet, answering no opens the profile dialog instead of the
		// photo step.
		clickInDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(main.getString(R.string.new_issue_photo_dialog_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickInDialog(DialogInterface.BUTTON_POSITIVE);
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile screen is told under INTENT_EXTRA which screen to start once the profile is
		// saved.
		Intent success = profile.getParcelableExtra(ProfileActivity.INTENT_EXTRA);
		assertEquals(RequestPhotoActivity.class.getName(), success.getComponent().getClassName());

		// With email and phone saved, no emergency goes straight to the photo step
		Preferences.setPersonalInfo(Preferences.getPersonalInfo(main).put("email", "vecina@example.es")
				.put("phone", "612 34 56 78"), main);
		click(main, R.string.main_new_issue);
		clickInDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(RequestPhotoActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuOpensScreensCallsAndLinks() throws Exception {
		MainActivity main = startApp();

		click(main, R.string.main_saved_reports);
		// Saved reports and the profile start directly, while the web links below arrive wrapped
		// in a chooser.
		assertEquals(RequestListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(main, R.string.main_profile);
		assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(main, R.string.main_madrid);
		assertEquals("http://www.madrid.es/", chosen(main).getDataString());
		click(main, R.string.main_twitter);
		assertEquals("http://twitter.com/Lineamadrid", chosen(main).getDataString());
		click(main, R.string.main_call_010);
		// The menu's call asks for confirmation first; its yes places the call with ACTION_CALL.
		clickInDialog(DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:915298210", call.getDataString());
	}

	@Test
	public void optionsShowVersionAndOpenDialerAndLinks() throws Exception {
		MainActivity main = startApp();
		click(main, R.string.other_options_title);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(OptionsActivity.class.getName(), intent.getComponent().getClassName());
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();

		assertEquals("Versión 2.0 (7)", ((TextView) options.findViewById(R.id.text_version)).getText().toString());
		click(options, R.string.other_options_call);
		// Unlike the menu, the options screen only opens the dialer, using ACTION_VIEW on a tel:
		// URI inside a chooser.
		Intent dial = chosen(options);
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:010", dial.getDataString());
		click(options, R.string.other_options_madrid);
		assertEquals("http://www.madrid.es/", chosen(options).getDataString());
		click(options, R.string.other_options_sede);
		assertEquals("https://sede.madrid.es/", chosen(options).getDataString());
		click(options, R.string.other_options_rate);
		// The rating link starts without a chooser, so its URI is read from the started intent
		// itself.
		assertEquals("market://details?id=com.iam.lineaMadrid", shadowOf(options).getNextStartedActivity().getDataString());
	}

	/**
	 * Sets the text directly, without key events; text watchers on the field still run on setText,
	 * which the last test counts on.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void profileRefusesBadInputInOneDialog() {
		Intent intent = new Intent(context(), ProfileActivity.class).putExtra(ProfileActivity.MORE_EXTRA, true);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		type(profile, R.id.editTextEmail, "vecina@example");
		type(profile, R.id.editTextPhone, "512345678");

		click(profile, R.string.save);

		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// All four error strings must be in the one dialog's message, so the save has to report
		// every failed check together rather than only the first.
		for (int error : new int[] { R.string.error_003, R.string.error_004, R.string.error_005, R.string.error_006 }) {
			assertTrue(message, message.contains(profile.getString(error)));
		}
		// A refused save keeps the screen open and stores no email.
		assertFalse(profile.isFinishing());
		assertEquals("", Preferences.getPersonalInfo(profile).optString("email"));
	}

	@Test
	public void profileSavesGoodInputGoesOnAndShowsItAgain() {
		Intent success = new Intent(context(), RequestPhotoActivity.class);
		Intent intent = new Intent(context(), ProfileActivity.class).putExtra(ProfileActivity.INTENT_EXTRA, success)
				.putExtra(ProfileActivity.MORE_EXTRA, true);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		profile.findViewById(R.id.textView_info).performClick();
		assertEquals(LegalTermsActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		type(profile, R.id.editTextName, "Ana");
		type(profile, R.id.editTextLastname, "García");
		type(profile, R.id.editTextEmail, "vecina@example.es");
		type(profile, R.id.editTextPhone, "+34612345678");

		click(profile, R.string.save);

		assertEquals(RequestPhotoActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertTrue(profile.isFinishing());
		// Built with no extras, a new profile screen fills its fields from what the save stored.
		ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertEquals("García", ((EditText) again.findViewById(R.id.editTextLastname)).getText().toString());
		assertEquals("vecina@example.es", ((EditText) again.findViewById(R.id.editTextEmail)).getText().toString());
	}

	@Test
	public void profileAcceptsAPhoneTheFormatterWroteWithDashesAndBrackets() {
		// Keeps the locale the test config set and restores it in finally, so no later test runs
		// under the US locale.
		Locale spain = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
			type(profile, R.id.editTextEmail, "vecina@example.es");
			type(profile, R.id.editTextPhone, "612345678");
			String phone = ((EditText) profile.findViewById(R.id.editTextPhone)).getText().toString();
			// Under the US locale the field's formatter rewrites the typed digits with dashes, so
			// the save below must accept formatted text and store it unchanged.
			assertTrue(phone, phone.contains("-"));

			click(profile, R.string.save);

			assertTrue(profile.isFinishing());
			assertEquals(phone, Preferences.getPersonalInfo(profile).optString("phone"));
		} finally {
			Locale.setDefault(spain);
		}
	}
}
