/*
 * Records one access point (SSID and BSSID) with enable-on, enable-off and add-cell flags and a
 * list of cell IDs taken from the phone's cell location. newCellIds turns a CDMA or GSM
 * CellLocation into a CellIds pair. addCellInfo stores that pair only when both IDs are known and
 * no equal pair is already listed, so the list holds no duplicates. Items and their CellIds are
 * Serializable for storage.
 */
package com.pritario.smartwifi.menuview;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.Serializable;
import java.util.ArrayList;

public class AutoOnItem implements Serializable, Parcelable{
	private static final long serialVersionUID = -8068867933198773774L;
	private String mSsid = "";
	private String mBssid = "";
	private boolean mbEnableOn = true;
	private boolean mbEnableOff = true;
	private boolean mbAddCell = true;
	private ArrayList<CellIds> mCellList =  new ArrayList<CellIds>();

	public ArrayList<CellIds> getCellList(){
		return mCellList;
	}
	/**
	 * Returns true only when the pair is appended. For example, (5012, -1) is rejected and so is a
	 * pair already in the list. CDMA pairs use 0 as the second ID, so they pass this check.
	 */
	public boolean addCellInfo(CellIds newCell){
		if(newCell.mIdOne != -1 && newCell.mIdTwo != -1 && !isContained(newCell))
			return mCellList.add(newCell);
		else
			return false;
	}

	
	public AutoOnItem(String ssid, String bssid){
		mSsid = ssid;
		// A null BSSID is stored as an empty string, so getBssid() never returns null. The SSID is
		// stored as given.
		mBssid = (bssid == null ? "" : bssid);
	}
	public String getSsid(){
		return mSsid;
	}
	public String getBssid(){
		return mBssid;
	}
	public boolean getEnableOn(){
		return mbEnableOn;
	}
	public void setEnableOn(boolean abEnable){
		mbEnableOn = abEnable;
	} 
	public boolean getEnableOff(){
		return mbEnableOff;
	}
	public void setEnableOff(boolean abEnable){
		mbEnableOff = abEnable;
	}
	public boolean getEnableAddCell(){
		return mbAddCell;
	}
	public void setEnableAddCell(boolean abAddCell){
		mbAddCell = abAddCell;
	}
	
	
	
	
	/**
	 * The comparison ignores case and is called on the argument, so bssid must not be null.
	 */
	public boolean isSame(String bssid){
		return bssid.equalsIgnoreCase(mBssid);
	}
	/**
	 * Linear scan that compares both IDs through CellIds.isSame rather than equals().
	 */
	public boolean isContained(CellIds ids){
		for(CellIds ci: mCellList)
			if(ci.isSame(ids))
				return true;
		return false;
	}
	
	/**
	 * Returns null for a null location, for any phone type other than CDMA or GSM, or when a
	 * needed ID is -1. CDMA gives (base station ID, 0) and GSM gives (cid, lac); for example, GSM
	 * cid 5012 with lac 301 gives CellIds(5012, 301).
	 */
	public static CellIds newCellIds(CellLocation cloc, int phoneType){
		CellIds id = null;
		CdmaCellLocation cdmaloc = null;
		GsmCellLocation gsmloc = null;
		if(cloc == null) return id;
		if(phoneType == TelephonyManager.PHONE_TYPE_CDMA){
			cdmaloc = (CdmaCellLocation)cloc;
			if(cdmaloc != null && cdmaloc.getBaseStationId() != -1)
				id = new CellIds(cdmaloc.getBaseStationId(), 0);
				
		}else if(phoneType == TelephonyManager.PHONE_TYPE_GSM){
			gsmloc = (GsmCellLocation)cloc;
			if(gsmloc != null && gsmloc.getCid() != -1 && gsmloc.getLac() != -1)
				id = new CellIds(gsmloc.getCid(), gsmloc.getLac());		
		}
		return id;
	}
	/** writeToParcel writes nothing, so an item comes back empty. */
	public static final Parcelable.Creator<AutoOnItem> CREATOR = new Parcelable.Creator<AutoOnItem>() {
		public AutoOnItem createFromParcel(Parcel source) {
			return new AutoOnItem("", "");
		}

		public AutoOnItem[] newArray(int size) {
			return new AutoOnItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		
	}
	
	public static class CellIds  implements Serializable{
		
		private static final long serialVersionUID = 7671309442227440837L;
		public int mIdOne = 0;
		public int mIdTwo = 0;
		public CellIds(int id1, int id2){
			mIdOne = id1;
			mIdTwo = id2;
		}
		/**
		 * Two pairs match only when both IDs are equal. Duplicate checks rely on this because
		 * equals() is not overridden.
		 */
		public boolean isSame(CellIds others){
			return (mIdOne == others.mIdOne && mIdTwo == others.mIdTwo);
		}
		@Override
		public String toString(){
			// For example, cid 5012 and lac 301 print as "5012 / 301".
			return mIdOne + " / " + mIdTwo;
		}
	};

  



}
