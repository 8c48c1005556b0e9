package com.pritario.common.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * WifiManager dummy for test.
 */
public class VirtualWifiManager{

	public static final int MESSAGE_SEND_SCAN_RESULT = 1;

	private List<WifiConfiguration> mConflist = new ArrayList<WifiConfiguration>();
	private List<ScanResult> mScanList = new ArrayList<ScanResult>();
	/**
	 * Created on whatever thread constructs this object, so that thread needs a Looper.
	 */
	private Handler mHandler = new MyHandler();
	private Context mContext;
	
	public VirtualWifiManager(Context context){
		mContext = context;
		// Builds 50 dummy access points once. Later scans only vary their levels.
		testInitRandomScanResults(50);
	}

	/**
	 * Get the configured network list
	 * @return configured network list
	 */
	List<WifiConfiguration> getConfiguredNetworks(){
		// The five cleared entries are added on the first call only.
		if (mConflist.isEmpty()) {
			mConflist.add(WifiUtil.getClearedNetwork());
			mConflist.add(WifiUtil.getClearedNetwork());
			mConflist.add(WifiUtil.getClearedNetwork());
			mConflist.add(WifiUtil.getClearedNetwork());
			mConflist.add(WifiUtil.getClearedNetwork());
		}
		return mConflist;
	}

	/**
	 * Save Wi-Fi configuration to file. 
	 * @return true if it works
	 */
	public boolean saveConfiguration() {
		return true;
	}

	/**
	 * Add a network spec
	 * @param conf
	 * @return id of added network spec
	 */
	public int addNetwork(WifiConfiguration conf) {
		mConflist.add(conf);
		// indexOf returns the first equal entry, so an object already in the list returns its
		// earlier index, not the new one.
		return mConflist.indexOf(conf);
	}

	/**
	 * Enable the network
	 * @param id
	 * @param disableothers true: disable other connected network
	 * @return true if it works
	 */
	public boolean enableNetwork(int id, boolean disableothers) {
		return true;
	}

	/**
	 * disable a network
	 * @param id
	 * @return true if it works
	 */
	public boolean disableNetwork(int id) {
		return true;
	}

	/**
	 * Remove a network spec
	 * @param id
	 * @return true if it works
	 */
	public boolean removeNetwork(int id) {
		// Removes by object after looking up by index. An id out of range throws
		// IndexOutOfBoundsException.
		return mConflist.remove(mConflist.get(id));
	}

	/**
	 * Update a network spec
	 * @param conf
	 */
	public int updateNetwork(WifiConfiguration conf) {
		// A conf that is not in the list gives -1, which is returned as the failure.
		int id = mConflist.indexOf(conf);
		if (id < 0) return -1;
		mConflist.set(id, conf);
		return id;
	}

	/**
	 * Disconnect the current Wi-Fi
	 * @return true if it works
	 */
	public boolean disconnect() {
		return true;
	}

	/**
	 * Reassociate the current Wi-Fi
	 * @return true if it works
	 */
	public boolean reassociate() {
		return true;
	}

	/**
	 * Get the data relation of connection
	 * @return a {@link android.net.wifi.WifiInfo} object
	 */
	public WifiInfo getConnectionInfo() {
		return null;
	}

	/**
	 * Get the state of Wi-Fi
	 * @return WifiManager.WIFI_STATE_xxx
	 */
	public int getWifiState() {
		 return WifiManager.WIFI_STATE_ENABLED;
	}

	/**
	 * Change the state of Wi-Fi
	 * @return true if it works
	 */
	public boolean setWifiEnabled(boolean enabled) {
		return true;
	}

	/**
	 * Reconnect the Wi-Fi
	 * @return true if it works
	 */
	public boolean reconnect() {
		return true;
	}

	/**
	 * Check whether Wi-Fi is enabled
	 * @return always true
	 */
	public boolean isWifiEnabled() {
		return true;
	}

