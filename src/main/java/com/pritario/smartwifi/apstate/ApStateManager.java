/*
 * Keeps the list of Wi-Fi access points in range, the list of those that dropped out of range and
 * the one target access point, and notifies registered callbacks when the target changes. Scan
 * results are merged into the list by makeApStateList, reusing existing ApState objects so their
 * state survives, and renewCongifurations then attaches the matching saved configurations. Wi-Fi
 * state events from WifiProcess move, clear or re-pick the target. onResume must run before events
 * arrive, because it registers this object with WifiProcess, and onPause unregisters it.
 */
package com.pritario.smartwifi.apstate;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.text.format.Formatter;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.smartwifi_googleplay.LifecycleInterface;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApStateManager implements LifecycleInterface, WifiProcess.WifiEventCallback {
	
	/**
	 * Listener told about the new target, which may be null, each time the target object changes.
	 */
	public static interface WifiTagetApCallback{
		public void onTargetApChanged(ApState targetap);
	}

	private WifiProcess mWifiProc;
	private List<WifiConfigurationEx> mConfList = new ArrayList<WifiConfigurationEx>();
	/**
	 * Access points seen in the latest scan; this list is replaced on each rebuild, not edited in
	 * place.
	 */
	private List<ApState> mApList = new ArrayList<ApState>();
	/**
	 * Access points from the previous list that the latest scan no longer reported; each has had
	 * setOutOfRange called.
	 */
	private List<ApState> mOutRangedApList = new ArrayList<ApState>();
	private Context mContext;
	private ApState mTargetAp = null;
	/**
	 * Template whose newInstance creates the ApState for each access point not already in the
	 * list.
	 */
	private ApState mApStateProtoType;
	/**
	 * When true, the next list rebuild picks the target from the current connection; set on resume
	 * and on ENABLED.
	 */
	private boolean mbFirstScan = true;
	private ArrayList<WifiTagetApCallback> mCallbackList = new ArrayList<WifiTagetApCallback>();
	private PreferenceAgent mPref;

	public ApStateManager(Context context, WifiProcess wifiproc, PreferenceAgent prefman, ApState prototype) {
		mContext = context;
		mPref    = prefman;
		mApStateProtoType = prototype;
		mWifiProc = wifiproc;
	}
	
	/**
	 * The new callback is called at once with the current target, which may be null, so it starts
	 * in step without waiting for a change.
	 */
	public void registerCallback(WifiTagetApCallback callback) {
		mCallbackList.add(callback);
		callback.onTargetApChanged(getTargetAp());
	}
	
	public void unregisterCallback(WifiTagetApCallback callback) {
		mCallbackList.remove(callback);
	}
	

	@Override
	public void onDestroy() {
	}

	@Override
	public void onResume() {
		// The scan below then picks the initial target from the connection that already exists.
		mbFirstScan = true;
		// Configurations are loaded before the callback is registered, so a list built right away
		// already has them.
		renewCongifurations( mWifiProc.getConfiguredNetworks() );
		mWifiProc.registerCallback(this);
		// When Wi-Fi is off no list is built here; the first list arrives with a later scan event.
		if ( mWifiProc.isWifiEnabled() ) {
			makeApStateList( mWifiProc.getScanResults() );
		}
	}

	@Override
	public void onPause() {
		mWifiProc.unregisterCallback(this);
	}
	
	public List<ApState> getApStateList() {
		// Returns a copy, so callers can keep or change it while the manager replaces its own
		// list.
		return (new ArrayList<ApState>( mApList ));
	}
	
	public List<ApState> getOutRangedApStateList() {
		return mOutRangedApList;
	}
	
	public ApState getTargetAp() {
		return mTargetAp;
	}
	
	/**
	 * The old target's flag is always cleared and the new one's set, even when both are the same
	 * object, but callbacks run only when the object changes. For example, re-targeting the same
	 * ApState sends no notification, and moving from A to null sends one call with null.
	 */
	private void setTargetAp(ApState apstate) {
		boolean bChanged = false;
		if ( mTargetAp != null ) {
			mTargetAp.appointTargetAp(false);
		}
		
		if (mTargetAp != apstate) {
			bChanged = true;
		}
		
		mTargetAp = apstate;
		
		if ( mTargetAp != null ) {
			mTargetAp.appointTargetAp(true);
		}
		
		if (bChanged) {
			for ( WifiTagetApCallback callback: mCallbackList ) {
				callback.onTargetApChanged(mTargetAp);
			}
		}
	}

	/**
	 * The target is set before connecting, so connection-state events that can't match the current
	 * connection keep this access point as the target; always returns true.
	 */
	public boolean connect(ApState apstate, boolean bspecifybssid ) {
		WifiConfigurationEx conf = apstate.mConfig;
		setTargetAp(apstate);
		mWifiProc.connect( conf, apstate.mScan.BSSID, bspecifybssid );
		return true;
	}


	@Override
	public void onNetworkIdsChanged(List<WifiConfigurationEx> configuredNetworks) {
		renewCongifurations( configuredNetworks );
	}


	@Override
	public void onSignalChanged(int rssi) {}

	@Override
	public void onWifiScanStateChanged(int event) {
		switch (event) {
		case WifiProcess.SCAN_RESULT_AVAILABLE:
			makeApStateList( mWifiProc.getScanResults());
			break;
		}
	}

	@Override
	public void onFilteringListChanged() {
		makeApStateList( mWifiProc.getScanResults() );
	}

	/**
	 * Builds the new in-range list from a scan, moves leftovers to the out-of-range list,
	 * re-attaches configurations and, on the first scan, picks the target.
	 */
	private void makeApStateList(List<ScanResult> scanresult) {
		
		List<ApState> aplist = new ArrayList<ApState>();
		
		//create or renew ap-state list  
		boolean bshowadhoc = mPref.getShowAdhoc();
		for ( ScanResult scan: scanresult ) {
			// Ad-hoc networks are dropped unless the preference to show them is on.
			if ( !bshowadhoc && ApState.isAdhoc(scan) ) {
				continue;
			}
			
			boolean bNew = true;
			// An existing entry matching the scan is updated and moved to the new list, so
			// leftovers in mApList are exactly those absent from this scan.
			for (ApState ap: mApList) {
				if ( ap.isSame(scan) ) {
					ap.setScanResult(scan);
					aplist.add(ap);
					bNew = false;
					// Removing from the list being iterated is only possible because the loop
					// breaks right after; carrying on would throw ConcurrentModificationException.
					mApList.remove(ap);
					break;
				}
			}
			
			if ( bNew ) {
				ApState newap = mApStateProtoType.newInstance();
				newap.initialize(scan);
				aplist.add(newap);
			}
		}

		
		//update target-ap  
		if ( mTargetAp != null && mTargetAp.mbOut ) {
			for (ApState ap: aplist ) {
				if ( ap.isSame( mTargetAp.mScan ) ) {
					setTargetAp(ap);
					break;
				}
			}
		}
		
		//create out-ranged list 
		mOutRangedApList = mApList;
		for (ApState s: mOutRangedApList) {
			s.setOutOfRange();
		}
		
		mApList          = aplist;
		// Runs after mApList is replaced, so newly created entries also get their configurations.
		renewCongifurations( mWifiProc.getConfiguredNetworks() );
		
		//initial target setting 
		if ( mbFirstScan ) {
			mbFirstScan = false;
			setTargetAp( discoverDestAp() );
		}

	}

	@Override
	public void onWifiStateChanged(final int event) {
		switch ( event ) {
		
		// While connecting, the target follows the access point that matches the connection info;
		// if none matches, the current target is kept.
		case WifiProcess.AUTHENTICATING:
		case WifiProcess.AUTHENTICATED:
		case WifiProcess.OBTAINNING_IP:
		case WifiProcess.CONNECTED:
			ApState dest = discoverDestAp();
			if ( dest == null ) {
				dest = mTargetAp;
			}
			setTargetAp( dest );
			break;
			
		// Once the connection is confirmed, the addresses DHCP handed out are stored in the
		// target's saved configuration.
		case WifiProcess.CONFIRMED:
		case WifiProcess.CONFIRM_CAPTIVE_PORTAL:
			ApState deste  = discoverDestAp();
			DhcpInfo dhcpg = mWifiProc.getDhcpInfo();
			
			if (deste !=null && deste.mConfig != null && dhcpg != null) {
				// A user setter leaves the addresses alone; otherwise the addresses from DHCP
				// are stored and the setter is set to auto.
				if (deste.mConfig.mStaticSetterId != WifiConfigurationEx.ID_SETTER_USER) {
					deste.mConfig.setAddress(
						Formatter.formatIpAddress( dhcpg.ipAddress ),
						Formatter.formatIpAddress( dhcpg.gateway ),
						Formatter.formatIpAddress( dhcpg.netmask ),
						Formatter.formatIpAddress( dhcpg.dns1    ),
						Formatter.formatIpAddress( dhcpg.dns2    ),
						mWifiProc);
		
					mWifiProc.updateNetwork(deste.mConfig);
					deste.mConfig.mStaticSetterId = WifiConfigurationEx.ID_SETTER_AUTO;
				} 
			}
			break;
			
		// The whole current list becomes the out-of-range list and the target is cleared, while
		// the entries are kept for display.
		case WifiProcess.DISABLING:
			//clear list
			mOutRangedApList = mApList;
			mApList = new ArrayList<ApState>();
			for (ApState s: mOutRangedApList) {
				s.setOutOfRange();
			}
			setTargetAp(null);
			break;
			
		// Both lists and the configurations are dropped entirely.
		case WifiProcess.DISABLED:
			mApList          = new ArrayList<ApState>();
			mOutRangedApList = new ArrayList<ApState>();
			mConfList        = new ArrayList<WifiConfigurationEx>();
			setTargetAp(null);
			break;
			
		case WifiProcess.ENABLED:
			mbFirstScan = true;
			break;
			
		case WifiProcess.DISCONNECTED:
			setTargetAp(null);
			break;

		}
	}

	/**
	 * All links are cleared first, so an access point whose configuration was removed ends up with
	 * null. If several configurations match one access point, the last one in the list wins.
	 */
	public void renewCongifurations(List<WifiConfigurationEx> list) {
		mConfList = list;
		for (ApState s: mApList) {
			s.setConfiguration(null);
		}
		for ( WifiConfigurationEx conf: mConfList) {
			for (ApState s: mApList) {
				if ( s.isSame(conf) ) {
					s.setConfiguration( conf );
				}
			}
		}
	}
		
	
	/**
	 * Returns the in-range entry matching the current connection, or null when there is no
	 * connection info, no SSID or no matching entry.
	 */
	private ApState discoverDestAp() {
		WifiInfo info = mWifiProc.getConnectionInfo();
		if ( info == null ) {
			return null;
		}
		
		String s = info.getSSID();
		if ( s == null ) {
			return null;
		}

		for (ApState ap: mApList) {
			if ( ap.isSame(info) ) {
				return (ap);
			}
		}
		
		return (null);
	}

}
