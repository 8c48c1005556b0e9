package com.pritario.smartwifi.smartwifi_googleplay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pritario.common.PritarioAgent.BaseInfo;

import java.util.Locale;

/**
 * The app's device values and fixed settings. BaseInfo fills the device values it shares with
 * the usage agent (screen size, device id, model, manufacturer, platform and app version); this
 * class adds the rest. The internet-check targets are host names, so the hosts file of a machine
 * decides where they point.
 */
public class DataFactory extends BaseInfo {

	public static final boolean ALLOW_LOG = false;

	public static final boolean IS_DEBUGMODE = false;

	/** Read by PreferenceAgent before any DataFactory is made, so it starts with the locale. */
	public static String LANGUAGE_CODE = Locale.getDefault().getLanguage();

	/**
	 * 0 until a DataFactory is made; then the installed version code.
	 */
	public static int APP_VERSION_CODE = 0;

	public static int ANDROID_VERSION = Build.VERSION.SDK_INT;

	public static String NETWORK_CODE = null;

	public static String NETWORK_COUNTRY_CODE = null;

	public static final String[] PING_TARGET_IPs = { "ping-a.internet-check.example",
			"ping-b.internet-check.example", "ping-c.internet-check.example" };

	public static final String[] CONNECTION_TARGET_IPs = { "tcp-a.internet-check.example",
			"tcp-b.internet-check.example", "tcp-c.internet-check.example",
			"tcp-d.internet-check.example", "tcp-e.internet-check.example" };

	public static final String HTTP_TARGET_IP = "http.internet-check.example";

	public static final String HTTP_TARGET_URL = "/success.html";

	public static final String HTTP_TEST_SUCCESS_CONTENT = "Success";

	public static final String INTERNET_CHECK_DEFAULT_URL = "http://http.internet-check.example/";

	public static final byte[] GOOGLEPLAY_LICENSE_RANDOMS = { -46, 65, 30, -128, -103, -57, 74,
			-64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };

	public static final String ADPLATFORM_LIBRARY_ADLIBR_ID = "adlib-key";

	public DataFactory(Context context) {
		// When the package isn't found, getPackageInfo gives an empty PackageInfo: versionName
		// null and versionCode 0.
		super(context, "smartwifi_googleplay", "Smart WiFi", getPackageInfo(context).versionName,
				"smartwifi", "googleplay");

		// These statics are copied from BaseInfo's fields on each construction, so the last
		// DataFactory made wins.
		APP_VERSION_CODE = getPackageInfo(context).versionCode;
		// Replaces the value taken from Locale at class load with BaseInfo's locale language.
		LANGUAGE_CODE = LOCALE_LANGUAGE;
		NETWORK_CODE = NETWORK_OPERATOR_CODE;
		NETWORK_COUNTRY_CODE = NETWORK_COUNTRY;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return new PackageInfo();
		}
	}
}
