package com.pritario.smartwifi.smartwifi_googleplay;

/**
 * Usage counters. MainActivity loads them from PritarioAgent on resume and writes them back on
 * pause.
 */
public class GlobalVar {
	/**
	 * Process-wide statics; they start at 0 until MainActivity loads them on resume.
	 */
	public static int mFilteringCount = 0;
	public static int mStaticIpSetCount = 0;
	public static int mInternetButtonCount = 0;
	public static int mApSharingCount = 0;
	public static int mSmartConnectButtonCount = 0;
	public static int mApDirectClickCount = 0;
	public static int mApTargetClickCount = 0;
	public static int mSecurityApNewConnectCount = 0;
	public static int mSmartConnectTimeoutCount = 0;
	public static int mSharedConnectButtonCount = 0;
}
