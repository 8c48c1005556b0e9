/*
 * Carries a list of FilteringItem objects through an Android Parcel as a single Parcelable,
 * writing it as a typed list and reading it back in the same format.
 */
package com.pritario.smartwifi.menuview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FilteringItemListParcelableContainer implements Parcelable {
	
	public static final Parcelable.Creator CREATOR = new FilteringItemListCreator();
	

    private List<FilteringItem> items;
    
    public FilteringItemListParcelableContainer( Parcel aParcel ) {
    	// The empty list has to be created first because readTypedList fills a list it receives.
    	items = new ArrayList<FilteringItem>();
    	readFromParcel( aParcel );
    }
    
    public FilteringItemListParcelableContainer( List<FilteringItem> aList ) {
    	// The caller's list is stored directly, so the container and the caller share the same
    	// list.
    	items = aList;
    }
    
    
    public final List<FilteringItem> getItems() {
    	return items;
    }
    
    
    public final void readFromParcel( Parcel aParcel ) {
    	aParcel.readTypedList( items, FilteringItem.CREATOR );
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(items);
	}
	
}
