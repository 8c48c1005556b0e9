package com.pritario.smartwifi.menuview;

import java.io.Serializable;

/**
 * Filter entry keyed by SSID; mBssid defaults to a single space, and mbFilter starts false.
 */
public class FilteringItem implements Serializable {
	private static final long serialVersionUID = -8068867933198773774L;
	public String mSsid;
	public String mBssid = " ";
	public boolean mbFilter;

	public FilteringItem() {
	}

	public FilteringItem(String ssid) {
		mSsid = ssid;
	}

}
