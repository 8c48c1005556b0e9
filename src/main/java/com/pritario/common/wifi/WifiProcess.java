/*
 * Wraps Android's WifiManager for the app. It turns Wi-Fi, supplicant and network broadcasts into
 * its own state codes and passes them to the registered WifiEventCallback listeners. A Handler
 * runs a periodic scan loop: start a scan, arm a 10-second timeout, then queue the next scan after
 * the preference scan period. Each finished scan becomes a signal-sorted, filter-stripped list
 * plus per-channel AP counts. Three object-serialized lists (filtered SSIDs, auto-on items,
 * configuration extensions) are loaded in the constructor and saved in onPause, while onResume
 * registers the receivers that drive everything else. After a connection, confirmNetwork checks
 * reachability with ping or connection tests and an HTTP test, tagging each round with mConfirmId
 * so stale results are dropped.
 */
package com.pritario.common.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.comutil.Temp;
import com.pritario.smartwifi.menuview.AutoOnItem;
import com.pritario.smartwifi.menuview.FilteringItem;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.LifecycleInterface;
import com.pritario.smartwifi.smartwifi_googleplay.LogWindow;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class WifiProcess implements LifecycleInterface
{
    /**
     * Initial value of mLastState and mLastScanState, before anything has been broadcast;
     * isConnected treats it like ENABLED and falls back on the live connection info.
     */
    public static final int NONE = 0;
    
    /**
     * Connection-state codes passed to onWifiStateChanged and stored in mLastState; isConnected
     * and isConnecting group them, and broadcastWifiState uses them to decide whether scanning is
     * enabled.
     */
    public static final int ENABLING = 1;
    public static final int ENABLED = 2;
    public static final int DISABLING = 3;
    public static final int DISABLED = 4;
    public static final int AUTHENTICATING = 5;
    public static final int AUTHENTICATED = 6;
    public static final int OBTAINNING_IP = 7;
    public static final int CONNECTED = 8;
    public static final int CONNECTING = 9;
    public static final int DISCONNECTED = 10;
    public static final int DISCONNECTING = 11;
    public static final int CONFIRMING = 12;
    public static final int CONFIRMED = 13;
    public static final int CONFIRM_TIMEOUT = 14;
    public static final int TRY_TO_CONNECT = 15;
    public static final int CONFIRM_CAPTIVE_PORTAL = 16;
    public static final int CONFIRM_CONNECTION = 17;

    /**
     * Scan-state codes, kept in a separate range from the connection states; they reach listeners
     * through onWifiScanStateChanged and are stored in mLastScanState.
     */
    public static final int SCANNING = 101;
    public static final int SCAN_RESULT_AVAILABLE = 102;
    public static final int SCAN_TIMEOUT = 103;
    /* the followings are additionally defined for this application */
    public static final int SCAN_ALLOWED = 104;
    public static final int SCAN_NOT_ALLOWED = 105;
    public static final int SCAN_CANCELED = 106;

    /**
     * Size of the per-channel AP count arrays; getManagedScanResults maps 2412 MHz to index 0 in 5
     * MHz steps, so only indexes 0 to 13 are counted.
     */
    public static final int MAX_CHANNELS = 14;

    /**
     * Private file names used with openFileInput/openFileOutput; each file holds one whole list
     * written by ObjectOutputStream.
     */
    private static final String FILTERLIST_FILENAME = "filter_list";
    private static final String AUTOONLIST_FILENAME = "autoon_list";
    private static final String CONFEXLIST_FILENAME = "confex_list";
    
    /**
     * App-defined action that sendScanStateBroadcast sends and mComReceiver receives, so
     * scan-state callbacks run from the receiver rather than inside the code that changed the
     * state.
     */
    private static final String   SCAN_STATE_CHANGED_ACTION = "com.pritario.smartwifi.SCAN_STATE_CHANGE";
    private static final String   EXTRA_SCAN_STATE = "extra_scan_state";
    /**
     * What codes for mHandler: MESSAGE_ATTEMPT_SCAN starts a scan, and MESSAGE_SCAN_TIMEOUT gives
     * up on a scan whose results never came.
     */
    private static final int MESSAGE_ATTEMPT_SCAN = 1;
    private static final int MESSAGE_SCAN_TIMEOUT = 2;
    /**
     * Not final: queueContinuousScan overwrites it from the scan-period preference each time it
     * queues a scan, so 30000 only holds until the first queued scan.
     */
    private static int CONTINUOUS_SCAN_DELAY_MS = 30000;
    
    /**
     * Listener contract; every method is called in a loop over mCallbackList by the matching
     * handle or broadcast method below.
     */
    public interface WifiEventCallback {
        void onWifiStateChanged(int state);
        void onFilteringListChanged();
        void onSignalChanged(int signal);
        void onWifiScanStateChanged(int state);
        void onNetworkIdsChanged(List<WifiConfigurationEx> configList);
    }

    private Context mContext = null;
    private PreferenceAgent mPref = null;
    private WifiManager mWifiMan = null;
    private ConnectivityManager mConnMan = null;
    /**
     * Iterated directly by every notification loop, so a callback must not register or unregister
     * listeners while it is being notified.
     */
    private ArrayList<WifiEventCallback> mCallbackList = null;
    private List<FilteringItem> mFilterList = null;
    private List<AutoOnItem> mAutoOnList = null;
    /**
     * Extension records kept across runs; getConfiguredNetworks matches them to the system
     * configurations with isSame, and add, update and remove keep it in step. Guarded by
     * mConfigurationSema.
     */
    private List<WifiConfigurationEx> mConfExList;
    private WifiConfigurationEx mZeroIpConfEx;
    /**
     * Running maximum of the configuration priorities seen so far; it only ever rises, and connect
     * gives its target this value plus one.
     */
    private int mHighestPriority;

    /**
     * Set when a scan was requested but could not start; allowScan and setScanEnabled use it to
     * run the deferred scan once scanning becomes possible, and scan results or cancel clear it.
     */
    private boolean mbScanAfter = false;
    /**
     * True from a started scan until its results, timeout or cancel; handleScanResultsAvailable
     * ignores results while it is false.
     */
    private boolean mbScanning = false;
    /**
     * Driven by the connection state in broadcastWifiState; a non-forced scan needs both this and
     * mbScanAllowed.
     */
    private boolean mbScanEnabled = true;
    /**
     * Set from outside through allowScan.
     */
    private boolean mbScanAllowed = true;

    /**
     * Last supplicant state seen while Wi-Fi was enabled; events that arrive while Wi-Fi is off
     * leave it unchanged.
     */
    private SupplicantState mCurrentSupplicantState = SupplicantState.INVALID;
    /**
     * Cached filtered, sorted results, rebuilt when a scan finishes and when the filter list
     * changes; getScanResults hands out copies.
     */
    private ArrayList<ScanResult> mManagedScanList = new ArrayList<ScanResult>();
    /** synchronization */
    private Semaphore mWifiStateSema = new Semaphore(1);
    private Semaphore mScanStateSema = new Semaphore(1);
    /**
     * Guards mFilterList. It is public and is not reentrant, so code that already holds it must
     * not call anything that takes it again, such as getManagedScanResults.
     */
    public Semaphore mFilterItemSema = new Semaphore(1);
    private Semaphore mConfigurationSema = new Semaphore(1);
    /** last state broadcast to the callbacks */
    private int mLastState = NONE;
    /**
     * broadcastScanState compares against this to drop repeats of the same scan state.
     */
    private int mLastScanState = NONE;
    
    /**
     * Per-channel AP counts from the last rebuild; the managed array leaves out filtered SSIDs,
     * the original array counts every result on a 2.4 GHz channel index.
     */
    private int[] mManagedApCountByChannel = new int[MAX_CHANNELS];
    private int[] mOriginalApCountByChannel = new int[MAX_CHANNELS];
    
    /**
     * A Handler created without a Looper argument binds to the constructing thread's Looper, so
     * WifiProcess must be built on a thread that has one.
     */
    private Handler mHandler = new MyHandler();
    /**
     * Scan results get their own receiver; it locks mContext, the lock attemptScan also takes, so
     * result handling and scan starts never interleave.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mContext)
            {
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                {
                    handleScanResultsAvailable();
                }
            }
        }
    };
    
    /**
     * Held for the whole dispatch in mComReceiver, which makes one event finish its handler before
     * the next starts.
     */
    private Semaphore mComReceiverSema = new Semaphore(1);
    /**
     * Dispatches every system Wi-Fi event and the app's own scan-state broadcast to the matching
     * handle method.
     */
    private BroadcastReceiver mComReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mContext)
            {
                try
                {
                    // mComReceiverSema is released only when the handler returns normally. An
                    // exception thrown above would leave it held and block every later event.
                    mComReceiverSema.acquire();
                    String action = intent.getAction();
                    if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) 
                    {
                        // The NetworkInfo extra is used without a null check, so
                        // handleNetworkStateChanged expects the platform to always attach it.
                        handleNetworkStateChanged((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO), intent.getStringExtra(WifiManager.EXTRA_BSSID));
                    }
                    else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                    {
                        // scan results are handled by mScanReceiver
                    }
                    else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
                    {
                        handleSupplicantConnectionChanged(intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
                    }
                    else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
                    {
                        // hasExtra is passed on separately because the error value defaults to 0,
                        // which alone could not tell a missing error from a real code.
                        handleSupplicantStateChanged((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE), intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR), intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
                    }
                    else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
                    {
                        // A missing extra becomes WIFI_STATE_UNKNOWN, which matches no case in
                        // handleWifiStateChanged, so no state is broadcast but the configuration
                        // cache is still marked stale.
                        handleWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                    }
                    else if (action.equals(WifiManager.RSSI_CHANGED_ACTION))
                    {
                        // A missing RSSI extra is reported to listeners as 0.
                        handleSignalChanged(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0));
                    }
                    else if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION))
                    {
                        handleNetworkIdsChanged();
                    }
                    else if (action.equals(WifiProcess.SCAN_STATE_CHANGED_ACTION))
                    {
                        // Completes the round trip started by sendScanStateBroadcast; a missing
                        // extra arrives as 0, which equals NONE.
                        handleScanStateChanged(intent.getIntExtra(WifiProcess.EXTRA_SCAN_STATE, 0));
                    }
                    mComReceiverSema.release();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };
    
    /**
     * Built once in the constructor and registered in onResume; scan results use the separate
     * mScanIntentFilter.
     */
    private IntentFilter mComIntentFilter;
    private IntentFilter mScanIntentFilter;

    /**
     * Network id of the connection seen at the end of the previous supplicant event; -1 until one
     * is seen. An authentication error removes this network when the preference allows.
     */
    private int midLastTryToConnect = -1;
    /**
     * Error code from the last supplicant DISCONNECTED event; a network-level DISCONNECTED or a
     * DORMANT supplicant state resets it to 0.
     */
    private int mLastDisconnectedError = 0;
    /**
     * Dirty flag for getConfiguredNetworks: true makes it query WifiManager again, false makes it
     * return mLastConfExList. It starts true, and onResume and every Wi-Fi state change set it.
     */
    private boolean mbConfExListChanged = true;
    /**
     * Set by add, update and remove; saveConfiguration sends NETWORK_IDS_CHANGED once after the
     * next successful save and then clears it.
     */
    private boolean mbConfIdsChanged = false;
    private List<WifiConfigurationEx> mLastConfExList = new ArrayList<WifiConfigurationEx>();
    /**
     * IP set mode of the configuration most recently passed to connect.
     */
    public int mLastIpSet = 0;
    ConnectHandler mConnectHandler = new ConnectHandler();
    /**
     * Synthetic scan results built by the test methods below; it is not merged into the managed
     * list here.
     */
    public List<ScanResult> mTempScanList = new ArrayList<ScanResult>();
    /**
     * Generation counter for confirmation rounds. A round takes the next value, a tester's result
     * counts only while the counter still equals that value, and the winner increments it so the
     * rest are dropped. For example, a round takes 5, the first success sees 5 and moves it to 6,
     * and later results see 5 against 6 and are ignored.
     */
    private int mConfirmId = 0;
    /**
     * Allows one HTTP retry per confirmation round when the first test reports a captive portal.
     */
    private boolean mbFirstConfirm = true;

    /**
     * Loads the persisted lists and builds both intent filters but registers nothing; events only
     * start to flow after onResume.
     */
    public WifiProcess(Context context, PreferenceAgent prefmgr, LogWindow logview)
    {
        mContext = context;
        mWifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mPref = prefmgr;
        mCallbackList = new ArrayList<WifiEventCallback>();
        
        // A configuration extension with IP set mode 0 and every address set to 0.0.0.0.
        mZeroIpConfEx = WifiProcess.createWifiConfigurationEx(mContext, null);
        mZeroIpConfEx.setIpSetMode(0, null);
        mZeroIpConfEx.setAddress("0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0", this);
        
        // The list is loaded under its semaphore, matching how every other reader and writer of
        // mFilterList takes it.
        acquireSema(mFilterItemSema, true);
        mFilterList = loadFilterList(context);
        releaseSema(mFilterItemSema);
        
        mAutoOnList = loadAutoOnList(mContext);

        acquireSema(mConfigurationSema, true);
        mConfExList = loadConfigurationExList();
        releaseSema(mConfigurationSema);
        // Builds the first managed scan list from whatever results WifiManager already holds; no
        // listener is registered yet, so no callback fires.
        handleFilteringListChanged();
        
        // Both arrays are already zero by Java defaults; getManagedScanResults zeroes them again
        // on every rebuild.
        for (int c = 0; c < MAX_CHANNELS; c++)
        {
            mOriginalApCountByChannel[c] = mManagedApCountByChannel[c] = 0;
        }
        
        mComIntentFilter = new IntentFilter();
        mComIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mComIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        mComIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mComIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mComIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mComIntentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        mComIntentFilter.addAction(WifiProcess.SCAN_STATE_CHANGED_ACTION);

        mScanIntentFilter = new IntentFilter();
        mScanIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    }
    
    /**
     * Picks the extension class by platform API level: 10 or lower gets v2x, 14 or higher gets
     * v4x, and 11 to 13 get v3x. For example, API 12 fails both tests and lands on v3x.
     */
    public static WifiConfigurationEx createWifiConfigurationEx(Context context, WifiConfiguration conf)
    {
        return (Build.VERSION.SDK_INT <= 10) ? new WifiConfigurationEx_v2x(context, conf) :
               (Build.VERSION.SDK_INT >= 14) ? new WifiConfigurationEx_v4x(context, conf) :
                                                                                                    new WifiConfigurationEx_v3x(context, conf);                                                                            
    }                                      

    @Override
    public void onDestroy()
    {
    }
    
    /**
     * Resets the scan flags so a state left from before the pause cannot block scanning, and marks
     * the configuration cache stale. Sticky broadcasts such as the Wi-Fi state are delivered as
     * soon as the receivers register, so handlers can run right after this.
     */
    @Override
    public void onResume()
    {
        mbConfExListChanged = true;
        mbScanning = false;
        mbScanEnabled = true;
        mbScanAllowed = true;
        mContext.registerReceiver(mComReceiver, mComIntentFilter);
        mContext.registerReceiver(mScanReceiver, mScanIntentFilter);
    }

    /**
     * Pending scan messages are removed first so no timed scan starts after the receivers are
     * gone. Each call must follow an onResume, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    @Override
    public void onPause()
    {
        mHandler.removeMessages(MESSAGE_ATTEMPT_SCAN);
        mHandler.removeMessages(MESSAGE_SCAN_TIMEOUT);
        
        mContext.unregisterReceiver(mScanReceiver);
        mContext.unregisterReceiver(mComReceiver);

        // The in-memory lists are written back here; loadFilterList and the other loaders read
        // them again on the next construction.
        acquireSema(mFilterItemSema, true);
        saveFilterList(mFilterList);
        releaseSema(mFilterItemSema);
        
        saveAutoOnList(mContext, mAutoOnList);
        
        acquireSema(mConfigurationSema, true);
        saveConfigurationExList(mConfExList);
        releaseSema(mConfigurationSema);
    }
    
    /**
     * Does not check for duplicates, so a callback added twice is notified twice.
     */
    public void registerCallback(WifiEventCallback callback)
    {
        mCallbackList.add(callback);
    }

    public void unregisterCallback(WifiEventCallback callback)
    {
        mCallbackList.remove(callback);
    }
    
    /**
     * Synchronized on this instance. The state string is used only for the log line. mLastState is
     * stored before the callbacks run, so a callback that calls isConnected already sees the new
     * state.
     */
    private synchronized void broadcastWifiState(int wifiState)
    {
        String strstate = "Unknown";
        switch (wifiState)
        {
        case ENABLING:  strstate = "ENABLING";  break;
        case ENABLED:   strstate = "ENABLED";   break;
        case DISABLING: strstate = "DISABLING"; break;
        case DISABLED:  strstate = "DISABLED";  break;
        case AUTHENTICATING:  strstate = "AUTHENTICATING";  break;
        case AUTHENTICATED:   strstate = "AUTHENTICATED";   break;
        case OBTAINNING_IP:  strstate = "OBTAINNING_IP";  break;
        case CONNECTED:   strstate = "CONNECTED";   break;
        case CONNECTING:  strstate = "CONNECTING";  break;
        case DISCONNECTED:   strstate = "DISCONNECTED";   break;
        case DISCONNECTING:  strstate = "DISCONNECTING";  break;
        case CONFIRMING:   strstate = "CONFIRMING";   break;
        case CONFIRMED:  strstate = "CONFIRMED";  break;
        case CONFIRM_TIMEOUT:   strstate = "CONFIRM_TIMEOUT";   break;
        case TRY_TO_CONNECT:  strstate = "TRY_TO_CONNECT";  break;
        case CONFIRM_CAPTIVE_PORTAL:  strstate = "CONFIRM_CAPTIVE_POTAL";  break;
        case CONFIRM_CONNECTION:  strstate = "CONFIRM_CONNECTION";  break;
        }
        mLastState = wifiState;
        // Transitional states block non-forced scans and every other state allows them. For
        // example, TRY_TO_CONNECT blocks scanning and a later CONNECTED allows it again, which
        // also runs a scan deferred in between.
        if ((wifiState == ENABLING) || (wifiState == DISABLED) ||
            (wifiState == DISABLING) || (wifiState == AUTHENTICATING) ||
            (wifiState == AUTHENTICATED) || (wifiState == OBTAINNING_IP) ||
            (wifiState == TRY_TO_CONNECT)) 
        {
            setScanEnabled(false);
        }
        else 
        {
            setScanEnabled(true);
        }

        WifiInfo wifiInfo = getConnectionInfo();
        String ssid = (wifiInfo != null) ? wifiInfo.getSSID() : null;
        MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT] wifiState = "+strstate+" ("+ssid+")", false);
        
        try
        {
            // mWifiStateSema keeps two notification loops from running at once; an interrupt skips
            // this round of callbacks but keeps the already updated mLastState.
            mWifiStateSema.acquire();
            for (WifiEventCallback callback: mCallbackList)
            {
                callback.onWifiStateChanged(wifiState);
            }
            mWifiStateSema.release();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Drops a state equal to the last one, except SCAN_RESULT_AVAILABLE, which always passes
     * because each one brings new results. For example, two SCAN_ALLOWED in a row notify once,
     * while two result sets notify twice.
     */
    private void broadcastScanState(int scanState)
    {
        if ((scanState == SCAN_RESULT_AVAILABLE) || (mLastScanState != scanState)) 
        {
            mLastScanState = scanState;
            try
            {
                mScanStateSema.acquire();
                for (WifiEventCallback callback: mCallbackList)
                {
                    callback.onWifiScanStateChanged(scanState);
                }
                mScanStateSema.release();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the state as a system broadcast instead of calling broadcastScanState, so listeners
     * are notified later from mComReceiver under its semaphore.
     */
    private void sendScanStateBroadcast(int scanState)
    {
        Intent intent = new Intent(WifiProcess.SCAN_STATE_CHANGED_ACTION);
        intent.putExtra(WifiProcess.EXTRA_SCAN_STATE, scanState);
        mContext.sendBroadcast(intent);
    }
    
    /**
     * When Wi-Fi comes up, saved networks whose SSID is on the filter list are disabled and
     * removed, every network from the same list is re-enabled without disabling others, and a scan
     * is attempted. When Wi-Fi goes down, pending scan messages are dropped.
     */
    private void handleWifiStateChanged(int wifiState)
    {
        if (wifiState == WifiManager.WIFI_STATE_ENABLED)
        {
            // Taken before the removals below, so the loop after them also walks the networks that
            // were just removed.
            List<WifiConfigurationEx> confexlist = getConfiguredNetworks();

            acquireSema(mFilterItemSema, true);
            for (FilteringItem filter: mFilterList)
            {
                for (WifiConfigurationEx confex: confexlist)
                {
                    // The filter SSID goes through ApState.convertToQuotedString before the
                    // compare because WifiConfiguration.SSID holds the SSID in its quoted form.
                    if (confex.mConf.SSID.equals(ApState.convertToQuotedString(filter.mSsid))) 
                    {
                        disableNetwork(confex.mConf.networkId);
                        removeNetwork(confex.mConf.networkId);
                    }
                }
            }
            releaseSema(mFilterItemSema);
            
            for (WifiConfigurationEx confex: confexlist)
            {
                this.enableNetwork(confex.mConf.networkId, false);
            }

            attemptScan(false);
        }
        else if (wifiState == WifiManager.WIFI_STATE_DISABLED)
        {
            mHandler.removeMessages(MESSAGE_ATTEMPT_SCAN);
            mHandler.removeMessages(MESSAGE_SCAN_TIMEOUT);
        }

        // Any Wi-Fi state change may change the saved networks, so the next getConfiguredNetworks
        // call reloads them.
        mbConfExListChanged = true;
        
        /* map the WifiManager states onto this class's states */
        switch (wifiState)
        {
        case WifiManager.WIFI_STATE_DISABLING: broadcastWifiState(DISABLING); break;
        case WifiManager.WIFI_STATE_DISABLED: broadcastWifiState(DISABLED); break;
        case WifiManager.WIFI_STATE_ENABLING: broadcastWifiState(ENABLING);  break;
        case WifiManager.WIFI_STATE_ENABLED:  broadcastWifiState(ENABLED);  break;
        }
    }
    
    /**
     * Only events for the WIFI network type are handled. Detailed states are tested first, and the
     * coarse DISCONNECTED state then catches any remaining detailed state that means disconnected.
     */
    private void handleNetworkStateChanged(NetworkInfo info, String bssid)
    {
        WifiInfo wifiInfo = getConnectionInfo();
        String ssid = (wifiInfo != null) ? wifiInfo.getSSID() : null;
        MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT] info = "+info+" / bssid = "+bssid+" / SSID = "+ssid, false);

        NetworkInfo.DetailedState detailedState = info.getDetailedState();
        NetworkInfo.State state = info.getState();
        if (info.getTypeName().equals("WIFI")) 
        {
            if (detailedState.equals(NetworkInfo.DetailedState.OBTAINING_IPADDR)) 
            {
                broadcastWifiState(OBTAINNING_IP);
            }
            else if (detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) 
            {
                // Connecting selects a network with disableOthers set, which disables the rest;
                // once connected, every saved network is re-enabled so all stay candidates for
                // later connections.
                List<WifiConfigurationEx> confexlist = getConfiguredNetworks();

                for (WifiConfigurationEx confex: confexlist) 
                {
                    this.enableNetwork(confex.mConf.networkId, false);
                }

                // CONNECTED is broadcast before the confirmation round starts, and confirmNetwork
                // then moves the state on to CONFIRMING.
                broadcastWifiState(CONNECTED);
                confirmNetwork();
            }
            else if (detailedState.equals(NetworkInfo.DetailedState.CONNECTING)) 
            {
                broadcastWifiState(CONNECTING);
            }
            else if (detailedState.equals(NetworkInfo.DetailedState.DISCONNECTING)) 
            {
                broadcastWifiState(DISCONNECTING);
            }
            else if (state.equals(NetworkInfo.State.DISCONNECTED)) 
            {
                broadcastWifiState(DISCONNECTED);
                mLastDisconnectedError = 0;
            }
        }
    }
    
    /**
     * Ignored while Wi-Fi is off. midLastTryToConnect is refreshed only at the end, so on an
     * authentication error the removed network is the one recorded by the previous supplicant
     * event.
     */
    private void handleSupplicantStateChanged(SupplicantState state, boolean hasError, int error)
    {
        if (isWifiEnabled())
        {
            WifiInfo wifiInfo = getConnectionInfo();
            String ssid = (wifiInfo != null) ? wifiInfo.getSSID() : null;
            MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT] state = "+state+" / hasError = "+hasError+" / error = "+error+" ("+ssid+")", false);
            mCurrentSupplicantState = state;
            
            // With the remove-invalid-profile preference on, the failing network is removed and
            // saved at once; the invalid-password toast is shown in either case.
            if (hasError && (error == WifiManager.ERROR_AUTHENTICATING)) 
            {
                if ((midLastTryToConnect != -1) && (mPref.getRemoveInvalidProfile())) 
                {
                    removeNetwork(midLastTryToConnect);
                    saveConfiguration();
                }
                MyLog.toast(mContext, mContext.getString(R.string.invalid_password), false);
            }

            if (SupplicantState.ASSOCIATING.equals(state)) 
            {
                broadcastWifiState(AUTHENTICATING);
            } 
            else if (SupplicantState.COMPLETED.equals(state)) 
            {
                broadcastWifiState(AUTHENTICATED);
            } 
            else if (SupplicantState.DISCONNECTED.equals(state)) 
            {
                MyLog.e("AAA", state.toString()+" / ERROR="+error);
                
                broadcastWifiState(DISCONNECTED);
                // Kept so getLastDisconnectedError can report why the supplicant dropped the link.
                mLastDisconnectedError = error;
            } 
            else if (SupplicantState.DORMANT.equals(state)) 
            {
                mLastDisconnectedError = 0;
            }
            if (getConnectionInfo() != null) 
            {
                midLastTryToConnect = getConnectionInfo().getNetworkId();
            }
        }
    }
    
    public int getLastDisconnectedError()
    {
        return mLastDisconnectedError;
    }
    
    private void handleSupplicantConnectionChanged(boolean connected)
    {
    }
    
    /**
     * Forwards the RSSI to every listener without any change or threshold.
     */
    private void handleSignalChanged(int rssi)
    {
        for (WifiEventCallback callback: mCallbackList)
        {
            callback.onSignalChanged(rssi);
        }
    }
    
    /**
     * Runs both for system id changes and for the broadcast saveConfiguration sends; the list it
     * passes may be the cached one if nothing marked it stale.
     */
    private void handleNetworkIdsChanged()
    {
        List<WifiConfigurationEx> configList = getConfiguredNetworks();
        for (WifiEventCallback callback: mCallbackList)
        {
            callback.onNetworkIdsChanged(configList);
        }
    }
    
    private void handleScanStateChanged(int state)
    {
        broadcastScanState(state);
    }
    
    /**
     * Consumes results only while one of this class's scans is in flight, so results from scans
     * started elsewhere are ignored. The flags and the timeout are cleared first, the list is
     * rebuilt, the next periodic scan is queued, and then the results are announced.
     */
    private void handleScanResultsAvailable()
    {
        MyLog.v(this, MyLog.getMethodName(), "handleScanResultsAvailable", false);
        if (mbScanning) 
        {
            mbScanAfter = false;
            mbScanning = false;
            mHandler.removeMessages(MESSAGE_SCAN_TIMEOUT);
            mManagedScanList = getManagedScanResults();
            
            for (ScanResult sr: mManagedScanList)
            {
                MyLog.d(this, MyLog.getMethodName(), "[WIFIEVENT] "+sr.toString(), false);
            }
            
            queueContinuousScan();
            sendScanStateBroadcast(SCAN_RESULT_AVAILABLE);
        }
    }

    /**
     * Removes any pending attempt so at most one is queued, then reads the scan period preference
     * again, so a changed period applies from the next cycle.
     */
    public void queueContinuousScan()
    {
        mHandler.removeMessages(MESSAGE_ATTEMPT_SCAN);
        mHandler.removeMessages(MESSAGE_ATTEMPT_SCAN);
        CONTINUOUS_SCAN_DELAY_MS = mPref.getScanPeriod();
        mHandler.sendEmptyMessageDelayed(MESSAGE_ATTEMPT_SCAN, CONTINUOUS_SCAN_DELAY_MS);
    }
    
    /**
     * Locks mContext like the receivers. With Wi-Fi off nothing happens and nothing is deferred. A
     * blocked, non-forced request or a refused startScan sets mbScanAfter. A started scan arms the
     * 10-second timeout and announces SCANNING only if no scan was already running; a repeat start
     * does not re-arm the timeout.
     */
    public void attemptScan(boolean bForce)
    {
        synchronized (mContext) {
            MyLog.d(this, MyLog.getMethodName(), "### "+mbScanEnabled+" "+mbScanAllowed+" "+bForce, false);
            mHandler.removeMessages(MESSAGE_ATTEMPT_SCAN);
            if (isWifiEnabled()) {
                if ((mbScanEnabled && mbScanAllowed) || bForce){
                    MyLog.d(this, MyLog.getMethodName(), "### start scan!", false);
                    if (!startScan()) {
                        mbScanAfter = true;
                    } else {
                        if (!mbScanning) {
                            mbScanning = true;
                            mHandler.removeMessages(MESSAGE_ATTEMPT_SCAN);
                            mHandler.sendEmptyMessageDelayed(MESSAGE_SCAN_TIMEOUT, 10000);
                            sendScanStateBroadcast(SCANNING);
                        }
                    }
                } else {
                    mbScanAfter = true;
                }
            }
        }
    }

    /**
     * Does not stop the platform scan. Clearing mbScanning makes handleScanResultsAvailable ignore
     * its results, and the next periodic scan is queued. Returns false when no scan was running.
     */
    public boolean cancelScan()
    {
        boolean result = false;
        if (mbScanning) 
        {
            mbScanAfter = false;
            mbScanning = false;
            mHandler.removeMessages(MESSAGE_SCAN_TIMEOUT);
            sendScanStateBroadcast(SCAN_CANCELED);
            queueContinuousScan();
            result = true;
        }
        return result;
    }
    
    /**
     * Always broadcasts the combined permission, unlike setScanEnabled, which skips the broadcast
     * when it starts a deferred scan.
     */
    public void allowScan(boolean bAllow) {
        boolean chkold = (mbScanAllowed && mbScanEnabled);
        mbScanAllowed = bAllow;
        sendScanStateBroadcast((mbScanAllowed && mbScanEnabled) ? SCAN_ALLOWED : SCAN_NOT_ALLOWED);
        // As in setScanEnabled, a scan deferred while blocked starts once scanning is allowed again.
        if ((!chkold) && mbScanAllowed && mbScanEnabled && mbScanAfter) attemptScan(false);
    }
    
    /**
     * Starts a deferred scan only when scanning has just changed from blocked to allowed;
     * otherwise it announces the combined state, and broadcastScanState drops repeats.
     */
    private void setScanEnabled(boolean enabled)
    {
        boolean chkold = (mbScanAllowed && mbScanEnabled);
        mbScanEnabled = enabled;
        boolean chknew = (mbScanAllowed && mbScanEnabled);
        if ((!chkold) && chknew && mbScanAfter) 
        {
            attemptScan(false);
        }
        else 
        {
            sendScanStateBroadcast(chknew ? SCAN_ALLOWED : SCAN_NOT_ALLOWED);
        }
    }

    /**
     * Acts only from a settled state; during ENABLING, DISABLING or UNKNOWN it changes nothing and
     * returns false.
     */
    public boolean toggleWifi()
    {
        boolean toggled = false;
        if (getWifiState() == WifiManager.WIFI_STATE_DISABLED)
        {
            toggled = setWifiEnabled(true);
        }
        else if (getWifiState() == WifiManager.WIFI_STATE_ENABLED)
        {
            toggled = setWifiEnabled(false);
        }
        return toggled;
    }

    public SupplicantState getCurrentSupplicantState()
    {
        return mCurrentSupplicantState;
    }
    
    /**
     * Reads the global airplane-mode setting, treating a missing value as off.
     */
    public boolean isAirplaneModeOn()
    {
        return Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Writes the setting and then sends ACTION_AIRPLANE_MODE_CHANGED with a boolean "state" extra
     * so receivers of that broadcast learn of the change.
     */
    public void setAirplaneModeOn(boolean enabling)
    {
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enabling ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabling);
        mContext.sendBroadcast(intent);
    }
    
    /**
     * In NONE or ENABLED the answer comes from the live connection: null connection info counts as
     * connected, otherwise only a COMPLETED supplicant does. CONNECTED and every confirmation
     * state count as connected, and all other states do not.
     */
    public boolean isConnected()
    {
        boolean connected = false;
        switch (mLastState)
        {
        case NONE:
        case ENABLED:
            connected = (getConnectionInfo() == null) ?  true : 
                        !getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED) ? false : true;
            break;

        case CONNECTED:
        case CONFIRMED:
        case CONFIRMING:
        case CONFIRM_TIMEOUT:
        case CONFIRM_CAPTIVE_PORTAL:
        case CONFIRM_CONNECTION:
            connected = true;
            break;

        default:
        }
        return connected;
    }
    
    /**
     * True only for the states between a connection attempt and CONNECTED.
     */
    public boolean isConnecting()
    {
        boolean connecting = false;
        switch (mLastState)
        {
        case AUTHENTICATING:
        case AUTHENTICATED:
        case OBTAINNING_IP:
        case CONNECTING:
            connecting = true;
            break;

        default:
        }
        return connecting;
    }
    
    public boolean isDisconnected()
    {
        return (mLastState == DISCONNECTED) ? true : false;
    }

    public int getLastState()
    {
        return mLastState;
    }
    
    public int getLastScanState()
    {
        return mLastScanState;
    }
    
    /**
     * True only when both the state-driven flag and the external permission allow a non-forced
     * scan.
     */
    public boolean isScanAvaliable()
    {
        return (mbScanEnabled && mbScanAllowed);
    }

    /**
     * Any failure, such as a missing file on first run or a class that no longer matches, is
     * logged and yields an empty list, so callers always get a non-null list.
     */
    public static List<AutoOnItem> loadAutoOnList(Context context)
    {
        synchronized (context)
        {
            List<AutoOnItem> autoonlist = null;
            try
            {
                FileInputStream fileIn = context.openFileInput(AUTOONLIST_FILENAME);
                ObjectInputStream objIn = new ObjectInputStream(fileIn);
                autoonlist = (ArrayList<AutoOnItem>) objIn.readObject();
                objIn.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                autoonlist = new ArrayList<AutoOnItem>();
            }
            return autoonlist;
        }
    }
    
    /**
     * Rewrites the whole file every time and returns true only if the write and the close both
     * succeed.
     */
    public static boolean saveAutoOnList(Context context, List<AutoOnItem> autoonlist)
    {
        synchronized (context)
        {
            boolean bRet = false;
            try
            {
                FileOutputStream fileOut = context.openFileOutput(AUTOONLIST_FILENAME, android.content.Context.MODE_PRIVATE);
                ObjectOutputStream objOut;
                objOut = new ObjectOutputStream(fileOut);
                objOut.writeObject(autoonlist);
                objOut.close();
                bRet = true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return bRet;
        }
    }

    /**
     * Rejects a null item, a null SSID, or a BSSID that is already listed; the BSSID compare calls
     * getBssid on the new item, so it must not be null. Returns whether the add and the save both
     * succeeded.
     */
    public boolean addAutoOnItem(AutoOnItem item)
    {
        boolean bRet = false;
        if (item == null)                 return bRet;
        if (item.getSsid() == null)       return bRet;

        // Once an item with the same bssid is added, it isn't added again.
        for (AutoOnItem autoon: mAutoOnList)
        {
            if (item.getBssid().equals(autoon.getBssid())) return bRet;
        }

        bRet = mAutoOnList.add(item);
        if (bRet)
        {
            bRet = saveAutoOnList(mContext, mAutoOnList);
        }
        return  bRet;
    }

    /**
     * Matches by AutoOnItem.equals and saves only when something was removed.
     */
    public boolean removeAutoOnItem(AutoOnItem item)
    {
        boolean bRet = false;
        bRet = mAutoOnList.remove(item);
        if (bRet)
        {
            bRet = saveAutoOnList(mContext, mAutoOnList);
        }
        return bRet;
    }
    
    public void removeAllAutoOnItems()
    {
        mAutoOnList.clear();
        saveAutoOnList(mContext, mAutoOnList);
    }
    
    /**
     * Returns the live list, not a copy, so changes made through it are saved at the next save or
     * onPause.
     */
    public List<AutoOnItem> getAutoOnItemList()
    {
        return mAutoOnList;
    }

    /**
     * Same fallback as loadAutoOnList, but without locking the context; the constructor holds
     * mFilterItemSema around it instead.
     */
    public static List<FilteringItem> loadFilterList(Context context)
    {
        List<FilteringItem> filterlist = null;
        try
        {
            FileInputStream fileIn = context.openFileInput(FILTERLIST_FILENAME);
            ObjectInputStream objIn = new ObjectInputStream(fileIn);
            filterlist = (ArrayList<FilteringItem>) objIn.readObject();
            objIn.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            filterlist = new ArrayList<FilteringItem>();
        }
        return filterlist;
    }
    
    /**
     * Writes the list as it stands; onPause and removeAllFilterItems hold mFilterItemSema while
     * calling it, while addFilterItem and removeFilterItem call it after releasing.
     */
    private boolean saveFilterList(List<FilteringItem> filterlist)
    {
        boolean bRet = false;
        try
        {
            FileOutputStream fileOut = mContext.openFileOutput(FILTERLIST_FILENAME, android.content.Context.MODE_PRIVATE);
            ObjectOutputStream objOut;
            objOut = new ObjectOutputStream(fileOut);
            objOut.writeObject(filterlist);
            objOut.close();
            bRet = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return bRet;
    }
    
    /**
     * Matches on SSID only, so an item with the same SSID counts as filtered whatever its other
     * fields hold. item.mSsid must not be null.
     */
    public boolean isFiltered(FilteringItem item)
    {
        boolean bRet = false;

        acquireSema(mFilterItemSema, true);
        for (FilteringItem filter: mFilterList)
        {
            if (filter.mSsid.equals(item.mSsid))
            {
                bRet = true;
                break;
            }
        }
        releaseSema(mFilterItemSema);
        return bRet;
    }
    
    /**
     * Rejects a null SSID or one already listed. Every path releases the semaphore exactly once,
     * and a successful add returns the result of saving the file.
     */
    public boolean addFilterItem(FilteringItem item, boolean bNotify)
    {
        boolean bRet = false;
        if (item.mSsid == null)
        {
            return bRet;
        }

        acquireSema(mFilterItemSema, true);
        for (FilteringItem flt: mFilterList)
        {
            if (item.mSsid.equals(flt.mSsid))
            {
                releaseSema(mFilterItemSema);
                return bRet;
            }
        }
        
        // handleFilteringListChanged is called after the filter semaphore is released: the
        // callbacks (the filtering menu page) take it again to read the list.
        bRet = mFilterList.add(item);
        if (bRet)
        {
            releaseSema(mFilterItemSema);
            if (bNotify)
            {
                handleFilteringListChanged();
            }
            return saveFilterList(mFilterList);
        }
        else
        {
            releaseSema(mFilterItemSema);
            return bRet;
        }
    }
    
    /**
     * Matches by FilteringItem.equals; the listeners and the save run only when something was
     * actually removed.
     */
    public boolean removeFilterItem(FilteringItem item, boolean bNotify)
    {
        boolean bRet = false;
        
        acquireSema(mFilterItemSema, true);
        bRet = mFilterList.remove(item);
        if (bRet)
        {
            releaseSema(mFilterItemSema);
            if (bNotify)
            {
                handleFilteringListChanged();
            }
            return saveFilterList(mFilterList);
        }
        else
        {
            releaseSema(mFilterItemSema);
        }
        return bRet;
    }

    /**
     * The clear and the save run under the semaphore; the release comes before the listeners are
     * notified because they read the list under the same semaphore.
     */
    public void removeAllFilterItems()
    {
        acquireSema(mFilterItemSema, true);
        mFilterList.clear();
        saveFilterList(mFilterList);
        releaseSema(mFilterItemSema);
        handleFilteringListChanged();
    }
    
    /**
     * Returns the live list; callers that walk it should hold mFilterItemSema, as the methods here
     * do.
     */
    public List<FilteringItem> getFilterItemList()
    {
        return mFilterList;
    }
    
    /**
     * Rebuilds the managed scan list so filtered SSIDs drop out at once; getManagedScanResults
     * takes mFilterItemSema, so this must be called without it held.
     */
    private void handleFilteringListChanged()
    {
        mManagedScanList = getManagedScanResults();
        for (WifiEventCallback callback: mCallbackList)
        {
            callback.onFilteringListChanged();
        }
    }
    
    /**
     * With bwait true it blocks until a permit is free. With false it acquires only when the
     * semaphore is fair; every semaphore in this class is built with new Semaphore(1), which is
     * not fair, so no permit is taken then. An interrupt returns without a permit.
     */
    public static void acquireSema(Semaphore sema, boolean bwait)
    {
        if (bwait)
        {
            try
            {
                sema.acquire();
            }
            catch (InterruptedException e)
            {
            }
        }
        else
        {
            if (sema.isFair())
            {
                try
                {
                    sema.acquire();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }
    
    /**
     * Swallows any exception from release.
     */
    public static void releaseSema(Semaphore sema)
    {
        try
        {
            sema.release();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Any read failure yields an empty list, so a missing or unreadable file starts with no stored
     * extensions.
     */
    private List<WifiConfigurationEx> loadConfigurationExList()
    {
        List<WifiConfigurationEx> conflist = null;
        try
        {
            FileInputStream fileIn = mContext.openFileInput(CONFEXLIST_FILENAME);
            ObjectInputStream objIn = new ObjectInputStream(fileIn);
            conflist = (ArrayList<WifiConfigurationEx>) objIn.readObject();
            objIn.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            conflist = new ArrayList<WifiConfigurationEx>();
        }
        return conflist;
    }
    
    /**
     * Failures are only logged; the next onPause tries again with whatever list is in memory.
     */
    private void saveConfigurationExList(List<WifiConfigurationEx> conflist)
    {
        try
        {
            FileOutputStream fileOut = mContext.openFileOutput(CONFEXLIST_FILENAME, android.content.Context.MODE_PRIVATE);
            ObjectOutputStream objOut;
            objOut = new ObjectOutputStream(fileOut);
            objOut.writeObject(conflist);
            objOut.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the cached list unless mbConfExListChanged is set. On a reload, each system
     * configuration with an SSID reuses a stored extension that isSame matches (refreshing its
     * mConf) or gets a fresh wrapper that is not added to mConfExList. Stored extensions with no
     * match are then pruned. For example, stored [A, B] and system configs matching A plus a new C
     * give [A, wrapper of C], and B is dropped.
     */
    public List<WifiConfigurationEx> getConfiguredNetworks()
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        try
        {
            mConfigurationSema.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        List<WifiConfigurationEx> newconfigs;
        if (mbConfExListChanged) 
        {
            List<WifiConfiguration> oldconfigs = mWifiMan.getConfiguredNetworks();
            newconfigs = new ArrayList<WifiConfigurationEx>();
            if ((oldconfigs != null) && (oldconfigs.size() > 0)) 
            {
                for (WifiConfiguration old: oldconfigs) 
                {
                    if ((old == null) || (old.SSID == null))
                    {
                        MyLog.w("AAA", "ssid is null >>> \n"+old);
                        continue;
                    }
                    
                    boolean bIsNew = true;
                    WifiConfigurationEx newconfex = null;
                    for (WifiConfigurationEx ex: mConfExList) 
                    {
                        if (ex.isSame(old)) 
                        {
                            ex.mConf = old;
                            ex.mbExist = true;
                            bIsNew = false;
                            newconfex = ex;
                            break;
                        }
                    }
                    if (bIsNew) 
                    {
                        newconfex = createWifiConfigurationEx(mContext, old);
                    }
                    newconfigs.add(newconfex);
                }

                // drop stored extensions whose configuration no longer exists
                for (int i = 0; i < mConfExList.size(); i++) 
                {
                    WifiConfigurationEx confex = mConfExList.get(i);
                    if (confex.mbExist) 
                    {
                        confex.mbExist = false;
                    }
                    else
                    {
                        // Decrementing i after the removal makes the next pass look at the element
                        // that moved into this slot.
                        mConfExList.remove(i--);
                    }
                }
            }

            for (WifiConfigurationEx conf: newconfigs) 
            {
                if (conf.mConf.priority > mHighestPriority) 
                {
                    mHighestPriority = conf.mConf.priority;
                }
            }
            mLastConfExList = newconfigs;
            // An empty result leaves the flag set, so the next call queries WifiManager again
            // instead of caching nothing.
            mbConfExListChanged = (newconfigs.size() == 0);
            mConfigurationSema.release();
        } 
        else 
        {
            mConfigurationSema.release();
            newconfigs = mLastConfExList;
        }
        return newconfigs;
    }
    
    /**
     * After a successful save with changed ids, it sends NETWORK_IDS_CHANGED itself; mComReceiver
     * receives it and passes the refreshed list to listeners. It runs under mConfigurationSema so
     * no add, update or remove runs during the save.
     */
    public boolean saveConfiguration()
    {
        MyLog.d(this, MyLog.getMethodName(), "", true);
        try
        {
            mConfigurationSema.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        MyLog.e(this, MyLog.getMethodName(), "exlist count: "+mConfExList.size(), true);
        
        boolean result = mWifiMan.saveConfiguration();
        
        MyLog.e(this, MyLog.getMethodName(), "exlist count: "+mConfExList.size(), true);
        
        if (mbConfIdsChanged && result)
        {
            Intent intent = new Intent(WifiManager.NETWORK_IDS_CHANGED_ACTION);
            mbConfIdsChanged = false;
            mContext.sendBroadcast(intent);
        }
        mConfigurationSema.release();
        return result;
    }

    /**
     * WifiManager returns a negative id on failure; only a real id tracks the extension, raises
     * the priority maximum and marks ids and cache as changed.
     */
    public int addNetwork(WifiConfigurationEx config)
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        try
        {
            mConfigurationSema.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        int netid = mWifiMan.addNetwork(config.mConf);
        if (netid >= 0) 
        {
            mConfExList.add(config);
            if (config.mConf.priority > mHighestPriority) 
            {
                mHighestPriority = config.mConf.priority;
            }
            mbConfIdsChanged = true;
            mbConfExListChanged = true;
        }

        mConfigurationSema.release();
        
        return netid;
    }

    /**
     * With disableOthers true, every other saved network is disabled; the connect path and
     * handleNetworkStateChanged re-enable them afterwards.
     */
    public boolean enableNetwork(int netId, boolean disableOthers)
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        return mWifiMan.enableNetwork(netId, disableOthers);
    }

    public boolean disableNetwork(int netId)
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        return mWifiMan.disableNetwork(netId);
    }

    /**
     * The extension to drop is looked up by network id in the last returned list, so an extension
     * is only removed if it appeared there and is still tracked in mConfExList.
     */
    public boolean removeNetwork(int netId)
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        try
        {
            mConfigurationSema.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        boolean bsuccess = mWifiMan.removeNetwork(netId);
        if (bsuccess) 
        {
            mbConfIdsChanged = true;
            for (WifiConfigurationEx confex: mLastConfExList) 
            {
                if ((confex.mConf.networkId == netId) && mConfExList.contains(confex)) 
                {
                    mConfExList.remove(confex);
                    break;
                }
            }
            mbConfExListChanged = true;
        }
        mConfigurationSema.release();
        return bsuccess;
    }
    
    /**
     * Starts tracking the extension if it is not in the list yet, using equals, and raises the
     * priority maximum the same way addNetwork does.
     */
    public int updateNetwork(WifiConfigurationEx config)
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        try
        {
            mConfigurationSema.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        int netid = mWifiMan.updateNetwork(config.mConf);
        if (netid >= 0) 
        {
            if (!mConfExList.contains(config)) 
            {
                MyLog.v("AAA", "Add: "+config.getAddress(0));
                mConfExList.add(config);
            }
            if (config.mConf.priority > mHighestPriority) 
            {
                mHighestPriority = config.mConf.priority;
            }
            mbConfIdsChanged = true;
            mbConfExListChanged = true;
        }
        mConfigurationSema.release();
        
        return netid;
    }

    public int getHighestPriority()
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        return mHighestPriority;
    }
    
    /**
     * Gives the target the priority maximum plus one, and pins or clears the BSSID. For example,
     * with a maximum of 5 the target gets 6, and the updateNetwork inside ConnectHandler.connect
     * raises the maximum to 6. Scanning is then cancelled and TRY_TO_CONNECT blocks new scans
     * until a later state allows them. Always returns true.
     */
    public boolean connect(WifiConfigurationEx config, String bssid, boolean bspecifybssid)
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        boolean mbChanged = false;
        config.mConf.priority = getHighestPriority()+1;
        if (bspecifybssid)
        {
            config.mConf.BSSID = bssid;
        }
        else
        {
            config.mConf.BSSID = null;
        }

        mLastIpSet = config.getIpSetMode();

        Message msg = new Message();
        msg.obj = config;
        if (mbChanged) 
        {
            mConnectHandler.sendMessageDelayed(msg, 200);
        }
        else
        {
            // Runs the connect steps at once on the calling thread.
            mConnectHandler.connect(config);
        }

        cancelScan();
        broadcastWifiState(TRY_TO_CONNECT);
        
        return true;
    }
    
    public boolean disconnect()
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        return mWifiMan.disconnect();
    }

    /**
     * Disconnects and then disables every saved network so none reconnects on its own; the
     * enableNetwork loops in the event handlers or a later connect bring them back.
     */
    public void disconnectEx()
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        getConnectionInfo().getNetworkId();
        disconnect();
        List<WifiConfigurationEx> ConfList = getConfiguredNetworks();
        for (WifiConfigurationEx conf: ConfList) 
        {
            disableNetwork(conf.mConf.networkId);
        }
    }

    public boolean reassociate()
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        return mWifiMan.reassociate();
    }
    
    public WifiInfo getConnectionInfo()
    {
        return mWifiMan.getConnectionInfo();
    }
    
    public int getWifiState()
    {
        return mWifiMan.getWifiState();
    }
    
    public boolean setWifiEnabled(boolean enabled)
    {
        return mWifiMan.setWifiEnabled(enabled);
    }
    
    public boolean reconnect()
    {
        MyLog.d(this, MyLog.getMethodName(), "", false);
        return mWifiMan.reconnect();
    }

    public boolean isWifiEnabled()
    {
        return mWifiMan.isWifiEnabled();
    }

    public boolean startScan()
    {
        return mWifiMan.startScan();
    }
    
    /** returns the scan results sorted by signal level, without filtered SSIDs */
    private ArrayList<ScanResult> getManagedScanResults()
    {
        // A null result from WifiManager is treated as an empty scan. The loop sorts by selection:
        // each pass takes the strongest remaining result (with >=, a tie goes to the later entry),
        // counts it, and removes it from the working list, so there are as many passes as there
        // were results.
        List<ScanResult> scanlist = mWifiMan.getScanResults();
        if (scanlist == null) 
        {
            scanlist = new ArrayList<ScanResult>();
        }
        
        ArrayList<ScanResult> newlist = new ArrayList<ScanResult>();
        
        ScanResult targetsr;
        int count = scanlist.size();

        for (int c = 0; c < MAX_CHANNELS; c++) 
        {
            mOriginalApCountByChannel[c] = mManagedApCountByChannel[c] = 0;
        }
        for (int i = 0; i < count; i++) 
        {
            targetsr = null;
            int rssi = -1000;
            for (ScanResult sr: scanlist) 
            {
                if (sr.level >= rssi) 
                {
                    targetsr = sr;
                    rssi = sr.level;
                }
            }
            boolean bfilter = false;
            if (targetsr != null) 
            {
                // The lock is waited for, so the releaseSema below returns the permit taken here.
                // No caller holds mFilterItemSema when the scan list is rebuilt.
                acquireSema(mFilterItemSema, true);
                for (FilteringItem filter: mFilterList) 
                {
                    if (filter.mSsid.equals(targetsr.SSID)) 
                    {
                        bfilter = true;
                    }
                }
                releaseSema(mFilterItemSema);
                // For example, 2437 MHz gives (2437 - 2412) / 5 = 5, the index of channel 6. 2484
                // MHz gives 14 and 5 GHz frequencies give larger indexes, so those are outside 0
                // to 13 and are not counted, though unfiltered ones still go into the list.
                int ch = (targetsr.frequency - 2412) / 5;
                if ((ch >= 0) && (ch < MAX_CHANNELS)) 
                {
                    mOriginalApCountByChannel[ch]++;
                }
                if (!bfilter) 
                {
                    newlist.add(targetsr);
                    if ((ch >= 0) && (ch < MAX_CHANNELS)) 
                    {
                        mManagedApCountByChannel[ch]++;
                    }
                }
                scanlist.remove(targetsr);
            }
        }
        return newlist;
    }
    
    /**
     * Both getters return the live arrays, which the next rebuild overwrites in place.
     */
    public int[] getOriginalApCountByChannels()
    {
        return mOriginalApCountByChannel;
    }
    
    public int[] getManagedApCountByChannels()
    {
        return mManagedApCountByChannel;
    }

    /**
     * Appends count synthetic results to mTempScanList. Security is picked from indexes 0 to 5,
     * where 0 stays open; about one in ten also gets IBSS; the frequency is a random 2.4 GHz
     * channel; the level falls between -30 and -89. The BSSID ends in the loop index, written with
     * two digits.
     */
    public void testInitRandomScanResults(int count)
    {
        Random rand = new Random();
        for (int i = 0; i < count; i++)
        {
            int secuid = rand.nextInt(6);
            String secu = "";
            switch (secuid)
            {
            case 1: secu += "[WPA-PSK-TKIP+CCMP][WPA-PSK-TKIP+CCMP]"; break;
            case 2: secu += "[WPA-PSK-CCMP]"; break;
            case 3: secu += "[WPA2-PSK-CCMP]"; break;
            case 4: secu += "[WEP]"; break;
            case 5: secu += "[WPA2-EAP-CCMP]"; break;
            case 6: secu += ""; break;
            }
            secu += (rand.nextInt(10) == 1) ? "[IBSS]" : "";
            int freq = rand.nextInt(MAX_CHANNELS);
            freq = freq * 5 + 2412;
            int level = (rand.nextInt(60) + 30) * -1;
            ScanResult scan = new ScanResult();
            scan.SSID = "test"+i;
            scan.BSSID = String.format("aa:bb:cc:dd:ee:%02d", i);
            scan.capabilities = secu;
            scan.level = level;
            scan.frequency = freq;
            mTempScanList.add(scan);
        }
    }

    /**
     * Moves each synthetic level by a random step from -10 to +9 and clamps it to -30 to -90. For
     * example, -35 with a step of +7 becomes -28 and is clamped to -30.
     */
    public void testSimulateScanResult()
    {
        Random rand = new Random();
        for (ScanResult scan: mTempScanList)
        {
            int r = rand.nextInt(20) - 10;
            scan.level += r;
            if (scan.level >= -30)
            {
                scan.level = -30;
                continue;
            }
            if (scan.level <= -90)
            {
                scan.level = -90;
            }
        }
    }

    /**
     * Adds the same ScanResult objects, not copies, so a later testSimulateScanResult also changes
     * what the list holds.
     */
    public void testAddRandomScanResult(List<ScanResult> list)
    {
        for (ScanResult scan: mTempScanList)
        {
            list.add(scan);
        }
    }

    /**
     * Returns a copy so callers can sort or trim it without touching the cache.
     */
    public List<ScanResult> getScanResults()
    {
        if (mManagedScanList == null)
        {
            mManagedScanList = getManagedScanResults();
        }
        return new ArrayList<ScanResult>(mManagedScanList);
    }

    public DhcpInfo getDhcpInfo()
    {
        return mWifiMan.getDhcpInfo();
    }
    
    /**
     * Starts a new round by taking the next mConfirmId. In ping mode, three PingTesters start 0,
     * 100 and 200 ms apart, each with its own 4-second timeout, and the first to finish or time
     * out wins. Otherwise five connection testers start between 500 and 2000 ms, with shorter
     * timeouts for the later ones, under an overall 4-second deadline (message 99). The first
     * success leads to an HTTP check.
     */
    public void confirmNetwork()
    {
        final int id = ++mConfirmId;
        broadcastWifiState(CONFIRMING);
        mbFirstConfirm = true;
        
        if (mPref.getAvailPing())
        {
            int delay = 0;
            for (int i = 0; i < 3; i++)
            {
                PingTester tester = new PingTester();
                tester.startPing(mConfirmId, delay, DataFactory.PING_TARGET_IPs[i]);
                delay += 100;
            }
        }
        else
        {
            final ConnectionTester[] pingtesters = new ConnectionTester[5];
            for (int i = 0; i < pingtesters.length; i++)
            {
                pingtesters[i] = new ConnectionTester();
            }
            // A Handler built without a Looper argument uses the calling thread's Looper, so
            // tester results are passed back as messages and handled on that thread.
            Handler handler = new Handler() {
                final ConnectionTester.ConnectionTestResult onResult = new ConnectionTester.ConnectionTestResult(){
                    @Override
                    public void onConnectionTestResult(boolean bResult)
                    {
                        MyLog.v(this, MyLog.getMethodName(), " / ping id = "+id+" : "+mConfirmId+" / result : "+bResult, false);
                        // Only the first success of the current round counts: it moves mConfirmId
                        // past this round, cancels the deadline and starts the HTTP check.
                        if ((id == mConfirmId) && bResult) 
                        {
                            ++mConfirmId;
                            removeMessages(99);
                            sendEmptyMessage(50);
                        }
                    }
                };
                
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                    case 0:
                        pingtesters[0].testOnThread(DataFactory.CONNECTION_TARGET_IPs[0], 3000, onResult);
                        break;
                        
                    case 1:
                        pingtesters[1].testOnThread(DataFactory.CONNECTION_TARGET_IPs[1], 2500, onResult);
                        break;
                        
                    case 2:
                        pingtesters[2].testOnThread(DataFactory.CONNECTION_TARGET_IPs[2], 2000, onResult);
                        break;

                    case 3:
                        pingtesters[3].testOnThread(DataFactory.CONNECTION_TARGET_IPs[3], 1700, onResult);
                        break;

                    case 4:
                        pingtesters[4].testOnThread(DataFactory.CONNECTION_TARGET_IPs[4], 1500, onResult);
                        break;
                        
                    // Also reached a second time through the one captive-portal retry, which
                    // broadcasts CONFIRM_CONNECTION again before the retest.
                    case 50:
                        broadcastWifiState(CONFIRM_CONNECTION);
                        HttpTester httptest = new HttpTester();
                        httptest.testOnThread(DataFactory.HTTP_TARGET_IP, DataFactory.HTTP_TARGET_URL, 3000, new HttpTester.HttpTestResult() {
                            @Override
                            public void onHttpTestResult(int result)
                            {
                                // A captive portal goes to a check with one retry, a timeout to
                                // CONFIRM_TIMEOUT, and OK or any other result to CONFIRMED.
                                if (result == HttpTester.HTTP_TEST_CAPTIVE_POTAL)
                                {
                                    // redirected: retry once, then report a captive portal
                                    if (mbFirstConfirm) 
                                    {
                                        mbFirstConfirm = false;
                                        MyLog.a(this, MyLog.getMethodName(), "retry to confirm http");
                                        sendEmptyMessage(50);
                                    }
                                    else
                                    {
                                        sendEmptyMessage(199);
                                    }
                                }
                                else if (result == HttpTester.HTTP_TEST_OK)
                                {
                                    sendEmptyMessage(200);
                                }
                                else if (result == HttpTester.HTTP_TEST_TIMOUT)
                                {
                                    sendEmptyMessage(299);
                                }
                                else
                                {
                                    sendEmptyMessage(200);
                                }
                            }
                        });
                        break;
                        
                    // Fires only if no tester won before the deadline, because a win has already
                    // moved mConfirmId past this round's id.
                    case 99:
                        if (id == mConfirmId) 
                        {
                            ++mConfirmId;
                            broadcastWifiState(CONFIRM_TIMEOUT);
                        }
                        break;
                        
                    case 199:
                        broadcastWifiState(CONFIRM_CAPTIVE_PORTAL);
                        break;
                        
                    case 299:
                        broadcastWifiState(CONFIRM_TIMEOUT);
                        break;
                        
                    case 200:
                        broadcastWifiState(CONFIRMED);
                        break;
                    }
                }
            };
            handler.sendEmptyMessageDelayed(0, 500);
            handler.sendEmptyMessageDelayed(1, 1000);
            handler.sendEmptyMessageDelayed(2, 1500);
            handler.sendEmptyMessageDelayed(3, 1800);
            handler.sendEmptyMessageDelayed(4, 2000);
            handler.sendEmptyMessageDelayed(99, 4000);
        }
    }
    
    /**
     * ConnectHandler.connect first enables the target without and then with disableOthers, making
     * it the only candidate. It then writes the new priority and BSSID with updateNetwork,
     * reassociates, and re-enables every saved network so the rest stay available.
     */
    private class ConnectHandler extends Handler
    {
        /**
         * Used only for the delayed path; msg.obj must be a WifiConfigurationEx.
         */
        @Override
        public void handleMessage(Message msg)
        {
            WifiConfigurationEx config = (WifiConfigurationEx) msg.obj;
            connect(config);
        }
        
        public void connect(WifiConfigurationEx config) 
        {
            enableNetwork(config.mConf.networkId, false);
            if (!enableNetwork(config.mConf.networkId, true)) 
            {
                MyLog.e(this, MyLog.getMethodName(), "fail to connect(step2) - networkId = "+config.mConf.networkId, false);
            }
            updateNetwork(config);
            reassociate();
            
            // This list can be the cached one, since the updateNetwork above marks the cache stale
            // only when it succeeds.
            List<WifiConfigurationEx> ConfList = getConfiguredNetworks();
            for (WifiConfigurationEx conf: ConfList) 
            {
                enableNetwork(conf.mConf.networkId, false);
            }
        }
    }
    
    /**
     * MESSAGE_ATTEMPT_SCAN starts the next periodic scan. MESSAGE_SCAN_TIMEOUT clears mbScanning,
     * so any late results are ignored, queues the next cycle and announces SCAN_TIMEOUT.
     */
    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MESSAGE_ATTEMPT_SCAN:
                mHandler.removeMessages(MESSAGE_ATTEMPT_SCAN);
                attemptScan(false);
                break;
                
            case MESSAGE_SCAN_TIMEOUT:
                mbScanning = false;
                queueContinuousScan();
                sendScanStateBroadcast(SCAN_TIMEOUT);
                break;
            }
        }
    }
    
    /**
     * Each instance pings once. startPing schedules execute after the given delay and arms a
     * 4-second timeout, and doInBackground claims the round if it is still current. An AsyncTask
     * can only execute once, so confirmNetwork creates a new tester per target.
     */
    class PingTester extends AsyncTask <Object, Object, Object>
    {
        private String mDestAddress;
        private int mPingId = 0;

        /**
         * Created with the PingTester, so it runs on the thread that built it. Message 200 is the
         * timeout, 1 and 0 carry the ping result, and 100 starts the task.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) 
            {
                switch (msg.what)
                {
                case 100:
                    PingTester.this.execute(null, null, null);
                    break;
                    
                case 200:
                    // The timeout counts only if no tester has claimed the round; it then claims
                    // it, reports CONFIRM_TIMEOUT and stops its own task.
                    if (mPingId == mConfirmId) 
                    {
                        ++mConfirmId;
                        broadcastWifiState(CONFIRM_TIMEOUT);

                        stopPing();
                    }
                    break;
                    
                case 0:
                    broadcastWifiState(CONFIRM_TIMEOUT);
                    break;
                    
                case 1:
                    broadcastWifiState(CONFIRMED);
                    break;
                }
            }
        };
        
        void startPing(int id, int delay, String dstaddr)
        {
            mPingId = id;
            mDestAddress = dstaddr;
            mHandler.sendEmptyMessageDelayed(100, delay);
            mHandler.sendEmptyMessageDelayed(200, 4000);
        }
        
        /**
         * Drops this tester's pending timeout and result messages and cancels the task,
         * interrupting the ping if it is running.
         */
        void stopPing()
        {
            mHandler.removeMessages(200);
            mHandler.removeMessages(50);
            mHandler.removeMessages(1);
            mHandler.removeMessages(0);
            cancel(true);
        }
        
        @Override
        protected Object doInBackground(Object... arg0)
        {
            // Temp.addTask and Temp.removeTask are called in pairs around the ping.
            Temp.addTask();

            MyLog.d(this, MyLog.getMethodName(), "no message", false);
            MyLog.e(this, MyLog.getMethodName(), "ping start - ping id:"+mPingId, false);
            
            boolean bSuccess = WifiUtil.ping(mDestAddress, 1, 3);
            
            MyLog.e(this, MyLog.getMethodName(), "ping end - ping id:"+mPingId+" / success:"+bSuccess, false);
            
            MyLog.v(this, MyLog.getMethodName(), "Ping: "+mDestAddress+" / ping id = "+mPingId+" : "+mConfirmId, false);

            // Claims the round only if no other tester or timeout has moved mConfirmId on; it then
            // drops its own timeout and posts 1 for success or 0 for failure, to be broadcast as
            // CONFIRMED or CONFIRM_TIMEOUT.
            if (mPingId == mConfirmId) 
            {
                ++mConfirmId;
                mHandler.removeMessages(200);
                mHandler.sendEmptyMessage(bSuccess ? 1 : 0);
            }

            Temp.removeTask();
            
            return null;
        }
    }
}
