/*
 * Checks the list of APs this device has shared on the share server, its delete dialogs, and the
 * inform sent when an open AP is connected. setUp starts the share server and an internet-check
 * server, launches the activity, accepts its first dialog and reports a Wi-Fi connection.
 * sharedApScreen walks menu item 5, then the shared-AP entry of the settings screen, and builds
 * the resulting screen once the server's list has arrived. Tests seed shares with mAwd.provide and
 * check mAwd.shares and mAwd.reports afterwards.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.EditText;

import com.pritario.smartwifi.radarview.RadarSurfaceView;
import com.pritario.smartwifi.settings.SharedApSettings;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import servers.AwdServer;
import servers.InternetCheckServer;

/** This device's shared APs and the open-AP inform. */
@RunWith(RobolectricTestRunner.class)
public class SharedApsTest {

	private AwdServer mAwd;
	private InternetCheckServer mProbe;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mAwd = (AwdServer) new AwdServer().start();
		mProbe = (InternetCheckServer) new InternetCheckServer().start();
		mController = MainActivityStartTest.start();
		mActivity = mController.get();
		((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.connect("HomeNet", "00:11:22:33:44:01", 0, -45, 0xc0a80105); // the agent reports on Wi-Fi
	}

	@After
	public void tearDown() throws Exception {
		Device.closeDialogs();
		mAwd.stop();
		mProbe.stop();
	}

	private SharedApSettings sharedApScreen() {
		shadowOf(mActivity).clickMenuItem(5);
		Intent settings = shadowOf(mActivity).getNextStartedActivity();
		com.pritario.smartwifi.settings.AdvancedSettings s = Robolectric
				.buildActivity(com.pritario.smartwifi.settings.AdvancedSettings.class, settings)
				.create().start().resume().get();
		// The settings screen only records the intent, which is then built into the shared-AP
		// screen by hand.
		s.onPreferenceTreeClick(s.getPreferenceScreen(), s.findPreference("shared_ap_settings"));
		SharedApSettings screen = Robolectric.buildActivity(SharedApSettings.class,
				shadowOf(s).getNextStartedActivity()).create().start().resume().get();
		// Polls up to 30 times 100 ms until any text appears, then waits 500 ms more so the whole
		// list is in place.
		for (int i = 0; i < 30 && Device.texts(screen.getWindow().getDecorView()).isEmpty(); i++) {
			Device.run(100);
		}
		Device.run(500);
		return screen;
	}

	@Test
	public void sharedListComesFromTheServerAndADeleteNeedsThePassword() throws Exception {
		// Two shares carry this device's id and one another device's, so only two entries are
		// expected in the list.
		mAwd.provide("00:11:22:33:44:41", "Attic", "WPA2", "atticpass", null, Device.DEVICE_ID);
		mAwd.provide("00:11:22:33:44:42", "Garden", "WEP", "gardenkey", "1", Device.DEVICE_ID);
		mAwd.provide("00:11:22:33:44:43", "Street", "WPA2", "x", null, "another-device");
		SharedApSettings screen = sharedApScreen();
		PreferenceCategory list = (PreferenceCategory) screen.findPreference("shared_ap_list_category");
		assertEquals(2, list.getPreferenceCount());

		// List entries are keyed by BSSID.
		Preference attic = screen.findPreference("00:11:22:33:44:41");
		attic.getOnPreferenceClickListener().onPreferenceClick(attic);
		Dialog ask = Device.dialog();
		((EditText) ask.findViewById(R.id.edit_password)).setText("wrong");
		ask.findViewById(R.id.button_ok).performClick();
		Device.run(200);
		assertEquals(screen.getString(R.string.shared_ap_password_is_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(mAwd.shares.containsKey("00:11:22:33:44:41"));

		attic.getOnPreferenceClickListener().onPreferenceClick(attic);
		ask = Device.dialog();
		((EditText) ask.findViewById(R.id.edit_password)).setText("atticpass");
		ask.findViewById(R.id.button_ok).performClick();
		Device.run(200);
		// The right password removes the share from the server and from the list, 2 entries
		// becoming 1.
		assertFalse(mAwd.shares.containsKey("00:11:22:33:44:41"));
		assertEquals(1, list.getPreferenceCount());
	}

	@Test
	public void manualDeleteChecksTheBssidLength() throws Exception {
		// The share belongs to another device, yet manual delete by BSSID and password may still
		// remove it.
		mAwd.provide("00:11:22:33:44:43", "Street", "WPA2", "streetpass", null, "old-phone");
		SharedApSettings screen = sharedApScreen();
		Preference manual = screen.findPreference("shared_ap_manual_delete");
		manual.getOnPreferenceClickListener().onPreferenceClick(manual);
		Dialog ask = Device.dialog();
		EditText bssid = (EditText) ask.findViewById(R.id.edit_bssid);
		((EditText) ask.findViewById(R.id.edit_password)).setText("streetpass");
		// "00:11:22:33:44" has 14 characters, short of the 17 of a full BSSID, so OK stays
		// disabled.
		bssid.setText("00:11:22:33:44");
		assertFalse(ask.findViewById(R.id.button_ok).isEnabled());
		bssid.setText("00:11:22:33:44:43");
		assertTrue(ask.findViewById(R.id.button_ok).isEnabled());
		ask.findViewById(R.id.button_ok).performClick();
		Device.run(200);
		assertEquals(screen.getString(R.string.shared_ap_is_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(mAwd.shares.containsKey("00:11:22:33:44:43"));
	}

	@Test
	public void connectingAnOpenApInformsTheServer() throws Exception {
		RadarSurfaceView radar = (RadarSurfaceView) mActivity.findViewById(R.id.RadarView);
		com.pritario.common.wifi.WifiProcess wifi = Fields.get(mActivity, "mWifiProc");
		wifi.attemptScan(true);
		Device.scan(Device.ap("CafeFree", "00:11:22:33:44:02", "[ESS]", -60, 2437));
		Device.run(200);
		Device.tap(radar, Device.apOnRadar(radar, "CafeFree"));
		// The id is the one the tap just enabled, so the reported connection matches the added
		// profile.
		Device.connect("CafeFree", "00:11:22:33:44:02",
				shadowOf(Device.wifi()).getLastEnabledNetwork().first, -60, 0xc0a80206);
		// Polls up to 60 times 100 ms until the server has received a report.
		for (int i = 0; i < 60 && mAwd.reports.isEmpty(); i++) {
			Device.run(100);
		}
		assertEquals("INFORM", mAwd.reports.get(0)[0]);
		assertTrue(mAwd.reports.get(0)[2].contains("ssid: CafeFree"));
	}
}
