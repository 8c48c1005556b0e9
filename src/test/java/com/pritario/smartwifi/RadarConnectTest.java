/*
 * Checks connecting by touching access points drawn on the radar. setUp starts an internet-check
 * server, saves a WPA network "Office" with priority 7 and then launches the activity, so the
 * network exists before the app first reads the list. It then requests a scan and delivers three
 * results: HomeNet (secured, not saved), CafeFree (open) and Office (secured, saved). Tests find
 * each AP's drawn point through Device.apOnRadar, tap or drag there, and inspect the shadow
 * WifiManager's saved networks and last enabled network.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PointF;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.apstate.ApStateDrawer;
import com.pritario.smartwifi.radarview.ProfilePasswordDialog;
import com.pritario.smartwifi.radarview.RadarSurfaceView;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servers.InternetCheckServer;

/** Tapping and dragging APs on the radar, the password dialog and the connection it makes. */
@RunWith(RobolectricTestRunner.class)
public class RadarConnectTest {

	private MainActivity mActivity;
	private RadarSurfaceView mRadar;
	private WifiProcess mWifi;
	/**
	 * Network id addNetwork gave Office; the saved-AP test expects exactly this id to be enabled.
	 */
	private int mSavedId;
	private InternetCheckServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = (InternetCheckServer) new InternetCheckServer().start();
		WifiConfiguration office = new WifiConfiguration();
		// SSID and key are wrapped in double quotes as WifiConfiguration expects for text values;
		// saved() compares against the same quoted form.
		office.SSID = "\"Office\"";
		office.preSharedKey = "\"officepass\"";
		office.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		// Priority 7 is the highest saved, so a connect target is expected to be raised to 8.
		office.priority = 7;
		Device.wifi().setWifiEnabled(true);
		mSavedId = Device.wifi().addNetwork(office);

