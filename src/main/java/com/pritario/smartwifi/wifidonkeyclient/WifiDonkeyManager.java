/*
 * Ties location tracking, a file-backed list of shared access points and a file-backed, capped log
 * of reported access points to requests sent through AwdClient. The constructor loads both lists
 * from app-private files; onResume registers for Wi-Fi events and starts location updates, and
 * onPause undoes both and saves the lists three seconds later. When Wi-Fi reports CONFIRMED for an
 * open target AP not yet reported, an inform request goes out on a background thread, and a
 * non-null response marks its BSSID as reported. Every send first passes CheckServer, which probes
 * the server once per instance and blocks all later sends after a failed probe.
 */
package com.pritario.smartwifi.wifidonkeyclient;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.apstate.ApStateManager;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.comutil.Temp;
import com.pritario.smartwifi.service.BackgroundReceiver;
import com.pritario.smartwifi.smartwifi_googleplay.LifecycleInterface;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class WifiDonkeyManager implements LifecycleInterface, WifiProcess.WifiEventCallback {

	private Context mContext;
	private WifiProcess mWifiProc;
	private ApStateManager mApMgr;
	private ConnectivityManager mConnectMgr;
	private PreferenceAgent mPref;
	private LocationAgent mLocation;
	
	// Placeholder key
	private static final byte[] KEY = new byte[16];
	private static final String SHARED_LIST_FILE_NAME = "shared_aplist.dat";
	/**
	 * shared and addSharedList add at most one entry per non-null BSSID; getSharedApList hands out
	 * this live list, and loadSharedList replaces it outright.
	 */
	private ArrayList<SharedApInfo> mSharedList;
	/**
	 * Probe state for CheckServer: the first flag is set once a probe has been sent, the second
	 * turns false for good after a failed probe, and nothing resets either.
	 */
	private boolean mbServerCheked = false;
	private boolean mbServerValid = true;
	
	class TempObject implements Serializable
	{
		private static final long serialVersionUID = 1376305256804793343L;
		public byte[] data;
	}
	public WifiDonkeyManager(Context context,
			PreferenceAgent pref,
			WifiProcess wifiproc,
			ApStateManager apmgr)
	{
		mSharedList = new ArrayList<SharedApInfo>();
		mInformedList = new ArrayList<InformedApInfo>();
		
		mContext = context;
		mConnectMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiProc = wifiproc;
		mApMgr = apmgr;
		mPref = pref;
		mLocation = new LocationAgent(context);
			
		// Both loads fall back to an empty list on any failure, so neither list is ever null after
		// construction.
		loadInformedList();
		loadSharedList();
	}

	public Location getLastLocation() {
		return mLocation.getLastLocation();
	}

	@Override
	public void onResume() {

		mWifiProc.registerCallback(this);

		// The network provider is always requested; GPS only when the preference allows it.
		mLocation.startLocationUpdates(mPref.getAllowGps(), true);

	}

	@Override
	public void onPause() {
		mWifiProc.unregisterCallback(this);
		mLocation.stopLocationUpdates();

		// Save the lists a little later
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				saveInformedList();
				saveSharedList();
			}
		}.sendEmptyMessageDelayed(100, 3000);
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	/**
	 * Rewrites the whole list each time; MODE_PRIVATE replaces any earlier file.
	 */
	public void saveSharedList() {
		String filename = SHARED_LIST_FILE_NAME;
		try {
			FileOutputStream stream = mContext.openFileOutput(filename,
					Context.MODE_PRIVATE);
			ObjectOutputStream outStream = new ObjectOutputStream(stream);
			outStream.writeObject(mSharedList);
			outStream.close();
			MyLog.i("PritarioAgent", MyLog.getMethodName(),
					filename + " is saved to", false);
		} catch (Exception ex) {
			ex.printStackTrace();
			MyLog.e("PritarioAgent", MyLog.getMethodName(),
					"exception", false);

		}
	}

	/**
	 * On first run the file is missing, openFileInput throws, and the catch leaves list null, so
	 * an empty list is used.
	 */
	public void loadSharedList() {
		String filename = SHARED_LIST_FILE_NAME;
		Object object = null;
		ArrayList<SharedApInfo> list = null;
		try {
			FileInputStream stream = mContext.openFileInput(filename);
			ObjectInputStream objectInput = new ObjectInputStream(stream);
			object = objectInput.readObject();
			list = (ArrayList<SharedApInfo>) object;
			objectInput.close();
			MyLog.i("PritarioAgent", MyLog.getMethodName(), filename + " is loaded from / " + list, false);
		} catch (Exception ex) {

			MyLog.e("PritarioAgent", MyLog.getMethodName(), "exception / create new sessionlist", false);
			ex.printStackTrace();
		}
		
		if (list == null)
			list = new ArrayList<SharedApInfo>();
		mSharedList = list;
	}
	
	/**
	 * Ignores an AP with no scan result or BSSID, skips a BSSID already listed, and stamps a new
	 * entry with the current time before saving the file at once.
	 */
	public void shared(ApState ap) {
		if (ap == null || ap.mScan == null || ap.mScan.BSSID == null)
			return;
		
		if (isShared(ap.mScan.BSSID) == false) {
			mSharedList.add(new SharedApInfo(ap.mScan.SSID, ap.mScan.BSSID, ap.getSecurityId()));
			saveSharedList();
		}
	}
	
	/**
	 * Merges by BSSID without saving the file. An entry whose BSSID is null is always added, since
	 * a match needs both BSSIDs non-null. A duplicate inside the given list is added only once,
	 * because after the first copy is added the second one finds it in mSharedList.
	 */
	public void addSharedList(ArrayList<SharedApInfo> list) {
		if(list != null) {
			for ( SharedApInfo dest : list ) {
				boolean bexist = false;
				for (SharedApInfo src : mSharedList) {
					if (src.mBssid != null && dest.mBssid != null && src.mBssid.equals(dest.mBssid)) {
						bexist = true;
					}
				}
				if (bexist == false) {
					mSharedList.add(dest);
				}
			}
		}
	}
	
	public boolean isShared(String bssid) {
		return ( getSharedApInfo(bssid) != null ) ;
	}
	
	/**
	 * Linear search that returns the first entry with an equal BSSID; a null BSSID gives null.
	 */
	public SharedApInfo getSharedApInfo(String bssid) {
		if (bssid != null) {
			for (SharedApInfo src : mSharedList) {
				if (src.mBssid != null && bssid.equals(src.mBssid)) {
					return src;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sets both the feature and the GPS preference to the same value; updates are restarted only
	 * when the GPS preference changes, e.g. enabling while GPS was disallowed stops updates and
	 * restarts them with GPS and network.
	 */
	public void enableWifiDonkey(boolean benabled) {
		mPref.setUseWifiDonkey(benabled);
		if (mPref.getAllowGps() != benabled) {
			mLocation.stopLocationUpdates();
			mLocation.startLocationUpdates(benabled, true);
		}
		mPref.setAllowGps(benabled);
	}
	
	public int getSharedApCount() {
		return mSharedList.size();
	}
	
	public boolean isRequestAllowed() {
		// True only with at least one shared AP and the feature turned on.
		return ( getSharedApCount() > 0 && isWifiDobkeyEnabled() ) ? true : false;
	}
	
	public boolean isWifiDobkeyEnabled() {
		return mPref.getUseWifiDonkey();
	}
	
	public ArrayList<SharedApInfo> getSharedApList() {
		return mSharedList;
	}
	
	/**
	 * Returns false after a failed probe or when no network is connected; in the latter case no
	 * probe is recorded, so one is tried on a later call. The single CHECK probe passes only with
	 * status 200, and it runs on the caller's thread, including when reached through
	 * sendViaAsyncTask.
	 */
	private boolean CheckServer() {
		HttpResponse checkres;
		boolean result = false;
		if ( mbServerValid == false ) {
			MyLog.e(this, MyLog.getMethodName(), "all servers are checked as invalid.", true);
		} else if ( isAvailNetwork() == false ) {
			MyLog.w(this, MyLog.getMethodName(), "no available networks.", true);
		} else {
			if ( mbServerCheked == false ) {
				AwdClient client = new AwdClient(mPref);
				checkres = client.Send("CHECK", "smartwifi_googleplay", AwdProtocol.getProtocolVersion());
				mbServerCheked = true;
				if (checkResponse(checkres) == false ) {
					MyLog.e(this, MyLog.getMethodName(), "All Servers are invalid.", true);
					mbServerValid = false;
					return result;
				}
			}
			
			result = true;
		}
		
		return result;
	}
	
	public boolean isAvailNetwork() {
		boolean result = false;
		if ( mConnectMgr != null && mConnectMgr.getActiveNetworkInfo() != null &&
				mConnectMgr.getActiveNetworkInfo().isConnected() ) {
			result = true;
		}
		return result;
	}
	
	public boolean checkResponse(HttpResponse response) {
		// Only exactly 200 counts as success; any other status, or a missing response or status
		// line, fails.
		if (response != null 
				&& response.getStatusLine() != null
				&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
			return true;
		
		return false;
	}
	
	public interface ReponseEvent {
		public void onReceiveResponse(AwdResponseBean reponse);
	}
	
	/**
	 * Returns true once the worker thread has started, not when the reply arrives; the callback
	 * runs on that worker thread and gets null when send fails.
	 */
	public boolean sendViaAsyncTask(final AwdRequestBean awdrequest, final ReponseEvent callback) {
		final Thread task;
		boolean result = false;
		if ( CheckServer() && awdrequest != null ) {
			task = new Thread() {
				@Override
				public void run() {
					AwdResponseBean awdreponse;
					
					Temp.addTask();
					
					awdreponse = send(awdrequest);
					if(callback != null) {
						callback.onReceiveResponse(awdreponse);
					}
					Temp.removeTask();
					
					super.run();
				}
			};
			task.start();
			result = true;
		}
		
		return result;
	}
	
	public AwdResponseBean send(AwdRequestBean awdrequest) {
		AwdResponseBean awdreponse = null;
		// CheckServer runs again here, but after the first probe it makes no further network call.
		if ( CheckServer() && awdrequest != null ) {
			HttpRequest request = awdrequest.getHttpRequest();
			// Null is returned in every failure case: a failed server check, a null request, no
			// HTTP request, a null reply from Send or an exception.
			if (request == null)
				return null;
			
			HttpResponse checkres;
			AwdClient client = new AwdClient(mPref);
			
			try {
				checkres = client.Send(request);
				// The assignment inside the condition builds the bean only when Send returned a
				// response; the if has no body.
				if ( checkres != null && (awdreponse = new AwdResponseBean(checkres)) != null);
			} catch (Exception e) {
				MyLog.e(this, MyLog.getMethodName(), "Exception", true);
				e.printStackTrace();
				MyLog.i(this, MyLog.getMethodName(), "return " + awdreponse, true);
			}
		}
		
		return awdreponse;
	}
	
	public AwdRequestBean getAwdRequestBean() {
		// The request carries the cached fix, or null before any fix has arrived.
		return new AwdRequestBean(mContext, mWifiProc, ((mLocation != null) ? mLocation.getLastLocation() : null));
	}

	private static final String INFORMED_LIST_FILE_NAME = ".conn_log.dat";
	/**
	 * mInformedList keeps only the three most recently reported BSSIDs, oldest first.
	 */
	private static final int MAX_INFORMED_LIST = 3;
	private ArrayList<InformedApInfo> mInformedList;
	
	public void saveInformedList() {
		String filename = INFORMED_LIST_FILE_NAME;
		try {
			FileOutputStream stream = mContext.openFileOutput(filename,
					Context.MODE_PRIVATE);
			ObjectOutputStream outStream = new ObjectOutputStream(stream);
			outStream.writeObject(mInformedList);
			outStream.close();
			MyLog.i("PritarioAgent", MyLog.getMethodName(),
					filename + " is saved to", false);
		} catch (Exception ex) {
			ex.printStackTrace();
			MyLog.e("PritarioAgent", MyLog.getMethodName(),
					"exception", false);
		}
	}

	public void loadInformedList() {
		String filename = INFORMED_LIST_FILE_NAME;
		Object object = null;
		ArrayList<InformedApInfo> list = null;
		try {
			FileInputStream stream = mContext.openFileInput(filename);
			ObjectInputStream objectInput = new ObjectInputStream(stream);
			object = objectInput.readObject();
			list = (ArrayList<InformedApInfo>) object;
			objectInput.close();
			MyLog.i("PritarioAgent", MyLog.getMethodName(), filename + " is loaded from / " + list, false);
		} catch (Exception ex) {

			MyLog.e("PritarioAgent", MyLog.getMethodName(), "exception / create new sessionlist", false);
			ex.printStackTrace();
		}
		
		if (list == null)
			list = new ArrayList<InformedApInfo>();

		mInformedList = list;
	}
	
	/**
	 * A null BSSID counts as already reported, so no request is made for it.
	 */
	private boolean isReported(String bssid) {
		if (bssid != null) {
			for (InformedApInfo src : mInformedList) {
				if (src.mBssid != null && bssid.equals(src.mBssid)) {
					return true;
				}
			}
			return false;
		} else
			return true;
	}
	
	private void reported(String bssid) {
		if (bssid != null) {
			mInformedList.add(new InformedApInfo(bssid));
			// The cap works first-in first-out: adding D to [A, B, C] gives [B, C, D]. The list is
			// not saved here; onPause saves it.
			if(mInformedList.size() > MAX_INFORMED_LIST)
				mInformedList.remove(0);
		}
	}
	
	@Override
	public void onWifiStateChanged(int wifiState) {
		switch(wifiState){
		// A captive portal records connection details for the target AP.
		case WifiProcess.CONFIRM_CAPTIVE_PORTAL:
		{
			final ApState ap = mApMgr.getTargetAp();
			if (ap != null) {
				// The static-IP flag is false when the AP has no configuration.
				BackgroundReceiver.addApInfo(mContext, ap.mScan, mLocation.getLastLocation(),
						mWifiProc.getDhcpInfo(),
						mWifiProc.getConnectionInfo(),
						(ap.mConfig != null && ap.mConfig.getIpSetMode() == WifiConfigurationEx.ID_MODE_STATICIP),
						true,
						System.currentTimeMillis()
						);
			}
		}
		break;
		case WifiProcess.CONFIRMED:
		{
			final ApState apstate = mApMgr.getTargetAp();
			if (apstate != null) {
				final int nSecurityId = apstate.getSecurityId();
				// Only an open AP triggers an inform request. A BSSID is marked reported only
				// after a non-null response, so failed sends are retried on the next event.
				if (nSecurityId == ApState.SECURITY_ID_OPEN && isReported(apstate.mScan.BSSID) == false) {
					MyLog.a(this, com.pritario.smartwifi.service.MyLog.getMethodName(), "donkey");
					AwdRequestBean request = getAwdRequestBean();
					request.makeInformMethod(apstate, true, false, System.currentTimeMillis());
					// The return value is ignored; when CheckServer fails nothing is sent and the
					// BSSID stays unreported. The callback runs on the worker thread, so reported
					// changes mInformedList from that thread.
					sendViaAsyncTask(request, new ReponseEvent() {
						
						@Override
						public void onReceiveResponse(AwdResponseBean reponse) {
							if(reponse != null) {
								reported(apstate.mScan.BSSID);
							}
						}
					});
				}
			}
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * This and the remaining Wi-Fi callbacks take no action here.
	 */
	@Override
	public void onFilteringListChanged() {
		
	}

	@Override
	public void onNetworkIdsChanged(List<WifiConfigurationEx> conflist) {
		
	}

	@Override
	public void onSignalChanged(int rssi) {
		
	}

	@Override
	public void onWifiScanStateChanged(int scanState) {
	}

}