	/**
	 * Start scan AP
	 * @return true if it works
	 */
	public boolean startScanActive() {
		// Mimics an asynchronous scan: the results-available broadcast is sent about one second
		// later from the handler.
		mHandler.sendEmptyMessageDelayed(MESSAGE_SEND_SCAN_RESULT, 1000);
		return true;
	}
	
	/**
	 * Start scan AP
	 * @return true if it works
	 */
	public boolean startScan() {
		mHandler.sendEmptyMessageDelayed(MESSAGE_SEND_SCAN_RESULT, 1000);
		return true;
	}

	/**
	 * Get the DHCP info
	 * @return a {@link android.net.DhcpInfo} object
	 */
	public DhcpInfo getDhcpInfo() {
		return new DhcpInfo();
	}
	
	/**
	 * Get result of AP scan
	 * @return List of a {@link android.net.wifi.ScanResult}
	 */
	public ArrayList<ScanResult> getScanResults(){
		ArrayList<ScanResult> scanlist = new ArrayList<ScanResult>();
		// Returns the same ScanResult objects that are stored, then changes their levels. The
		// caller sees the new values on the returned objects.
		testAddRandomScanResult(scanlist);
		testSimulateScanResult();
		return scanlist;
	}
	
	
	/************************************************************************
	 * Developped debug fuctions
	 ***********************************************************************/
	/**
	 * fill the dummy scan list with random {@link android.net.wifi.ScanResult}s
	 * @param num
	 */
	public void testInitRandomScanResults(int num){
		Random rand = new Random();
		for(int i=0; i<num; i++){
			// secuid is fixed at 6, so every entry has no security flags apart from an occasional
			// [IBSS].
			int secuid = 6;
			String secu = "";
			switch (secuid) {
			case 0:
				break;
			case 1:
				secu += "[WPA-PSK-TKIP+CCMP][WPA-PSK-TKIP+CCMP]";
				break;
			case 2:
				secu += "[WPA-PSK-CCMP]";
				break;
			case 3:
				secu += "[WPA2-PSK-CCMP]";
				break;
			case 4:
				secu += "[WEP]";
				break;
			case 5:
				secu += "[WPA2-EAP-CCMP]";
				break;
			case 6:
				break;
			default:
				break;
			}
			// About one in ten entries gets [IBSS], because nextInt(10) picks 1 out of 0..9.
			secu += (rand.nextInt(10)==1) ? "[IBSS]" : "";
			
			int freq = rand.nextInt(14);
			// Channel centre frequencies: 0→2412, 12→2472, 13→2477 MHz.
			freq = freq*5 + 2412;
			// Level ranges from -30 to -89 dBm. The SSID is that level as text.
			int level = -1*(rand.nextInt(60)+30);
			// The BSSID suffix is i as two decimal digits. With 100 or more entries it becomes
			// three digits.
			ScanResult scan = new ScanResult();
			scan.SSID = ""+level;
			scan.BSSID = String.format("aa:bb:cc:dd:ee:%02d", i);
			scan.capabilities = secu;
			scan.level = level;
			scan.frequency = freq;
			
			mScanList.add(scan);
		}
	}
	
	/**
	 * randomly change the levels of the dummy scan results
	 */
	public void testSimulateScanResult(){
		Random rand = new Random();
		for(ScanResult scan:mScanList){
			// The step is from -10 to +9. The level is then clamped to the range [-90, -30].
			int r = rand.nextInt(20) - 10;
			scan.level += r;
			if(scan.level >= -30){
				scan.level = -30;
			} else 
			if(scan.level <= -90 ){
				scan.level = -90;
			}
			
			// Keeps the SSID equal to the current level, so the dummy entries show their strength
			// in the name.
			scan.SSID = ""+scan.level;
		}
	}
	
	/**
	 * add dummy random scan result to list of a {@link android.net.wifi.ScanResult}
	 * @param list
	 */
	public void testAddRandomScanResult(List<ScanResult> list){
		for(ScanResult scan: mScanList){
			list.add(scan);
		}
	}
	
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SEND_SCAN_RESULT:
				Intent intent = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				mContext.sendBroadcast(intent);
				break;
			default:
				break;
			}
		}
	}

	
	
}
