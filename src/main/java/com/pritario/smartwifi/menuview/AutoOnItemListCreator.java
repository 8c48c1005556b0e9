/*
 * Rebuilds an AutoOnItemListParcelableContainer by handing the whole parcel to its constructor.
 * newArray returns an array of nulls of the requested size.
 */
package com.pritario.smartwifi.menuview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a AutoOnItemListParcelableContainer from a parcel.
 */
public class AutoOnItemListCreator implements Parcelable.Creator<AutoOnItemListParcelableContainer> {

	public AutoOnItemListParcelableContainer createFromParcel(Parcel source) {
		return new AutoOnItemListParcelableContainer(source);
	}

	public AutoOnItemListParcelableContainer[] newArray(int size) {
		return new AutoOnItemListParcelableContainer[size];
	}
}
