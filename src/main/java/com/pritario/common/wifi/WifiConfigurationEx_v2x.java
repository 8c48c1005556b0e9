/*
 * Keeps static IP setup in the global Settings.System keys "wifi_use_static_ip", "wifi_static_ip",
 * "wifi_static_gateway", "wifi_static_netmask", "wifi_static_dns1" and "wifi_static_dns2". The
 * constructor seeds the addresses from string resources. Either the stored settings or the live
 * DHCP lease can then overwrite them. saveToSystemSetting reads a fresh copy from Settings and
 * writes only when something differs. The WifiProcess arguments of the setters are not used.
 */
package com.pritario.common.wifi;

import android.content.ContentResolver;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.format.Formatter;

import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.smartwifi_googleplay.R;

public class WifiConfigurationEx_v2x extends WifiConfigurationEx{
	
	/**
	 * conf may be null, and then mSsid stays null, so isSame never matches.
	 */
	public WifiConfigurationEx_v2x(Context context, WifiConfiguration conf){
		mConf = conf;
		if(mConf != null){
			mSsid = new String(mConf.SSID);
			mSecurityId = ApState.getWifiConfigurationSecurity(mConf);
		}
		
		// get the default IPs from string resources
		mIpAddrs[0] = context.getString(R.string.default_ipaddress);
		mIpAddrs[1] = context.getString(R.string.default_gateway);
		mIpAddrs[2] = context.getString(R.string.default_netmask);
		mIpAddrs[3] = context.getString(R.string.default_dns1);
		mIpAddrs[4] = context.getString(R.string.default_dns2);

	}
	
	@Override
	public void loadFromSystemSetting(Context context){
		String tmp;
		ContentResolver conres = context.getContentResolver();
		
		// A missing key reads as 0 and gives DHCP; any nonzero value gives static.
		mIpSetMode = Settings.System.getInt(conres, "wifi_use_static_ip",0) == 0 ? ID_MODE_DHCP : ID_MODE_STATICIP;
		
		// A key that is not stored leaves the current value, such as the resource default, in
		// place.
		if((tmp = Settings.System.getString(conres, "wifi_static_ip"))!=null){
			mIpAddrs[ID_IPADDRESS] = tmp;
		}
		if((tmp = Settings.System.getString(conres, "wifi_static_gateway"))!=null){
			mIpAddrs[ID_GATEWAY] = tmp;
		}
		if((tmp = Settings.System.getString(conres, "wifi_static_netmask"))!=null){
			mIpAddrs[ID_NETMASK] = tmp;
		}
		if((tmp = Settings.System.getString(conres, "wifi_static_dns1"))!=null){
			mIpAddrs[ID_DNS1] = tmp;
		}
		if((tmp = Settings.System.getString(conres, "wifi_static_dns2"))!=null){
			mIpAddrs[ID_DNS2] = tmp;
		}
	}
	
	@Override
	public void loadFormCurrentIp(Context context){
		WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifiMan.getDhcpInfo();
		
		ContentResolver conres = context.getContentResolver();
		// The mode still comes from Settings, not from the lease.
		mIpSetMode = Settings.System.getInt(conres, "wifi_use_static_ip",0) == 0 ? ID_MODE_DHCP : ID_MODE_STATICIP;

		mIpAddrs[ID_IPADDRESS]	 	= Formatter.formatIpAddress(dhcp.ipAddress);
		mIpAddrs[ID_GATEWAY]		= Formatter.formatIpAddress(dhcp.gateway);
		mIpAddrs[ID_NETMASK]		= Formatter.formatIpAddress(dhcp.netmask);
		mIpAddrs[ID_DNS1]			= Formatter.formatIpAddress(dhcp.dns1);
		mIpAddrs[ID_DNS2]			= Formatter.formatIpAddress(dhcp.dns2);
	}
	
