/*
 * Serializable record of one shared access point, holding its SSID, BSSID, security id and the
 * time it was shared in epoch milliseconds; the no-argument constructor leaves that time at zero.
 */
package com.pritario.smartwifi.wifidonkeyclient;

import java.io.Serializable;

public class SharedApInfo implements Serializable {
	private static final long serialVersionUID = -4208567043863676707L;

	public String mBssid;
	public String mSsid;
	public int midSecurity;
	public long mSharedTime;
	
	public SharedApInfo() {
		mBssid = "";
		mSsid = "";
		midSecurity = 5;
		mSharedTime = 0;
	}
	
	public SharedApInfo(String ssid, String bssid, int securityid) {
		mBssid = bssid;
		mSsid = ssid;
		midSecurity = securityid;
		mSharedTime = System.currentTimeMillis();
	}
}
