/*
 * Walks a language change from the main screen's menu through AdvancedSettings to a restart of
 * MainActivity. The settings screen finishes with RESULT_RESTART, the main screen finishes on that
 * result, and a new MainActivity start is then found on the application.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.pritario.smartwifi.settings.AdvancedSettings;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A language change restarts the app. A class of its own: the background receiver that restarts
 * it keeps the context of the first start of its process.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageRestartTest {

	@Test
	public void languageChangeAsksToRestartAndTheAppRestarts() {
		MainActivity activity = MainActivityStartTest.start().get();
		Device.dialog().dismiss();
		shadowOf(activity).clickMenuItem(5);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		// Built from the very intent the menu started, so the result handed back at the end
		// matches that request.
		AdvancedSettings s = Robolectric.buildActivity(AdvancedSettings.class, settings).create()
				.start().resume().get();
		ListPreference language = (ListPreference) s.findPreference("change_language");
		assertEquals("English", language.getEntries()[0].toString());
		Preference p = s.findPreference("change_language");
		// Calls the listener directly. True means the change to de is accepted, and a confirm
		// dialog follows.
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, "de"));
		Device.run(100);
		((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
		assertEquals(AdvancedSettings.RESULT_RESTART, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());

		shadowOf(activity).receiveResult(settings, AdvancedSettings.RESULT_RESTART, null);
		assertTrue(activity.isFinishing());
		Device.run(1000);
		// The restart is looked for among the application's started activities, because the old
		// MainActivity is already finishing.
		Intent restart = shadowOf(Device.app()).getNextStartedActivity();
		assertNotNull(restart);
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
	}
}
