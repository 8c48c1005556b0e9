/*
 * Holds one scanned access point. initialize derives the hidden flag, ad hoc flag, security and
 * quoted SSID from a ScanResult, and setScanResult maps the frequency to a 2.4 GHz channel; later
 * scans refresh it through setScanResult. The same integer security ids classify both scan
 * capability strings and saved WifiConfiguration objects, so isSame and isMatched can pair a scan
 * with a configuration. In both checks a pre-shared-key configuration matches any WPA variant.
 * Static helpers convert ids to and from labels, and add or strip the double quotes that the
 * comparisons expect on configuration SSIDs. Subclasses override newInstance and the setters to
 * add drawing state.
 */
package com.pritario.smartwifi.apstate;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.pritario.common.wifi.WifiConfigurationEx;

public class ApState {
	/**
	 * Ids are not ordered by strength. The drawer uses them as keys for its image tables, and 9
	 * only comes from convertStringToSecurityId for an unrecognised label.
	 */
	public static final int SECURITY_ID_WPA1n2 = 0;
	public static final int SECURITY_ID_WPA1 = 2;
	public static final int SECURITY_ID_WPA2 = 1;
	public static final int SECURITY_ID_WEP = 3;
	public static final int SECURITY_ID_EAP = 4;
	public static final int SECURITY_ID_OPEN = 5;
	public static final int SECURITY_ID_UNKNOWN = 9;

	public static final String OPEN = "Open";
	public static final String WEP = "WEP";
	public static final String PSK = "PSK";
	public static final String EAP = "EAP";
	
	protected int midSecurity;
	protected String mstrSecurity;
	protected boolean mbHidden; 
	private static final String ADHOC_CAPABILITY = "[IBSS]"; 
	
	public int mChannel;
	public boolean mbAdhoc;
	public float mUserData;
	public boolean mbOut;
	
	public int mFailCount;
	
	public ScanResult mScan;
	public WifiConfigurationEx mConfig;
	public String mQuotedSsid;
	/**
	 * True when the frequency gave no channel in 1..14; mChannel is then forced to 1, and this
	 * flag tells it apart from a real channel 1.
	 */
	public boolean mbChInvalid;
	
	protected boolean mbTargetAp;		// 選択か呼び出しかに関わらず、ターゲットAPに選択されている
	
	public ApState() {
		mConfig = null;
		mbOut = false;
		mFailCount = 0;
		mbTargetAp = false;
	}
	
	/**
	 * setSecurity runs before setScanResult so that an overriding setScanResult can pick images by
	 * the security id already set.
	 */
	public void initialize(ScanResult scaned) {
		mScan = scaned;
		mbHidden = isHiddenAp(scaned);
		mbAdhoc = isAdhoc(scaned);
		setSecurity(scaned);
		mQuotedSsid = convertToQuotedString(scaned.SSID);
		setScanResult(scaned);
	}
	
	public static boolean isAdhoc(ScanResult scaned) {
		return (scaned.capabilities.contains(ADHOC_CAPABILITY));
	}
	
	public static boolean isHiddenAp(ScanResult scaned) {
		return TextUtils.isEmpty(scaned.SSID); 
	}
	
	public int getSecurityId() {
		return midSecurity;
	}

	public String getSecurityString() {
		return mstrSecurity;
	}
	
	/**
	 * Checks run in a fixed priority: EAP wins over everything, a "WPA-" tag beats WEP, and WPA2
	 * alone is tested last before falling back to Open. For example
	 * "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" gives WPA1&2, while "[WPA2-PSK-CCMP][ESS]" gives WPA2.
	 */
	public void setSecurity(ScanResult scanResult) {
		if (scanResult.capabilities.contains(EAP)) {
			midSecurity = SECURITY_ID_EAP;
			mstrSecurity = EAP;
		} else if (scanResult.capabilities.contains("WPA-")) { 
			midSecurity = SECURITY_ID_WPA1;
			mstrSecurity = "WPA1";
			
			if (scanResult.capabilities.contains("WPA2-")) {
				midSecurity = SECURITY_ID_WPA1n2;
				mstrSecurity = "WPA1&2";
			}
		} else if (scanResult.capabilities.contains(WEP)) {
			midSecurity = SECURITY_ID_WEP;
			mstrSecurity = WEP;
		} else if (scanResult.capabilities.contains("WPA2-")) {
			midSecurity = SECURITY_ID_WPA2;
			mstrSecurity = "WPA2";
		} else {
			midSecurity = SECURITY_ID_OPEN;
			mstrSecurity = OPEN;
		}
	}
	
	public ApState newInstance() {
		return new  ApState();
	}

