/*
 * Checks two rules directly: ApState matching a WifiInfo, and WifiConfigurationEx keeping a static
 * IP setup that can be read back from the system's stored network. The first needs no activity.
 * The second saves a network, starts the activity and goes through its WifiProcess.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** The rules under the Wi-Fi jobs: which AP is the connected one, and a network's static IP. */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {

	@Test
	public void connectedApIsFoundThoughTheSystemQuotesItsSsid() {
		ApState ap = new ApState();
		ap.initialize(Device.ap("HomeNet", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -45, 2412));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID("00:11:22:33:44:01");
		assertTrue(ap.isSame(info));
		// Same SSID with a different BSSID must not match, so the BSSID takes part in the
		// comparison.
		shadowOf(info).setBSSID("00:11:22:33:44:09");
		assertFalse("another AP of the same name", ap.isSame(info));
	}

	@Test
	public void staticIpIsSavedWithTheNetworkAndReadBack() throws Exception {
		// Saves an Office network before the activity starts, so that get(0) on the configured
		// networks finds it.
		Device.save("Office", false);
		MainActivity activity = MainActivityStartTest.start().get();
		WifiProcess wifi = Fields.get(activity, "mWifiProc");

		WifiConfigurationEx office = wifi.getConfiguredNetworks().get(0);
		office.setIpSetMode(WifiConfigurationEx.ID_MODE_STATICIP, wifi);
		office.setAddress("192.168.0.50", "192.168.0.1", "255.255.255.0", "8.8.8.8", "8.8.4.4", wifi);

		// Building a new WifiConfigurationEx from the WifiManager's stored configuration shows
		// that the settings reached the system and were not only kept on the office object.
		WifiConfigurationEx read = WifiProcess.createWifiConfigurationEx(activity,
				Device.wifi().getConfiguredNetworks().get(0));
		assertEquals(WifiConfigurationEx.ID_MODE_STATICIP, read.getIpSetMode());
		assertEquals("192.168.0.50", read.getIpAddress());
		assertEquals("192.168.0.1", read.getGateway());
		assertEquals("255.255.255.0", read.getNetmask());
		assertEquals("8.8.4.4", read.getDns2());
	}
}