		mActivity = MainActivityStartTest.start().get();
		Device.dialog().dismiss();
		mRadar = (RadarSurfaceView) mActivity.findViewById(R.id.RadarView);
		mWifi = Fields.get(mActivity, "mWifiProc");
		// A scan is requested before results are delivered, and Device.run(300) lets the radar
		// place the three APs.
		mWifi.attemptScan(true);
		Device.scan(Device.ap("HomeNet", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -45, 2412),
				Device.ap("CafeFree", "00:11:22:33:44:02", "[ESS]", -60, 2437),
				Device.ap("Office", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -55, 2462));
		Device.run(300);
	}

	@After
	public void tearDown() throws Exception {
		Device.closeDialogs();
		mServer.stop();
	}

	private PointF at(String ssid) throws Exception {
		return Device.apOnRadar(mRadar, ssid);
	}

	private void touch(int action, PointF p) {
		// Event at down and event time 0, sent straight to the view's onTouchEvent, bypassing
		// normal dispatch.
		mRadar.onTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
	}

	private void tap(PointF p) {
		Device.tap(mRadar, p);
	}

	/**
	 * Returns the first saved configuration whose SSID equals quotedSsid, or null when none
	 * matches.
	 */
	private WifiConfiguration saved(String quotedSsid) {
		for (WifiConfiguration c : Device.wifi().getConfiguredNetworks()) {
			if (quotedSsid.equals(c.SSID)) {
				return c;
			}
		}
		return null;
	}

	@Test
	public void securedApAsksItsPasswordAndConnectsThroughTheStateLights() throws Exception {
		tap(at("HomeNet"));
		Dialog dialog = Device.dialog();
		assertTrue(dialog instanceof ProfilePasswordDialog);
		EditText password = (EditText) dialog.findViewById(R.id.edit_password);
		Button ok = (Button) dialog.findViewById(R.id.button_ok);
		password.setText("short12");
		// "short12" has 7 characters, one short of the WPA minimum of 8, so OK stays disabled;
		// "homepassword" (12) enables it.
		assertFalse("a WPA password under 8 characters is refused", ok.isEnabled());
		password.setText("homepassword");
		assertTrue(ok.isEnabled());
		ok.performClick();
		Device.run(100);

		WifiConfiguration added = saved("\"HomeNet\"");
		assertNotNull(added);
		// The last enabled network is a pair whose first item is the network id.
		assertEquals(added.networkId, (int) shadowOf(Device.wifi()).getLastEnabledNetwork().first);
		// HomeNet is added after Office, so it is second in the list; 8 is Office's 7 plus one.
		assertEquals("the target gets a priority above every saved network", 8,
				Device.wifi().getConfiguredNetworks().get(1).priority);

		// Supplicant and network states are fed in connection order before the final connect, then
		// the 3000 ms run gives the internet check time to reach the local server.
		Device.supplicant(SupplicantState.ASSOCIATING);
		Device.supplicant(SupplicantState.COMPLETED);
		Device.networkState(NetworkInfo.DetailedState.CONNECTING, "00:11:22:33:44:01");
		Device.networkState(NetworkInfo.DetailedState.OBTAINING_IPADDR, "00:11:22:33:44:01");
		Device.connect("HomeNet", "00:11:22:33:44:01", added.networkId, -45, 0xc0a80107);
		Device.run(3000);
		// Each of the five state bars must have been drawn from the lit drawable.
		for (int bar : new int[] { R.id.state_enable_bar, R.id.state_certificate_bar, R.id.state_obtainip_bar,
				R.id.state_conntect_bar, R.id.state_confirm_bar }) {
			assertEquals(R.drawable.state_light_on,
					shadowOf(mActivity.findViewById(bar).getBackground()).getCreatedFromResId());
		}
		assertEquals("Internet OK",
				((Button) mActivity.findViewById(R.id.state_confirm)).getText().toString());
	}

	@Test
	public void openApIsAddedAndConnectedWithoutAsking() throws Exception {
		tap(at("CafeFree"));
		// An open AP is saved and enabled without a password dialog.
		assertNull(Device.dialog());
		WifiConfiguration added = saved("\"CafeFree\"");
		assertNotNull(added);
		assertEquals(added.networkId, (int) shadowOf(Device.wifi()).getLastEnabledNetwork().first);
	}

	@Test
	public void savedApConnectsAndATapWhenConnectedOnlySaysSo() throws Exception {
		// A tap on an already saved AP enables the saved id directly and, as the only other
		// network, it goes from 7 to 8.
		tap(at("Office"));
		assertNull(Device.dialog());
		assertEquals(mSavedId, (int) shadowOf(Device.wifi()).getLastEnabledNetwork().first);
		assertEquals(8, Device.wifi().getConfiguredNetworks().get(0).priority);

		Device.connect("Office", "00:11:22:33:44:03", mSavedId, -55, 0xc0a80108);
		Device.run(200);
		// Once Office is connected a second tap only shows a toast.
		tap(at("Office"));
		assertEquals("Office is already connected.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOnEmptyRadarDoesNothing() {
		// A point 5 px from the top in the middle, where no AP is drawn, must neither open a
		// dialog nor enter selection mode.
		tap(new PointF(mRadar.getWidth() / 2f, 5));
		assertNull(Device.dialog());
		assertFalse(mRadar.isSelectionMode());
	}

	@Test
	public void overlappingApsOpenTheSelectionAndBackLeavesIt() throws Exception {
		// Both twins have equal signal and channel, so they are drawn at the same spot.
		Device.scan(Device.ap("Twin1", "00:11:22:33:44:11", "[ESS]", -50, 2412),
				Device.ap("Twin2", "00:11:22:33:44:12", "[ESS]", -50, 2412));
		mWifi.attemptScan(true);
		Device.scan(Device.ap("Twin1", "00:11:22:33:44:11", "[ESS]", -50, 2412),
				Device.ap("Twin2", "00:11:22:33:44:12", "[ESS]", -50, 2412));
		Device.run(300);
		tap(at("Twin1"));
		assertTrue(mRadar.isSelectionMode());
		// Back goes through the activity's onKeyDown, which must leave selection mode.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		assertFalse(mRadar.isSelectionMode());
	}

	/** A drag whose pointer, drawn 100 px above the finger, ends on target. */
	private void dragTo(PointF target) {
		// With target (200, 150) the finger moves to (200, 250), so the pointer drawn 100 px
		// higher sits on the target.
		PointF finger = new PointF(target.x, target.y + 100);
		// The drag starts at (5, 5), away from every AP, then ten moves at the finger point and an
		// up there.
		touch(MotionEvent.ACTION_DOWN, new PointF(5, 5));
		for (int i = 0; i < 10; i++) {
			touch(MotionEvent.ACTION_MOVE, finger);
		}
		touch(MotionEvent.ACTION_UP, finger);
		Device.run(100);
	}

	@Test
	public void draggingOntoASavedApOpensTheDialog() throws Exception {
		dragTo(at("Office"));
		// Unlike a tap, which connects a saved AP at once, a drag onto it opens the password
		// dialog.
		assertTrue(Device.dialog() instanceof ProfilePasswordDialog);
	}

	@Test
	public void aDragEndingOnOverlappingApsTakesTheNearest() throws Exception {
		mWifi.attemptScan(true);
		Device.scan(Device.ap("Twin1", "00:11:22:33:44:11", "[ESS]", -50, 2412),
				Device.ap("Twin2", "00:11:22:33:44:12", "[ESS]", -53, 2412));
		Device.run(300);
		List<ApStateDrawer> aps = Fields.get(mRadar, "mApList");
		// aps.get(0) sits 3 px left of target while aps.get(1) is moved onto it, so the drag ends
		// 0 px from the second and 3 px from the first; the dialog must take the second.
		PointF target = new PointF(aps.get(0).getCurrentPosition().x + 3, aps.get(0).getCurrentPosition().y);
		aps.get(1).positons(target); // the later one is drawn 3 px aside, the images overlapping
		dragTo(target);
		assertEquals(aps.get(1).mScan.SSID,
				Fields.<ApState>get(Device.dialog(), "mAp").mScan.SSID);
	}
}
