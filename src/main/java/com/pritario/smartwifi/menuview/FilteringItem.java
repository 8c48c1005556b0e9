/*
 * Holds an SSID, a BSSID that defaults to a single space, and a filter flag as public fields, and
 * is serializable for storage. The Parcelable methods carry no data.
 */
package com.pritario.smartwifi.menuview;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FilteringItem implements Serializable, Parcelable {
	private static final long serialVersionUID = -8068867933198773774L;
	public String mSsid;
	public String mBssid = " ";
	public boolean mbFilter;

	/**
	 * Leaves mSsid null and mbFilter false; CREATOR uses this constructor.
	 */
	public FilteringItem() {
	}

	public FilteringItem(String ssid) {
		mSsid = ssid;
	}

	/** Like AutoOnItem, nothing is written, so an item comes back empty. */
	public static final Parcelable.Creator<FilteringItem> CREATOR = new Parcelable.Creator<FilteringItem>() {
		public FilteringItem createFromParcel(Parcel source) {
			return new FilteringItem();
		}

		public FilteringItem[] newArray(int size) {
			return new FilteringItem[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}
}
