/*
 * Collects the caller's app identifiers and the device's build, telephony, screen and locale
 * details into public static fields when the constructor runs. Other classes read those fields
 * directly; for example, CountrySetter starts from NETWORK_COUNTRY. Each new instance overwrites
 * every field it sets. The telephony fields stay null when no telephony service is returned, and
 * the locale fields stay null when the configuration has no locale.
 */
package com.pritario.common.PritarioAgent;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

public class BaseInfo
{
	public static final String	PLATFORM_NAME = "android";

	/**
	 * Filled from the resource configuration locale, such as "en" and "US"; null until a
	 * constructor finds a locale.
	 */
	public static String 	LOCALE_LANGUAGE = null;
	public static String 	LOCALE_COUNTRY = null;
	
	// information to network
	public static String 	NETWORK_OPERATOR_CODE = null;
	public static String 	NETWORK_NAME = null;
	public static String 	NETWORK_COUNTRY = null;
	/**
	 * Holds one of "NONE", "GSM", "CDMA" or "UNKNOWN". Any other phone type reported by
	 * TelephonyManager, such as PHONE_TYPE_SIP, is mapped to "UNKNOWN".
	 */
	public static String 	NETWORK_PHONE_TYPE = null;	

	public static String 	DEVICE_ID = null;
	public static String 	MODEL_NAME = null;
	public static String 	MANUFACTURER = null;
	public static String 	PLATFORM_VERSION = null;

	public static String APP_IDENTIFIER = null;
	public static String APP_NAME = null;
	public static String APP_VERSION_STRING = null;
	public static String APP_GROUPID = null;
	public static String MARKETID = null; 

	/**
	 * Zero until a BaseInfo is built; width and height are in pixels as reported by the default
	 * Display.
	 */
	public static int	SCREEN_WIDTH = 0;
	public static int	SCREEN_HEIGHT = 0;
	public static float	SCREEN_DENSITY = 0;
	public static int SCREEN_DENSITY_DPI = 0;

	public static float SCREEN_SCALED_DENSITY = 0;

	public static float SCREEN_XDPI = 0;
	public static float SCREEN_YDPI = 0;

	private Context mContext;	

	public BaseInfo(Context context, String appid, String appname, String appversion, String appgroupid, String appmarketeid)
	{
		mContext = context;

		APP_IDENTIFIER = appid;

		APP_NAME = appname;
		APP_VERSION_STRING = appversion;
		APP_GROUPID = appgroupid;
		MARKETID = appmarketeid;

		PLATFORM_VERSION = Build.VERSION.RELEASE;
		MANUFACTURER = Build.MANUFACTURER;
		MODEL_NAME = Build.MODEL;

		// A device without telephony may return null here; the telephony fields then keep their
		// previous values, which are null on first construction.
		TelephonyManager TelMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if( TelMgr != null )
		{
			DEVICE_ID = TelMgr.getDeviceId();

			NETWORK_OPERATOR_CODE = TelMgr.getNetworkOperator();
			NETWORK_NAME = TelMgr.getNetworkOperatorName();
			NETWORK_COUNTRY = TelMgr.getNetworkCountryIso();
			
			switch( TelMgr.getPhoneType() )
			{
			case TelephonyManager.PHONE_TYPE_NONE:
				NETWORK_PHONE_TYPE = "NONE";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				NETWORK_PHONE_TYPE = "GSM";
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				NETWORK_PHONE_TYPE = "CDMA";
				break;
			default:
				NETWORK_PHONE_TYPE = "UNKNOWN";				
			}			
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay(); 

		display.getMetrics(displayMetrics);
		
		// Width and height come from the Display object, but every density value below comes from
		// the resource metrics.
		SCREEN_WIDTH = display.getWidth();
		SCREEN_HEIGHT = display.getHeight();
		
        // density is densityDpi divided by 160; for example, densityDpi 320 gives density 2.0.
        displayMetrics = mContext.getResources().getDisplayMetrics();
        SCREEN_DENSITY = displayMetrics.density;
        SCREEN_DENSITY_DPI = displayMetrics.densityDpi;
        SCREEN_SCALED_DENSITY = displayMetrics.scaledDensity;
        SCREEN_XDPI = displayMetrics.xdpi;
        SCREEN_YDPI = displayMetrics.ydpi;

        // Country here is the UI locale's region, which can differ from NETWORK_COUNTRY.
        Locale   clsLocale = mContext.getResources().getConfiguration().locale;
        if( clsLocale != null )
        {
			LOCALE_LANGUAGE = clsLocale.getLanguage();
			LOCALE_COUNTRY = clsLocale.getCountry();
        }
	}
	

}
