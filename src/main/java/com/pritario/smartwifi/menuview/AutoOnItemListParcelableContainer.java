/*
 * Wraps a list of AutoOnItem objects so the whole list can pass through an Android Parcel as one
 * Parcelable, with writeToParcel and readFromParcel using the same typed-list format.
 */
package com.pritario.smartwifi.menuview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AutoOnItemListParcelableContainer implements Parcelable {
	
	public static final Parcelable.Creator CREATOR = new AutoOnItemListCreator();
	
	
    private List<AutoOnItem> items;
    
    public AutoOnItemListParcelableContainer( Parcel aParcel ) {
    	// readTypedList fills the list it is given, so it must exist before readFromParcel runs.
    	items = new ArrayList<AutoOnItem>();
    	readFromParcel( aParcel );
    }
    
    public AutoOnItemListParcelableContainer( List<AutoOnItem> aList ) {
    	// Keeps the caller's list reference itself, so later changes to that list show in
    	// getItems.
    	items = aList;
    }
    
    
    public final List<AutoOnItem> getItems() {
    	return items;
    }
    
    
    public final void readFromParcel( Parcel aParcel ) {
    	aParcel.readTypedList( items, AutoOnItem.CREATOR );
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
