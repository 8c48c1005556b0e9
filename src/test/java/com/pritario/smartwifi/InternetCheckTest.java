/*
 * Checks the result of the internet check after a Wi-Fi connect, against a local
 * InternetCheckServer that each test starts fresh and may change before connecting. connect()
 * starts the app, hooks a Recorder onto the app's WifiProcess, connects, and then steps Device.run
 * until one of three outcome states is recorded. Each test then asserts that state and the
 * matching text on the state_confirm button. A reachable server gives CONFIRMED, a login page
 * gives CONFIRM_CAPTIVE_PORTAL, and a stopped server gives CONFIRM_TIMEOUT.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.InternetCheckServer;

/** The internet check that runs when Wi-Fi connects, against the replacement probe server. */
@RunWith(RobolectricTestRunner.class)
public class InternetCheckTest {

	private InternetCheckServer mServer;
	/**
	 * The Recorder fills this list and the tests read it. It is a CopyOnWriteArrayList, so states
	 * can be added while the list is being read or printed without a
	 * ConcurrentModificationException.
	 */
	private final List<Integer> mStates = new CopyOnWriteArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		mServer = (InternetCheckServer) new InternetCheckServer().start();
	}

	@After
	public void tearDown() throws Exception {
		mServer.stop();
	}

	private MainActivity connect() throws Exception {
		ActivityController<MainActivity> controller = MainActivityStartTest.start();
		MainActivity activity = controller.get();
		WifiProcess wifi = Fields.get(activity, "mWifiProc");
		// Registered before Device.connect, so every state that this connect produces is recorded.
		wifi.registerCallback(new Recorder(mStates));
		Device.connect("HomeNet", "00:11:22:33:44:01", 1, -50, 0xc0a80105);
		// Stops as soon as any of the three outcome states arrives. After 100 steps it returns
		// anyway, and the caller's assertion then fails and shows the recorded states.
		for (int i = 0; i < 100 && !mStates.contains(WifiProcess.CONFIRMED)
				&& !mStates.contains(WifiProcess.CONFIRM_CAPTIVE_PORTAL)
				&& !mStates.contains(WifiProcess.CONFIRM_TIMEOUT); i++) {
			Device.run(100);
		}
		return activity;
	}

	@Test
	public void reachableProbeServerConfirmsTheInternet() throws Exception {
		MainActivity activity = connect();
		assertTrue(mStates.toString(), mStates.contains(WifiProcess.CONFIRMED));
		assertEquals(activity.getString(R.string.internet_ok),
				((Button) activity.findViewById(R.id.state_confirm)).getText().toString());
	}

	@Test
	public void redirectReadsAsCaptivePortal() throws Exception {
		// Set before connect, so the very first probe already gets the login page.
		mServer.setLoginPage("http://login.hotspot.example/");
		MainActivity activity = connect();
		assertTrue(mStates.toString(), mStates.contains(WifiProcess.CONFIRM_CAPTIVE_PORTAL));
		assertEquals(activity.getString(R.string.internet_redirect),
				((Button) activity.findViewById(R.id.state_confirm)).getText().toString());
	}

	@Test
	public void unreachableProbesTimeOut() throws Exception {
		// Stopped before connect, so no probe gets an answer.
		mServer.stop();
		MainActivity activity = connect();
		assertTrue(mStates.toString(), mStates.contains(WifiProcess.CONFIRM_TIMEOUT));
		assertEquals(activity.getString(R.string.internet_nok),
				((Button) activity.findViewById(R.id.state_confirm)).getText().toString());
	}

	/** Writes down the Wi-Fi states that WifiProcess reports. */
	static class Recorder implements WifiProcess.WifiEventCallback {
		private final List<Integer> mStates;

		Recorder(List<Integer> states) {
			mStates = states;
		}

		public void onWifiStateChanged(int state) {
			mStates.add(state);
		}

		public void onWifiScanStateChanged(int state) {
		}

		public void onSignalChanged(int rssi) {
		}

		public void onNetworkIdsChanged(List<WifiConfigurationEx> list) {
		}

		public void onFilteringListChanged() {
		}
	}
}
