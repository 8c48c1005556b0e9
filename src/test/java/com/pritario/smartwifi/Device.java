package com.pritario.smartwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pritario.smartwifi.apstate.ApStateDrawer;
import com.pritario.smartwifi.radarview.RadarSurfaceView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone and the system around the app in Robolectric: permissions of an old-target
 * app, a device id, the Wi-Fi radio, its scans and connections and their broadcasts.
 */
public class Device {

	/**
	 * The fixed device id that the telephony manager reports.
	 */
	public static final String DEVICE_ID = "358240051111110";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/** Permissions granted at install, a phone with a device id and an accelerometer, Wi-Fi on. */
	public static void prepare() {
		shadowOf(app()).grantPermissions("android.permission.ACCESS_WIFI_STATE",
				"android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.CHANGE_NETWORK_STATE", "android.permission.INTERNET",
				"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.WAKE_LOCK",
				"android.permission.VIBRATE", "android.permission.WRITE_SETTINGS");
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(DEVICE_ID);
		wifi().setWifiEnabled(true);
		// Android keeps the last Wi-Fi state as a sticky broadcast for each new receiver.
		app().sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** A network saved on the phone, with a WPA password or open; returns its id. */
	public static int save(String ssid, boolean secured) {
		WifiConfiguration c = new WifiConfiguration();
		// Android stores a plain SSID in double quotes.
		c.SSID = "\"" + ssid + "\"";
		if (secured) {
			// A quoted key is read as a passphrase rather than as hex.
			c.preSharedKey = "\"password1\"";
			c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		wifi().setWifiEnabled(true);
		return wifi().addNetwork(c);
	}

	public static ScanResult ap(String ssid, String bssid, String caps, int level, int freq) {
		ScanResult scan = new ScanResult();
		scan.SSID = ssid;
		scan.BSSID = bssid;
		scan.capabilities = caps;
		scan.level = level;
		scan.frequency = freq;
		return scan;
	}

	/** The radio finds these APs and says so. */
	public static void scan(ScanResult... aps) {
		// Copied into an ArrayList because Arrays.asList gives a fixed-size list.
		shadowOf(wifi()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(aps)));
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	public static void wifiState(int state) {
		shadowOf(wifi()).setWifiState(state);
		app().sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, state));
	}

	/** The radio is associated with bssid and has the address ip (a.b.c.d). */
	public static void connect(String ssid, String bssid, int networkId, int rssi, int ip)
			throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setRssi(rssi);
		shadowOf(info).setLinkSpeed(54);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		// ip is packed high byte first: 0xc0a80105 gives 192.168.1.5.
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { (byte) (ip >>> 24),
				(byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip }));
		shadowOf(wifi()).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = Integer.reverseBytes(ip);
		dhcp.gateway = Integer.reverseBytes((ip & 0xffffff00) | 1);
		dhcp.netmask = Integer.reverseBytes(0xffffff00);
		dhcp.dns1 = dhcp.gateway;
		shadowOf(wifi()).setDhcpInfo(dhcp);
		// Broadcast last, so receivers find the connection and DHCP info already set.
		networkState(NetworkInfo.DetailedState.CONNECTED, bssid);
	}

	public static void supplicant(SupplicantState state) {
		app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state));
	}

	public static void networkState(NetworkInfo.DetailedState state, String bssid) {
		boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// getTypeName reads mTypeName, which is set here by reflection.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		ConnectivityManager cm = (ConnectivityManager) app()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connection there is no active network, as on a phone.
		shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
		app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info)
				.putExtra(WifiManager.EXTRA_BSSID, bssid));
	}

	/** Mobile data is up (and Wi-Fi is not connected); the phone tells its data listeners. */
	public static void mobileData() {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app()
				.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDataState(TelephonyManager.DATA_CONNECTED);
		// Listeners are copied first, so a callback that changes the registrations does not
		// disturb the loop.
		List<PhoneStateListener> listeners = new ArrayList<PhoneStateListener>();
		for (PhoneStateListener l : ReflectionHelpers.<Iterable<PhoneStateListener>>callInstanceMethod(
				phone, "getListenersForFlags", ReflectionHelpers.ClassParameter.from(int.class,
						PhoneStateListener.LISTEN_DATA_CONNECTION_STATE))) {
			listeners.add(l);
		}
		for (PhoneStateListener l : listeners) {
			l.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		}
	}

	/** The surface of each SurfaceView in the activity is created and sized, as the system does. */
	public static void createSurfaces(Activity activity, List<View> views) {
		for (View v : views) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) v)
					.getFakeSurfaceHolder();
			// Callbacks are copied for the same reason; a callback may add or remove holder
			// callbacks.
			for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				cb.surfaceCreated(holder);
				// Format 0; the size is the view's laid-out size, so the view must be laid out
				// already.
				cb.surfaceChanged(holder, 0, v.getWidth(), v.getHeight());
			}
		}
	}

	/** Where the radar shows the AP called ssid. */
	public static PointF apOnRadar(RadarSurfaceView radar, String ssid) throws Exception {
		List<ApStateDrawer> aps = Fields.get(radar, "mApList");
		for (ApStateDrawer ap : aps) {
			if (ap.mScan.SSID.equals(ssid)) {
				return new PointF(ap.getCurrentPosition().x, ap.getCurrentPosition().y);
			}
		}
		throw new AssertionError(ssid + " is not on the radar");
	}

	/** A finger taps the radar at p. */
	public static void tap(RadarSurfaceView radar, PointF p) {
		// Down and up at the same point with no move between them make a tap.
		radar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		radar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
		run(100);
	}

	/** The phone moves into the GSM cell cid of area lac. */
	public static void moveTo(int cid, int lac) {
		GsmCellLocation cell = new GsmCellLocation();
		// setLacAndCid takes the area first and the cell second.
		cell.setLacAndCid(lac, cid);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
				.setCellLocation(cell);
		run(200);
	}

	/** The list id of the activity, laid out so that its rows exist. */
	public static ListView list(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		// Measure specs of 0 mean UNSPECIFIED; the layout uses the 480 by 800 screen.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	public static void clickRow(ListView list, int position) {
		// Item ids are taken to be the positions.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		run(100);
	}

	/** Lets the main looper and the app's threads run for ms milliseconds. */
	public static void run(long ms) {
		// Runs in 50 ms steps, rounding ms up: run(120) takes 3 steps, 150 ms. The sleep gives the
		// app's own threads real time.
		for (long t = 0; t < ms; t += 50) {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		// Runs whatever is due at the final clock time.
		ShadowLooper.idleMainLooper();
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null once the latest dialog is dismissed, even while an earlier one still shows.
		return d != null && d.isShowing() ? d : null;
	}

	/** Closes what a test left open; some dialogs remember in a static that they are showing. */
	public static void closeDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				d.dismiss();
			}
		}
	}

	/** The texts of the visible text views under v, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden view and all its children are skipped.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

}
