/*
 * Rebuilds a FilteringItemListParcelableContainer by handing the whole parcel to its constructor.
 * newArray returns an array of nulls of the requested size.
 */
package com.pritario.smartwifi.menuview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a FilteringItemListParcelableContainer from a parcel.
 */
public class FilteringItemListCreator implements Parcelable.Creator<FilteringItemListParcelableContainer> {

	public FilteringItemListParcelableContainer createFromParcel(Parcel source) {
		return new FilteringItemListParcelableContainer(source);
	}

	public FilteringItemListParcelableContainer[] newArray(int size) {
		return new FilteringItemListParcelableContainer[size];
	}
}
