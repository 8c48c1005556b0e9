/*
 * Runs one automatic Wi-Fi connection attempt at a time. It ranks scanned access points by signal
 * strength minus a penalty for crowded channels, then first tries a saved or open network (phase
 * 1). If no AP qualifies, it waits for mobile data and asks a remote service for the password of a
 * nearby AP on a worker thread (phase 2). Wi-Fi events from WifiProcess and timers on mHandler
 * move each attempt forward; a timeout or a disconnect marks the AP as failed and restarts the
 * search. State changes go to a single SmartConnectionEvent callback, which is dropped after a
 * terminal state, and the WifiProcess and ApStateManager callbacks are registered only between
 * onResume and onPause.
 */
package com.pritario.common.wifi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.apstate.ApStateManager;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.comutil.Temp;
import com.pritario.smartwifi.smartwifi_googleplay.GlobalVar;
import com.pritario.smartwifi.smartwifi_googleplay.LifecycleInterface;
import com.pritario.smartwifi.smartwifi_googleplay.LogWindow;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.wifidonkeyclient.AwdRequestBean;
import com.pritario.smartwifi.wifidonkeyclient.AwdResponseBean;
import com.pritario.smartwifi.wifidonkeyclient.WifiDonkeyManager;

import java.util.ArrayList;
import java.util.List;

