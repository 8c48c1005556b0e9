/*
 * Starts the app with the start dialog dismissed and the first empty scan done. It then drives the
 * main buttons by click, the scan by handing results to Device.scan, and the shake by posting
 * accelerometer events. Results are read back from the icons' background resource ids, from the
 * preferences, and from private fields of WifiProcess and the activity. Wi-Fi state changes are
 * reported to the app by hand through Device.wifiState, so each icon step is checked after its own
 * reported state.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.apstate.ApStateManager;
import com.pritario.smartwifi.menuview.FilteringItem;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.smartwifi_googleplay.SoundFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

/** The four main buttons, the scan and the radar list, and the shake. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private MainActivity mActivity;
	private WifiProcess mWifi;

	@Before
	public void setUp() throws Exception {
		mActivity = MainActivityStartTest.start().get();
		Device.dialog().dismiss();
		mWifi = Fields.get(mActivity, "mWifiProc");
		Device.scan(); // the scan that Wi-Fi on started ends empty
		Device.run(50);
	}

	/**
	 * Returns the resource id that the view's background drawable was created from, so it can be
	 * compared with R.drawable ids.
	 */
	private int icon(int id) {
		return shadowOf(((ImageView) mActivity.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void onOffButtonTogglesWifiAndTheIconFollows() {
		// The click switches Wi-Fi off at once, but the icon only follows the reported states.
		// DISABLING shows offing and disables the button, DISABLED shows off, and ENABLED shows
		// on.
		mActivity.findViewById(R.id.onoff_fake_button).performClick();
		assertFalse(Device.wifi().isWifiEnabled());
		Device.wifiState(WifiManager.WIFI_STATE_DISABLING);
		Device.run(50);
		assertEquals(R.drawable.offing, icon(R.id.onoff_icon));
		assertFalse(mActivity.findViewById(R.id.onoff_fake_button).isEnabled());
		Device.wifiState(WifiManager.WIFI_STATE_DISABLED);
		Device.run(50);
		assertEquals(R.drawable.off, icon(R.id.onoff_icon));

		mActivity.findViewById(R.id.onoff_fake_button).performClick();
		assertTrue(Device.wifi().isWifiEnabled());
		Device.wifiState(WifiManager.WIFI_STATE_ENABLED);
		Device.run(50);
		assertEquals(R.drawable.on, icon(R.id.onoff_icon));
	}

	@Test
	public void inAirplaneModeTheButtonAsksFirstAndYesTurnsWifiOn() {
		Device.wifi().setWifiEnabled(false);
		// With Wi-Fi off and airplane mode set, the click only asks. Wi-Fi stays off until Yes
		// clears the setting to 0.
		Settings.System.putInt(mActivity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		mActivity.findViewById(R.id.onoff_fake_button).performClick();
		AlertDialog dialog = (AlertDialog) Device.dialog();
		assertNotNull(dialog);
		assertFalse(Device.wifi().isWifiEnabled());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(50);
		// The default of 1 makes a missing setting read as still being in airplane mode.
		assertEquals(0, Settings.System.getInt(mActivity.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 1));
		assertTrue(Device.wifi().isWifiEnabled());
	}

	@Test
	public void scanListsTheApsStrongestFirstWithoutFilteredOnes() throws Exception {
		// Hidden is filtered before the scan, so although it is the strongest at -30, it must not
		// reach the list or the radar.
		mWifi.addFilterItem(new FilteringItem("Hidden"), true);
		mActivity.findViewById(R.id.scan_fake_button).performClick();
		Device.run(50);
		assertEquals(R.drawable.searching, icon(R.id.scan_icon));

		Device.scan(Device.ap("Weak", "00:11:22:33:44:05", "[ESS]", -85, 2412),
				Device.ap("Strong", "00:11:22:33:44:06", "[WPA2-PSK-CCMP][ESS]", -40, 2437),
				Device.ap("Hidden", "00:11:22:33:44:07", "[ESS]", -30, 2462));
		Device.run(100);
		assertEquals(R.drawable.search, icon(R.id.scan_icon));

		List<String> ssids = new ArrayList<String>();
		for (ScanResult sr : mWifi.getScanResults()) {
			ssids.add(sr.SSID);
		}
		// Sorted by signal: Strong at -40 comes before Weak at -85.
		assertEquals("[Strong, Weak]", ssids.toString());
		assertEquals("the rebuild gives back only the permit it took", 1,
				mWifi.mFilterItemSema.availablePermits());
		ApStateManager apman = Fields.get(mActivity, "mApStateMgr");
		List<String> onRadar = new ArrayList<String>();
		for (ApState ap : apman.getApStateList()) {
			onRadar.add(ap.mScan.SSID);
		}
		assertTrue(onRadar.toString(), onRadar.contains("Strong") && onRadar.contains("Weak")
				&& !onRadar.contains("Hidden"));
	}

	@Test
	public void aScanPutOffWhileScansAreBarredStartsWhenTheyAreAllowedAgain() throws Exception {
		Device.scan(Device.ap("Strong", "00:11:22:33:44:06", "[WPA2-PSK-CCMP][ESS]", -40, 2437));
		Device.run(100);
		mWifi.allowScan(false); // as a Smart Connect run does
		mWifi.attemptScan(false); // the periodic scan
		// While scans are barred, the periodic scan is put off rather than started.
		assertFalse(Fields.<Boolean>get(mWifi, "mbScanning"));
		mWifi.allowScan(true);
		assertTrue(Fields.<Boolean>get(mWifi, "mbScanning"));
	}

	@Test
	public void scanTimeoutShowsItsIconForASecond() {
		mActivity.findViewById(R.id.scan_fake_button).performClick();
		// After 10100 the timeout icon shows, and after 1000 more the idle search icon is back.
		Device.run(10100);
		assertEquals(R.drawable.searching_timeout, icon(R.id.scan_icon));
		Device.run(1000);
		assertEquals(R.drawable.search, icon(R.id.scan_icon));
	}

	@Test
	public void showApCyclesAndMuteToggles() throws Exception {
		PreferenceAgent pref = Fields.get(mActivity, "mPref");
		// One click gives mode 1 with the show-all icon. Two more clicks come back to mode 0 with
		// the saved-only icon.
		mActivity.findViewById(R.id.show_ap_fake_button).performClick();
		assertEquals(1, pref.getApShowMode());
		assertEquals(R.drawable.show_all_ap, icon(R.id.show_ap_icon));
		mActivity.findViewById(R.id.show_ap_fake_button).performClick();
		mActivity.findViewById(R.id.show_ap_fake_button).performClick();
		assertEquals(0, pref.getApShowMode());
		assertEquals(R.drawable.show_saved_ap, icon(R.id.show_ap_icon));

		SoundFactory sounds = Fields.get(mActivity, "mSounds");
		// Mute is checked both in the sound player and in the preference.
		mActivity.findViewById(R.id.mute_fake_button).performClick();
		assertTrue(sounds.isMute());
		assertTrue(pref.getMute());
		assertEquals(R.drawable.sound_off, icon(R.id.mute_icon));
	}

	@Test
	public void shakeTurnsWifiOnThenScansAtMostEvery500ms() throws Exception {
		Device.wifi().setWifiEnabled(false);
		// With Wi-Fi off, the first shake only turns it on and starts no scan. The next shake
		// scans.
		shake();
		assertTrue(Device.wifi().isWifiEnabled());
		assertFalse(mWifi.getLastScanState() == WifiProcess.SCANNING);
		// A real sleep between the two shakes. Together with the sleep inside shake(), about 260
		// ms pass between their second events.
		Thread.sleep(150);
		shake();
		Device.run(50);
		assertEquals(R.drawable.searching, icon(R.id.scan_icon));
	}

	/**
	 * Posts two accelerometer events, first at rest and then with 12 on the y axis. The real 110
	 * ms sleep between them lets time pass, while their own timestamps differ by only 1.
	 */
	private void shake() {
		SensorManager sm = (SensorManager) mActivity.getSystemService(MainActivity.SENSOR_SERVICE);
		Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
				.setTimestamp(0).setValues(new float[] { 0, 0, 0 }).build());
		try {
			Thread.sleep(110);
		} catch (InterruptedException e) {
		}
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
				.setTimestamp(1).setValues(new float[] { 0, 12, 0 }).build());
	}
}
