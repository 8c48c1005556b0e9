/*
 * Unrelated static helpers for Android code: the external storage path, a text dump of the device
 * sensors, hex and number string checks, device, debug and package checks, a toast with an image,
 * locale switching and applying a typeface to every text view in a view tree. The methods share no
 * state; each works only on its arguments and the system services it looks up.
 */
package com.pritario.smartwifi.comutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

public final class MyUtil {
	public static String getExternalStoragePath() {
		File extstorage    = Environment.getExternalStorageDirectory();
		String extstpath   = extstorage.getAbsolutePath();
		return ( extstpath );
	}
	
	/**
	 * Builds one line per sensor with its description, numeric type and a type name, its name and
	 * its vendor; types not listed below get an empty name between the parentheses.
	 */
	public static String getSensorInfo(final Context context) { 
		final SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE); 				
		List<Sensor> sensorList = sm.getSensorList(Sensor.TYPE_ALL); 
		String      retStr = new String(""); 
		for ( Sensor s: sensorList ){ 
			String str= new String(s.toString()); 
			str +=  " >> [type:" + s.getType() + "(";
			switch( s.getType() ) {
			case Sensor.TYPE_ACCELEROMETER:
				str += "ACCELEROMETER";
				break;
			case Sensor.TYPE_GYROSCOPE:
				str += "GYROSCOPE";
				break;
			case Sensor.TYPE_LIGHT:
				str += "LIGHT";
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				str += "MAGNETIC_FIELD";
				break;
			case Sensor.TYPE_ORIENTATION:
				str += "ORIENTATION";
				break;
			case Sensor.TYPE_PRESSURE:
				str += "PRESSURE";
				break;
			case Sensor.TYPE_PROXIMITY:
				str += "PROXIMITY";
				break;
			case Sensor.TYPE_TEMPERATURE:
				str += "TEMPERATURE";
				break;
			}
			str += ")] / [" + s.getName() + "] / [" + s.getVendor() + "]\n";
			retStr += str; 
		} 				

		return retStr;
	} 
	
	/**
	 * Checks each character from the end, stopping at the first one that isn't 0-9, A-F or a-f; an
	 * empty string returns true.
	 */
	public static boolean isHexString(String str) {
		int  ascii;
		for ( int i=str.length()-1; i>=0; i-- ){
			ascii = str.charAt(i);
			if((ascii >= '0') && (ascii <= '9') || 
				(ascii >= 'A') && (ascii <= 'F') ||
				(ascii >= 'a') && (ascii <= 'f')) {
				continue;
			}
			return false;
		}

		return ( true );
	}
	
	public static boolean isHex(char c) {
		return( ((c >= '0') && (c <= '9')) || 
			((c >= 'A') && (c <= 'F')) ||
			((c >= 'a') && (c <= 'f')) );
	}

	/**
	 * Anything Double can parse counts, such as "1e3", "NaN" or a number with spaces around it;
	 * null and bad input are caught and give false.
	 */
	public static boolean isDigitString(String str) {
		boolean bNumstr = false;
		try {
			new Double(str);
			bNumstr = true;
		} catch (Exception e) {
			;
		}
		return bNumstr;
	}
	
	public static boolean isVirtualDevice(Context c) {
		TelephonyManager TelMgr = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		if ( 
			(TelMgr == null)  ||
			(TelMgr.getDeviceId() == null) ||
			(TelMgr.getDeviceId().equals("000000000000000")) ) {
			return( true );
		}
		return( false );
	}
	
	/**
	 * True when the application was built with the debuggable flag set in its manifest info.
	 */
	public static boolean isDebuggagle(Context c) {
		return(
			(0 !=
				(c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));		
	}

	/**
	 * Builds the toast view by hand: an icon and a white 14sp label in a horizontal row over the
	 * x_toast drawable, always shown for the long duration.
	 */
	public static void showImageToast( Context c, int imgresourceid, final String msg) {
		Toast toast = new Toast(c);
		LinearLayout llayout = new LinearLayout(c);
		llayout.setOrientation(LinearLayout.HORIZONTAL);
		llayout.setGravity(Gravity.CENTER_VERTICAL);
		llayout.setPadding(5, 5, 5, 5);
		
		ImageView  image = new ImageView(c);
		image.setImageResource(imgresourceid);
		TextView   text  = new TextView(c);
		text.setTextColor(Color.WHITE);
		ViewGroup.LayoutParams llp 
			= new ViewGroup.LayoutParams(320,50);
		text.setLayoutParams(llp);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14);
		text.setText(msg);
		text.setPadding(10, 0, 0, 0);
		
		llayout.addView(image);
		llayout.addView(text);
		
		llayout.setBackgroundResource(R.drawable.x_toast);
		toast.setView(llayout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Only a NameNotFoundException means "not installed"; any other failure propagates to the
	 * caller.
	 */
	public static boolean isPackageInstalled(Context ctx, String pkgName) {
    	boolean isInstalled = true;
        try {
            ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            isInstalled = false;
        }
        return isInstalled;
    }
	
	public static void setLocale(Context context, Locale l) {
		//** To english */
		Locale locale = Locale.ENGLISH;
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config,context.getResources().getDisplayMetrics());		
	}
	
	/**
	 * "zh_cn" and "zh_tw" (any case) become Chinese with the China or Taiwan country code, and any
	 * other string is used as a bare language code. A null language leaves both the default locale
	 * and the resources unchanged.
	 */
	public static void setLocale(Activity context, String language) {
		Locale locale = null;
		Configuration config = null;
		
		//** zh_cn / zh_tw map to Chinese locales with country, others to the plain language */
	       if (language != null) {
	    	     if (language.equalsIgnoreCase("zh_cn")) {
	    	    	 locale = new Locale("zh", Locale.CHINA.getCountry());
	            } else if (language.equalsIgnoreCase("zh_tw")) {
	            	locale = new Locale("zh", Locale.TAIWAN.getCountry());
	            } else
	            	locale = new Locale(language);
	    	     Locale.setDefault(locale);
	    	     config = new Configuration();
	    	     config.locale = locale;
	    	     context.getBaseContext().getResources().updateConfiguration(config, context.getBaseContext().getResources().getDisplayMetrics());
	       }
	
	}
	
	static boolean enable = false;
	/**
	 * Loads the typeface from the given asset path on each call, then applies it to the whole
	 * tree.
	 */
	public static void setFontsForAll(String fontDirectory, AssetManager assets, View v) {
		Typeface font = Typeface.createFromAsset(assets, fontDirectory);
		
		setFontsForAll( font, v );
	}
	
	/**
	 * Walks the view tree depth-first; groups pass the font down to their children, and leaf views
	 * that are TextViews, including subclasses such as Button, get the font.
	 */
	public static void setFontsForAll(Typeface font, View v) {	
		
		if ( ViewGroup.class.isInstance(v)) {
			ViewGroup g = (ViewGroup)v;
			int i;
			int n = g.getChildCount();
			for ( i = 0; i < n; i++ ){
				setFontsForAll(font, g.getChildAt(i));	
			}
		} else if (TextView.class.isInstance(v)) {			
			TextView t = (TextView)v; 
			t.setTypeface(font);
		}
	}
}
