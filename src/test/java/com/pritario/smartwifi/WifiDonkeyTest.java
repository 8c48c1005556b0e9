/*
 * Drives the radar screen of the main activity against two local servers on loopback: AwdServer
 * for shared AP passwords and InternetCheckServer for the internet probe. setUp accepts the
 * opening dialog, starts a scan and feeds two WPA2 APs, HomeNet and Neighbor, so tests can tap
 * them on the radar. shareHome types a password and confirms the connection, after which a toast
 * tells whether the server took the share. The borrow helpers pre-load a share from another device
 * and check the RESULT reports the server records. Dialogs are closed and both servers stopped
 * after each test.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;

import com.pritario.common.wifi.SmartConnector;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.radarview.RadarSurfaceView;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.wifidonkeyclient.WifiDonkeyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servers.AwdServer;
import servers.InternetCheckServer;

/** Sharing AP passwords through the WifiDonkey server, and borrowing them. */
@RunWith(RobolectricTestRunner.class)
public class WifiDonkeyTest {

	/**
	 * BSSIDs of the two scanned APs; AwdServer keys its shares and reports by BSSID, so tests look
	 * them up with these.
	 */
	static final String HOME = "00:11:22:33:44:01";
	static final String NEIGHBOR = "00:11:22:33:44:31";

	private AwdServer mServer;
	private InternetCheckServer mProbe;
	private MainActivity mActivity;
	private RadarSurfaceView mRadar;