	/**
	 * The copy starts from resource defaults, so a key absent from Settings is compared as its
	 * default.
	 */
	public WifiConfigurationEx_v2x loadFromSystemSettingToNewConfiguration(Context context){
		WifiConfigurationEx_v2x wifi = new WifiConfigurationEx_v2x(context, mConf);
		wifi.loadFromSystemSetting(context);
		
		return wifi;
	}

	
	@Override
	public void saveToSystemSetting(Context context) {
		// load from system and make new configuration for save process of system
		WifiConfigurationEx_v2x wifi = loadFromSystemSettingToNewConfiguration(context);
		
		// Returns without writing anything if any entry on either side is null, for example after
		// setAddress was given a null.
		boolean bsame = true;
		// comparison on IP addresses
		for(int i=0; i<COUNT_IPID; i++){
			if(wifi.mIpAddrs[i]==null || mIpAddrs[i]==null){
				return; // init fail
			}
			if(wifi.mIpAddrs[i].equals(mIpAddrs[i]) == false){
				bsame = false;
				break;
			}
		}
		MyLog.e(this, MyLog.getMethodName(), wifi.mIpSetMode+" : "+mIpSetMode);
		
		// Writes when any address or the mode differs. For example, the same five addresses with
		// the mode changed from DHCP to static still rewrite all six keys.
		if(bsame && wifi.mIpSetMode == mIpSetMode){
			MyLog.e(this, MyLog.getMethodName(), "all IPs are same to them of system / will NOT set");
		} else {
			MyLog.e(this, MyLog.getMethodName(), "set "+mIpAddrs[ID_IPADDRESS]+" to system");
			
			ContentResolver conres = context.getContentResolver();
			// Only ID_MODE_STATICIP is stored as 1; any other mode value is stored as 0.
			Settings.System.putInt(conres, "wifi_use_static_ip", mIpSetMode==ID_MODE_STATICIP ? 1 : 0);
			Settings.System.putString(conres, "wifi_static_ip", mIpAddrs[ID_IPADDRESS]);
			Settings.System.putString(conres, "wifi_static_gateway", mIpAddrs[ID_GATEWAY]);
			Settings.System.putString(conres, "wifi_static_netmask", mIpAddrs[ID_NETMASK]);
			Settings.System.putString(conres, "wifi_static_dns1", mIpAddrs[ID_DNS1]);
			Settings.System.putString(conres, "wifi_static_dns2", mIpAddrs[ID_DNS2]);
		}
	}
	
	@Override
	public String getAddress(int id) {
		// An out-of-range id, such as COUNT_IPID (5) or -1, gives null instead of throwing.
		return id>=0 && id<COUNT_IPID ? mIpAddrs[id] : null;
	}
	
	@Override 
	public String getIpAddress() {
		return mIpAddrs[ID_IPADDRESS];
	}
	
	@Override
	public String getGateway() {		
		return mIpAddrs[ID_GATEWAY];
	}
	
	@Override
	public String getNetmask() {
		return mIpAddrs[ID_NETMASK];
	}
	@Override
	public String getDns1() {
		return mIpAddrs[ID_DNS1];
	}
	@Override
	public String getDns2() {
		return mIpAddrs[ID_DNS2];
	}
	
	/**
	 * Stores the values without checking their format; nulls later make saveToSystemSetting return
	 * early.
	 */
	@Override
	public void setAddress(String ip, String gateway, String netmask, String dns1, String dns2, WifiProcess wifiproc) {
		mIpAddrs[ID_IPADDRESS] = ip;
		mIpAddrs[ID_GATEWAY] = gateway;
		mIpAddrs[ID_NETMASK] = netmask;
		mIpAddrs[ID_DNS1] = dns1;
		mIpAddrs[ID_DNS2] = dns2;
	}
	
	@Override
	public void setIpSetMode(int id, WifiProcess wifiproc){
		// The id is not checked against COUNT_MODEID.
		mIpSetMode = id;
	}
	
	@Override
	public int getIpSetMode(){
		return mIpSetMode;
	}

}
