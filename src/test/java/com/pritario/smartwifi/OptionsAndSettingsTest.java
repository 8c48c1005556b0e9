/*
 * Checks the options menu items and the settings screen that item 5 opens, each test starting from
 * a freshly launched MainActivity with its first dialog dismissed. menu() clicks an item by id and
 * returns whatever activity intent it started, so the dialog items and the intent items share one
 * entry point. Settings tests build AdvancedSettings from that intent. change() pushes a value
 * through each preference's change listener, and the test then reads the result back from the
 * activity's own PreferenceAgent. tearDown closes any dialog left open so the next test starts
 * clean.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.pritario.smartwifi.settings.AdvancedSettings;
import com.pritario.smartwifi.settings.SharedApSettings;
import com.pritario.smartwifi.smartwifi_googleplay.AboutDialog;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.smartwifi_googleplay.WrongWordReportDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The options menu and the settings screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class OptionsAndSettingsTest {

	/**
	 * Activity under test, launched anew for each test in setUp.
	 */
	private MainActivity mActivity;
	/**
	 * The activity's own preference agent, so stored values are read exactly as the app sees them.
	 */
	private PreferenceAgent mPref;

	@Before
	public void setUp() throws Exception {
		// The launch shows a dialog first; Device.dialog() must return it here, or the dismiss
		// call throws.
		mActivity = MainActivityStartTest.start().get();
		Device.dialog().dismiss();
		// Read from the activity's private field "mPref" rather than built anew, so assertions see
		// the same instance the settings screen writes through.
		mPref = Fields.get(mActivity, "mPref");
	}

	@After
	public void tearDown() {
		Device.closeDialogs();
	}

	/**
	 * Clicks menu item id and returns the next started activity intent, or null when the item only
	 * opens a dialog (items 1 and 3 here).
	 */
	private Intent menu(int id) {
		shadowOf(mActivity).clickMenuItem(id);
		Device.run(100);
		// Read only after Device.run, so anything the click queues has already had its turn.
		return shadowOf(mActivity).getNextStartedActivity();
	}

	@Test
	public void aboutLikeAndShare() {
		menu(1);
		AboutDialog about = (AboutDialog) Device.dialog();
		// The first text in the dialog's view tree is expected to start with the app name.
		assertTrue(Device.texts(about.getWindow().getDecorView()).get(0).startsWith("Smart WiFi"));
		about.findViewById(R.id.web).performClick();
		assertEquals(mActivity.getString(R.string.develper_site_url),
				shadowOf(mActivity).getNextStartedActivity().getDataString());
		about.dismiss();

		// Item 2 starts a VIEW intent; item 4 starts a SEND intent carrying the share message as
		// EXTRA_TEXT.
		assertEquals(Intent.ACTION_VIEW, menu(2).getAction());
		Intent share = menu(4);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(mActivity.getString(R.string.app_share_message),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void translationSupportMailAndWrongWordReport() {
		// Item 3 opens an AlertDialog; its positive button leads to a mail chooser.
		menu(3);
		((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
		Intent mail = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());

		// Item 3 is opened again so the neutral button, which opens the wrong-word report, can be
		// tried.
		menu(3);
		((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Device.run(100);
		WrongWordReportDialog report = (WrongWordReportDialog) Device.dialog();
		((EditText) report.findViewById(R.id.wrong_word_edit)).setText("Certify");
		((EditText) report.findViewById(R.id.correct_word_edit)).setText("Authenticate");
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
		// The started intent is a chooser, so the actual mail intent and its text are read from
		// its EXTRA_INTENT extra.
		Intent sent = shadowOf(mActivity).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The text is passed as the failure message, so a mismatch prints the mail body.
		assertTrue(text, text.contains("Certify") && text.contains("Authenticate"));
	}

	/**
	 * Robolectric only records started intents, so the screen is built by hand from the recorded
	 * intent after checking it targets AdvancedSettings.
	 */
	private AdvancedSettings settings() {
		Intent intent = menu(5);
		assertEquals(AdvancedSettings.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AdvancedSettings.class, intent).create().start().resume()
				.get();
	}

	/**
	 * Calls the preference's change listener directly, as the framework would before storing a
	 * value, and returns its verdict. The key must have a listener, and value must be a Boolean
	 * for a checkbox or a String for a list entry such as "3". A refused change leaves the
	 * checkbox untouched.
	 */
	private boolean change(AdvancedSettings s, String key, Object value) {
		Preference p = s.findPreference(key);
		boolean accepted = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
		// The listener does not flip the box itself, so an accepted checkbox value is applied
		// here; non-checkbox preferences get no update.
		if (accepted && p instanceof CheckBoxPreference) {
			((CheckBoxPreference) p).setChecked((Boolean) value);
		}
		Device.run(100);
		return accepted;
	}

	@Test
	public void plainSettingsAreSavedAndProOnesRefused() {
		AdvancedSettings s = settings();
		assertTrue(change(s, "network_alarm", false));
		assertFalse(mPref.getNetworkAlarm());
		// The list value arrives as the string "3" and is read back from the agent as the int 3.
		assertTrue(change(s, "app_notification_mode", "3"));
		assertEquals(3, mPref.getAppNotificationMode());
		// After accepted changes the screen has set RESULT_OK for its caller.
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());

		// keep_alive is refused: the listener returns false, a dialog titled with the full-version
		// string opens, and the stored value stays true.
		assertFalse(change(s, "keep_alive", false));
		assertEquals(mActivity.getString(R.string.fullversion),
				shadowOf((AlertDialog) Device.dialog()).getTitle().toString());
		assertTrue(mPref.getKeepAlive());
	}

	@Test
	public void wifiDonkeySwitchShowsItsInfoAndRestoreBringsDefaults() {
		AdvancedSettings s = settings();
		change(s, "use_wifi_donkey", false);
		assertFalse(mPref.getUseWifiDonkey());
		change(s, "use_wifi_donkey", true);
		// Clicking the switch in the tree opens the switch's info popup rather than toggling
		// anything.
		s.onPreferenceTreeClick(s.getPreferenceScreen(), s.findPreference("use_wifi_donkey"));
		assertEquals(mActivity.getString(R.string.wifi_donkey_popup_title),
				shadowOf((AlertDialog) Device.dialog()).getTitle().toString());
		Device.dialog().dismiss();

		// network_alarm is turned off first so the restore has a non-default value to bring back.
		change(s, "network_alarm", false);
		s.onPreferenceTreeClick(s.getPreferenceScreen(), s.findPreference("restore_setting"));
		((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
		assertTrue(mPref.getNetworkAlarm());
		// Restore must update the screen's checkbox as well as the stored value.
		assertTrue(((CheckBoxPreference) s.findPreference("network_alarm")).isChecked());
	}

	@Test
	public void complaintMailAndSharedApScreen() {
		AdvancedSettings s = settings();
		s.onPreferenceTreeClick(s.getPreferenceScreen(), s.findPreference("send_complaint"));
		((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
		// The complaint mail is also wrapped in a chooser; its body must name the app id.
		Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("app id: smartwifi_googleplay"));

		s.onPreferenceTreeClick(s.getPreferenceScreen(), s.findPreference("shared_ap_settings"));
		Intent shared = shadowOf(s).getNextStartedActivity();
		assertEquals(SharedApSettings.class.getName(), shared.getComponent().getClassName());
		// create() alone is enough for the shared-AP screen's preferences to be found.
		SharedApSettings screen = Robolectric.buildActivity(SharedApSettings.class, shared)
				.create().get();
		assertNotNull(screen.findPreference("shared_ap_manual_delete"));
	}
}
