package com.pritario.smartwifi.stateview;

import android.content.Context;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiConfigurationEx_v2x;

/**
 * The static IP setting of the system (the legacy "wifi_static_*" settings that
 * WifiConfigurationEx_v2x reads and writes): whether it is used and its five addresses, in the
 * order of WifiConfigurationEx's ID_* indexes.
 */
public class IpAddressBean {

	public boolean mbUseStaticIp = false;

	/**
	 * Index order: IP, gateway, netmask, DNS1, DNS2, as saveToSystemSetting passes them;
	 * COUNT_IPID must be at least 5.
	 */
	public String[] mAddrs = new String[WifiConfigurationEx.COUNT_IPID];

	/** A setting the system lacks gives its default address. */
	public void loadFromSystemSetting(Context context) {
		WifiConfigurationEx system = new WifiConfigurationEx_v2x(context, null);
		system.loadFromSystemSetting(context);
		mbUseStaticIp = system.getIpSetMode() == WifiConfigurationEx.ID_MODE_STATICIP;
		for (int i = 0; i < mAddrs.length; i++) {
			mAddrs[i] = system.getAddress(i);
		}
	}

	public void saveToSystemSetting(Context context) {
		// A new config gets every value set from this bean before it is saved.
		WifiConfigurationEx system = new WifiConfigurationEx_v2x(context, null);
		system.setIpSetMode(mbUseStaticIp ? WifiConfigurationEx.ID_MODE_STATICIP
				: WifiConfigurationEx.ID_MODE_DHCP, null);
		system.setAddress(mAddrs[0], mAddrs[1], mAddrs[2], mAddrs[3], mAddrs[4], null);
		system.saveToSystemSetting(context);
	}
}
