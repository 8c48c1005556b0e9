/*
 * Starts the main activity under Robolectric with a local AaapServer on loopback, then checks what
 * PritarioAgent sends and records. setUp resets the agent's static first-run flag, dismisses the
 * opening dialog and reports a Wi-Fi connection before each test, and tearDown closes the server
 * port. One test waits for the install report and then forces a new session by pausing and
 * resuming the activity. The other feeds a network location fix and reads the agent's country
 * state by reflection.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pritario.common.PritarioAgent.PritarioAgent;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import servers.AaapServer;

/** The usage agent's reports, against the replacement report server. */
@RunWith(RobolectricTestRunner.class)
public class UsageAgentTest {

	private AaapServer mAaap;
	private ActivityController<MainActivity> mController;

	@Before
	public void setUp() throws Exception {
		mAaap = (AaapServer) new AaapServer().start();
		ReflectionHelpers.setStaticField(PritarioAgent.class, "mbFirst", true); // a new process each test
		mController = MainActivityStartTest.start();
		Device.dialog().dismiss();
		Device.connect("HomeNet", "00:11:22:33:44:01", 0, -45, 0xc0a80105); // the agent reports on Wi-Fi
	}

	@After
	public void tearDown() throws Exception {
		mAaap.stop();
	}

	@Test
	public void usageAgentSendsTheNewInstallThenSessionReports() throws Exception {
		// Calls Device.run(100) at most 50 times, stopping once the server has a list for this
		// device; that list only exists after a first report arrives.
		for (int i = 0; i < 50 && !mAaap.reportsByDevice.containsKey(Device.DEVICE_ID); i++) {
			Device.run(100);
		}
		List<AaapServer.Report> reports = mAaap.reportsByDevice.get(Device.DEVICE_ID);
		assertNotNull(reports);
		assertEquals("NEWINSTALL", reports.get(0).method);
		// Sections names a {device} block inside a [deviceinfo] section as deviceinfo.device.
		assertEquals(Device.DEVICE_ID, reports.get(0).body.get("deviceinfo.device", "devid"));

		// The session ends with its events and variables; the next one reports them.
		PritarioAgent.logEvent("test", "button", "click");
		mController.pause();
		Device.run(12000);
		mController.resume();
		PritarioAgent.flushNetwork();
		// reports is the server's own list, so later reports show up in it without fetching it
		// again; the loop stops once a second one is added.
		for (int i = 0; i < 50 && reports.size() < 2; i++) {
			Device.run(100);
		}
		AaapServer.Report report = reports.get(reports.size() - 1);
		assertEquals("REPORT", report.method);
		// count gives how many sections named session the body holds; at least one is required,
		// not exactly one.
		assertTrue(report.body.count("session") >= 1);
	}

	@Test
	public void theFirstLocationFixIsTakenForTheCountryWithNoEarlierOne() throws Exception {
		LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled on the shadow LocationManager before the fix is
		// simulated.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(48.8566);
		here.setLongitude(2.3522);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		Device.run(100);
		// The country state is read by reflection: a stored latitude with mbLocChanged still true
		// means the fix was taken but not yet turned into a country.
		Object country = ReflectionHelpers.getStaticField(PritarioAgent.class, "mCountrySetter");
		assertTrue("the fix waits to be geocoded", Fields.<Boolean>get(country, "mbLocChanged"));
		assertEquals(48.8566, Fields.<Double>get(country, "mLatitude"), 0.0001);
	}
}