	public void setOutOfRange() {
		mbOut = true;
	}
	
	public void appointTargetAp(boolean bdest) {
		mbTargetAp = bdest;
	}
	
	public boolean isTargetAp() {
		return mbTargetAp;
	}
	
	public void setScanResult(ScanResult scaned) {
		// Example: 2437 MHz gives (25 / 5) + 1 = 6. A 5 GHz frequency such as 5180 gives 554 and
		// 2407 gives 0, and the range check below catches both.
		mChannel = ((scaned.frequency - 2412) / 5) + 1;
		// Channel 14 sits 12 MHz above channel 13, at 2484 MHz, off the 5 MHz steps.
		if (scaned.frequency == 2484) mChannel = 14;
		if (mChannel < 1 || mChannel > 14) {
			mChannel = 1;
			mbChInvalid = true;
		} else {
			mbChInvalid = false;
		}
		mScan = scaned;
	}

	public void setConfiguration(WifiConfigurationEx conf) {
		mConfig = conf;
	}
	
	/* 同一のSSID（同一のSSIDが複数ある場合、BSSIDも考慮して判断）が存在するかを返す */
	public boolean isSame(ScanResult scan) {
		return (mScan.SSID.equals(scan.SSID) && mScan.BSSID.equals(scan.BSSID));
	}
	
	/* WifiInfoから同一のSSIDが存在するかを返す (getSSID() may carry quotes) */
	public boolean isSame(WifiInfo wifiinfo) {
		return (mScan.SSID.equals(convertToUnquotedString(wifiinfo.getSSID())) && mScan.BSSID.equals(wifiinfo.getBSSID()));
	}
	