public class SmartConnector  implements WifiProcess.WifiEventCallback, LifecycleInterface,
        ApStateManager.WifiTagetApCallback {
    /**
     * STOPPED, COMPLETED and FAILED end a run: broadcastState resets fail counts, allows scanning
     * again and detaches the callback. STATE_RUNNUNG_ONESHOT is assigned directly by
     * RequestConnectionSharing, never through broadcastState, so the callback is never told about
     * it.
     */
    public static final int STATE_NONE         = 0;
    public static final int STATE_RUNNUNG      = 1;
    public static final int STATE_STOPPED      = 2;
    public static final int STATE_COMPLETED    = 3;
    public static final int STATE_FAILED       = 4;
    public static final int STATE_RUNNUNG_ONESHOT = 10;
    
	private static final int MSG_RETRY_SMART_CONNECT      = 1;
	private static final int MSG_WIFI_EVENT_TIMEOUT       = 3;
	private static final int MSG_DEALYED_DISCONNECT       = 4;
	private static final int MSG_HIDE_PROGRESS_DIALOG     = 11;
	private static final int MSG_FAIL_TO_PRECESS_PHRASE2  = 12;

	/**
	 * Delays in milliseconds. A retry starts 300 ms after a failure, a target is given up after 5
	 * s with no Wi-Fi event, and DISCONNECTED is handled 800 ms later so that a following event
	 * during a run can cancel it.
	 */
	private static final int TIME_RETRY_SMART_CONNECT = 300;
	private static final int TIME_WIFI_EVENT_TIMEOUT  = 5000;
	private static final int TIME_DEALYED_DISCONNECT  = 800;

	/**
	 * Caps how many APs that pass the first filters in processPhrase2 count toward the inquiry
	 * limit; once 20 have been counted, the rest are skipped.
	 */
	private static int MAX_INQUIRING_COUNT = 20;

	private Activity mContext;
	private WifiProcess mWifiProc;
	private ApStateManager mApMan; 
    /**
     * Set by start when a scan is wanted first; the next scan result or scan timeout during the
     * run builds the list, starts the connection and clears it.
     */
    private boolean mbRunSmartConnectAfterScan = false;
	private ApState mCurTargetAp = null;
	private String mLastRequestSessionId = "";
	/**
	 * True when this class added the current target's profile itself (an open AP or a password
	 * issued by the server), so a timeout, a delayed disconnect or cancel removes that profile
	 * again.
	 */
	private boolean mbCurTargetProfileAuto = false;
    /**
     * BSSIDs whose request got a non-200 status; they are skipped by both request paths, and no
     * method in this class removes entries.
     */
    private ArrayList<String> mRequestFailApList = new ArrayList<String>();
	private int mState = STATE_NONE;
	private PreferenceAgent mPref;
	private SmartConnectionEvent mCallback = null;
	private ProgressDialog mProgressDlg;
	private WifiDonkeyManager mWifiDonkey;
	/**
	 * BSSID of the AP whose password came from the server; reset to a single space after its
	 * result is reported, so each request is reported once.
	 */
	private String mLastRequestedBssid;

	/**
	 * Instance of list to hold available AP list sorted.
	 */
	private List<ApState> mPriorityList;
	
	private static int MIN_LEVEL_TO_REQUEST = -85;
	private static int MIN_LEVEL_TO_CONNECT = -85;

	/**
	 * Each AP spreads a penalty over its own channel and the two channels on each side, weighted
	 * by PENALTY_COEFFICIENT at the matching offset.
	 */
	private int PENALTY_CHANNEL_RANGE = 5;
	private int[] PENALTY_CHANNEL_RELATIVE = {-2,-1,0,1,2};
	private float[] PENALTY_COEFFICIENT = {0.07f,0.09f,0.08f,0.09f,0.07f};
	
	/**
	 * Once phase 1 finds no candidate in a run, later retries go straight to phase 2; start clears
	 * it.
	 */
	private boolean mbPhrase1Failed = false;
	
	private TelephonyManager mTelMgr;
	/**
	 * Registered by startPhrase2. On DATA_CONNECTED it unregisters itself and shows the dialog
	 * whose onShow starts phase 2; DATA_CONNECTING keeps waiting, and any other state ends the run
	 * as failed.
	 */
	public PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onDataConnectionStateChanged(int state) {
		    MyLog.i(this, MyLog.getMethodName(), "====> state: " + state, false);
		    switch(state) {
		    case TelephonyManager.DATA_CONNECTING:
		        break;
            case TelephonyManager.DATA_CONNECTED:
                mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	            showProgressDialog();
                break;
		    default:
                Toast.makeText(mContext, mContext.getString(R.string.wifi_donkey_access_fail),
                        Toast.LENGTH_LONG).show();
	            mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                broadcastState(STATE_FAILED);
                break;
		    }
		};
	};
	
	/**
	 * Set by the dialog's cancel and button handlers; processPhrase2 checks it only after each
	 * request, so a request in progress finishes first.
	 */
	private boolean mbCancelInquiring = false;
	/**
	 * Keeps a second dialog and worker from starting while one is running;
	 * MSG_HIDE_PROGRESS_DIALOG clears it.
	 */
	private boolean mbRunningPhrase2 = false;
    
	public SmartConnector(Activity context, WifiProcess wifiproc, ApStateManager apman,
			PreferenceAgent prefman, WifiDonkeyManager wifidonkey) {
		mWifiDonkey = wifidonkey;
		mContext = context;
		mWifiProc = wifiproc;
		mApMan = apman;
		mPref = prefman;
		mProgressDlg = null;
	    mTelMgr = (TelephonyManager)mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
		mLastRequestedBssid = " ";
	}

	// sort scanned ap list for top priority to "auto connect"
	private void makePrioritizedTargetList(boolean bChInterference) {
		MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT]", false);

		List<ApState> aplist = mApMan.getApStateList();
		mWifiProc.getOriginalApCountByChannels();
		// One slot per 2.4 GHz channel 1 to 14, indexed by channel minus one.
		float[] fchpenalty = new float[14];

		for (int i = 0; i < 14; i++) {
            fchpenalty[i] = 0;
		}

		if (bChInterference) {
			for(ApState ap : aplist) {
                    
                for (int i = 0 ; i < PENALTY_CHANNEL_RANGE ; i++) {
				    // Offsets from -2 to +2 around the AP's channel; slots outside channels 1 to
				    // 14 are skipped, so an AP on channel 1 penalizes only channels 1 to 3.
				    int ch = ap.mChannel + PENALTY_CHANNEL_RELATIVE[i] - 1;
				    if (ch < 0 || ch >= 14) continue;
				    // Strength above -100 dBm sets the penalty size; -100 or weaker adds none.
				    // Example: an AP on channel 6 at -50 dBm gives 50, so channels 4 to 8 get 3.5,
				    // 4.5, 4.0, 4.5 and 3.5.
				    float penalty = ap.mScan.level + 100;
				    if(penalty <= 0) penalty = 0;
				    else penalty *= PENALTY_COEFFICIENT[i];
	                                              
				    fchpenalty[ch] -= penalty;
                }
			}
		}

		for (ApState apstate : aplist) {
			// mChannel must be 1 to 14 here, or the array index throws.
			apstate.mUserData = apstate.mScan.level + fchpenalty[apstate.mChannel - 1];
			
			if (bChInterference) {
			    // The AP's own share of its channel penalty is added back, so a lone AP on channel
			    // 6 at -50 dBm scores -50 - 4.0 + 4.0 = -50, while a second AP on that channel
			    // lowers it.
			    float penalty = apstate.mScan.level + 100;
	            if (penalty <= 0) {
	                penalty = 0;
	            } else {
	                penalty *= PENALTY_COEFFICIENT[PENALTY_CHANNEL_RELATIVE.length/2]; //local AP
	            }
			    
	            // give back the AP's own share of its channel penalty
	            apstate.mUserData -= -penalty;
			}
		}

		// Selection sort by score, highest first. It removes each chosen AP from the list returned
		// by getApStateList, and with >= the later of equal scores is taken first.
		List<ApState> newlist = new ArrayList<ApState>();
		int listsize = aplist.size();

		for (int j = 0; j < listsize; j++) {
			ApState tempap = null;
			float highestLv = -10000;
			for(ApState obj : aplist) {
				if(obj.mUserData >= highestLv) {
					tempap = obj;
					highestLv = obj.mUserData;
				}
			}
			if(tempap != null) {
				newlist.add(tempap);
				aplist.remove(tempap);
			}
		}

		// Moves configured APs to the front and keeps their order. Positions before pos are always
		// configured and those from pos to i-1 unconfigured, so with order [open A, saved B, open
		// C] B moves to index 0 and A shifts to index 1.
		int pos = 0;
		for(int i = 0; i < listsize; i++) {
			ApState apstate = newlist.get(i);
			if(apstate.mConfig != null) {
				newlist.remove(i);
				newlist.add(pos++, apstate);
			}
		}

		mPriorityList = newlist; 
	}

	@Override
	public void onResume() {
		// Any run left over from before the pause is forgotten, and events are listened to again.
		mState = STATE_NONE;
		mWifiProc.registerCallback(this);
		mApMan.registerCallback(this);
	}

	@Override
	public void onPause() {
        // Stops waiting for mobile data so the listener cannot start phase 2 while paused.
        mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		mApMan.unregisterCallback(this);
		mWifiProc.unregisterCallback(this);
	}
	
	@Override
	public void onDestroy() {
	}
	
	private void scanForce() {
		MyLog.e(this, MyLog.getMethodName(), "", false);
		mWifiProc.attemptScan(true);
	}

	private void broadcastState(int state) {
		// Repeating the current state does nothing, so the callback hears each change once.
		if (mState == state) return;
		MyLog.d(this, MyLog.getMethodName(), mState + " : " + state, false);
		mState = state;
		// At a terminal state this local is set to null, so the old callback gets the final state
		// and is then detached.
		SmartConnectionEvent callback = mCallback;
		switch (mState) {
		case STATE_NONE:
			break;
		case STATE_RUNNUNG:
			// Background scans are held off during a run and allowed again when it ends.
			mWifiProc.allowScan(false);
			break;
		case STATE_STOPPED:
		case STATE_COMPLETED:
		case STATE_FAILED:
		    List<ApState> ApList = mApMan.getApStateList();
            for (ApState ap : ApList) {
                ap.mFailCount = 0;
            }
			mWifiProc.allowScan(true);
			callback = null;
			MyLog.e(this, MyLog.getMethodName(), "=== END ===================================", false);
			break;
		}
		if (mCallback != null) {
			mCallback.onSmartConnectionStateChanged(mState);
		}
		mCallback = callback;
	}

	public boolean start(boolean bScanBeforeStart, SmartConnectionEvent callback) {
		// Only a running run blocks a new one; the one-shot state does not.
		if (mState == STATE_RUNNUNG) return false;
		// Already connected: the run completes at once without scanning.
		if (mWifiProc.isConnected()) {
			mCallback = callback;
			broadcastState(STATE_COMPLETED);
			return true;
		}
		
		mLastRequestedBssid = " ";
		mbPhrase1Failed = false;
		MyLog.e(this, MyLog.getMethodName(), "=== START ===================================", false);
		mCallback = callback;
		mbCancelInquiring = false;
		broadcastState(STATE_RUNNUNG);
		// With a scan first, onWifiScanStateChanged builds the list when results arrive; otherwise
		// the current scan results are ranked now.
		if (bScanBeforeStart) {
			mbRunSmartConnectAfterScan = true;
			scanForce();
		} else {			
			mbRunSmartConnectAfterScan = false;
			makePrioritizedTargetList(mPref.getChannelInterference());
			startSmartConnection();
		}
		return true;
	}

	public void cancel() {
		MyLog.e(this, MyLog.getMethodName(), "", false);
			
		// A profile this class added for the current target is removed so cancelling leaves no
		// trace of it.
		if (mbCurTargetProfileAuto) {
			if (mCurTargetAp != null && mCurTargetAp.mConfig != null) {
				mWifiProc.removeNetwork(mCurTargetAp.mConfig.mConf.networkId);
				mWifiProc.saveConfiguration();
			}
		}
		broadcastState(STATE_STOPPED);
	}

	private void startSmartConnection() {
		MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT]", false);

		// Drops any disconnect still queued from the previous target before a new one is chosen.
		mHandler.removeMessages(MSG_DEALYED_DISCONNECT);
		
		boolean bAutoOpenAp = true;
		// Phase 2 needs at least one AP with no failures and level at or above -85 dBm;
		// processPhrase2 filters its candidates further.
		if (mbPhrase1Failed || !startPhrase1(bAutoOpenAp)) {
			boolean bAvailPhrase2 = false;
			for (ApState ap : mPriorityList) {
				if (ap.mFailCount > 0) continue;
				if (ap.mScan.level < MIN_LEVEL_TO_REQUEST) continue;
				bAvailPhrase2 = true;
				break;
			}
			if (bAvailPhrase2) {
				// If the service refuses requests, the toast depends on whether it is enabled at
				// all, and the run fails either way.
				if(mWifiDonkey.isRequestAllowed()) {
					startPhrase2();
				} else {
					if (mWifiDonkey.isWifiDobkeyEnabled()) {
						Toast.makeText(mContext, mContext.getString(R.string.share_ap_at_least_one),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, mContext.getString(R.string.no_available_connect_ap),
								Toast.LENGTH_SHORT).show();
					}
					broadcastState(STATE_FAILED);
				}
			} else {
				Toast.makeText(mContext, mContext.getString(R.string.no_available_connect_ap),
						Toast.LENGTH_SHORT).show();
				broadcastState(STATE_FAILED);
			}
		}
	}

	// try to connect with a configured or open ap
	private boolean startPhrase1(boolean bAutoOpenAp) {
		MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT]", false);
		boolean ret = false;
		// The first AP in priority order that passes every filter becomes the target.
		for (ApState ap : mPriorityList) {
			if (mContext.isFinishing()) return false;
			if (ap.mFailCount > 0) continue;
			if (ap.mbOut) continue;
			if (ap.mbAdhoc) continue;
			if (ap.mScan.level < MIN_LEVEL_TO_CONNECT) continue;
			if (ap.mScan.BSSID == null) continue;

			mbCurTargetProfileAuto = false;
			// An unconfigured AP is tried only if it is open; a profile is then added, enabled and
			// saved, and marked auto so it is removed on failure. Secured unconfigured APs are
			// skipped.
			if (ap.mConfig == null) {
				if (bAutoOpenAp && ap.getSecurityId() == ApState.SECURITY_ID_OPEN) {
				    WifiConfigurationEx conf = WifiProcess.createWifiConfigurationEx(
				    		mContext, WifiUtil.getDefaultOpenNetwork(ap.mScan.SSID));
				    conf.mConf.networkId = mWifiProc.addNetwork(conf);
				    ap.setConfiguration(conf);
				    mWifiProc.enableNetwork(conf.mConf.networkId, false);
				    mWifiProc.saveConfiguration();
				    mbCurTargetProfileAuto = true;
				} else {
				    continue;
				}
			}
			mCurTargetAp = ap;
			mApMan.connect(ap, true);
			MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT] try to connect: " + ap.mScan.SSID, false);
			ret = true;
			break;
		}
		if (ret) {
			// Arms the 5 s event timeout; each progress event in onWifiStateChanged rearms it.
			mHandler.removeMessages(MSG_WIFI_EVENT_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(MSG_WIFI_EVENT_TIMEOUT,TIME_WIFI_EVENT_TIMEOUT);
			return true;
		} else {
			MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT] no available to connect", false);
			mbPhrase1Failed = true;
			return false;
		}
	}

	// try to request a password to the server
	private void startPhrase2() {
		MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT]", false);
		// The inquiry itself starts only when phoneStateListener reports that mobile data is
		// connected.
		mTelMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	private void showProgressDialog() {
        if (!mbRunningPhrase2) {
            mbRunningPhrase2 = true;
            MyLog.d(this, MyLog.getMethodName(), "*************************************", false);
            mProgressDlg = new ProgressDialog(mContext);
            mProgressDlg.setMessage(mContext.getString(R.string.inquiry_wifi_donkey_server));
            mProgressDlg.setCancelable(true);
			mProgressDlg.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// The worker starts from onShow, so requests begin only after the dialog is
					// visible.
					Thread mProgressThread = new Thread(null, doPhrase2, "a");
					mProgressThread.start();            	
				}
			});
            mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mbCancelInquiring = true;
                }
            });
            mProgressDlg.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mbCancelInquiring = true;
                }
            });
            if (!mContext.isFinishing()) {
    	        mProgressDlg.show();		
            }
        }
	}
	private void hideProgressDialog() {
		MyLog.d(this, MyLog.getMethodName(), "*************************************", false);
	    // Called from the worker thread, so dismissing is posted to mHandler.
	    mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS_DIALOG);
	}
	
	/**
	 * Linear search by equals; szbssid must not be null.
	 */
	public boolean isRequestFailAp(String szbssid) {
	    for(String bssid : mRequestFailApList) {
	        if(szbssid.equals(bssid)) return true;
	    }
	    return false;
	}
	
    private Runnable doPhrase2 = new Runnable() {
        @Override
        public void run() {
            // The dialog is hidden after processPhrase2 returns, whether or not a connection was
            // started.
            Temp.addThread();
            processPhrase2();
            hideProgressDialog();
            Temp.removeThread();
        }
    };
    
    // ask the server for the password of a nearby ap and connect with the first one issued
    private void processPhrase2() {
        // Counts every AP that passes the first three filters, including ones later skipped as ad
        // hoc, missing a BSSID or failed before.
        int inquiringCount = 0;
        for (ApState ap : mPriorityList) {
            if (mContext.isFinishing()) return;
            if (ap.mFailCount > 0) continue;
            if (ap.mbOut) continue;
            if (ap.mScan.level < MIN_LEVEL_TO_REQUEST) continue;

            if (inquiringCount++ >= MAX_INQUIRING_COUNT) continue;
            if (ap.mbAdhoc) continue;
            if (ap.mScan.BSSID == null) continue;
            if (isRequestFailAp(ap.mScan.BSSID)) continue;
            AwdRequestBean request = mWifiDonkey.getAwdRequestBean();
            request.makeRequestMethod(ap, true);
            MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT]1", false);
            // Blocking request made on the worker thread; a null response ends the loop below.
            AwdResponseBean response = mWifiDonkey.send(request);
            MyLog.d(this, MyLog.getMethodName(), "[WiFi Donkey] Response: " + response, false);
            // A non-200 status means this BSSID is never asked about again.
            if (response != null && response.mIdStatus != 200)
            	mRequestFailApList.add(ap.mScan.BSSID);
            if (response != null && response.mIdStatus == 200 && response.mPassword != null) {
				// The session id and BSSID are kept so the connection result can be reported to
				// the server later.
				mLastRequestSessionId = response.mSessionId;
				mLastRequestedBssid = ap.mScan.BSSID;
				mbCurTargetProfileAuto = true;
            	
                WifiConfigurationEx conf = null;
                // Only the WPA and WEP security ids get a profile. For any other id, conf stays null,
                // and the break below ends the search even though a password was issued.
                switch (ap.getSecurityId()) {
                case ApState.SECURITY_ID_WPA1n2:
                case ApState.SECURITY_ID_WPA2:
                case ApState.SECURITY_ID_WPA1:
                    conf = WifiProcess.createWifiConfigurationEx(mContext,
                            WifiUtil.getDefaultWpaNetwork(ap.mScan.SSID, response.mPassword));
                    break;
                case ApState.SECURITY_ID_WEP:
                    conf = WifiProcess.createWifiConfigurationEx(mContext,
                            WifiUtil.getDefaultWepNetwork(ap.mScan.SSID,
                                    response.mWepKeyIndex, response.mPassword));
                    break;
                }
                // Connects with the issued password and arms the timeout from the worker thread;
                // returning here skips the failure message below.
                if (conf != null) {
    				conf.mConf.networkId = mWifiProc.addNetwork(conf);
    				ap.setConfiguration(conf);
    				ApState targetAp = ap;
                    mWifiProc.enableNetwork(conf.mConf.networkId, false);
                    mWifiProc.saveConfiguration();
                    
                    mCurTargetAp = targetAp;
                    mApMan.connect(targetAp, true);
                    MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT] try to connect: " + targetAp.mScan.SSID, false);
                    mHandler.removeMessages(MSG_WIFI_EVENT_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_WIFI_EVENT_TIMEOUT, TIME_WIFI_EVENT_TIMEOUT);
                    return;
                }
                
                break;
            }
            // No response or a user cancel stops the search; the flag is reset for the next
            // inquiry.
            if (mbCancelInquiring || response == null) {
                mbCancelInquiring = false;
                break;
            }
        }
        // Reached when the loop ends without a connection attempt; the toast and FAILED run on
        // mHandler's thread.
        mHandler.sendEmptyMessage(MSG_FAIL_TO_PRECESS_PHRASE2);
    }

	/**
	 * Tries one AP chosen by the caller, with the same filters and request as phase 2 but on the
	 * calling thread. It returns true only when a profile was created and connect was issued, and
	 * it sets the one-shot state without a callback or timeout.
	 */
	public boolean RequestConnectionSharing(ApState ap) {
	    boolean ret = false;
	    if (mContext.isFinishing()) return false;
	    if (ap.mFailCount > 0) return false;
	    if (ap.mbOut) return false;
	    if (ap.mScan.level < MIN_LEVEL_TO_REQUEST) return false;
	    if (ap.mbAdhoc) return false;
	    if (ap.mScan.BSSID == null) return false;
	    if (isRequestFailAp(ap.mScan.BSSID)) return false;
	    AwdRequestBean request = mWifiDonkey.getAwdRequestBean();
	    request.makeRequestMethod(ap, true);
	    MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT]1", false);
        AwdResponseBean response = mWifiDonkey.send(request);
        MyLog.d(this, MyLog.getMethodName(), "[WiFi Donkey] Response: " + response, false);
        if (response != null && response.mIdStatus != 200)
        	mRequestFailApList.add(ap.mScan.BSSID);
	    if (response != null && response.mIdStatus == 200 && response.mPassword != null) {
			mLastRequestSessionId = response.mSessionId;
			mLastRequestedBssid = ap.mScan.BSSID;
			mbCurTargetProfileAuto = true;
	    	
	        WifiConfigurationEx conf = null;
	        switch (ap.getSecurityId()) {
	        case ApState.SECURITY_ID_WPA1n2:
	        case ApState.SECURITY_ID_WPA2:
	        case ApState.SECURITY_ID_WPA1:
	            conf = WifiProcess.createWifiConfigurationEx(mContext,
	                    WifiUtil.getDefaultWpaNetwork(ap.mScan.SSID, response.mPassword));
	            break;
	        case ApState.SECURITY_ID_WEP:
	            conf = WifiProcess.createWifiConfigurationEx(mContext,
	                    WifiUtil.getDefaultWepNetwork(ap.mScan.SSID,
	                            response.mWepKeyIndex, response.mPassword));
	            break;
	        }
	        if (conf != null) {
				conf.mConf.networkId = mWifiProc.addNetwork(conf);
				ap.setConfiguration(conf);
				ApState targetAp = ap;
	            mWifiProc.enableNetwork(conf.mConf.networkId, false);
	            mWifiProc.saveConfiguration();
	            
	            mCurTargetAp = targetAp;
	            mApMan.connect(targetAp, true);
	            // onWifiStateChanged returns this to STATE_NONE on DISCONNECTED or
	            // CONFIRM_CONNECTION.
	            mState = STATE_RUNNUNG_ONESHOT;
                MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT] try to connect manually: " + targetAp.mScan.SSID, false);

	            ret = true;
	        }
	    }

        return ret;
	}
	
	public int getState() {
		return mState;
	}

	/**
	 * Raises the fail count of the target and of every listed AP with the same SSID and security,
	 * so both phases skip them; the retry runs 300 ms later only if the run is still going.
	 */
	private void retrySmartConnect() {
		MyLog.d(this, MyLog.getMethodName(), "retrySmartconnect()", false);
		if (mCurTargetAp != null) {
			mCurTargetAp.mFailCount++;
			for (ApState ap : mPriorityList) {
				if (mCurTargetAp.mScan.SSID.equals(ap.mScan.SSID)
						&& mCurTargetAp.getSecurityId() == ap.getSecurityId()) {
					ap.mFailCount++;
				}
			}
			mHandler.removeMessages(MSG_RETRY_SMART_CONNECT);
			mHandler.sendEmptyMessageDelayed(MSG_RETRY_SMART_CONNECT, TIME_RETRY_SMART_CONNECT);
		}
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			MyLog.d(this, MyLog.getMethodName(), "no message", false);
			switch(msg.what) {
			case MSG_RETRY_SMART_CONNECT:
				MyLog.w(SmartConnector.this, MyLog.getMethodName(), "retry Smart Connect!!", false);
				// The run may have ended during the 300 ms wait; then nothing restarts.
				if (mState == STATE_RUNNUNG) {
					startSmartConnection();
				}
				break;

			// An auto-added profile is removed even if the run has ended; only a running run
			// disconnects, marks failure and retries.
			case MSG_WIFI_EVENT_TIMEOUT:
				if (mCurTargetAp != null) {
	                if (mCurTargetAp.mConfig != null && mbCurTargetProfileAuto) {
	    				mWifiProc.removeNetwork(mCurTargetAp.mConfig.mConf.networkId);
	    				mWifiProc.saveConfiguration();
	                }
				}

				if (mState == STATE_RUNNUNG) {
					MyLog.w(SmartConnector.this, MyLog.getMethodName(), "disconnect (wifi event timeout)!!", false);
	                mWifiProc.disconnectEx();
					retrySmartConnect();
					GlobalVar.mSmartConnectTimeoutCount++;
				}
				break;

			case MSG_DEALYED_DISCONNECT:
                if (mCurTargetAp != null) {
                    if (mCurTargetAp.mConfig != null && mbCurTargetProfileAuto) {
                        mWifiProc.removeNetwork(mCurTargetAp.mConfig.mConf.networkId);
                        mWifiProc.saveConfiguration();
                    }
                }
                
				// For a server-issued password, the failure is reported once: error 1 when the
				// last disconnect was an authentication error, else 99.
				if (mCurTargetAp != null &&
						mLastRequestedBssid.equals(mCurTargetAp.mScan.BSSID)) {
					if (mWifiDonkey.isWifiDobkeyEnabled()) {
						mLastRequestedBssid = " ";
		            	AwdRequestBean request = mWifiDonkey.getAwdRequestBean();
		                int error = mWifiProc.getLastDisconnectedError() == WifiManager.ERROR_AUTHENTICATING ? 1 : 99;
		                request.makeResultMethod(mCurTargetAp, mLastRequestSessionId, true, false, error);
		            	mWifiDonkey.sendViaAsyncTask(request, null);
					}
				}
				if (mState == STATE_RUNNUNG) {
				    LogWindow.log("disconnect (delayed disconnect by DISCONNECTED event)!!");
					MyLog.w(SmartConnector.this, MyLog.getMethodName(), "disconnect (delayed disconnect by DISCONNECTED event)!!", false);
					retrySmartConnect();
				}
				break;
				
			case MSG_HIDE_PROGRESS_DIALOG:
			    if (mProgressDlg != null) {
			    	mProgressDlg.dismiss();
			    }
			    mbRunningPhrase2 = false;
			    break;

			// Posted by processPhrase2 so the toast and the state change happen on mHandler's
			// thread.
			case MSG_FAIL_TO_PRECESS_PHRASE2:
                Toast.makeText(mContext, mContext.getString(R.string.no_available_connect_ap), Toast.LENGTH_SHORT).show();
                MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT] 2 - no available to connect", false);
                broadcastState(STATE_FAILED);
			    break;
			}
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that creates this object, and the
	 * worker thread hands work back through it.
	 */
	private Handler mHandler = new MyHandler();

	// call-back for smart connection state changes
    public interface SmartConnectionEvent {
	    void onSmartConnectionStateChanged(int state);
	}

	@Override
	public void onWifiStateChanged(int wifistate) {
		// Any event during a run cancels the pending timers. Events arriving in other states,
		// apart from the one-shot state and CONFIRMED (which follows the run's end at
		// CONFIRM_CONNECTION), are ignored.
		if (mState == STATE_RUNNUNG) {
    		mHandler.removeMessages(MSG_WIFI_EVENT_TIMEOUT);
			mHandler.removeMessages(MSG_DEALYED_DISCONNECT);
		} else if (mState == STATE_RUNNUNG_ONESHOT) {
			
		} else if (wifistate != WifiProcess.CONFIRMED) return;
		
		switch(wifistate)
		{
		case WifiProcess.AUTHENTICATING:
		case WifiProcess.AUTHENTICATED:
		case WifiProcess.OBTAINNING_IP:
		case WifiProcess.CONNECTED:
			// Each progress event restarts the 5 s window, so a slow but progressing connection is
			// not dropped; only 5 s without events fails the target.
			if (mState == STATE_RUNNUNG) {
				mHandler.removeMessages(MSG_WIFI_EVENT_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_WIFI_EVENT_TIMEOUT,TIME_WIFI_EVENT_TIMEOUT);
			}
			break;

		// During a run the disconnect is handled 800 ms later, and any event before then cancels
		// it. In the one-shot state the failure is reported at once and the state resets.
		case WifiProcess.DISCONNECTED:
            MyLog.e(this, MyLog.getMethodName(), "[WIFIEVENT] delaying DISCONNECTION", false);
			mHandler.removeMessages(MSG_DEALYED_DISCONNECT);

			if (mState == STATE_RUNNUNG) {
				mHandler.sendEmptyMessageDelayed(MSG_DEALYED_DISCONNECT, TIME_DEALYED_DISCONNECT);
			} else if (mState == STATE_RUNNUNG_ONESHOT) {
				mState = STATE_NONE;

				if (mCurTargetAp != null &&
						mLastRequestedBssid.equals(mCurTargetAp.mScan.BSSID)) {
					if (mWifiDonkey.isWifiDobkeyEnabled()) {
						mLastRequestedBssid = " ";
		            	AwdRequestBean request = mWifiDonkey.getAwdRequestBean();
		                int error = mWifiProc.getLastDisconnectedError() == WifiManager.ERROR_AUTHENTICATING ? 1 : 99;
		                request.makeResultMethod(mCurTargetAp, mLastRequestSessionId, true, false, error);
		            	mWifiDonkey.sendViaAsyncTask(request, null);
					}
				}				
			}
			break;

		// Reports success with error 0 when the connected target's password came from the server;
		// this is handled in any state.
		case WifiProcess.CONFIRMED:
            ApState apstate = mCurTargetAp;
			if (apstate != null && mLastRequestedBssid.equals(apstate.mScan.BSSID)) {
				if (mWifiDonkey.isWifiDobkeyEnabled()) {
					MyLog.a(this, com.pritario.smartwifi.service.MyLog.getMethodName(), "smartconnect");
					mLastRequestedBssid = " ";
		            AwdRequestBean request = mWifiDonkey.getAwdRequestBean();
					request.makeResultMethod(apstate, mLastRequestSessionId, true, true, 0);
		            mWifiDonkey.sendViaAsyncTask(request, null);
				}
			}
			break;

		// Disconnecting leads to a DISCONNECTED event and then to the delayed-disconnect retry.
		case WifiProcess.CONFIRM_TIMEOUT:
			if (mState == STATE_RUNNUNG) {
				mWifiProc.disconnectEx();
			}
			break;

		// A one-shot attempt ends quietly; a normal run completes and notifies the callback.
		case WifiProcess.CONFIRM_CONNECTION:
			if (mState == STATE_RUNNUNG_ONESHOT) {
				mState = STATE_NONE;
				break;
			}
			broadcastState(STATE_COMPLETED);
			break;
		}

	}

	@Override
	public void onWifiScanStateChanged(int scanState) {
		if (mState == STATE_RUNNUNG) {
			switch(scanState)
			{
				// Both of these scan states go on to build the list and start the run. Any other
				// scan state is ignored. SCAN_TIMEOUT also requests a fresh scan first.
				case WifiProcess.SCAN_RESULT_AVAILABLE:
                    break;
				case WifiProcess.SCAN_TIMEOUT:
					if (mState == STATE_RUNNUNG && mbRunSmartConnectAfterScan) {
						scanForce();
					}
					break;
				default:
				    return;
			}
			// A fresh scan clears earlier failures before the list is rebuilt.
			if (mbRunSmartConnectAfterScan) {
			    List<ApState> ApList = mApMan.getApStateList();
			    for (ApState ap : ApList) {
	                ap.mFailCount = 0;
			    }
			    
	            mbRunSmartConnectAfterScan = false;
				makePrioritizedTargetList(mPref.getChannelInterference());
				startSmartConnection();
			}
		}
	}

	@Override
	public void onSignalChanged(int rssi) {
		// Do nothing
	}

	@Override
	public void onNetworkIdsChanged(List<WifiConfigurationEx> conflist) {
	}

	@Override
	public void onTargetApChanged(ApState targetAp) {
		// Only a normal run reacts. The same target, or one with the same SSID and security, is
		// ignored; any other target chosen by ApStateManager cancels the run.
		if (mState != STATE_RUNNUNG) return;

		if (targetAp == null) {
			return;
		}

		if (mCurTargetAp == targetAp) return;
		if (targetAp != null && mCurTargetAp != null
				&& mCurTargetAp.mScan.SSID.equals(targetAp.mScan.SSID)
				&& mCurTargetAp.getSecurityId() == targetAp.getSecurityId()) return;

		cancel();		
	}

	@Override
	public void onFilteringListChanged() {
	}
}
