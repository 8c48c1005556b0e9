/*
 * Runs the app's Wi-Fi automation from static state that every receiver instance and the three
 * static handlers share: it picks which saved network to join, checks whether the link reaches the
 * internet, and collects open access points tagged with a location for upload. The first broadcast
 * or public entry point calls initialize(), which sets up the system managers, the semaphore, both
 * BSSID maps loaded from private files, the location agent and the wake lock. onReceive dispatches
 * each action. Accurate location fixes trigger scans, and the scan-result branch files open access
 * points into mToSendList under mScanLocSema. MyHandler then uploads batches on a ScanLocSendTask
 * thread, moves accepted entries into mSendedList, and also drives the repeating scans,
 * auto-disconnect probes and location restarts. MediaHandler and FilteringHandler handle sounds,
 * notifications and removal of filtered networks.
 */
package com.pritario.smartwifi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.pritario.common.PritarioAgent.NetworkUtil;
import com.pritario.common.wifi.ConnectionTester;
import com.pritario.common.wifi.HttpTester;
import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.common.wifi.WifiUtil;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.Temp;
import com.pritario.smartwifi.menuview.FilteringItem;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.wifidonkeyclient.AwdClient;
import com.pritario.smartwifi.wifidonkeyclient.AwdRequestBean;
import com.pritario.smartwifi.wifidonkeyclient.AwdResponseBean;
import com.pritario.smartwifi.wifidonkeyclient.LocationAgent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

//@formatter:off
public class BackgroundReceiver extends BroadcastReceiver {
	/**
	 * Message ids for notifyState; mLastNotiMsg keeps the last one so later calls can skip notices
	 * that would repeat or overwrite a more specific one.
	 */
	private static final int NOTIMSG_ENDBLING = 1;
	private static final int NOTIMSG_DISCONNECTED = 2;
	private static final int NOTIMSG_AUTO_DISCONNECT = 3;
	private static final int NOTIMSG_AUTO_OFF_TIMEOUT = 4;
	private static final int NOTIMSG_CONNECTED_STABLE = 5;
	private static final int NOTIMSG_CONNECTED_UNSTABLE = 6;
	private static final int NOTIMSG_AUTO_ON_ARRIVED = 7;
	private static final int NOTIMSG_AUTO_OFF_LEAVED = 8;
	private static final int NOTIMSG_DISABLING = 9;
	private static final int NOTIMSG_ENABLED_WHEN_INIT = 10;

	/**
	 * Custom actions handled in onReceive; AUTO_ON and AUTO_OFF carry an "ssid" extra that goes
	 * into the notification text, and ENABLE and DISABLE only flip mbGlobalRunEnabled.
	 */
	public static final String SMARTWIFI_RECEIVER_AUTO_ON = "com.pritario.smartwifi.receive.AUTO_ON";
	public static final String SMARTWIFI_RECEIVER_AUTO_OFF = "com.pritario.smartwifi.receive.AUTO_OFF";
	public static final String SMARTWIFI_RECEIVER_SCREEN_ON = "com.pritario.smartwifi.receive.SCREEN_ON";
	public static final String SMARTWIFI_RECEIVER_SCREEN_OFF = "com.pritario.smartwifi.receive.SCREEN_OFF";
	public static final String SMARTWIFI_RECEIVER_REVIVE = "com.pritario.smartwifi.receive.REVIVE";
	public static final String SMARTWIFI_RECEIVER_DISABLE = "com.pritario.smartwifi.receive.DISABLE";
	public static final String SMARTWIFI_RECEIVER_ENABLE = "com.pritario.smartwifi.receive.ENABLE";

	/**
	 * Message codes for MyHandler; each handler case first removes other pending copies of its own
	 * code, so a burst of posts collapses into one run.
	 */
	private static final int MESSAGE_AUTO_DISCONNECT = 100;
	private static final int MESSAGE_AUTO_WIFI_OFF = 101;
	private static final int MESSAGE_DELAYED_SCAN_FOR_AUTO_DISCONNECT = 102;
	private static final int MESSAGE_DELAYED_SCAN_NORMAL = 103;
	private static final int MESSAGE_RESTART_APP = 104;
	private static final int MESSAGE_START_LOCATION = 105;
	private static final int MESSAGE_SEND_SCANLOCLIST = 106;
	private static final int MESSAGE_SAVE_SCANLOCLIST = 107;

	/**
	 * Delays in milliseconds: scans repeat every 10 s after an auto-disconnect and every 20 s
	 * otherwise, and the connectivity probe repeats every 6 s but waits 12 s while the screen is
	 * off.
	 */
	private static final int DELAY_SCAN_FOR_AUTO_DISCONNECT = 10000;
	private static final int DELAY_AUTO_DISCONNECT_REPEAT = 6000;
	private static final int DELAY_AUTO_DISCONNECT_SCREEN_OFF = 12000;
	private static final int DELAY_SCAN_NORMAL = 20000;

	/**
	 * Everything is static so that state persists across receiver instances and is reachable from
	 * the static nested handlers; most members assume initialize() has filled these in.
	 */
	private static Context mContext;
	private static DataFactory mDataFactory;
	private static WifiManager mWifiMgr = null;
	private static PowerManager mPowerMgr;
	private static PreferenceAgent mPrefMgr = null;
	/**
	 * isRunEnabled() needs all three flags set: the user switch, the ENABLE/DISABLE broadcasts,
	 * and the certificate result from setArmCertificate.
	 */
	private static boolean mbRunEnabled = true;
	private static boolean mbGlobalRunEnabled = true;
	private static boolean mbArmCertificateSuccess = true;
	/**
	 * Kept current by the Wi-Fi, network and supplicant state handlers; the auto-disconnect probe
	 * runs only while it is true.
	 */
	private static boolean mbConnected = false;
	private static NotificationManager mNotifier = null;
	private static Notification mNoti = null;
	private static boolean mbCreated = false;
	/**
	 * The notification mode in force at the previous resetOperations; when the preference differs
	 * from it, the notification is cancelled and rebuilt.
	 */
	private static int mLastAppNotiMode = -1;
	/**
	 * initialize() resets this to false, so testNetwork uses ConnectionTester; when true it pings
	 * instead.
	 */
	private static boolean mbPingAvail = false;
	private static LocationAgent mLocation;
	private static PowerManager.WakeLock mWakeLock = null;

	/**
	 * Set by each location fix and cleared by the next scan result, so each fix tags exactly one
	 * scan's access points.
	 */
	private static boolean mbScanWithLocation = false;
	/**
	 * Binary semaphore that guards both maps and their changed flags between the main-thread
	 * handlers and the ScanLocSendTask thread; it is not reentrant, so a holder must not call a
	 * method that acquires it again.
	 */
	private static Semaphore mScanLocSema = null;

	/**
	 * File names, in app-private storage, for the serialized sent map and the queued map.
	 */
	private static final String SENDED_LIST_FILE = ".favoriteaplist.dat";
	private static final String TO_SEND_LIST_FILE = ".notfavoriteaplist.dat";
	/**
	 * Location accuracy is in metres, so a fix worse than 80 m does not trigger a scan; the
	 * location restart is then pushed to the low-accuracy interval.
	 */
	public static final int MAX_ACCURACY_TO_SCAN = 80;
	public static final int MAX_TO_SEND_LIST = 200;
	public static final int MAX_SENDED_LIST = 3000;
	public static final int MIN_SEND_COUNT = 10;
	/**
	 * A BSSID that has already been sent is queued again only when its new score beats the sent
	 * score by more than this; it is also the divisor that calcDistanceBases uses for
	 * REMOVE_DISTANCE.
	 */
	public static final int RESEND_CLOSE_DISTANCE = 10;
	/**
	 * mSendedList maps a BSSID to the best (lowest) score already uploaded, and mToSendList maps a
	 * BSSID to the pending ScanLocation; lower scores mean a tighter fix and a stronger signal.
	 */
	public static TreeMap<String, Integer> mSendedList = null;
	public static TreeMap<String, ScanLocation> mToSendList = null;
	/**
	 * Dirty flags so that saveSendedListFile only rewrites the maps that changed.
	 */
	public static boolean mbSendedListChanged = false;
	public static boolean mbToSendListChanged = false;
	/**
	 * Set before a scan that should end in connectHighestLevelAp; the scan-result branch clears it
	 * once a result list arrives.
	 */
	public static boolean mbTryToConnectAfterScan = false;
	/**
	 * Highest score still collected; calcDistanceBases replaces it from preferences.
	 * REMOVE_DISTANCE starts at 100 - 100/10 = 90 and is the score from which sent entries are
	 * pruned when the sent map overflows.
	 */
	public static int ALLOW_DISTANCE = 100;
	public static int REMOVE_DISTANCE = ALLOW_DISTANCE
			- (ALLOW_DISTANCE / RESEND_CLOSE_DISTANCE);
	/**
	 * Delay before location updates restart: 30 s after a scan queued something new, 3 min when it
	 * queued nothing, and 5 min after an inaccurate fix.
	 */
	public static final int LOCATION_REPEAT_INTERVAL_DEFAULT = 30000;
	public static final int LOCATION_REPEAT_INTERVAL_NO_AP_TO_SEND = 180000;
	public static final int LOCATION_REPEAT_INTERVAL_LOW_ACCURACY = 300000;
	public static int mLocationInterval = LOCATION_REPEAT_INTERVAL_DEFAULT;

	private static WifiConfigurationEx mZeroIpConfEx;
	/**
	 * In dBm: -50 caps the signal level needed to rejoin a network that auto-disconnect dropped,
	 * and -80 is the weakest level connectHighestLevelAp will pick.
	 */
	private static final int MAX_BASE_LEVEL = -50;
	private static final int MIN_LEVEL_TO_CONNECT = -80;

	/**
	 * mbAutoOffing is set when auto-off itself turns Wi-Fi off, so the DISABLING handler releases
	 * the wake lock instead of posting the disabling notice.
	 */
	private static boolean mbpinging = false;
	private static boolean mbAutoOffing = false;