	/**
	 * Different SSIDs never match, and the comparison uses the quoted form. With equal SSIDs, each
	 * of these counts as the same network: an equal BSSID, an equal security id, or a
	 * pre-shared-key configuration against any WPA scan.
	 */
	public boolean isSame(WifiConfigurationEx conf) {
		if (mQuotedSsid.equals(conf.mConf.SSID)) {
			if (mScan.BSSID.equals(conf.mConf.BSSID)) {
				return true;
			}
			int sid = getWifiConfigurationSecurity(conf.mConf);
			if (sid != midSecurity) {
				// A configuration with a pre-shared key is always classed WPA1&2 because it
				// carries no WPA version.
				if (sid == SECURITY_ID_WPA1n2 && (midSecurity == SECURITY_ID_WPA1n2 || midSecurity == SECURITY_ID_WPA1 || midSecurity == SECURITY_ID_WPA2)) {
					return true;
				}
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * EAP is decided by the IEEE8021X key management bit alone. Otherwise a non-empty pre-shared
	 * key wins over WEP keys, and with neither the result is Open.
	 */
	public static int getWifiConfigurationSecurity(WifiConfiguration wifiConfig) {
	   if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
	       return SECURITY_ID_EAP;
	   }
	   int security = SECURITY_ID_OPEN;
	   if (wifiConfig.preSharedKey != null && !TextUtils.isEmpty(wifiConfig.preSharedKey)) {
		   security = SECURITY_ID_WPA1n2;
	   } else if (wifiConfig.wepKeys != null && !TextUtils.isEmpty(wifiConfig.wepKeys[0]) ||
								!TextUtils.isEmpty(wifiConfig.wepKeys[1]) ||
								!TextUtils.isEmpty(wifiConfig.wepKeys[2]) ||
								!TextUtils.isEmpty(wifiConfig.wepKeys[3])) {
	       security = SECURITY_ID_WEP;
	   }
	   return security;
	}


	/**
	 * Mirrors getWifiConfigurationSecurity but returns display labels. The EAP and PSK labels
	 * differ from convertSecurityIdToString's, and convertStringToSecurityId maps both to 9.
	 */
	public static String getWifiConfigurationSecurityString(WifiConfiguration wifiConfig) {
	   if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
	       return "802.1x Enterprise";
	   }
	   String security = OPEN;
	   if (wifiConfig.preSharedKey != null && !TextUtils.isEmpty(wifiConfig.preSharedKey)) {
	       return "WPA/WPA2 PSK";
	   } else  if (wifiConfig.wepKeys != null && !TextUtils.isEmpty(wifiConfig.wepKeys[0]) ||
							!TextUtils.isEmpty(wifiConfig.wepKeys[1]) ||
							!TextUtils.isEmpty(wifiConfig.wepKeys[2]) ||
							!TextUtils.isEmpty(wifiConfig.wepKeys[3])) {
	       security = WEP;
	   }
	   return security;
	}
	
	/**
	 * Unlike isSame, this ignores BSSID and compares the scan's raw SSID with the configuration
	 * SSID stripped of quotes. Null on either side returns false.
	 */
	public static boolean isMatched(ScanResult scan, WifiConfiguration conf) {
		if (scan == null || conf == null) {
			return false;
		}
		if (scan.SSID.equals(convertToUnquotedString(conf.SSID))) {
			int confsecu = getWifiConfigurationSecurity(conf);
			int scansecu = getScanResultSecurity(scan);
			if (confsecu == scansecu) {
				return true;
			} else {
				// Equal ids returned above, so this only widens a PSK configuration to WPA1-only
				// or WPA2-only scans.
				if (confsecu == SECURITY_ID_WPA1n2 && (scansecu == SECURITY_ID_WPA1 || scansecu == SECURITY_ID_WPA2)) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same priority as setSecurity but stores nothing, so it can classify scans that have
	 * no ApState.
	 */
	public static int getScanResultSecurity(ScanResult scanResult) {
	    if (scanResult.capabilities.contains("EAP")) {
	        return SECURITY_ID_EAP;
	    }
	    if (scanResult.capabilities.contains("WPA-")) {
	        if (scanResult.capabilities.contains("WPA2-")) {
	            return SECURITY_ID_WPA1n2;
	        }
	        return SECURITY_ID_WPA1;
	    }
	    if (scanResult.capabilities.contains(WEP)) {
	        return SECURITY_ID_WEP;
	    }
	    if (scanResult.capabilities.contains("WPA2-")) {
	        return SECURITY_ID_WPA2;
	    }
	    return SECURITY_ID_OPEN;
	}
	
	/**
	 * These labels round-trip through convertStringToSecurityId. Any other id, including 9, yields
	 * "Unknown", which maps back to 9.
	 */
	public static String convertSecurityIdToString(int securityid) {
		String str;
		switch (securityid) {
		case SECURITY_ID_WPA1:
			str = "WPA1";
			break;
		case SECURITY_ID_WPA2:
			str = "WPA2";
			break;
		case SECURITY_ID_WPA1n2:
			str = "WPA1&2";
			break;
		case SECURITY_ID_OPEN:
			str = "Open";
			break;
		case SECURITY_ID_EAP:
			str = "EAP";
			break;
		case SECURITY_ID_WEP:
			str = "WEP";
			break;
		default:
			str = "Unknown";
			break;
		}
		return str;
	}
	
	/**
	 * Each equalsIgnoreCase test can overwrite the default, but the labels are distinct, so at
	 * most one matches; for example "wpa1&2" gives 0. A null argument throws NullPointerException.
	 */
	public static int convertStringToSecurityId(String security) {
		int imax = SECURITY_ID_UNKNOWN;
		imax = security.equalsIgnoreCase("EAP") ? SECURITY_ID_EAP : imax;
		imax = security.equalsIgnoreCase("WPA1") ? SECURITY_ID_WPA1 : imax;
		imax = security.equalsIgnoreCase("WPA2") ? SECURITY_ID_WPA2 : imax;
		imax = security.equalsIgnoreCase("WPA1&2") ? SECURITY_ID_WPA1n2 : imax;
		imax = security.equalsIgnoreCase("Open") ? SECURITY_ID_OPEN : imax;
		imax = security.equalsIgnoreCase("WEP") ? SECURITY_ID_WEP : imax;
		
		return imax;
	}
	
	/**
	 * Null or empty input returns an empty string, not a pair of quotes. Input that already starts
	 * and ends with a quote is returned unchanged, so quoting twice is harmless; for example MyAp
	 * becomes "MyAp".
	 */
	public static String convertToQuotedString(String string) {
		String str;
		if (TextUtils.isEmpty(string)) {
			str = "";
		} else {
			int lastPos = string.length() - 1;
			if (lastPos >= 0) {
				if ((string.charAt(0) == '"') && (string.charAt(lastPos) == '"')) {
					str = string;
				} else {
					str = "\"" + string + "\"";
				}
			} else {
				str = string;
			}
		}
		return str;
	}
	
	/**
	 * Stripping needs at least two characters, so a lone quote stays as it is and a pair of quotes
	 * becomes an empty string. Null or empty input also gives an empty string.
	 */
	public static String convertToUnquotedString(String string) {
		String str;
		if (TextUtils.isEmpty(string)) {
			str = "";
		} else {
			int lastPos = string.length() - 1;
			if (lastPos >= 1) {
				if ((string.charAt(0) == '"') && (string.charAt(lastPos) == '"')) {
					str = string.substring(1, lastPos);
				} else {
					str = string;
				}
			} else {
				str = string;
			}
		}
		return str;
	}
}
