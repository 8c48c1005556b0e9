/*
 * Drives the first start of MainActivity on a freshly prepared device and checks what a new
 * install shows. That covers the location consent dialog, the options menu that opens by itself,
 * the rating prompt on the tenth start, Wi-Fi being switched on at start, and the screen-off wake
 * lock. start() and launch() are shared with the other test classes, which build on the activity
 * they return.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.net.wifi.WifiManager;
import android.widget.Button;

import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start of the app on a new install: the main screen and the location consent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	/**
	 * Prepares the device and then launches. A test that must change the device between the two
	 * steps calls them separately.
	 */
	static ActivityController<MainActivity> start() {
		Device.prepare();
		return launch();
	}

	static ActivityController<MainActivity> launch() {
		// Brought up to visible so the views exist. The radar view is then handed to
		// Device.createSurfaces, and the app gets 300 of Device.run before use.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.create().start().resume().visible();
		Device.createSurfaces(controller.get(),
				Collections.singletonList(controller.get().findViewById(R.id.RadarView)));
		Device.run(300);
		return controller;
	}

	/**
	 * Answers the consent dialog with the given button and returns the saved UseWifiDonkey
	 * preference. A missing key reads as true.
	 */
	private boolean consent(int button) {
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		assertTrue(Device.texts(activity.findViewById(R.id.StateView)).contains("Internet"));
		assertEquals("Help", ((Button) activity.findViewById(R.id.menutitle)).getText().toString());

		AlertDialog dialog = (AlertDialog) Device.dialog();
		assertTrue(Device.texts(dialog.getWindow().getDecorView()).contains(
				activity.getString(R.string.notification_collecting_location_title)));
		dialog.getButton(button).performClick();
		Device.run(100);
		assertFalse(dialog.isShowing());
		// There is no options menu right after the answer; it appears only after the wait below.
		assertNull(shadowOf(activity).getOptionsMenu());
		Device.run(2500); // a new install opens the options menu by itself
		assertEquals("About", shadowOf(activity).getOptionsMenu().getItem(0).getTitle().toString());

		// Pausing before the read lets anything the app stores on pause reach the preferences.
		controller.pause();
		return activity.getSharedPreferences(PreferenceAgent.PREF_NAME, Context.MODE_PRIVATE)
				.getBoolean("UseWifiDonkey", true);
	}

	@Test
	public void wifiOffAtStartIsTurnedOnWhenTheRadarAppears() {
		Device.prepare();
		// Wi-Fi is turned off and reported as disabled after prepare but before launch, so the app
		// sees it off at start.
		Device.wifi().setWifiEnabled(false);
		Device.wifiState(WifiManager.WIFI_STATE_DISABLED);
		MainActivity activity = launch().get();
		assertTrue(Device.wifi().isWifiEnabled());
		assertEquals(activity.getString(R.string.auto_wifi_on_message),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTenthStartAsksForARatingAndRatingOpensTheStore() throws Exception {
		// A stored count of 9 makes the coming start the tenth. After the store opens, the count
		// is -1.
		Device.app().getSharedPreferences(PreferenceAgent.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putInt("EstimateRunCount_2", 9).commit();
		MainActivity activity = start().get();
		AlertDialog rating = (AlertDialog) Device.dialog();
		assertEquals(activity.getString(R.string.estimate_app),
				shadowOf(rating).getTitle().toString());
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
		assertEquals("market://details?id=" + activity.getPackageName(),
				shadowOf(activity).getNextStartedActivity().getDataString());
		PreferenceAgent pref = Fields.get(activity, "mPref");
		assertEquals("no more asking", -1, pref.getEstimateRunCount());
	}

	@Test
	public void theScreenOffWakeLockIsLetGoWhenTheAppComesBack() throws Exception {
		ActivityController<MainActivity> controller = start();
		Device.dialog().dismiss();
		// The first screen-off takes the lock, and a second one releases that first lock. After
		// pause and resume, the field is read again in case it was replaced, and it holds no lock.
		Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Device.run(100);
		PowerManager.WakeLock first = Fields.get(controller.get(), "mWakeLock");
		assertTrue(first.isHeld());
		Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Device.run(100);
		assertFalse("a second screen-off keeps one lock", first.isHeld());
		controller.pause().resume();
		assertFalse(Fields.<PowerManager.WakeLock>get(controller.get(), "mWakeLock").isHeld());
	}

	@Test
	public void agreeTurnsWifiDonkeyOn() {
		assertTrue(consent(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void notAgreeTurnsWifiDonkeyOff() {
		assertFalse(consent(DialogInterface.BUTTON_NEUTRAL));
	}
}
