/*
 * Watches cell location changes and turns them into Wi-Fi auto-on and auto-off broadcasts for the
 * saved AutoOnItem list. startListen must run before any cell change is handled, because it seeds
 * mLastCellIds. On each new cell, onCellLocationChanged first adds the cell to saved items whose
 * BSSID matches the connected access point or a scan result. Then processAutoOnOff compares the
 * last and current cells with each item's cell list, broadcasts, advances mLastCellIds and saves
 * the list if cells were added. The listener, the scan receiver and the timeout handler share
 * mbWaitingProcess and mAutoOnList.
 */
package com.pritario.smartwifi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.menuview.AutoOnItem;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyPhoneStateListener extends PhoneStateListener {
	private WifiManager mWiFiMgr;
	// Local Objects
	private IntentFilter mScanIntentFilter;
	// for common usage
	private Context mContext;
	// wake lock
	private static PowerManager.WakeLock mWakeLock = null;

	private static PendingIntent mIntentback;
	private static NotificationManager mNotifier = null;
	private static Notification mNoti = null;

	private int mPhoneType;
	/**
	 * The cell the phone was last judged to be in; processAutoOnOff compares it with the new cell
	 * to detect entering or leaving a saved network's cells.
	 */
	private AutoOnItem.CellIds mLastCellIds;

	/**
	 * True while a scan is pending after a cell change. Further cell changes are dropped, and
	 * whichever of the scan receiver or the 10-second timeout sees it true first clears it and
	 * runs processAutoOnOff.
	 */
	private boolean mbWaitingProcess = false;
	/**
	 * Saved networks with their learned cells; processAutoOnOff and the scan receiver also lock on
	 * this list.
	 */
	private List<AutoOnItem> mAutoOnList;
	
	public MyPhoneStateListener(Context c) {
		super();
		mContext = c;
		mAutoOnList = loadAutoOnOffList(mContext);
		reloadPreference();
		// wake lock; one still held by an earlier listener is released before it is replaced
		if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
		// A partial wake lock keeps the CPU running with the screen off once startListen acquires
		// it.
		mWakeLock = ((PowerManager) c.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Smart WiFi Service");

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back to PHONE_TYPE_NONE without a TelephonyManager; the type is passed to
		// AutoOnItem.newCellIds with every CellLocation.
		mPhoneType = tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;

		mWiFiMgr = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
	}
	
	private List<AutoOnItem> loadAutoOnOffList(Context context){
		return WifiProcess.loadAutoOnList(context);
	}
	
	private void saveAutoOnOffList(Context context, List<AutoOnItem> list){
		WifiProcess.saveAutoOnList(context, list);
	}
	
	public synchronized void reloadAutoOnOffList(){
		mAutoOnList = loadAutoOnOffList(mContext);
	}
	
	public synchronized void reloadPreference(){
		PreferenceAgent pref = new PreferenceAgent(mContext);
	}
	
	/**
	 * True only when the active network is Wi-Fi and connected; no active network or a mobile one
	 * gives false.
	 */
	public boolean isWifiConnected(){
		boolean bWifiConnected = false;
		ConnectivityManager m_NetConnectMgr = (ConnectivityManager)mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
		if (m_NetConnectMgr != null && m_NetConnectMgr.getActiveNetworkInfo() != null) {
			NetworkInfo netinfo = m_NetConnectMgr.getActiveNetworkInfo();
			if(netinfo.getType() == ConnectivityManager.TYPE_WIFI){
				// connected wifi...
				if(netinfo.isConnected()){
					bWifiConnected = true;
				}
			}
		}
		return bWifiConnected;
	}
	
	public void startListen() {
		//To keep waiting if screen turned off.
		if(!mWakeLock.isHeld()){
			mWakeLock.acquire();
		}
		
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mLastCellIds = null;
		if (tm != null) {
			tm.listen(this, PhoneStateListener.LISTEN_CELL_LOCATION);
			CellLocation loc = tm.getCellLocation();

			mLastCellIds = AutoOnItem.newCellIds(loc, mPhoneType);
		}
		if (mLastCellIds == null) {
			// A non-null base lets onCellLocationChanged call mLastCellIds.isSame before any real
			// cell has been seen.
			mLastCellIds = new AutoOnItem.CellIds(0, 0);
		}

	}
	
	@Override
	public synchronized void onCellLocationChanged(CellLocation loc) {
		if (loc == null) {
			return;
		}
		// A cell change that arrives while a scan is pending is dropped, not queued.
		if(mbWaitingProcess == true){
			return;
		}
		if(mAutoOnList == null || mAutoOnList.size() <= 0){
			return;
		}

		boolean bToSave = false;
		AutoOnItem.CellIds curCellIds = AutoOnItem.newCellIds(loc, mPhoneType);
		if (curCellIds == null) {
			return;
		}

		MyLog.a(this,MyLog.getMethodName(),"current location: "+ curCellIds);
		MyLog.a(this,MyLog.getMethodName(),"last location    : "+mLastCellIds);
		// Nothing happens, not even the super call, while the cell is unchanged.
		if (!mLastCellIds.isSame(curCellIds)) {
			// In debug mode a sound plays and an ongoing notification shows the last and new cells
			// and the Wi-Fi state.
			if(DataFactory.IS_DEBUGMODE){
				MediaPlayer mp = new MediaPlayer();
				try{
					mp.setDataSource(mContext, Uri.parse("android.resource://"+mContext.getPackageName()+"/2131034116"));
					mp.setVolume(1, 1);
					mp.setAudioStreamType(AudioManager.STREAM_RING);
					mp.prepare();
					mp.start();
				}catch(IllegalArgumentException excp1){
				}catch(SecurityException excp2){
				}catch(IllegalStateException excp3){
				}catch (IOException e) {
				}
				
				mNotifier = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent toLaunch = new Intent(mContext, MainActivity.class);

				mIntentback = PendingIntent.getActivity(mContext, 0, toLaunch, 0);
				String str = "> "+ mLastCellIds +" => " + curCellIds +" / "+isWifiConnected();
				mNoti = new Notification(R.drawable.small_icon, str, System.currentTimeMillis());
				mNoti.setLatestEventInfo(mContext, "TEST", str, mIntentback);
				mNoti.flags = Notification.FLAG_ONGOING_EVENT;
				mNotifier.notify(9999, mNoti);
				
			}
			//현재 접속된 wifi와 compare
			if(mWiFiMgr.isWifiEnabled() && isWifiConnected()){
				WifiInfo wifiinfo = mWiFiMgr.getConnectionInfo();
				if(wifiinfo != null){
					String curBSSID = wifiinfo.getBSSID();
					if(curBSSID != null){
						for(AutoOnItem item: mAutoOnList){
							if(item.isSame(curBSSID) && item.getEnableAddCell()){
								if(item.isContained(curCellIds) == false){
									item.addCellInfo(curCellIds);
									bToSave = true;
									MyLog.a(this,MyLog.getMethodName(),"ADD LOCATION(conn): "+curCellIds+" / "+item.getSsid());
									break;
								}
							}
						}
					}
				}
			}

			//Scan결과와 compare
			if(mWiFiMgr.isWifiEnabled()){
				// Copied into a final so the handler and the receiver can still save cells learned
				// from the connected access point.
				final boolean boption = bToSave;
				// scan 결과가 10초 안에 오지 않으면 그대로 처리한다.
				Handler handle = new Handler(){
					public void handleMessage(Message msg){
						if(mbWaitingProcess == true){
							mbWaitingProcess = false;
							processAutoOnOff(curCellIds, boption);
						}
					}
				};
				mScanIntentFilter = new IntentFilter();
				mScanIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				mContext.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context c, Intent intent) {
						try {
							// The receiver is one-shot; unregistering first keeps later scans,
							// including ones started elsewhere, from reaching it.
							mContext.unregisterReceiver(this);
						} catch (Exception e) {
						}

						if (mAutoOnList == null)
							return;
						boolean btosave = boption;
						synchronized (mAutoOnList) {
							List<ScanResult> scanResults = mWiFiMgr.getScanResults();
							if (scanResults == null || scanResults.size() <= 0) {
								// An empty result leaves mbWaitingProcess set and the timeout
								// pending, so the timeout makes the decision instead.
								return;
							}
							// If this wait's timeout already ran, this late result is discarded so
							// the decision is not made twice, also while a newer wait is running.
							if (mbWaitingProcess == false || !handle.hasMessages(0)) {
								return;
							}
							mbWaitingProcess = false;
							handle.removeMessages(0);
							// The break ends only the inner loop, so each scan result adds the
							// cell to at most one item, but several results can each add it to
							// different items.
							for(ScanResult scan : scanResults){
								if(scan.BSSID != null){
									for(AutoOnItem item:mAutoOnList){
										if(item.isSame(scan.BSSID) && item.getEnableAddCell()){
											if(item.isContained(curCellIds) == false){
												item.addCellInfo(curCellIds);
												btosave = true;
												MyLog.a(this,MyLog.getMethodName(),"ADD LOCATION(scan): "+String.valueOf(curCellIds)+" to "+scan.SSID);
												break;
											}
										}
									}
								}
							}
						}
						
						processAutoOnOff(curCellIds, btosave);

					} // End of onReceive

				}, mScanIntentFilter);

				// The flag and the pending timeout message must be in place before startScan,
				// otherwise the receiver's check would discard the result.
				mbWaitingProcess = true;
				handle.sendEmptyMessageDelayed(0, 10000);
				mWiFiMgr.startScan();
			}else{
				// With Wi-Fi off no scan is possible, so the decision is made at once.
				processAutoOnOff(curCellIds, bToSave);
			}
				
			super.onCellLocationChanged(loc);
		}
	}

	/**
	 * Decides auto-off when Wi-Fi is on and auto-on when it is off, by whether mLastCellIds and
	 * curCellIds appear in the items' cell lists. For example, with Wi-Fi on and an off-enabled
	 * item whose cells are {A}, moving from A to B sets bLastInRange true and bCurInRange false;
	 * if not connected, AUTO_OFF is broadcast with that item's SSID.
	 */
	public void processAutoOnOff(AutoOnItem.CellIds curCellIds, boolean bToSave) {
		synchronized (mAutoOnList) {
			boolean bDontRenewLastCellIds = false;
			if(DataFactory.IS_DEBUGMODE){
				mNotifier = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent toLaunch = new Intent(mContext, MainActivity.class);

				mIntentback = PendingIntent.getActivity(mContext, 0, toLaunch, 0);
				String str = "# "+ mLastCellIds +" => " + curCellIds +" / "+isWifiConnected();
				mNoti = new Notification(R.drawable.small_icon, str, System.currentTimeMillis());
				mNoti.setLatestEventInfo(mContext, "TEST", str, mIntentback);
				mNoti.flags = Notification.FLAG_ONGOING_EVENT;
				mNotifier.notify(9999, mNoti);
			}
			
			if (mWiFiMgr.isWifiEnabled()) {// if wifi was turned on,
				// auto-off여부를 판결. (out of coverage)
				boolean bLastInRange = false;
				boolean bCurInRange = false;
				String ssid = "";
				// Only off-enabled items count; if several hold the last cell, the SSID of the
				// final one in list order is sent.
				for (AutoOnItem item : mAutoOnList) { // on인 것만.
					if (item.getEnableOff()) {
						ArrayList<AutoOnItem.CellIds> celllist = item.getCellList();
						for (AutoOnItem.CellIds ci : celllist) {
							if (ci.isSame(mLastCellIds)) {
								bLastInRange = true;
								ssid = item.getSsid();
							}
							if (ci.isSame(curCellIds)) {
								bCurInRange = true;
							}
						}
					}
				}
				if (bLastInRange == true && bCurInRange == false) {
					if(isWifiConnected() == false){
						Intent intent = new Intent("com.pritario.smartwifi.receive.AUTO_OFF");
						intent.putExtra("ssid", new String(ssid));
						mContext.sendBroadcast(intent);
					}else{
						// Still connected, so no auto-off; mLastCellIds stays on the in-range cell
						// so a later move is still judged as leaving it.
						bDontRenewLastCellIds = true;
					}
				}
			} else { // if wifi was turned off,
				boolean bLastInRange = false;
				boolean bCurInRange = false;
				String ssid = "";
				for (AutoOnItem item : mAutoOnList) { // on인 것만.
					if (item.getEnableOn()) {
						ArrayList<AutoOnItem.CellIds> celllist = item.getCellList();
						for (AutoOnItem.CellIds ci : celllist) {
							if (ci.isSame(mLastCellIds)) {
								bLastInRange = true;
							}
							if (ci.isSame(curCellIds)) {
								bCurInRange =true;
								ssid = item.getSsid();
							}
						}
					}
				}
				// Auto-on fires only on entering: the last cell was in no on-enabled item's list
				// and the current one is. The SSID comes from the last such item holding the
				// current cell.
				if (bLastInRange == false && bCurInRange == true) {
					Intent intent = new Intent("com.pritario.smartwifi.receive.AUTO_ON");
					intent.putExtra("ssid", new String(ssid));
					mContext.sendBroadcast(intent);
				}
			} // End of wifi turned off

			// ok, at the last
			if (bDontRenewLastCellIds == false) {
				mLastCellIds = curCellIds;
			}
			
			for(AutoOnItem item: mAutoOnList){
				ArrayList<AutoOnItem.CellIds> list = item.getCellList();
				for(AutoOnItem.CellIds ci : list){
					MyLog.a(this, MyLog.getMethodName(), item.getBssid()+" : "+ci.mIdOne+" / "+ci.mIdTwo+" - "+item.getSsid());
				}
			}
			
			// Writes the list back only when a cell was added in this round.
			if(bToSave){
				WifiProcess.saveAutoOnList(mContext,mAutoOnList);
			}
			
		} // End of sync
	}

	public void onOtaspChanged(int otaspMode) {
	}

	/**
	 * These callbacks only defer to PhoneStateListener; startListen registers for cell location
	 * alone, so its registration delivers none of them.
	 */
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		super.onDataConnectionStateChanged(state);
	}

	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		super.onDataConnectionStateChanged(state, networkType);
	}

	@Override
	public void onMessageWaitingIndicatorChanged(boolean mwi) {
		super.onMessageWaitingIndicatorChanged(mwi);
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		super.onServiceStateChanged(serviceState);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);

	}

	@Override
	public void onCallForwardingIndicatorChanged(boolean cfi) {
		super.onCallForwardingIndicatorChanged(cfi);
	}

	@Override
	public void onDataActivity(int direction) {
		super.onDataActivity(direction);
	}



}
