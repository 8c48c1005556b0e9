/*
 * Holds one network's IP setup: five address strings, the network's SSID and security id, a
 * DHCP-or-static mode and a setter id. Subclasses load these from the system or the current lease
 * and write them back. isSame links an instance to a system WifiConfiguration by SSID and
 * security. Only the addresses, SSID, security, mode and setter id are serialized.
 */
package com.pritario.common.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.pritario.smartwifi.apstate.ApState;

import java.io.Serializable;

public abstract class WifiConfigurationEx implements Serializable{

	private static final long serialVersionUID = -5325774493393241184L;
	
	/**
	 * Being transient, these come back as null and false after deserialization, whatever they held
	 * before.
	 */
	transient public WifiConfiguration mConf = null;
	transient public boolean mbExist = false;
	
	// IP
	public static final int ID_IPADDRESS = 0;
	public static final int ID_GATEWAY = 1;
	public static final int ID_NETMASK = 2;
	public static final int ID_DNS1 = 3;
	public static final int ID_DNS2 = 4;
	public static final int COUNT_IPID = 5;
	/**
	 * Indexed by ID_IPADDRESS to ID_DNS2, so its length must stay COUNT_IPID.
	 */
	protected String[] mIpAddrs =
			{"0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0"};
	
	// information of Wi-Fi
	protected String mSsid = null;
	protected int mSecurityId = 0;
	
	// info of setup 
	// (Basically, it can refer ID_MODE_DHCP when below mode id is translated to bool)
	public static final int ID_MODE_DHCP = 0;
	public static final int ID_MODE_STATICIP = 1;
	public static final int COUNT_MODEID = 2;
	protected int mIpSetMode = ID_MODE_DHCP;
	
	// info of modificator of IP
	public static final int ID_SETTER_NONE = 0;
	public static final int ID_SETTER_AUTO = 1;
	public static final int ID_SETTER_USER = 2;
	public int mStaticSetterId = ID_SETTER_NONE;
	
	public abstract void loadFromSystemSetting(Context context);
	public abstract void loadFormCurrentIp(Context context);
	public abstract void saveToSystemSetting(Context context);
	public abstract String getAddress(int listid);
	public abstract String getIpAddress();
	public abstract String getGateway();
	public abstract String getNetmask();
	public abstract String getDns1();
	public abstract String getDns2();
	public abstract void setIpSetMode(int id, WifiProcess wifiproc);
	public abstract int getIpSetMode();
	public abstract void setAddress(String ip, String gateway, String netmask, String dns1, String dns2, WifiProcess wifiproc);
	
	/**
	 * Gives false whenever mSsid is null. Otherwise the SSID must match conf.SSID exactly and the
	 * security id must match, so conf must not be null in that case.
	 */
	public boolean isSame(WifiConfiguration conf){
		boolean s =  false;
		if(mSsid != null){
			if(mSsid.equals(conf.SSID) && mSecurityId == ApState.getWifiConfigurationSecurity(conf)){
				s = true;
			}
		}
		return s;
	}
	
}