	public static final int APP_NOTIFICATION_ID = 4097;
	/**
	 * Built with the no-argument Handler constructor, so they run on the looper of the thread that
	 * first loads this class.
	 */
	private static MyHandler mHandler = new MyHandler();
	private static MediaHandler mMediaHandler = new MediaHandler();
	private static FilteringHandler mFilterHandler = new FilteringHandler();
	/**
	 * The network that auto-disconnect disabled; while it is set, each scan result checks whether
	 * it is back at a usable level before re-enabling it. mLastRssi comes from RSSI_CHANGED
	 * broadcasts.
	 */
	public static WifiConfiguration mConnectedConf = null;
	public static int mLastRssi;
	public static int mLastNotiMsg = 0;

	public static boolean isCreated() {
		return mbCreated;
	}

	/**
	 * Launches MainActivity in a new task after delay ms; earlier pending restarts are not removed
	 * here but are dropped when one runs.
	 */
	public static void requestToRestart(int delay) {
		mHandler.sendEmptyMessageDelayed(MESSAGE_RESTART_APP, delay);
	}

	/**
	 * Swaps the shared context without initializing anything; isWifiConnected and the handlers use
	 * it afterwards.
	 */
	public static void setContextTemporarily(Context context) {
		mContext = context;
	}

	/**
	 * Stores the user switch and initializes on first use; otherwise it calls the two process
	 * methods, which log the auto-off and auto-disconnect conditions when no such message is
	 * pending.
	 */
	public static void enableBackgroundReceiver(Context context,
			boolean enabled) {
		com.pritario.smartwifi.comutil.MyLog.w(TAG,
				"enableBackgroundReceiver - " + enabled);
		mbRunEnabled = enabled;

		if (!mbCreated) {
			initialize(context, null, false);
		} else {
			mHandler.processAutoOff();
			mHandler.processAutoDisconnect(DELAY_AUTO_DISCONNECT_REPEAT);
		}

		// Enabling schedules a save of both maps 3 s later, and disabling drops any pending save.
		if (enabled) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_SCANLOCLIST, 3000);
		} else {
			mHandler.removeMessages(MESSAGE_SAVE_SCANLOCLIST);
		}
	}

	private static final String TAG = "Smart Receiver";

	/**
	 * Records one scan result, with optional DHCP, link and portal data, in the upload queue.
	 * Unlike the scan-result branch it applies no score limit, security check, size cap or
	 * sent-map check. An existing entry is replaced only by a strictly lower score, so equal
	 * scores keep the older sample.
	 */
	public static void addApInfo(Context context, ScanResult scan,
			Location loc, DhcpInfo dhcp, WifiInfo wifiinfo, boolean bstaticip,
			boolean bcaptive, long scantime) {
		if (!mbCreated) {
			initialize(context, null, false);
		}

		if (scan == null)
			return;

		// With no location given, falls back to the agent's last fix only if that fix is under 10
		// s old; older fixes are ignored.
		if (loc == null) {
			Location lastloc = mLocation.getLastLocation();
			if (lastloc != null) {
				if (Math.abs(System.currentTimeMillis() - lastloc.getTime()) < 10000) {
					loc = lastloc;
				}
			}
		}

		// Score is accuracy plus a third of the signal magnitude. For example, 20 m and -70 dBm
		// give 20 + 23 = 43. With no location the score is Integer.MAX_VALUE, so a new BSSID is
		// still queued, but any located sample will replace it later.
		int curdist;
		if (loc == null) {
			curdist = Integer.MAX_VALUE;
		} else {
			curdist = (int) loc.getAccuracy()
					+ (Math.abs(scan.level) / 3);
		}

		try {
			mScanLocSema.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		ScanLocation sl = mToSendList.get(scan.BSSID);
		if (sl == null) {
			sl = new ScanLocation(scan, loc, curdist, dhcp, wifiinfo, bcaptive,
					bstaticip, scantime);
			mToSendList.put(scan.BSSID, sl);
			mbToSendListChanged = true;
		} else if (sl.mDistance > curdist) {
			sl.setLocation(loc);
			sl.setScanResult(scan, scantime);
			sl.mDistance = curdist;
			mToSendList.put(scan.BSSID, sl);
			mbToSendListChanged = true;
		}
		try {
			mScanLocSema.release();
		} catch (Exception e) {
		}
	}

	/**
	 * True only when the user switch, the global broadcast flag and the certificate flag are all
	 * set.
	 */
	public static boolean isRunEnabled() {
		if (mbRunEnabled && mbGlobalRunEnabled && mbArmCertificateSuccess) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports a connected Wi-Fi active network; it reads mContext, so initialize() or
	 * setContextTemporarily must have run first.
	 */
	public static boolean isWifiConnected() {
		ConnectivityManager m_NetConnectMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (m_NetConnectMgr != null
				&& m_NetConnectMgr.getActiveNetworkInfo() != null) {
			NetworkInfo netinfo = m_NetConnectMgr.getActiveNetworkInfo();
			if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI
					&& netinfo.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Like isWifiConnected but does not require the connected state, so a Wi-Fi active network
	 * that is still connecting counts.
	 */
	public static boolean isWifiActivated() {
		ConnectivityManager m_NetConnectMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (m_NetConnectMgr != null
				&& m_NetConnectMgr.getActiveNetworkInfo() != null) {
			NetworkInfo netinfo = m_NetConnectMgr.getActiveNetworkInfo();
			if (netinfo != null
					&& netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first call runs the full initialize(); later calls only re-read preferences through
	 * resetOperations.
	 */
	public static void reloadEnvironments(Context context,
			PreferenceAgent pref, boolean brenewnoti) {
		com.pritario.smartwifi.comutil.MyLog.w(TAG,
				"reloadEnvironments()");

		if (!mbCreated) {
			initialize(context, pref, brenewnoti);
		} else {
			resetOperations(pref, brenewnoti);
		}
	}

	/**
	 * Reloads preferences and distance limits, refreshes the notification, and records the current
	 * mode last, so the comparison at the mode check sees the previous mode.
	 */
	private static void resetOperations(PreferenceAgent agent,
			boolean brenewnoti) {
		com.pritario.smartwifi.comutil.MyLog.w(TAG,
				"resetOperations()");

		mPrefMgr = (agent == null ? new PreferenceAgent(mContext) : agent);

		calcDistanceBases();

		mHandler.processAutoOff();
		mHandler.processAutoDisconnect(DELAY_AUTO_DISCONNECT_REPEAT);

		if (brenewnoti || mLastAppNotiMode != mPrefMgr.getAppNotificationMode()) {
			cancalNotification();
		}

		if (mWifiMgr.isWifiEnabled()) {
			notifyState(NOTIMSG_ENABLED_WHEN_INIT, null);
		}
		mLastAppNotiMode = mPrefMgr.getAppNotificationMode();
	}

	/**
	 * Fills the sent map with MAX_SENDED_LIST synthetic keys in MAC form built from a counter,
	 * such as i = 258 giving "00:00:00:00:01:02", with the counter as the score.
	 */
	private static void debugCreateTempSendedList() {
		for (long i = 0; i < MAX_SENDED_LIST; i++) {
			String str = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
					(i & 0xFF0000000000L) >> 40, (i & 0xFF00000000L) >> 32,
					(i & 0xFF000000L) >> 24, (i & 0xFF0000L) >> 16,
					(i & 0xFF00L) >> 8, (i & 0xFFL));
			mSendedList.put(str, (int) i);
		}
	}

	/**
	 * The order of steps matters: the semaphore must exist before loadSendedListFile acquires it,
	 * and resetOperations runs last because it needs mWifiMgr, mPrefMgr and the notifier.
	 * mbCreated is set early, so any re-entry into the lazy checks skips a second initialize.
	 */
	static void initialize(Context context, PreferenceAgent pref,
			boolean brenewnoti) {
		com.pritario.smartwifi.comutil.MyLog.a(TAG,
				"initializing Background Receiver...");

		com.pritario.smartwifi.comutil.MyLog.SetEnabled(DataFactory.ALLOW_LOG,
				DataFactory.ALLOW_LOG,
				com.pritario.smartwifi.comutil.MyLog.V);

		mDataFactory = new DataFactory(context);
		mbCreated = true;

		mContext = context;
		mPowerMgr = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		mWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mNotifier = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification built in notifyState opens MainActivity through this pending intent.
		Intent toLaunch = new Intent(mContext, MainActivity.class);
		mIntentback = PendingIntent.getActivity(mContext, 0, toLaunch, 0);

		mScanLocSema = new Semaphore(1);
		loadSendedListFile(mContext);

		mZeroIpConfEx = WifiProcess.createWifiConfigurationEx(mContext, null);
		mZeroIpConfEx.setIpSetMode(0, null);
		mZeroIpConfEx.setAddress("0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0",
				"0.0.0.0", null);

		// Each fix marks the next scan for collection. An accurate fix with Wi-Fi on stops
		// updates, starts a scan and restarts updates after mLocationInterval, which the previous
		// scan chose. An inaccurate fix leaves updates running and only queues a restart after 5
		// min. MESSAGE_START_LOCATION removes its duplicates, so repeated fixes still lead to a
		// single restart.
		mLocation = new LocationAgent(mContext);
		mLocation.addListener(new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				com.pritario.smartwifi.comutil.MyLog.a(
						BackgroundReceiver.TAG,
						"["
								+ com.pritario.smartwifi.comutil.MyLog
										.getMethodName()
								+ "] location is changed - accuracy: "
								+ location.getAccuracy());
				mbScanWithLocation = true;

				if (location.getAccuracy() > MAX_ACCURACY_TO_SCAN) {
					if (mWifiMgr.isWifiEnabled()) {
						mLocationInterval = LOCATION_REPEAT_INTERVAL_LOW_ACCURACY;
						mHandler.sendEmptyMessageDelayed(MESSAGE_START_LOCATION,
								mLocationInterval);
					}
				} else {
					if (mWifiMgr.isWifiEnabled()) {
						mLocation.stopLocationUpdates();
						mWifiMgr.startScan();
						mHandler.sendEmptyMessageDelayed(MESSAGE_START_LOCATION,
								mLocationInterval);
						com.pritario.smartwifi.comutil.MyLog.a(TAG,
								"["
										+ com.pritario.smartwifi.comutil.MyLog
												.getMethodName()
										+ "] location repeat interval : "
										+ mLocationInterval);
					}
				}
			}

		});

		// Location updates begin 1 s later only if Wi-Fi is already on; otherwise the
		// WIFI_STATE_ENABLED handler starts them.
		if (mWifiMgr.isWifiEnabled()) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_START_LOCATION, 1000);
		}

		mbPingAvail = false;
		mbConnected = isWifiConnected();

		// A partial wake lock; the auto-off paths release it, and while it is held scan results
		// are processed even with the screen off. release() throws when the lock is not held,
		// which is why every release is wrapped in a try.
		mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Smart WiFi Service");

		resetOperations(pref, brenewnoti);
	}

	public static void setArmCertificate(boolean bCertificated) {
		mbArmCertificateSuccess = bCertificated;
	}

	/**
	 * Initializes lazily, starts SmartWifiService on every broadcast, then dispatches on the
	 * action string.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!mbCreated) {
			initialize(context, null, false);
		}

		com.pritario.smartwifi.comutil.MyLog.i(TAG,
				com.pritario.smartwifi.comutil.MyLog.getMethodName() + ": "
						+ intent.getAction().toString());
		String action = intent.getAction();

		Intent runIntent = new Intent(context, SmartWifiService.class);
		context.startService(runIntent);

		// When the screen turns on without a Wi-Fi connection, every saved network is disabled
		// first so the system does not join one on its own; the scan result then enables the
		// strongest allowed network through connectHighestLevelAp.
		if (action.equals(SMARTWIFI_RECEIVER_SCREEN_ON)) {
			com.pritario.smartwifi.comutil.MyLog.a(TAG,
					com.pritario.smartwifi.comutil.MyLog.getMethodName(),
					"SMARTWIFI_RECEIVER_SCREEN_ON");

			if (!isWifiConnected()) {
				disableAllCongurations();
				mbTryToConnectAfterScan = true;
				mWifiMgr.startScan();
			}
		} else if (action.equals(SMARTWIFI_RECEIVER_SCREEN_OFF)) {
			com.pritario.smartwifi.comutil.MyLog.a(TAG,
					com.pritario.smartwifi.comutil.MyLog.getMethodName(),
					"SMARTWIFI_RECEIVER_SCREEN_OFF");
			// Screen off is one of the points where both maps are saved to disk.
			saveSendedListFile(context);
		} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			// phone state changes are ignored here
		} else if (action.equals(SMARTWIFI_RECEIVER_AUTO_ON)) {
			// The notice is posted before Wi-Fi is switched, so the WIFI_STATE notices that follow
			// find NOTIMSG_AUTO_ON_ARRIVED in mLastNotiMsg and are suppressed.
			notifyState(NOTIMSG_AUTO_ON_ARRIVED,
					intent.getStringExtra("ssid"));
			mWifiMgr.setWifiEnabled(true);
		} else if (action.equals(SMARTWIFI_RECEIVER_AUTO_OFF)) {
			notifyState(NOTIMSG_AUTO_OFF_LEAVED,
					intent.getStringExtra("ssid"));
			mWifiMgr.setWifiEnabled(false);
		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			handleNetworkStateChanged((NetworkInfo) intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO),
					intent.getStringExtra(WifiManager.EXTRA_BSSID));
		} else if (action
				.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
			handleSupplicantStateChanged(
					(SupplicantState) intent
							.getParcelableExtra(WifiManager.EXTRA_NEW_STATE),
					intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR),
					intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
		} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			handleWifiStateChanged(intent.getIntExtra(
					WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN));
		} else if (action
				.equals("android.net.wifi.CONFIGURED_NETWORKS_CHANGE")) { // WiFi
																			// Filtering
			if (isRunEnabled()) {
				if (mFilterHandler != null) {
					mFilterHandler.checkFiltering(context, 500);
				}
			}
		}

		else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			// Results are used only when the screen is on or the wake lock is held.
			if (mPowerMgr.isScreenOn() || mWakeLock.isHeld()) {
				List<ScanResult> scanlist = mWifiMgr.getScanResults();

				// The flag stays set until a non-null result list arrives, so a failed scan keeps
				// the connect request pending.
				if (mbTryToConnectAfterScan) {
					if (scanlist != null) {
						mbTryToConnectAfterScan = false;
						if (!isWifiConnected()) {
							connectHighestLevelAp(scanlist, false, true);
						}
					}
				}

				// This branch returns early when no location is known, which also skips the rejoin
				// logic further down for that scan.
				if (mbScanWithLocation) {
					mbScanWithLocation = false;

					if (scanlist == null || mLocation == null
							|| mLocation.getLastLocation() == null) {
						return;
					}

					Location loc = mLocation.getLastLocation();

					if (mScanLocSema == null) {
						mScanLocSema = new Semaphore(1);
					}

					try {
						mScanLocSema.acquire();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					boolean bNewAp = false;
					long scantime = System.currentTimeMillis();

					for (ScanResult scan : scanlist) {
						if (scan.BSSID == null)
							continue;
						// Same score as in addApInfo. For example, accuracy 30 m and level -75 dBm
						// give 30 + 25 = 55, which passes the default limit of 100.
						int curdist = (int) loc.getAccuracy()
								+ (Math.abs(scan.level) / 3);
						// Samples scoring above ALLOW_DISTANCE are dropped. Only non-adhoc access
						// points with open security are collected.
						if (curdist <= ALLOW_DISTANCE) {
							if (!ApState.isAdhoc(scan)
									&& ApState
											.getScanResultSecurity(scan) == ApState.SECURITY_ID_OPEN) {
								// With a sent score of 70, a new score of 55 is queued again
								// because 55 + 10 < 70, while 62 is not because 72 is not below
								// 70.
								Integer distance = mSendedList
										.get(scan.BSSID);
								if (distance == null
										|| (distance != null && (curdist
												+ RESEND_CLOSE_DISTANCE < distance
													.intValue()))) {
									ScanLocation sl = mToSendList
											.get(scan.BSSID);
									if (sl == null) {
										// The check runs before the insert, so a new BSSID is
										// accepted while the map holds at most 200 entries.
										if (mToSendList.size() <= MAX_TO_SEND_LIST) {
											bNewAp = true;
											sl = new ScanLocation(scan,
													loc, curdist,
													scantime);
											mToSendList.put(scan.BSSID,
													sl);
											mbToSendListChanged = true;
										}
									} else if (sl.mDistance > curdist) {
										bNewAp = true;
										sl.setLocation(loc);
										sl.setScanResult(scan, scantime);
										sl.mDistance = curdist;
										mToSendList.put(scan.BSSID, sl);
										mbToSendListChanged = true;
									}
								}
							}
						}
					}

					try {
						mScanLocSema.release();
					} catch (Exception e) {
					}
					// A scan that queued nothing new stretches the next location cycle to 3 min;
					// any new or improved entry brings it back to 30 s.
					if (bNewAp) {
						mLocationInterval = LOCATION_REPEAT_INTERVAL_DEFAULT;
					} else {
						mLocationInterval = LOCATION_REPEAT_INTERVAL_NO_AP_TO_SEND;
					}
				}

				try {
					// Diagnostic only: the semaphore is held while the map sizes are logged.
					if (DataFactory.IS_DEBUGMODE) {
						mScanLocSema.acquire();

						Set<String> keys = mToSendList.keySet();
						for (String key : keys) {
							ScanLocation location = mToSendList.get(key);
						}
						com.pritario.smartwifi.comutil.MyLog.a(TAG,
								com.pritario.smartwifi.comutil.MyLog.getMethodName(),
								"ToSendList count: "
										+ mToSendList.size() + " / SendedList count: "
										+ mSendedList.size());
						mScanLocSema.release();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Rejoin handling runs only after auto-disconnect has parked a network in
				// mConnectedConf; otherwise another normal scan is queued 20 s out.
				if (mConnectedConf == null || !mbRunEnabled) {
					com.pritario.smartwifi.comutil.MyLog.a(TAG,
							"scan - " + mConnectedConf + " / "
									+ mbRunEnabled);
					queueContinuousScan(MESSAGE_DELAYED_SCAN_NORMAL);
					return;
				}

				if (scanlist == null) {
					scanlist = mWifiMgr.getScanResults();
					if (scanlist == null)
						return;
				}
				// The rejoin threshold is the last RSSI plus 10, capped at -50. For example, a
				// last RSSI of -72 gives -62, so seeing the network at -60 re-enables it; a last
				// RSSI of -45 gives -35, which is capped to -50.
				boolean bScaned = false;
				for (ScanResult scan : scanlist) {
					if (ApState.isMatched(scan, mConnectedConf)) {
						bScaned = true;
						int sl = mLastRssi + 10;
						if (sl > MAX_BASE_LEVEL) {
							sl = MAX_BASE_LEVEL;
						}
						if (scan.level >= sl) {
							mWifiMgr.enableNetwork(mConnectedConf.networkId, false);
							mWifiMgr.updateNetwork(mConnectedConf);
							// Clearing mConnectedConf ends the rejoin check, so later scans take
							// the early branch above.
							mConnectedConf = null;
							mWifiMgr.reassociate();
							queueContinuousScan(MESSAGE_DELAYED_SCAN_NORMAL);
						}
					}
				}
				// If the parked network is missing from the scan entirely, it is re-enabled anyway
				// rather than left disabled.
				if (!bScaned) {
					if (mConnectedConf != null) {
						mWifiMgr.enableNetwork(mConnectedConf.networkId, false);
						mWifiMgr.updateNetwork(mConnectedConf);
						mWifiMgr.reassociate();
						mConnectedConf = null;
						queueContinuousScan(MESSAGE_DELAYED_SCAN_NORMAL);
						com.pritario.smartwifi.comutil.MyLog.a(TAG,
								"enable: not scaned");
					}
				}
			}
		} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
			// Defaults to 0 when the extra is absent; the value feeds the rejoin threshold above.
			mLastRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
			com.pritario.smartwifi.comutil.MyLog.a(TAG,
					"rssi: " + mLastRssi);
		} else if (action.equals(SMARTWIFI_RECEIVER_REVIVE)) {
			// nothing to do on revive
		} else if (action.equals(SMARTWIFI_RECEIVER_ENABLE)) {
			mbGlobalRunEnabled = true;
		} else if (action.equals(SMARTWIFI_RECEIVER_DISABLE)) {
			mbGlobalRunEnabled = false;
		}
	}

	/**
	 * Integer division picks the prune score. A level of 100 gives 100/10 = 10, which is at least
	 * 5, so REMOVE_DISTANCE is 90; a level of 40 gives 4, so the fallback gives 40 - 5 = 35.
	 */
	private static void calcDistanceBases() {
		ALLOW_DISTANCE = mPrefMgr.getDistanceLevel();
		if ((ALLOW_DISTANCE / RESEND_CLOSE_DISTANCE) >= 5)
			REMOVE_DISTANCE = ALLOW_DISTANCE
					- (ALLOW_DISTANCE / RESEND_CLOSE_DISTANCE);
		else {
			REMOVE_DISTANCE = ALLOW_DISTANCE - 5;
		}
		com.pritario.smartwifi.comutil.MyLog.a(TAG,
				com.pritario.smartwifi.comutil.MyLog.getMethodName(),
				"distance base is changed - allow: " + ALLOW_DISTANCE
						+ " / remove: " + REMOVE_DISTANCE);
	}

	/**
	 * Remembers the current network in mConnectedConf (the last matching id wins), disconnects,
	 * and disables it so the system will not rejoin it by itself. It then starts the 10 s scan
	 * cycle, whose results re-enable the network once it is strong enough or no longer seen. If
	 * the configured list is null, nothing is done.
	 */
	public static void disconnectExForAutoDisconnect() {
		com.pritario.smartwifi.comutil.MyLog
				.e(TAG, com.pritario.smartwifi.comutil.MyLog.getMethodName()
						+ "disconnect! ");

		WifiInfo wifiinfo = mWifiMgr.getConnectionInfo();
		if (wifiinfo != null) {
			int netid = wifiinfo.getNetworkId();
			List<WifiConfiguration> ConfList = mWifiMgr
					.getConfiguredNetworks();
			if (ConfList != null) {
				for (WifiConfiguration conf : ConfList) {
					if (netid == conf.networkId) {
						mConnectedConf = conf;
					}
				}
				mWifiMgr.disconnect();
				mWifiMgr.disableNetwork(netid);
				queueContinuousScan(MESSAGE_DELAYED_SCAN_FOR_AUTO_DISCONNECT);
			}
		}
	}

	/**
	 * Posts without removing earlier copies; when one copy runs, the handler clears both scan
	 * kinds, so duplicates do not add up.
	 */
	public static void queueContinuousScan(int msg) {
		int delayed = DELAY_SCAN_NORMAL;

		if (msg == MESSAGE_DELAYED_SCAN_FOR_AUTO_DISCONNECT) {
			delayed = DELAY_SCAN_FOR_AUTO_DISCONNECT;
		}
		mHandler.sendEmptyMessageDelayed(msg, delayed);
	}

	/**
	 * Disables every saved network, so nothing joins until connectHighestLevelAp picks and
	 * re-enables one.
	 */
	public static void disableAllCongurations() {
		if (mWifiMgr != null) {
			List<WifiConfiguration> ConfList = mWifiMgr
					.getConfiguredNetworks();
			if (ConfList != null) {
				for (WifiConfiguration conf : ConfList) {
					mWifiMgr.disableNetwork(conf.networkId);
				}
			}
		}
	}

	/**
	 * The target priority is one above the current highest, so priorities of 3 and 7 give 8. With
	 * bresetpriority every network is set to 1 and the target gets 10. The benabeall flag
	 * re-enables every saved network first.
	 */
	private static void connectHighestLevelAp(
			List<ScanResult> scanlist, boolean bresetpriority,
			boolean benabeall) {
		if (mWifiMgr == null)
			return;

		List<WifiConfiguration> ConfList = mWifiMgr
				.getConfiguredNetworks();

		int mHighestPriority = 0;
		if (ConfList == null || scanlist == null) {
			return;
		}
		if (bresetpriority) {
			mHighestPriority = 10;
			for (WifiConfiguration conf : ConfList) {
				conf.priority = 1;
				if (benabeall) {
					mWifiMgr.enableNetwork(conf.networkId, false);
				}
				mWifiMgr.updateNetwork(conf);
			}
		} else {
			for (WifiConfiguration conf : ConfList) {
				if (conf.priority > mHighestPriority) {
					mHighestPriority = conf.priority;
				}
				if (benabeall) {
					mWifiMgr.enableNetwork(conf.networkId, false);
					mWifiMgr.updateNetwork(conf);
				}
			}
			mHighestPriority++;
		}

		WifiConfiguration target = null;
		ScanResult targetscan = null;
		// A missing filter list or a null context is treated as an empty filter.
		List<FilteringItem> filterlist = null;
		if (mContext != null) {
			filterlist = WifiProcess.loadFilterList(mContext);
		}
		if (filterlist == null) {
			filterlist = new ArrayList<FilteringItem>();
		}

		// A candidate must match a saved configuration, its unquoted SSID must not be filtered,
		// and its level must be at least -80 dBm. A strictly higher level replaces the current
		// pick, so on a tie the first match is kept.
		for (ScanResult scan : scanlist) {
			for (WifiConfiguration conf : ConfList) {
				if (!ApState.isMatched(scan, conf)) {
					continue;
				}
				boolean bFiltered = false;
				for (FilteringItem filter : filterlist) {
					if (filter.mSsid.equals(ApState
							.convertToUnquotedString(conf.SSID))) {
						bFiltered = true;
						break;
					}
				}
				
				if(!bFiltered && scan.level >= MIN_LEVEL_TO_CONNECT) {
					if (target == null) {
						target = conf;
						targetscan = scan;
						continue;
					} else {
						if (scan.level > targetscan.level) {
							target = conf;
							targetscan = scan;
						}
					}
				}
			}
		}

		// Already on the chosen network: returns before its priority changes and before
		// saveConfiguration.
		WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
		if (wifiInfo != null && wifiInfo.getSSID() != null && target != null
				&& wifiInfo.getNetworkId() == target.networkId) {
			return;
		}

		if (target != null) {
			target.priority = mHighestPriority;
			// Enabling with disableOthers true makes the system attempt this network. The loop
			// afterwards re-enables the others without disabling anything, so they can be joined
			// again later.
			mWifiMgr.enableNetwork(target.networkId, false);
			mWifiMgr.enableNetwork(target.networkId, true);
			mWifiMgr.updateNetwork(target);
			mWifiMgr.reassociate();
			List<WifiConfiguration> ConfListttt = mWifiMgr
					.getConfiguredNetworks();
			if (ConfListttt != null) {
				for (WifiConfiguration conffff : ConfListttt) {
					mWifiMgr.enableNetwork(conffff.networkId, false);
				}
			}
		}
		// Persists the enable states and priority changes, including when no target was found.
		mWifiMgr.saveConfiguration();

	}

	/**
	 * Handles Wi-Fi radio transitions: the two transitional states prepare the connect-after-scan
	 * flow and notices, and the two final states start or stop the background work.
	 */
	private void handleWifiStateChanged(int wifiState) {
		com.pritario.smartwifi.comutil.MyLog.i(TAG,
				"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
						+ "] called");
		switch (wifiState) {
		// Clears the connection state and pending auto timers (cancelAutoOff also releases the
		// wake lock), stops location updates, and saves both maps.
		case WifiManager.WIFI_STATE_DISABLED: {
			com.pritario.smartwifi.comutil.MyLog.i(TAG,
					"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
							+ "] DISABLED");
			mbConnected = false;
			mHandler.cancelAutoOff();
			mHandler.cancelAutoDisconnect();
			mLocation.stopLocationUpdates();
			saveSendedListFile(mContext);
			break;
		}
		// When ENABLING asked for a connect-after-scan, all networks are disabled and a scan is
		// started again, since the scan requested during ENABLING may not have produced results
		// yet; location updates begin 1 s later.
		case WifiManager.WIFI_STATE_ENABLED: {
			com.pritario.smartwifi.comutil.MyLog.i(TAG,
					"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
							+ "] ENABLED");
			setAppNotification(wifiState);

			if (mbTryToConnectAfterScan) {
				disableAllCongurations();
				mWifiMgr.startScan();
			}

			mHandler.processAutoOff();
			mHandler.sendEmptyMessageDelayed(MESSAGE_START_LOCATION, 1000);
			break;
		}
		case WifiManager.WIFI_STATE_DISABLING: {
			com.pritario.smartwifi.comutil.MyLog.i(TAG,
					"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
							+ "] DISABLING");

			// An auto-off shutdown only releases the wake lock, so the auto-off notice stays
			// instead of being replaced by the disabling notice.
			if (mbAutoOffing) {
				mbAutoOffing = false;

				com.pritario.smartwifi.comutil.MyLog
						.i(TAG,
								com.pritario.smartwifi.comutil.MyLog
										.getMethodName()
										+ "  trying release WakeLock...");
				try {
					mWakeLock.release();
				} catch (Exception e) {
				}
				com.pritario.smartwifi.comutil.MyLog
						.i(TAG,
								com.pritario.smartwifi.comutil.MyLog
										.getMethodName()
										+ "  complete release WakeLock");
			} else {
				setAppNotification(wifiState);
			}

			mbConnected = false;
			mHandler.cancelAutoDisconnect();

			break;
		}
		// Disables every saved network before the radio comes up and starts the 20 s scan cycle,
		// so the first scan result chooses the network through connectHighestLevelAp.
		case WifiManager.WIFI_STATE_ENABLING: {
			com.pritario.smartwifi.comutil.MyLog.i(TAG,
					"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
							+ "] ENABLING");
			setAppNotification(wifiState);

			disableAllCongurations();

			mbTryToConnectAfterScan = true;
			mWifiMgr.startScan();

			queueContinuousScan(MESSAGE_DELAYED_SCAN_NORMAL);
			break;
		}

		}
	}

	/**
	 * Reacts to Wi-Fi connection changes while the radio is on. The sound and notice are tied to
	 * changes of mLastConnectState, so repeated CONNECTED or DISCONNECTED broadcasts on the same
	 * receiver do not replay them.
	 */
	private void handleNetworkStateChanged(NetworkInfo info, String bssid) {
		com.pritario.smartwifi.comutil.MyLog.i(TAG,
				"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
						+ "] called " + info.getState() + "/"
						+ info.getDetailedState().toString());

		if (mWifiMgr.isWifiEnabled()) {
			NetworkInfo.DetailedState detailedState = info.getDetailedState();
			NetworkInfo.State state = info.getState();

			if (info.getTypeName().equals("WIFI")) {
				if (detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) {
					com.pritario.smartwifi.comutil.MyLog.i(TAG,
							"["
									+ com.pritario.smartwifi.comutil.MyLog
											.getMethodName() + "] CONNECTED");
					mbConnected = true;
					mHandler.processAutoDisconnect(DELAY_AUTO_DISCONNECT_REPEAT);
				} else {
					mbConnected = false;
					mHandler.cancelAutoDisconnect();
				}

				// On entering CONNECTED, the HTTP probe runs with a 3 s timeout and one retry, so
				// it can block this thread for about 6 s; its result chooses the connected or
				// failed sound, both played 700 ms later.
				if (detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) {
					mHandler.cancelAutoOff();

					if (!mLastConnectState
							.equals(NetworkInfo.DetailedState.CONNECTED)) {
						WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
						if (wifiInfo != null) {
							String ssid = wifiInfo.getSSID();

							if (ssid != null) {
								ssid = new String(ssid);

								// !!! 인터넷 사용 가능하면 알림음
								if (testHttp(3, true)) {
									mMediaHandler.playConnect(700, ssid);
								} else {
									mMediaHandler.playFailed(700, ssid);
								}
							}
						}
					}
					mLastConnectState = NetworkInfo.DetailedState.CONNECTED;
				} else if (state.equals(NetworkInfo.State.DISCONNECTED)) {
					if (!mLastConnectState
							.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
						mMediaHandler.playDisconnect(1000);
					}

					isRunEnabled();
					mHandler.processAutoOff();
					mLastConnectState = NetworkInfo.DetailedState.DISCONNECTED;
				}

				// Every CONNECTED broadcast, not only the first, schedules an upload attempt 2 s
				// later; the handler removes duplicates.
				if (detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) {
					mHandler.sendEmptyMessageDelayed(MESSAGE_SEND_SCANLOCLIST, 2000);
				}
			}
		}
	}

	/**
	 * COMPLETED runs the filter at once, removing a filtered network just joined; DISCONNECTED and
	 * DORMANT clear the connected state and stop the connectivity probe.
	 */
	private void handleSupplicantStateChanged(SupplicantState state,
			boolean hasError, int error) {
		com.pritario.smartwifi.comutil.MyLog.i(TAG,
				"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
						+ "] called " + state);

		if (mWifiMgr.isWifiEnabled()) {
			if (SupplicantState.ASSOCIATING.equals(state)) {
			} else if (SupplicantState.COMPLETED.equals(state)) {
				mFilterHandler.checkFiltering(mContext, 0);
			} else if (SupplicantState.DISCONNECTED.equals(state)) {
				isRunEnabled();

				mbConnected = false;
				mHandler.cancelAutoDisconnect();
				mHandler.processAutoOff();
			} else if (SupplicantState.DORMANT.equals(state)) {
				isRunEnabled();

				mbConnected = false;
				mHandler.cancelAutoDisconnect();
				mHandler.processAutoOff();
			}
		}
	}

	/**
	 * Unlike the static state, this belongs to the receiver instance and starts at IDLE, so it
	 * only carries over between broadcasts delivered to the same instance.
	 */
	private NetworkInfo.DetailedState mLastConnectState = NetworkInfo.DetailedState.IDLE;

	/**
	 * Debounces the connection sounds: message 1 is connect, 2 is unstable and 3 is disconnect,
	 * and each play call removes all three before posting, so only the latest event plays. mExtra
	 * holds the SSID used by the notification text.
	 */
	public static class MediaHandler extends Handler {
		String mExtra = "";

		public void playConnect(int dealyms, String extra) {
			mExtra = extra;
			removeMessages(1);
			removeMessages(2);
			removeMessages(3);
			sendEmptyMessageDelayed(1, dealyms);
		}

		public void playFailed(int dealyms, String extra) {
			mExtra = extra;
			removeMessages(1);
			removeMessages(2);
			removeMessages(3);
			sendEmptyMessageDelayed(2, dealyms);
		}

		public void playDisconnect(int dealyms) {
			removeMessages(1);
			removeMessages(2);
			removeMessages(3);
			sendEmptyMessageDelayed(3, dealyms);
		}

		/**
		 * Plays nothing and posts no notice unless the screen is on and the network alarm
		 * preference is set. Codes 100, 200 and 300 are 5 s markers that only hasMessages reads;
		 * when they arrive they fall into the default branch and return.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (mContext != null && mPowerMgr != null
					&& mPowerMgr.isScreenOn() && mPrefMgr != null
					&& mPrefMgr.getNetworkAlarm()) {
				MediaPlayer mp = null;
				int soundid;

				switch (msg.what) {
				// Within 5 s of a previous connect sound, mp stays null, so the notice is updated
				// but no sound plays.
				case 1: {
					if (!hasMessages(100)) { // connect
						mp = new MediaPlayer();
					}
					sendEmptyMessageDelayed(100, 5000); // connect

					notifyState(NOTIMSG_CONNECTED_STABLE, mExtra);
					soundid = R.raw.call_wifi_connected;
					break;
				}
				case 2: {
					if (!hasMessages(200)) { // unstable connect
						new MediaPlayer();
					}
					sendEmptyMessageDelayed(200, 5000); // unstable
														// connect

					notifyState(NOTIMSG_CONNECTED_UNSTABLE, mExtra);
					mp = new MediaPlayer();
					soundid = R.raw.call_wifi_failed;
					break;
				}
				case 3: {
					if (!hasMessages(200)) { // disconnect
						new MediaPlayer();
					}
					sendEmptyMessageDelayed(300, 5000); // disconnect

					notifyState(NOTIMSG_DISCONNECTED, null);
					mp = new MediaPlayer();
					soundid = R.raw.call_wifi_disconnected;
					break;
				}
				default:
					return;
				}
				// Skips the sound during a call or when the ringer is silent or on vibrate. Volume
				// follows the ring stream ratio: 5 of 7 gives about 0.71.
				if (mbRunEnabled && mp != null) {
					try {
						TelephonyManager telmgr = (TelephonyManager) mContext
								.getSystemService(Context.TELEPHONY_SERVICE);
						if (telmgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
								|| telmgr.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
							mp.release();
							return;
						}
						AudioManager audiomgr = (AudioManager) mContext
								.getSystemService(Context.AUDIO_SERVICE);
						if (audiomgr.getRingerMode() == AudioManager.RINGER_MODE_SILENT
								|| audiomgr.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
							mp.release();
							return;
						}
						// The sound is addressed as a raw resource URI of this package, built from
						// the resource id.
						mp.setDataSource(mContext, Uri
								.parse("android.resource://"
										+ mContext.getPackageName()
										+ "/" + soundid));
						float ringvol = (float) audiomgr
								.getStreamVolume(AudioManager.STREAM_RING);
						float ringvolmax = (float) audiomgr
								.getStreamMaxVolume(AudioManager.STREAM_RING);
						float tovol = ringvol / ringvolmax;
						mp.setVolume(tovol, tovol);
						mp.setAudioStreamType(AudioManager.STREAM_RING);
						mp.prepare();
						// The player is released once the sound has played.
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer player) {
								player.release();
							}
						});
						mp.start();
					} catch (IllegalArgumentException e) {
					} catch (SecurityException e) {
					} catch (IllegalStateException e) {
					} catch (IOException e) {
					}
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Removes every saved network whose unquoted SSID equals a filter entry, with a toast for
	 * each. checkFiltering replaces any pending check and keeps only the latest context.
	 */
	public static class FilteringHandler extends Handler {
		private Context mContextHere;

		public void checkFiltering(Context context, int delayms) {
			removeMessages(0);
			mContextHere = context;
			sendEmptyMessageDelayed(0, delayms);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mContextHere == null)
				return;

			List<FilteringItem> filterlist = WifiProcess
					.loadFilterList(mContextHere);
			List<WifiConfiguration> conflist = mWifiMgr
					.getConfiguredNetworks();
			// An empty or missing filter list, or an empty configured list, ends the check without
			// changes.
			if (filterlist != null && conflist != null) {
				if (filterlist.size() > 0 && conflist.size() > 0) {
					for (FilteringItem filter : filterlist) {
						for (WifiConfiguration conf : conflist) {
							if (filter.mSsid.equals(ApState
									.convertToUnquotedString(conf.SSID))) {
								mWifiMgr.disableNetwork(conf.networkId);
								mWifiMgr.removeNetwork(conf.networkId);
								Toast.makeText(
										mContextHere,
										"Smart WiFi - "
												+ mContextHere
														.getString(R.string.ap_filitering),
										Toast.LENGTH_SHORT).show();
								com.pritario.smartwifi.comutil.MyLog.i(
										"Smart Receiver",
										com.pritario.smartwifi.comutil.MyLog
												.getMethodName() + "removed "
												+ conf.SSID);
							}
						}
					}
				} else {
					return;
				}
			} else {
				return;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs the timed background jobs; count only records how many connectivity probes have run.
	 */
	public static class MyHandler extends Handler {
		int count = 0;

		/**
		 * Logs the auto-off conditions when no MESSAGE_AUTO_WIFI_OFF is pending; it queues no
		 * message itself.
		 */
		public void processAutoOff() {
			if (!hasMessages(MESSAGE_AUTO_WIFI_OFF)) {
				com.pritario.smartwifi.comutil.MyLog.i(TAG,
						com.pritario.smartwifi.comutil.MyLog.getMethodName()
								+ "  AUTO_WIFI_OFF: " + false + " / "
								+ isRunEnabled() + " / "
								+ mbConnected + " / "
								+ mWifiMgr.isWifiEnabled() + " / "
								+ mPrefMgr.getAutoWifiOff() + " / "
								+ mPrefMgr.getLicensed());
			}
		}

		/**
		 * Like processAutoOff: logs the auto-disconnect conditions when none is pending; the delay
		 * argument is not used in this body.
		 */
		public void processAutoDisconnect(int delayms) {
			if (!hasMessages(MESSAGE_AUTO_DISCONNECT)) {
				com.pritario.smartwifi.comutil.MyLog.i(TAG,
						com.pritario.smartwifi.comutil.MyLog.getMethodName()
								+ "  AUTO_DISCONNECT: " + false + " / "
								+ isRunEnabled()
								+ " / " + mbConnected + " / "
								+ mPrefMgr.getAutoDisconnect() + " / "
								+ mPrefMgr.getLicensed());
			}
		}

		/**
		 * Besides dropping a pending auto-off, it releases the wake lock; failing to release it is
		 * only logged.
		 */
		public void cancelAutoOff() {
			mHandler.removeMessages(MESSAGE_AUTO_WIFI_OFF);
			com.pritario.smartwifi.comutil.MyLog
					.w(TAG, com.pritario.smartwifi.comutil.MyLog
							.getMethodName() + "  cancel AUTO_WIFI_OFF");

			try {
				com.pritario.smartwifi.comutil.MyLog
						.i(TAG,
								com.pritario.smartwifi.comutil.MyLog
										.getMethodName()
										+ "  trying release WakeLock...");
				mWakeLock.release();
				com.pritario.smartwifi.comutil.MyLog.i(TAG,
						com.pritario.smartwifi.comutil.MyLog.getMethodName()
								+ "  complete release WakeLock");
			} catch (Exception ex) {
				com.pritario.smartwifi.comutil.MyLog.e(TAG,
						com.pritario.smartwifi.comutil.MyLog.getMethodName()
								+ "  fail to release WakeLock");
			}
		}

		public void cancelAutoDisconnect() {
			mHandler.removeMessages(MESSAGE_AUTO_DISCONNECT);
			com.pritario.smartwifi.comutil.MyLog.w(TAG,
					com.pritario.smartwifi.comutil.MyLog.getMethodName()
							+ "  cancel AUTO_DISCONNECT");
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Proceeds only when running, the preference allows it, the link is connected and no
			// probe is flagged. With the screen off the check is retried after 12 s.
			// testNetwork(3, true, true) can make three attempts of up to 3 s each, blocking this
			// handler's thread.
			case MESSAGE_AUTO_DISCONNECT: {
				removeMessages(MESSAGE_AUTO_DISCONNECT);
				com.pritario.smartwifi.comutil.MyLog
						.i(TAG,
								"MESSAGE_AUTO_DISCONNECT - " + isRunEnabled()
										+ " / " + mPrefMgr.getAutoDisconnect()
										+ " / " + mbConnected + " / "
										+ mbpinging);

				if (!(isRunEnabled() && mPrefMgr.getAutoDisconnect()
						&& mbConnected && !mbpinging)) {
					com.pritario.smartwifi.comutil.MyLog
							.i(TAG,
									"MESSAGE_AUTO_DISCONNECT - cancel because various reasons");
					break;
				}

				if (!mPowerMgr.isScreenOn()) {
					com.pritario.smartwifi.comutil.MyLog
							.i(TAG,
									"MESSAGE_AUTO_DISCONNECT - "
											+ "delay as "
											+ DELAY_AUTO_DISCONNECT_SCREEN_OFF
											+ " because screen is off ");
					sendEmptyMessageDelayed(MESSAGE_AUTO_DISCONNECT,
							DELAY_AUTO_DISCONNECT_SCREEN_OFF);
					break;
				}

				mbpinging = false;
				count++;

				boolean bsuccess = testNetwork(3, true, true);
				removeMessages(MESSAGE_AUTO_DISCONNECT);
				com.pritario.smartwifi.comutil.MyLog
						.i(TAG, "MESSAGE_AUTO_DISCONNECT - "
								+ bsuccess + " / " + mbConnected + " / "
								+ isWifiActivated());
				// The link may have changed during the blocking probe, so it is checked again; if
				// it dropped, the cycle ends without rescheduling.
				if (!(mbConnected && isWifiActivated())) {
					break;
				}

				// Success re-arms the probe every 6 s; failure posts the no-internet notice, parks
				// and disables the network, and starts the rejoin scans.
				if (bsuccess) {
					sendEmptyMessageDelayed(MESSAGE_AUTO_DISCONNECT,
							DELAY_AUTO_DISCONNECT_REPEAT);
					com.pritario.smartwifi.comutil.MyLog.i(TAG,
							"MESSAGE_AUTO_DISCONNECT");
				} else {
					notifyState(NOTIMSG_AUTO_DISCONNECT, null);
					com.pritario.smartwifi.comutil.MyLog.w(TAG,
							"MESSAGE_AUTO_DISCONNECT - disconnect!!");

					BackgroundReceiver.disconnectExForAutoDisconnect();
					processAutoOff();
				}
				break;
			}
			// Each run clears both scan kinds, scans, and reposts its own kind, so one message
			// keeps a repeating cycle going; whichever kind fires first sets the period.
			case MESSAGE_DELAYED_SCAN_FOR_AUTO_DISCONNECT:
			case MESSAGE_DELAYED_SCAN_NORMAL: {
				removeMessages(MESSAGE_DELAYED_SCAN_FOR_AUTO_DISCONNECT);
				removeMessages(MESSAGE_DELAYED_SCAN_NORMAL);
				com.pritario.smartwifi.comutil.MyLog.a(TAG,
						"start scan");
				mWifiMgr.startScan();
				// startscan callback에서 onReceive() 발생
				int delayms = DELAY_SCAN_NORMAL;
				if (msg.what == MESSAGE_DELAYED_SCAN_FOR_AUTO_DISCONNECT) {
					delayms = DELAY_SCAN_FOR_AUTO_DISCONNECT;
				}
				sendEmptyMessageDelayed(msg.what, delayms);
				break;
			}
			// If the run is disabled, only the wake lock is released. Otherwise Wi-Fi is turned
			// off and mbAutoOffing lets the DISABLING handler release the lock; if Wi-Fi is
			// already off, the lock is released here.
			case MESSAGE_AUTO_WIFI_OFF: {
				removeMessages(MESSAGE_AUTO_WIFI_OFF);
				if (!isRunEnabled()) {
					com.pritario.smartwifi.comutil.MyLog
							.w(TAG,
									"MESSAGE_AUTO_WIFI_OFF - cancel because smart wifi is running");

					try {
						com.pritario.smartwifi.comutil.MyLog
								.i(TAG,
										com.pritario.smartwifi.comutil.MyLog
												.getMethodName()
												+ "  trying release WakeLock...");
						mWakeLock.release();
						com.pritario.smartwifi.comutil.MyLog
								.i(TAG,
										com.pritario.smartwifi.comutil.MyLog
												.getMethodName()
												+ "  complete release WakeLock");
					} catch (Exception ex) {
						com.pritario.smartwifi.comutil.MyLog
								.e(TAG,
										com.pritario.smartwifi.comutil.MyLog
												.getMethodName()
												+ "  fail to release WakeLock");
					}
					break;
				}
				if (mWifiMgr.isWifiEnabled()) {
					notifyState(NOTIMSG_AUTO_OFF_TIMEOUT, null);
					com.pritario.smartwifi.comutil.MyLog.i(TAG,
							"MESSAGE_AUTO_WIFI_OFF - wifi turn off!!");
					mWifiMgr.setWifiEnabled(false);
					mbAutoOffing = true;
				} else {
					try {
						mWakeLock.release();
					} catch (Exception e) {
					}
				}
				break;
			}
			case MESSAGE_RESTART_APP: {
				removeMessages(MESSAGE_RESTART_APP);
				Intent runintent = new Intent(mContext, MainActivity.class);
				runintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(runintent);
				break;
			}
			// Restarts location updates; the listener in initialize() stops them again after an
			// accurate fix.
			case MESSAGE_START_LOCATION: {
				removeMessages(MESSAGE_START_LOCATION);
				mLocation.startLocationUpdates(false, true);
				break;
			}
			case MESSAGE_SEND_SCANLOCLIST: {
				removeMessages(MESSAGE_SEND_SCANLOCLIST);
				// NetworkUtil.getActiveNetwork is compared against ConnectivityManager type
				// constants.
				int nettype = NetworkUtil.getActiveNetwork(mContext);
				// Uploads only once at least MIN_SEND_COUNT entries are queued and the active
				// network is Wi-Fi or WiMAX.
				if (mToSendList.size() >= MIN_SEND_COUNT
						&& (nettype == ConnectivityManager.TYPE_WIFI || nettype == ConnectivityManager.TYPE_WIMAX)) {
					com.pritario.smartwifi.comutil.MyLog.a(TAG,
							"start scanloc sender thread / tosendlist count: "
									+ mToSendList.size());

					// A single HTTP probe without retry is required first; the upload then runs on
					// its own thread so the network send does not block this handler.
					if (testHttp(3, false)) {
						com.pritario.smartwifi.comutil.MyLog.a(TAG, "["
								+ com.pritario.smartwifi.comutil.MyLog
										.getMethodName() + "] test ok");

						ScanLocSendTask task = new ScanLocSendTask();
						task.start();
					} else {
						com.pritario.smartwifi.comutil.MyLog.a(TAG, "["
								+ com.pritario.smartwifi.comutil.MyLog
										.getMethodName() + "] test fail");
					}
				}
				break;
			}
			case MESSAGE_SAVE_SCANLOCLIST: {
				saveSendedListFile(mContext);
				break;
			}
			}
		}

		/**
		 * Uploads a snapshot of the queue and, on an HTTP OK reply, moves the sent entries into
		 * mSendedList and saves both files. Temp.addTask and Temp.removeTask bracket the whole
		 * run. A null request, a send exception or a non-OK status leaves the queue unchanged, so
		 * the entries are tried again on a later connection.
		 */
		public class ScanLocSendTask extends Thread {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				Temp.addTask();
				com.pritario.smartwifi.comutil.MyLog.a(TAG,
						com.pritario.smartwifi.comutil.MyLog.getMethodName(),
						"sending scanloclist", true);

				if (mContext != null && mPrefMgr != null) {
					com.pritario.smartwifi.comutil.MyLog.a(TAG, "["
							+ com.pritario.smartwifi.comutil.MyLog
									.getMethodName() + "] condition ok");
					if (mScanLocSema == null) {
						mScanLocSema = new Semaphore(1);
					}

					AwdRequestBean awdrequest = new AwdRequestBean(mContext,
							mWifiMgr);

					try {
						mScanLocSema.acquire();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// A clone is handed to the request while holding the lock. The slow HTTP send
					// then runs without blocking scans or saves. The request drains its copy, so a
					// second copy keeps what was sent: only that counts as sent.
					final TreeMap<String, ScanLocation> sentlist = (TreeMap<String, ScanLocation>) mToSendList
							.clone();
					awdrequest.makeGatherMethod((TreeMap<String, ScanLocation>) sentlist.clone());
					try {
						mScanLocSema.release();
					} catch (Exception e) {
					}

					HttpRequest request = awdrequest.getHttpRequest();
					if (request != null) {
						com.pritario.smartwifi.comutil.MyLog.a(TAG,
								"["
										+ com.pritario.smartwifi.comutil.MyLog
												.getMethodName()
										+ "] request is not null");

						AwdClient client = new AwdClient(mPrefMgr);
						AwdResponseBean awdresponse = null;
						try {
							HttpResponse response = client.Send(request);
							if (response != null) {
								awdresponse = new AwdResponseBean(response);
							}
						} catch (Exception e) {
							com.pritario.smartwifi.comutil.MyLog.e(
									TAG,
									com.pritario.smartwifi.comutil.MyLog
											.getMethodName(), "Exception", true);
							e.printStackTrace();
						}

						if (awdresponse == null) {
							com.pritario.smartwifi.comutil.MyLog.a(TAG,
									com.pritario.smartwifi.comutil.MyLog
											.getMethodName(),
									"reponse is " + awdresponse);
						} else {
							com.pritario.smartwifi.comutil.MyLog.a(TAG,
									com.pritario.smartwifi.comutil.MyLog
											.getMethodName(),
									"reponse state is "
											+ awdresponse.mIdStatus);
						}
						if (awdresponse != null
								&& awdresponse.mIdStatus == HttpStatus.SC_OK) {
							com.pritario.smartwifi.comutil.MyLog.a(TAG,
									"["
											+ com.pritario.smartwifi.comutil.MyLog
													.getMethodName()
											+ "] state is OK!");
							com.pritario.smartwifi.comutil.MyLog.a(TAG,
									"["
											+ com.pritario.smartwifi.comutil.MyLog
													.getMethodName()
											+ "] response: "
											+ awdresponse.mIdStatus);

							try {
								mScanLocSema.acquire();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							com.pritario.smartwifi.comutil.MyLog
									.a(
											TAG,
											com.pritario.smartwifi.comutil.MyLog
													.getMethodName(),
											" arrange send lists", true);
							// On an OK response every entry that was sent is moved to the sent map;
							// entries queued meanwhile stay queued. If a BSSID was already sent with
							// a lower score, that lower score is kept.
							while (sentlist.size() > 0) {
								mbToSendListChanged = true;
								mbSendedListChanged = true;
								String bssidkey = sentlist.firstKey();
								ScanLocation sl = sentlist.remove(bssidkey);
								Integer tmpdist = mSendedList.put(bssidkey,
										sl.mDistance);
								if (tmpdist != null
										&& tmpdist.intValue() < sl.mDistance) {
									// keep the closer distance that was already sent
									mSendedList.put(bssidkey, tmpdist);
								}

								mToSendList.remove(bssidkey);

								// While the sent map is above 3000 entries, every entry scoring at
								// least REMOVE_DISTANCE is dropped and the highest remaining one
								// is tracked. Keys are iterated over a TreeSet copy because
								// removing entries while iterating the map's own key set would
								// throw ConcurrentModificationException.
								if (mSendedList.size() > MAX_SENDED_LIST) {
									int dist = 0;
									int max = 0;
									String distantbssid = "";
									Set<String> keys = mSendedList.keySet();
									// 미리 sort 해줌!!
									for (String bkey : new TreeSet<String>(keys)) {
										dist = (Integer) mSendedList.get(bkey)
												.intValue();
										com.pritario.smartwifi.comutil.MyLog
												.a(TAG, "key = " + bkey
														+ " / " + dist);
										if (dist >= REMOVE_DISTANCE) {
											com.pritario.smartwifi.comutil.MyLog
													.a(TAG, "remove "
															+ bkey);
											mSendedList.remove(bkey);
										} else if (dist > max) {
											max = dist;
											distantbssid = bkey;
										}
									}
									com.pritario.smartwifi.comutil.MyLog
											.a(TAG, "max = "
													+ distantbssid + " / "
													+ max);
									// If pruning by score was not enough, the single
									// highest-scoring entry is dropped as well.
									if (mSendedList.size() > MAX_SENDED_LIST
											&& mSendedList.get(distantbssid) != null) {
										com.pritario.smartwifi.comutil.MyLog
												.a(
														TAG,
														"remove max distance"
																+ distantbssid);
										mSendedList.remove(distantbssid);
									}

									// Every overflow tightens collection. With ALLOW 100 and
									// REMOVE 90, the level becomes 90, so ALLOW is 90 and REMOVE
									// is 81. Because this runs once per moved entry while over the
									// cap, a single upload can tighten the limits several times.
									mPrefMgr.setDistanceLevel(REMOVE_DISTANCE);
									mPrefMgr.saveAllPreferences();
									calcDistanceBases();
								}
							}
							com.pritario.smartwifi.comutil.MyLog
									.a(
											TAG,
											com.pritario.smartwifi.comutil.MyLog
													.getMethodName(),
											" arrange send lists", true);

							try {
								mScanLocSema.release();
							} catch (Exception e) {
							}
							// Called only after the semaphore is released, because
							// saveSendedListFile acquires it and a second acquire on the same
							// thread would block forever.
							saveSendedListFile(mContext);
						}
					}
				}

				Temp.removeTask();
				com.pritario.smartwifi.comutil.MyLog.a(TAG,
						com.pritario.smartwifi.comutil.MyLog.getMethodName(),
						"end of sending scanloclist", true);

				super.run();
			}
		}
	}

	/**
	 * Succeeds only on HTTP_TEST_OK with a timeout of timeoutSec × 1000 ms; with bretry, one
	 * failure gets a second test with a new tester.
	 */
	private static boolean testHttp(int timeoutSec, boolean bretry) {
		HttpTester httptest = new HttpTester();
		boolean bsuccess;
		if (httptest.testNow(DataFactory.HTTP_TARGET_IP,
				DataFactory.HTTP_TARGET_URL, timeoutSec * 1000) == HttpTester.HTTP_TEST_OK) {
			bsuccess = true;
		} else {
			bsuccess = false;
		}

		if (bretry && !bsuccess) {
			httptest = new HttpTester();
			if (httptest.testNow(DataFactory.HTTP_TARGET_IP,
					DataFactory.HTTP_TARGET_URL, timeoutSec * 1000) == HttpTester.HTTP_TEST_OK) {
				bsuccess = true;
			} else {
				bsuccess = false;
			}
		}
		return bsuccess;
	}

	/**
	 * The first attempt pings or opens a connection to target 0, depending on mbPingAvail. When
	 * the first attempt fails, bping tries target 1 with the same method, and breretryhttp falls
	 * back to the HTTP test. The worst case is three attempts of timeoutSec each.
	 */
	private static boolean testNetwork(int timeoutSec, boolean bping,
			boolean breretryhttp) {
		com.pritario.smartwifi.comutil.MyLog.i(TAG,
				"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
						+ "] checking INTERNET via "
						+ (mbPingAvail ? "ping" : "connection"));
		boolean bsuccess;
		if (mbPingAvail) {
			bsuccess = WifiUtil.ping(DataFactory.PING_TARGET_IPs[0], 1,
					timeoutSec);
		} else {
			ConnectionTester tester = new ConnectionTester();
			bsuccess = tester.testNow(DataFactory.CONNECTION_TARGET_IPs[0],
					timeoutSec * 1000);
		}

		com.pritario.smartwifi.comutil.MyLog.i(TAG,
				"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
						+ "] checked INTERNET = " + bsuccess);
		if (bping && !bsuccess) {
			com.pritario.smartwifi.comutil.MyLog.i(TAG,
					"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
							+ "] retrying to check INTERNET ");
			if (mbPingAvail) {
				bsuccess = WifiUtil.ping(DataFactory.PING_TARGET_IPs[1], 1,
						timeoutSec);
			} else {
				ConnectionTester tester = new ConnectionTester();
				bsuccess = tester.testNow(
						DataFactory.CONNECTION_TARGET_IPs[1], timeoutSec * 1000);
			}
			com.pritario.smartwifi.comutil.MyLog.i(TAG,
					"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
							+ "] checked INTERNET = " + bsuccess);
		}
		if (breretryhttp && !bsuccess) {
			HttpTester httptest = new HttpTester();
			if (httptest.testNow(DataFactory.HTTP_TARGET_IP,
					DataFactory.HTTP_TARGET_URL, timeoutSec * 1000) == HttpTester.HTTP_TEST_OK) {
				bsuccess = true;
			} else {
				bsuccess = false;
			}
		}

		return bsuccess;
	}

	/**
	 * Created in initialize(); notifications use it to open MainActivity.
	 */
	private static PendingIntent mIntentback;

	/**
	 * Holds the semaphore while serializing, so no other thread changes a map halfway through a
	 * write; it requires initialize() to have created the semaphore.
	 */
	public static void saveSendedListFile(Context context) {
		com.pritario.smartwifi.comutil.MyLog.a(TAG,
				com.pritario.smartwifi.comutil.MyLog.getMethodName()
						+ " called");

		try {
			mScanLocSema.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (mbSendedListChanged) {
			try {
				FileOutputStream fileOut = context.openFileOutput(
						SENDED_LIST_FILE, Context.MODE_PRIVATE);
				ObjectOutputStream objOut = new ObjectOutputStream(fileOut);
				objOut.writeObject(mSendedList);
				objOut.close();
				fileOut.close();
				com.pritario.smartwifi.comutil.MyLog.i(TAG,
						com.pritario.smartwifi.comutil.MyLog.getMethodName(),
						SENDED_LIST_FILE + " is saved to", false);
			} catch (Exception ex) {
				ex.printStackTrace();
				com.pritario.smartwifi.comutil.MyLog.e(TAG, SENDED_LIST_FILE
						+ " exception", ex);
				com.pritario.smartwifi.comutil.MyLog.e(TAG,
						"exception / mSendedList");
			}
			mbSendedListChanged = false;
		}
		if (mbToSendListChanged) {
			try {
				FileOutputStream fileOut = context.openFileOutput(
						TO_SEND_LIST_FILE, Context.MODE_PRIVATE);
				ObjectOutputStream objOut = new ObjectOutputStream(fileOut);
				objOut.writeObject(mToSendList);
				objOut.close();
				fileOut.close();
				com.pritario.smartwifi.comutil.MyLog.i(TAG,
						com.pritario.smartwifi.comutil.MyLog.getMethodName(),
						TO_SEND_LIST_FILE + " is saved to", false);
			} catch (Exception ex) {
				ex.printStackTrace();
				com.pritario.smartwifi.comutil.MyLog.e(TAG, TO_SEND_LIST_FILE
						+ "exception", ex);
				com.pritario.smartwifi.comutil.MyLog.e(TAG,
						"exception / mToSendList");
			}
			mbToSendListChanged = false;
		}

		try {
			mScanLocSema.release();
		} catch (Exception e) {
		}
	}

	/**
	 * Any failure, including a missing file on first run or a failed cast, replaces that map with
	 * an empty one. The two files are read independently, so one bad file does not discard the
	 * other.
	 */
	@SuppressWarnings("unchecked")
	public static void loadSendedListFile(Context context) {
		com.pritario.smartwifi.comutil.MyLog.a(TAG,
				com.pritario.smartwifi.comutil.MyLog.getMethodName()
						+ " called");

		try {
			mScanLocSema.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		try {
			FileInputStream fileIn = context.openFileInput(SENDED_LIST_FILE);
			ObjectInputStream objIn = new ObjectInputStream(fileIn);
			Object object = objIn.readObject();
			mSendedList = (TreeMap<String, Integer>) object;

			objIn.close();
			fileIn.close();
			mbSendedListChanged = false;
			com.pritario.smartwifi.comutil.MyLog.i(TAG,
					com.pritario.smartwifi.comutil.MyLog.getMethodName(),
					SENDED_LIST_FILE + " is loaded from / " + SENDED_LIST_FILE,
					false);
		} catch (Exception ex) {
			mSendedList = new TreeMap<String, Integer>();
			com.pritario.smartwifi.comutil.MyLog.e(TAG,
					"exception / create new mSendedList");
			Log.e(TAG, "exception", ex);
			ex.printStackTrace();
		}

		try {
			FileInputStream fileIn = context.openFileInput(TO_SEND_LIST_FILE);
			ObjectInputStream objIn = new ObjectInputStream(fileIn);
			Object object = objIn.readObject();
			mToSendList = (TreeMap<String, ScanLocation>) object;

			objIn.close();
			fileIn.close();
			mbToSendListChanged = false;
			com.pritario.smartwifi.comutil.MyLog.i(TAG,
					com.pritario.smartwifi.comutil.MyLog.getMethodName(),
					TO_SEND_LIST_FILE + " is loaded from / "
							+ TO_SEND_LIST_FILE, false);
		} catch (Exception ex) {
			mToSendList = new TreeMap<String, ScanLocation>();
			com.pritario.smartwifi.comutil.MyLog.e(TAG,
					"exception / create new mToSendList");
			Log.e(TAG, "exception", ex);
			ex.printStackTrace();
		}

		try {
			mScanLocSema.release();
		} catch (Exception e) {
		}
	}

	/**
	 * Cancels the app notification unless the mode is always-on; with no preferences loaded, it
	 * always cancels.
	 */
	public static void cancalNotification() {
		// APP_NOTI_MODE_ALWAYS keeps the app notification; it is never cancelled here.
		if (mPrefMgr == null
				|| mPrefMgr.getAppNotificationMode() != PreferenceAgent.APP_NOTI_MODE_ALWAYS) {
			mNotifier.cancel(APP_NOTIFICATION_ID);
		}
	}

	public static void notifyState(int msgid, String extra) {
		// The disabled mode turns off every state notification. The ongoing and always modes make
		// the notification ongoing.
		if (mPrefMgr != null
				&& mPrefMgr.getAppNotificationMode() == PreferenceAgent.APP_NOTI_MODE_DISABLED)
			return;
		if (mContext != null) {
			String appname = mContext.getString(R.string.free_app_name);

			boolean bongoing;
			if (mPrefMgr.getAppNotificationMode() == PreferenceAgent.APP_NOTI_MODE_ALWAYS
					|| mPrefMgr.getAppNotificationMode() == PreferenceAgent.APP_NOTI_MODE_INDICATOR_ONGOING) {
				bongoing = true;
			} else {
				bongoing = false;
			}

			// Suppression rules: the enabling and init notices yield to an auto-on arrival notice,
			// and the init notice also yields to a connected notice. The disconnected notice is
			// not repeated or shown after an auto-disconnect notice. Disabling cancels the
			// notification unless an auto-off notice is showing. An early return leaves
			// mLastNotiMsg unchanged.
			mNoti = null;
			String strmsg;
			switch (msgid) {
			case NOTIMSG_ENDBLING:
			case NOTIMSG_ENABLED_WHEN_INIT: {
				if (mLastNotiMsg == NOTIMSG_AUTO_ON_ARRIVED
						|| (msgid == NOTIMSG_ENABLED_WHEN_INIT && (mLastNotiMsg == NOTIMSG_CONNECTED_STABLE || mLastNotiMsg == NOTIMSG_CONNECTED_UNSTABLE))) {
					return;
				}
				mNoti = new Notification(
						R.drawable.small_icon,
						mContext.getString(R.string.just_oneclick_smartwifi),
						System.currentTimeMillis());
				mNoti.setLatestEventInfo(mContext, appname,
						mContext.getString(R.string.just_one_click),
						mIntentback);
				break;
			}
			case NOTIMSG_DISCONNECTED: {
				if (mLastNotiMsg == NOTIMSG_AUTO_DISCONNECT
						|| mLastNotiMsg == NOTIMSG_DISCONNECTED) {
					return;
				}
				mNoti = new Notification(
						R.drawable.small_icon,
						mContext.getString(R.string.just_oneclick_smartwifi),
						System.currentTimeMillis());
				mNoti.setLatestEventInfo(mContext, appname,
						mContext.getString(R.string.just_one_click),
						mIntentback);
				break;
			}
			case NOTIMSG_AUTO_DISCONNECT: {
				mNoti = new Notification(R.drawable.small_icon,
						mContext.getString(R.string.inaccessible_internet),
						System.currentTimeMillis());
				mNoti.setLatestEventInfo(mContext, appname,
						mContext.getString(R.string.inaccessible_internet),
						mIntentback);
				break;
			}
			case NOTIMSG_AUTO_OFF_TIMEOUT: {
				mNoti = new Notification(R.drawable.small_icon,
						mContext.getString(R.string.msg_auto_wifi_off),
						System.currentTimeMillis());
				mNoti.setLatestEventInfo(mContext, appname,
						mContext.getString(R.string.msg_auto_wifi_off),
						mIntentback);
				break;
			}
			case NOTIMSG_CONNECTED_STABLE:
			case NOTIMSG_CONNECTED_UNSTABLE: {
				if (mWifiMgr != null) {
					strmsg = String.format(mContext
							.getString(R.string.connected_xxx), extra);
					if (msgid == NOTIMSG_CONNECTED_STABLE) {
						strmsg += "\n"
								+ mContext.getString(R.string.avail_internet);
					} else {
						strmsg += "\n"
								+ mContext.getString(R.string.unavail_internet);
					}
					mNoti = new Notification(R.drawable.small_icon, strmsg,
							System.currentTimeMillis());
					mNoti.setLatestEventInfo(mContext, appname, strmsg,
							mIntentback);
				}
				break;
			}
			case NOTIMSG_AUTO_ON_ARRIVED:
			case NOTIMSG_AUTO_OFF_LEAVED: {
				if (mWifiMgr != null) {
					if (msgid == NOTIMSG_AUTO_ON_ARRIVED) {
						strmsg = String.format(mContext
								.getString(R.string.auto_on_arrived), extra);
						strmsg += "\n"
								+ mContext
										.getString(R.string.auto_on_turnon_wifi);
					} else {
						strmsg = String.format(mContext
								.getString(R.string.auto_on_leaved), extra);
						strmsg += "\n"
								+ mContext
										.getString(R.string.auto_on_turnoff_wifi);
					}
					mNoti = new Notification(R.drawable.small_icon, strmsg,
							System.currentTimeMillis());
					mNoti.setLatestEventInfo(mContext, appname, strmsg,
							mIntentback);
				}
				break;
			}
			case NOTIMSG_DISABLING: {
				if (mLastNotiMsg == NOTIMSG_AUTO_OFF_LEAVED
						|| mLastNotiMsg == NOTIMSG_AUTO_OFF_TIMEOUT) {
					return;
				}
				cancalNotification();
				break;
			}
			}
			if (mNoti != null) {
				// In the ongoing and always modes the flags are set to FLAG_ONGOING_EVENT alone;
				// otherwise they stay unchanged.
				mNoti.flags = bongoing ? mNoti.flags = Notification.FLAG_ONGOING_EVENT
						: mNoti.flags;
				mNotifier.notify(APP_NOTIFICATION_ID, mNoti);
			}
			// Recorded even when no notification was built, as in the disabling case, so later
			// suppression checks see this event.
			mLastNotiMsg = msgid;
		}
	}

	/**
	 * During ENABLING, with auto-run on and the run enabled, MainActivity is also launched in a
	 * new task. Only ENABLING and DISABLING post notices; other states, such as ENABLED, do not.
	 */
	private static void setAppNotification(int wifistate) {
		com.pritario.smartwifi.comutil.MyLog.i(TAG,
				"[" + com.pritario.smartwifi.comutil.MyLog.getMethodName()
						+ "] wifistate: " + wifistate);

		if (mPrefMgr.getAutoRun() && isRunEnabled()) {
			if (wifistate == WifiManager.WIFI_STATE_ENABLING) {
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}

		if (wifistate == WifiManager.WIFI_STATE_ENABLING) {
			notifyState(NOTIMSG_ENDBLING, null);
		} else if (wifistate == WifiManager.WIFI_STATE_DISABLING) {
			notifyState(NOTIMSG_DISABLING, null);
		}
	}
}
//@formatter:on
