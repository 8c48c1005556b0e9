package com.pritario.smartwifi.stateview;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * The static IP setting of the system (the legacy "wifi_static_*" keys): whether it is used and
 * its five addresses, in the order of WifiConfigurationEx's ID_* indexes.
 */
public class IpAddressBean {

	private static final String[] KEYS = { "wifi_static_ip", "wifi_static_gateway",
			"wifi_static_netmask", "wifi_static_dns1", "wifi_static_dns2" };

	public boolean mbUseStaticIp = false;

	public String[] mAddrs = { "0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0" };

	/** A key the system lacks leaves its address as it is. */
	public void loadFromSystemSetting(Context context) {
		ContentResolver conres = context.getContentResolver();
		mbUseStaticIp = Settings.System.getInt(conres, "wifi_use_static_ip", 0) != 0;
		for (int i = 0; i < KEYS.length; i++) {
			String value = Settings.System.getString(conres, KEYS[i]);
			if (value != null) {
				mAddrs[i] = value;
			}
		}
	}

	public void saveToSystemSetting(Context context) {
		ContentResolver conres = context.getContentResolver();
		Settings.System.putInt(conres, "wifi_use_static_ip", mbUseStaticIp ? 1 : 0);
		for (int i = 0; i < KEYS.length; i++) {
			Settings.System.putString(conres, KEYS[i], mAddrs[i]);
		}
	}
}
