/*
 * Tests drive the app's background side only through what Robolectric emulates: broadcasts, cell
 * moves, scan results, location fixes, and services created and bound directly. Each test starts
 * with the receiver's statics reset, a local probe server running and the device prepared. Results
 * are read from started services and activities, sent broadcasts, alarms, wake locks,
 * notifications, Wi-Fi state, saved network priorities, toasts and the uploads a local AwdServer
 * receives.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.menuview.AutoOnItem;
import com.pritario.smartwifi.menuview.FilteringItem;
import com.pritario.smartwifi.service.BackgroundReceiver;
import com.pritario.smartwifi.service.ICall;
import com.pritario.smartwifi.service.MyPhoneStateListener;
import com.pritario.smartwifi.service.SmartWifiService;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import servers.AwdServer;
import servers.InternetCheckServer;

/** Boot, the service, its phone listener and the background receiver, as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * Started before each test and stopped after it, so the app's connectivity checks have a local
	 * server to reach.
	 */
	private InternetCheckServer mProbe;

	@Before
	public void setUp() throws Exception {
		// Each test is a new process: the receiver keeps its first context in statics.
		ReflectionHelpers.setStaticField(BackgroundReceiver.class, "mbCreated", false);
		// Statics survive between tests in one JVM, so mbRunEnabled is put back to true as well.
		ReflectionHelpers.setStaticField(BackgroundReceiver.class, "mbRunEnabled", true);
		mProbe = (InternetCheckServer) new InternetCheckServer().start();
		Device.prepare();
	}

	@After
	public void tearDown() throws Exception {
		mProbe.stop();
	}

	private static List<String> notifications() {
		List<String> texts = new ArrayList<String>();
		NotificationManager nm = (NotificationManager) Device.app()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// String.valueOf turns a notification without ticker text into "null" instead of
			// failing.
			texts.add(String.valueOf(n.tickerText));
		}
		return texts;
	}

	@Test
	public void bootStartsTheService() {
		Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.run(100);
		// getNextStartedService takes the oldest recorded service start, which must be the one
		// made on boot.
		Intent started = shadowOf(Device.app()).getNextStartedService();
		assertEquals(SmartWifiService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void serviceForwardsScreenEventsSetsTheReviveAlarmAndAnswersItsBinder() throws Exception {
		SmartWifiService service = Robolectric.buildService(SmartWifiService.class).create().get();
		Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Device.run(100);
		List<String> actions = new ArrayList<String>();
		// The list holds every broadcast sent so far, the test's own screen-off included, so the
		// check is by containment.
		for (Intent i : shadowOf(Device.app()).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		assertTrue(actions.toString(), actions.contains(BackgroundReceiver.SMARTWIFI_RECEIVER_SCREEN_OFF));

		AlarmManager alarms = (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms)
				.getNextScheduledAlarm();
		// The repeating alarm must revive through the receiver's own action, at the service's
		// repeat interval.
		assertEquals(BackgroundReceiver.SMARTWIFI_RECEIVER_REVIVE,
				shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(SmartWifiService.ALARM_REPEAT_INVERVAL, alarm.interval);

		// For a binder living in this process, asInterface returns the stub itself, so sendMessage
		// runs on this thread; 0 is the expected reply.
		ICall call = ICall.Stub.asInterface(service.onBind(new Intent(ICall.class.getName())));
		assertEquals(0, call.sendMessage(SmartWifiService.MSG_RELOAD_PREFERENCE));

		// The revived service listens with a new wake lock and lets the old one go.
		PowerManager.WakeLock listening = ReflectionHelpers.getStaticField(MyPhoneStateListener.class, "mWakeLock");
		// The field is read before the second service is created, so listening keeps the first
		// lock object.
		assertTrue(listening.isHeld());
		Robolectric.buildService(SmartWifiService.class).create();
		// Creating a second service must release that first lock.
		assertFalse(listening.isHeld());
	}

	@Test
	public void mainActivityTalksToTheServiceThroughServiceAgent() throws Exception {
		SmartWifiService service = Robolectric.buildService(SmartWifiService.class).create().get();
		Intent bind = new Intent(Device.app(), SmartWifiService.class).setAction(ICall.class.getName());
		shadowOf(Device.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(Device.app(), SmartWifiService.class), service.onBind(bind));
		MainActivity activity = MainActivityStartTest.launch().get();
		// The activity's private ServiceAgent is read by reflection and must reach the bound
		// service, which answers 0.
		com.pritario.smartwifi.smartwifi_googleplay.ServiceAgent agent = Fields.get(activity, "mService");
		assertEquals(0, agent.sendMessage(SmartWifiService.MSG_RELOAD_AUTOONLIST));
	}

	@Test
	public void enteringTheCellOfASavedPlaceTurnsWifiOnAndLeavingItTurnsItOff() throws Exception {
		shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// Wi-Fi starts off, so the later check shows the service turned it on.
		Device.wifi().setWifiEnabled(false);
		SmartWifiService service = Robolectric.buildService(SmartWifiService.class).create().get();

		AutoOnItem home = new AutoOnItem("HomeNet", "00:11:22:33:44:01");
		home.addCellInfo(new AutoOnItem.CellIds(4711, 12));
		// The item is saved to storage first; MSG_RELOAD_AUTOONLIST then makes the running service
		// read it.
		WifiProcess.saveAutoOnList(Device.app(), new ArrayList<AutoOnItem>(Arrays.asList(home)));
		ICall.Stub.asInterface(service.onBind(new Intent(ICall.class.getName())))
				.sendMessage(SmartWifiService.MSG_RELOAD_AUTOONLIST);

		Device.moveTo(4711, 12);
		assertTrue(Device.wifi().isWifiEnabled());
		// startsWith is used because more text may follow the arrival line; the full list is the
		// failure message.
		assertTrue(notifications().toString(), notifications().get(0).startsWith(
				String.format(Device.app().getString(R.string.auto_on_arrived), "HomeNet")));

		Device.moveTo(815, 12);
		// The scan after leaving lists only another AP, so HomeNet is not around when Wi-Fi is
		// expected to go off.
		Device.scan(Device.ap("Elsewhere", "00:11:22:33:44:09", "[ESS]", -70, 2412));
		Device.run(200);
		assertFalse(Device.wifi().isWifiEnabled());
	}

	@Test
	public void aLateScanIsNotTakenForTheCellOfAWaitThatTimedOut() throws Exception {
		shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// The phone starts in cell 100, which is unknown to the item.
		Device.moveTo(100, 12);
		SmartWifiService service = Robolectric.buildService(SmartWifiService.class).create().get();
		AutoOnItem home = new AutoOnItem("HomeNet", "00:11:22:33:44:01");
		home.addCellInfo(new AutoOnItem.CellIds(4711, 12));
		home.setEnableAddCell(false);
		WifiProcess.saveAutoOnList(Device.app(), new ArrayList<AutoOnItem>(Arrays.asList(home)));
		ICall.Stub.asInterface(service.onBind(new Intent(ICall.class.getName())))
				.sendMessage(SmartWifiService.MSG_RELOAD_AUTOONLIST);

		Device.moveTo(101, 12); // with Wi-Fi on, no scan answers within ten seconds
		// 10.5 s of main-looper time passes the ten-second wait while no scan broadcast arrives.
		ShadowLooper.idleMainLooper(10500, TimeUnit.MILLISECONDS);
		Device.moveTo(4711, 12); // this time the scan answers
		// This scan comes after the move to 4711, so it belongs to that cell and not to the wait
		// begun in 101.
		Device.scan(Device.ap("HomeNet", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -60, 2412));
		Device.run(200);
		Device.scan(Device.ap("Elsewhere", "00:11:22:33:44:09", "[ESS]", -70, 2412));
		Device.moveTo(815, 12); // leaving HomeNet's cell turns Wi-Fi off
		Device.run(200);
		// The test expects leaving 4711 to turn Wi-Fi off, as it does after an answered wait.
		assertFalse(Device.wifi().isWifiEnabled());
	}

	@Test
	public void autoOnWithNotificationsOffTurnsWifiOnSilently() {
		// The preference is written straight into the app's preference file under its own key;
		// commit makes it visible before the broadcast.
		Device.app().getSharedPreferences(PreferenceAgent.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putInt("AppNotiMode", PreferenceAgent.APP_NOTI_MODE_DISABLED).commit();
		Device.wifi().setWifiEnabled(false);
		Device.app().sendBroadcast(new Intent(BackgroundReceiver.SMARTWIFI_RECEIVER_AUTO_ON)
				.putExtra("ssid", "HomeNet"));
		Device.run(100);
		// Wi-Fi is turned on even though nothing is shown to the user.
		assertTrue(Device.wifi().isWifiEnabled());
		assertTrue(notifications().isEmpty());
	}

	private static int priority(String ssid) {
		for (WifiConfiguration c : Device.wifi().getConfiguredNetworks()) {
			// Saved SSIDs are stored in double quotes, as Device.save writes them.
			if (c.SSID.equals("\"" + ssid + "\"")) {
				return c.priority;
			}
		}
		// An SSID that was never saved fails the test at once.
		throw new AssertionError(ssid);
	}

	@Test
	public void screenOnConnectsTheStrongestSavedApAtOrAbove80dBm() throws Exception {
		Device.save("Office", true);
		Device.save("HomeNet", true);
		Device.save("Weak", true);
		Device.app().sendBroadcast(new Intent(BackgroundReceiver.SMARTWIFI_RECEIVER_SCREEN_ON));
		Device.run(100);
		// Levels: HomeNet at -60 is strongest, Office at -70 is weaker, and Weak at -85 is below
		// the -80 dBm floor.
		Device.scan(Device.ap("Office", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -70, 2412),
				Device.ap("HomeNet", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -60, 2437),
				Device.ap("Weak", "00:11:22:33:44:04", "[WPA2-PSK-CCMP][ESS]", -85, 2462));
		Device.run(100);
		// Being chosen shows as priority 1; the others keep their default 0.
		assertEquals(1, priority("HomeNet"));
		assertEquals(0, priority("Office"));
	}

	@Test
	public void aNetworkUnder80dBmIsNotChosen() throws Exception {
		Device.save("Weak", true);
		Device.app().sendBroadcast(new Intent(BackgroundReceiver.SMARTWIFI_RECEIVER_SCREEN_ON));
		Device.run(100);
		// -81 is one dBm under the -80 limit, so nothing is chosen and the priority stays 0.
		Device.scan(Device.ap("Weak", "00:11:22:33:44:04", "[WPA2-PSK-CCMP][ESS]", -81, 2462));
		Device.run(100);
		assertEquals(0, priority("Weak"));
	}

	@Test
	public void connectedAndDisconnectedAreAnnounced() throws Exception {
		int home = Device.save("HomeNet", true);
		Device.connect("HomeNet", "00:11:22:33:44:01", home, -50, 0xc0a80105);
		// 1.5 s let the app check the internet through the probe server before the connection is
		// announced.
		Device.run(1500);
		// The expected ticker is the connected text with the quoted SSID, a newline, then the
		// internet-available text.
		String connected = String.format(Device.app().getString(R.string.connected_xxx, "\"HomeNet\""))
				+ "\n" + Device.app().getString(R.string.avail_internet);
		assertEquals(connected, notifications().get(0));

		Device.networkState(NetworkInfo.DetailedState.DISCONNECTED, "00:11:22:33:44:01");
		Device.run(1500);
		// After the drop, the first notification text must be the one-click prompt.
		assertEquals(Device.app().getString(R.string.just_oneclick_smartwifi), notifications().get(0));
	}

	@Test
	public void wifiTurningOnOpensTheAppWithAutoRunAndScans() throws Exception {
		Device.app().getSharedPreferences(PreferenceAgent.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("AutoRun", true).commit();
		// ENABLING is enough: with AutoRun set, the receiver is expected to open MainActivity and
		// post the prompt.
		Device.wifiState(WifiManager.WIFI_STATE_ENABLING);
		Device.run(100);
		Intent started = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Device.app().getString(R.string.just_oneclick_smartwifi), notifications().get(0));
	}

	@Test
	public void savedNetworksOfAFilteredSsidAreRemoved() throws Exception {
		Device.save("Office", true);
		Device.save("Blocked", true);
		List<FilteringItem> filters = new ArrayList<FilteringItem>();
		filters.add(new FilteringItem("Blocked"));
		// The filter list is stored as one serialized ArrayList of FilteringItem in the private
		// file filter_list.
		java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(
				Device.app().openFileOutput("filter_list", Context.MODE_PRIVATE));
		out.writeObject(filters);
		out.close();
		// The action is given as a plain string; the receiver is expected to react by removing
		// saved networks whose SSID is filtered.
		Device.app().sendBroadcast(new Intent("android.net.wifi.CONFIGURED_NETWORKS_CHANGE"));
		Device.run(1000);
		// Only Office survives, and a toast names the app and the filtering.
		assertEquals(1, Device.wifi().getConfiguredNetworks().size());
		assertEquals("\"Office\"", Device.wifi().getConfiguredNetworks().get(0).SSID);
		assertEquals("Smart WiFi - " + Device.app().getString(R.string.ap_filitering),
				ShadowToast.getTextOfLatestToast());
	}

	private static boolean uploading() {
		// Thread.getAllStackTraces covers every live thread, so this sees an upload task that is
		// still running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof BackgroundReceiver.MyHandler.ScanLocSendTask) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void openApsSeenNearALocationFixAreKeptAndGatheredFromTenOn() throws Exception {
		AwdServer awd = (AwdServer) new AwdServer().start();
		try {
			LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			Device.app().sendBroadcast(new Intent(BackgroundReceiver.SMARTWIFI_RECEIVER_REVIVE));
			Device.run(1500); // the receiver starts location updates a second after Wi-Fi is on
			Location here = new Location(LocationManager.NETWORK_PROVIDER);
			here.setLatitude(37.5665);
			here.setLongitude(126.9780);
			here.setAccuracy(20);
			here.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(here);
			Device.run(100);

			ScanResult[] aps = new ScanResult[12];
			for (int i = 0; i < aps.length; i++) {
				// %02d gives each AP its own BSSID, from 00 to 11.
				aps[i] = Device.ap("Free" + i, String.format("00:11:22:33:55:%02d", i), "[ESS]", -50, 2412);
			}
			Device.scan(aps);
			Device.run(100);
			// All twelve open APs seen after the fix are queued in the receiver's static list.
			assertEquals(12, BackgroundReceiver.mToSendList.size());
			// The screen goes off: the queued list is kept in its file.
			Device.app().sendBroadcast(new Intent(BackgroundReceiver.SMARTWIFI_RECEIVER_SCREEN_OFF));
			Device.run(100);
			assertTrue(Device.app().getFileStreamPath(".notfavoriteaplist.dat").exists());

			synchronized (awd) { // the server holds its answer while two more APs are seen
				Device.connect("Free0", "00:11:22:33:55:00", 0, -50, 0xc0a80105);
				// Connecting starts the upload; this waits up to 10 s, in 100 ms steps, for its
				// thread to appear.
				for (int i = 0; i < 100 && !uploading(); i++) {
					Device.run(100);
				}
				Device.run(300);
				ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // the next fix is asked for
				// A second fix followed by two new APs queues them while the first upload is still
				// unanswered.
				shadowOf(lm).simulateLocation(here);
				Device.scan(Device.ap("Late1", "00:11:22:33:56:01", "[ESS]", -50, 2412),
						Device.ap("Late2", "00:11:22:33:56:02", "[ESS]", -50, 2412));
				Device.run(100);
			}
			// Once the monitor is released the server can answer; the test waits up to 6 s for a
			// recorded report.
			for (int i = 0; i < 60 && awd.reports.isEmpty(); i++) {
				Device.run(100);
			}
			// The first report must be a GATHER whose third element holds exactly the twelve
			// queued APs as aploc_info sections.
			assertEquals("GATHER", awd.reports.get(0)[0]);
			assertEquals(12, new servers.Sections(awd.reports.get(0)[2]).count("aploc_info"));
			Device.run(500);
			assertEquals("the two seen meanwhile wait for the next upload", 2, BackgroundReceiver.mToSendList.size());
		} finally {
			// Stops the server even when an assertion above fails.
			awd.stop();
		}
	}
}