	@Before
	public void setUp() throws Exception {
		mServer = (AwdServer) new AwdServer().start();
		mProbe = (InternetCheckServer) new InternetCheckServer().start();
		mActivity = MainActivityStartTest.start().get();
		((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mRadar = (RadarSurfaceView) mActivity.findViewById(R.id.RadarView);
		WifiProcess wifi = Fields.get(mActivity, "mWifiProc");
		// The scan is started on the app's WifiProcess, read from the activity by reflection,
		// before the two APs are delivered as results.
		wifi.attemptScan(true);
		Device.scan(Device.ap("HomeNet", HOME, "[WPA2-PSK-CCMP][ESS]", -45, 2412),
				Device.ap("Neighbor", NEIGHBOR, "[WPA2-PSK-CCMP][ESS]", -60, 2462));
		Device.run(300);
	}

	@After
	public void tearDown() throws Exception {
		Device.closeDialogs();
		mServer.stop();
		mProbe.stop();
	}

	private void tap(String ssid) throws Exception {
		Device.tap(mRadar, Device.apOnRadar(mRadar, ssid));
	}

	private int lastEnabledId() {
		// first of the pair is the network id the app last enabled on the shadow WifiManager,
		// which is the configuration it has just added.
		return shadowOf(Device.wifi()).getLastEnabledNetwork().first;
	}

	/** Connects HomeNet with its password; the confirmed connection shares it. */
	private void shareHome() throws Exception {
		// Clears earlier toasts so the wait below ends on the toast from this share.
		ShadowToast.reset();
		tap("HomeNet");
		Dialog dialog = Device.dialog();
		((EditText) dialog.findViewById(R.id.edit_password)).setText("homepassword");
		dialog.findViewById(R.id.button_ok).performClick();
		Device.run(100);
		// Reports HomeNet connected under the id the app just enabled, so the connection matches
		// the network it added.
		Device.connect("HomeNet", HOME, lastEnabledId(), -45, 0xc0a80105);
		// Waits up to 60 steps of 100 ms for any toast; callers then check which one came.
		for (int i = 0; i < 60 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Device.run(100);
		}
	}

	@Test
	public void aNewSecuredApIsSharedOnceConfirmed() throws Exception {
		shareHome();
		assertEquals(mActivity.getString(R.string.shared_ap), ShadowToast.getTextOfLatestToast());
		// The stored share holds the typed password and this device's id, which AwdServer takes
		// from the PROVIDE body's [extra] and [common] sections.
		assertEquals("homepassword", mServer.shares.get(HOME).password);
		assertEquals(Device.DEVICE_ID, mServer.shares.get(HOME).devId);
		WifiDonkeyManager donkey = Fields.get(mActivity, "mWifiDonkey");
		assertTrue(donkey.isShared(HOME));
	}

	@Test
	public void anApSharedBeforeIsReportedAsSuch() throws Exception {
		// With HomeNet already held for another device, PROVIDE finds a share and answers 7051
		// Already Shared, which the app shows as the aleady_shared_ap toast.
		mServer.provide(HOME, "HomeNet", "WPA2", "homepassword", null, "another-device");
		shareHome();
		assertEquals(mActivity.getString(R.string.aleady_shared_ap), ShadowToast.getTextOfLatestToast());
	}

	/** The borrowed AP connects and the internet is confirmed: the server hears one success. */
	private void borrowedApConnectsAndReportsSuccess() throws Exception {
		Device.connect("Neighbor", NEIGHBOR, lastEnabledId(), -60, 0xc0a80107);
		List<String> results = new ArrayList<String>();
		// Waits up to 80 steps for a first RESULT for NEIGHBOR, then runs 500 ms more so that a
		// second report would show up; exactly one is required.
		for (int i = 0; i < 80 && results.isEmpty(); i++) {
			Device.run(100);
			results = results(NEIGHBOR);
		}
		Device.run(500);
		results = results(NEIGHBOR);
		assertEquals(1, results.size());
		assertTrue(results.get(0), results.get(0).contains("success: true"));
		assertTrue(results.get(0), results.get(0).contains(Device.DEVICE_ID));
	}

	private List<String> results(String bssid) {
		List<String> bodies = new ArrayList<String>();
		// Holds the server's lock, which its synchronized answer method also takes, while walking
		// the list a server thread adds to.
		synchronized (mServer) {
			for (String[] report : mServer.reports) {
				// report[0] is the method and report[1] the Bssid header, which can be null;
				// calling equals on bssid keeps a null header from throwing.
				if (report[0].equals("RESULT") && bssid.equals(report[1])) {
					bodies.add(report[2]);
				}
			}
		}
		return bodies;
	}

	/** Another device shared Neighbor; its "Shared connection" button borrows the password. */
	private void borrowNeighborByButton() throws Exception {
		mServer.provide(NEIGHBOR, "Neighbor", "WPA2", "neighborpass", null, "another-device");
		tap("Neighbor");
		Device.dialog().findViewById(R.id.button_sharing_connection).performClick();
		// Waits up to 50 steps for the dialog to close after the borrow.
		for (int i = 0; i < 50 && Device.dialog() != null; i++) {
			Device.run(100);
		}
	}

	@Test
	public void sharedConnectionButtonBorrowsAndReportsTheConfirmedConnection() throws Exception {
		borrowNeighborByButton();
		borrowedApConnectsAndReportsSuccess();
	}

	@Test
	public void sharedConnectionButtonBorrowsThePasswordAndReportsTheResult() throws Exception {
		borrowNeighborByButton();
		// SSID and preSharedKey hold quoted strings, as Android keeps them in WifiConfiguration.
		WifiConfiguration borrowed = shadowOf(Device.wifi()).getWifiConfiguration(lastEnabledId());
		assertEquals("\"Neighbor\"", borrowed.SSID);
		assertEquals("\"neighborpass\"", borrowed.preSharedKey);

		// The connection fails, and the phone falls back to mobile data: the one-shot connect
		// reports the failure to the server.
		Device.networkState(android.net.NetworkInfo.DetailedState.DISCONNECTED, NEIGHBOR);
		Device.mobileData();
		// Waits up to 30 steps for the first report, which must be the RESULT carrying success:
		// false.
		for (int i = 0; i < 30 && mServer.reports.isEmpty(); i++) {
			Device.run(100);
		}
		assertEquals("RESULT", mServer.reports.get(0)[0]);
		assertTrue(mServer.reports.get(0)[2].contains("success: false"));
	}

	@Test
	public void smartConnectBorrowsOnlyAfterThisDeviceSharedAnAp() throws Exception {
		// The server holds a share for Neighbor, but this device has shared nothing yet, so smart
		// connect refuses with the share_ap_at_least_one toast.
		mServer.provide(NEIGHBOR, "Neighbor", "WPA2", "neighborpass", null, "another-device");
		SmartConnector smart = Fields.get(mActivity, "mSmartConnect");
		smart.start(false, null);
		Device.run(100);
		assertEquals(mActivity.getString(R.string.share_ap_at_least_one), ShadowToast.getTextOfLatestToast());

		// Once HomeNet is shared, this device has a share of its own, so the second smart connect
		// may borrow.
		shareHome();
		// The phone leaves home: only the neighbour's AP is in range, over mobile data.
		Device.networkState(android.net.NetworkInfo.DetailedState.DISCONNECTED, HOME);
		Device.run(200);
		WifiProcess wifi = Fields.get(mActivity, "mWifiProc");
		wifi.attemptScan(true);
		Device.scan(Device.ap("Neighbor", NEIGHBOR, "[WPA2-PSK-CCMP][ESS]", -60, 2462));
		Device.run(200);
		smart.start(false, null);
		Device.mobileData(); // phase 2 waits for mobile data
		// Polls until the last enabled network is the Neighbor configuration, which shows the app
		// has added the borrowed password.
		for (int i = 0; i < 50 && !"\"Neighbor\"".equals(
				shadowOf(Device.wifi()).getWifiConfiguration(lastEnabledId()).SSID); i++) {
			Device.run(100);
		}
		WifiConfiguration borrowed = shadowOf(Device.wifi()).getWifiConfiguration(lastEnabledId());
		assertEquals("\"neighborpass\"", borrowed.preSharedKey);
		borrowedApConnectsAndReportsSuccess();
	}
}
