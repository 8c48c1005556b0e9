/*
 * Checks the Smart Connect button in the radar's centre and which AP it picks from a scan.
 * Networks are saved with Device.save before start() launches the activity. connectedBy presses
 * the button first and only then delivers scan results, and returns the SSID of the last network
 * enabled. The connector's state is read from the activity's "mSmartConnect" field.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.graphics.PointF;

import com.pritario.common.wifi.SmartConnector;
import com.pritario.smartwifi.radarview.RadarSurfaceView;
import com.pritario.smartwifi.radarview.SmartConnectButton;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Smart Connect button in the radar centre and the ranking it connects by. */
@RunWith(RobolectricTestRunner.class)
public class SmartConnectTest {

	private MainActivity mActivity;
	private RadarSurfaceView mRadar;

	private void start() {
		mActivity = MainActivityStartTest.start().get();
		// The launch dialog is dismissed so the radar receives the taps.
		Device.dialog().dismiss();
		mRadar = (RadarSurfaceView) mActivity.findViewById(R.id.RadarView);
	}

	@After
	public void tearDown() {
		Device.closeDialogs();
	}

	private void pressSmartConnect() {
		// Scales 240 from a 480 px wide layout to the real width, so a 720 px radar gives 360; the
		// same value is used for y.
		float c = 240 * mRadar.getWidth() / 480f;
		Device.tap(mRadar, new PointF(c, c));
	}

	private String connectedBy(ScanResult... aps) throws Exception {
		pressSmartConnect();
		Device.scan(aps);
		Device.run(300);
		// The pair's first item is the enabled network id, resolved back to its saved
		// configuration.
		int id = shadowOf(Device.wifi()).getLastEnabledNetwork().first;
		return shadowOf(Device.wifi()).getWifiConfiguration(id).SSID;
	}

	@Test
	public void savedApComesBeforeAStrongerOpenOne() throws Exception {
		Device.save("Office", true);
		start();
		// Saved Office at -75 dBm wins over open Busy at -50 dBm, and the connector stays running
		// while it connects.
		assertEquals("\"Office\"", connectedBy(
				Device.ap("Busy", "00:11:22:33:44:21", "[ESS]", -50, 2412),
				Device.ap("Office", "00:11:22:33:44:22", "[WPA2-PSK-CCMP][ESS]", -75, 2437)));
		SmartConnector smart = Fields.get(mActivity, "mSmartConnect");
		assertEquals(SmartConnector.STATE_RUNNUNG, smart.getState());
	}

	@Test
	public void channelInterferenceRanksAQuietChannelAboveACrowdedOne() throws Exception {
		start();
		// Busy, N1 and N2 all use 2412 MHz while Quiet is alone on 2462 MHz, so Quiet at -56 is
		// picked over Busy at -50.
		assertEquals("\"Quiet\"", connectedBy(
				Device.ap("Busy", "00:11:22:33:44:21", "[ESS]", -50, 2412),
				Device.ap("N1", "00:11:22:33:44:23", "[WPA2-PSK-CCMP][ESS]", -55, 2412),
				Device.ap("N2", "00:11:22:33:44:24", "[WPA2-PSK-CCMP][ESS]", -58, 2412),
				Device.ap("Quiet", "00:11:22:33:44:25", "[ESS]", -56, 2462)));
	}

	@Test
	public void apsUnder85dBmAreNotConnected() throws Exception {
		Device.save("Office", true);
		start();
		pressSmartConnect();
		Device.scan(Device.ap("Office", "00:11:22:33:44:22", "[WPA2-PSK-CCMP][ESS]", -90, 2437));
		Device.run(300);
		// The pair's second item holds the disable-others flag, false because the connector
		// enabled nothing alone.
		assertFalse("no network was enabled alone", shadowOf(Device.wifi()).getLastEnabledNetwork().second);
		assertEquals(mActivity.getString(R.string.no_available_connect_ap),
				ShadowToast.getTextOfLatestToast());
		SmartConnector smart = Fields.get(mActivity, "mSmartConnect");
		// Office at -90 dBm is below -85, so nothing is connected, the no-AP toast shows and the
		// state ends FAILED.
		assertEquals(SmartConnector.STATE_FAILED, smart.getState());
	}

	@Test
	public void aTapWhileRunningCancelsAndATapWhenConnectedDisconnects() throws Exception {
		int id = Device.save("Office", true);
		start();
		SmartConnector smart = Fields.get(mActivity, "mSmartConnect");
		pressSmartConnect();
		assertEquals(SmartConnector.STATE_RUNNUNG, smart.getState());
		// A second press while running stops the connector.
		pressSmartConnect();
		assertEquals(SmartConnector.STATE_STOPPED, smart.getState());

		Device.connect("Office", "00:11:22:33:44:22", id, -60, 0xc0a80109);
		Device.run(200);
		// Pressing when connected disconnects: the button is disabled and Office is left not
		// enabled.
		pressSmartConnect();
		SmartConnectButton button = Fields.get(mRadar, "mSmartConnectBtn");
		assertFalse(button.getEnabled());
		assertFalse(Device.wifi().getConfiguredNetworks().get(0).status
				== WifiConfiguration.Status.ENABLED);
		assertTrue(shadowOf(Device.wifi()).getLastEnabledNetwork() == null
				|| !shadowOf(Device.wifi()).isNetworkEnabled(id));
	}
}
