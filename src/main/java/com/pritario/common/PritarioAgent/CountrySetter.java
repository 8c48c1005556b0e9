/*
 * Tracks the device's country as a code held in mLastCountry, which starts from
 * BaseInfo.NETWORK_COUNTRY or "XX". listenCountry should run first: it records whether a location
 * permission is granted and, if so, registers a listener that stores one location fix and stops
 * updates. discoverCountry then reverse-geocodes that fix on the permission path, or falls back to
 * the SIM, network and locale country otherwise. It returns the cached code when nothing new is
 * found.
 */
package com.pritario.common.PritarioAgent;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.pritario.smartwifi.wifidonkeyclient.LocationAgent;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CountrySetter
{

	private Context		mContext;
	private LocationAgent mLogAgent;

	/**
	 * Stays false until listenCountry runs, so discoverCountry uses the SIM/network/locale path
	 * before that call.
	 */
	private boolean		mbLocPermission = false;
	private double		mLongitude = 0.0;
	private double		mLatitude = 0.0;
	/**
	 * Set by the location listener and cleared only after a geocode returns a country, so a failed
	 * geocode is retried on the next call.
	 */
	private boolean		mbLocChanged = false;
	private boolean		mbExactCountry = false; // whether country is discoved from location or from SIM/network/locale
	/**
	 * Set true whenever a geocoded country replaces a different or non-two-letter code; nothing in
	 * this class resets it.
	 */
	private boolean		mbChdCountry = false;	
	private String		mLastCountry = null;
	
	public CountrySetter(Context context) {
		// "XX" has two letters, so on the no-permission path the fallback lookup is skipped and
		// "XX" is kept; on the permission path, a geocoded "FR" differs from it and is marked as a
		// change.
		mLastCountry = BaseInfo.NETWORK_COUNTRY == null?"XX":BaseInfo.NETWORK_COUNTRY;
		mContext  = context;
		mLogAgent = new LocationAgent(mContext);
	}

	public Location getLastLocation() {
		return mLogAgent.getLastLocation();
	}

	public String getCountry() {
		return mLastCountry;
	}
	
	/**
	 * Returns null, not the cached code, when no network is available; otherwise it returns
	 * mLastCountry, possibly unchanged.
	 */
	public String discoverCountry()
	{
		TempUtil.i( this, TempUtil.getMethodName(), "discovering country...", true );
		
		// can't find the country while not connecting to internet
		if( NetworkUtil.isAvailNetwork(mContext) == false )
		{
			TempUtil.i( this, TempUtil.getMethodName(), "cannot use network", false );
			return null;
		}

		if( mbLocPermission )
		{
			// Without a new fix since the last successful geocode, no lookup is made and the
			// cached code is returned.
			if( mbLocChanged )
			{
				long 		nStartTime = System.currentTimeMillis();

				String	country = discoverCountryCode( mLatitude, mLongitude );
				long		nEndTime = System.currentTimeMillis();
				TempUtil.i( this, TempUtil.getMethodName(), "Elapsed Time to get Country: " + (nEndTime-nStartTime), true );

				if( country != null )
				{
					// Comparison ignores case, so a geocoded "fr" against a stored "FR" is not
					// treated as a change and the stored casing is kept.
					if( mLastCountry != null
						&& mLastCountry.length() == 2 )
					{
						if( mLastCountry.equalsIgnoreCase(country) == false )
						{
							mbChdCountry = true;
							mLastCountry = country;
						}
					}
					else
					{
						// from unknown country to exact country
						mbChdCountry = true;
						mLastCountry = country;
					}

					mbExactCountry = true;
					mbLocChanged = false; // set to true by the location listener, reset once the country is discovered.
				}
			}
		}
		else
		{
			// Runs only while the stored code is not two letters, so once a two-letter code is
			// set, later calls on this path do not look again.
			if( mLastCountry == null
				|| mLastCountry.length() != 2 )
			{
				String	 country = null;

				TelephonyManager telmgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
				if( telmgr != null )
				{
					// A non-empty SIM code of any length is accepted; the network code is used
					// only when the SIM gives nothing; the locale is used only when the network
					// code is not two letters. If telmgr is null, country stays null and the next
					// call tries again.
					country = telmgr.getSimCountryIso(); // get SIM country first!
					if( country == null || country.length() == 0 )
					{						
						country = telmgr.getNetworkCountryIso();
						if( country == null || country.length() != 2 )
						{
							Locale	clsLocale = mContext.getResources().getConfiguration().locale;
							if( clsLocale != null )
							{
								country = clsLocale.getCountry();
							}
						}
					}
				}				

				mbExactCountry = false;
				mLastCountry = country;
			}
		}
		
		TempUtil.i( this, TempUtil.getMethodName(), "discoved country - [" + mLastCountry + "]", true );
				
		return mLastCountry;
	}	

	public void listenCountry()
	{
		// Either coarse or fine location permission is enough to use the geocoding path.
		mbLocPermission = mContext.getPackageManager().checkPermission(
				permission.ACCESS_COARSE_LOCATION,
				mContext.getPackageName() ) == PackageManager.PERMISSION_GRANTED ||
				mContext.getPackageManager().checkPermission(
						permission.ACCESS_FINE_LOCATION,
						mContext.getPackageName() ) == PackageManager.PERMISSION_GRANTED;
		
		// if there is no permission, getting the country depend on SIM country
		if( mbLocPermission )
		{
			mLogAgent.startLocationUpdates( false, true );

			// The listener is added whether or not a last location exists, so the next fix sets
			// mbLocChanged.
			mLogAgent.addListener( new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) { }
				@Override
				public void onProviderEnabled(String provider) { }
				@Override
				public void onProviderDisabled(String provider) { }
				@Override
				public void onLocationChanged(Location location) {
					// Only the first fix matters: updates stop right after it, so a later
					// listenCountry call is needed to get a newer location.
					mLatitude = location.getLatitude();
					mLongitude = location.getLongitude();

					mbLocChanged = true;
					mLogAgent.stopLocationUpdates();

					TempUtil.i( this, TempUtil.getMethodName(), "LocationChanged", true );
				}
			} );
		}
	}

	/**
	 * Asks Geocoder for at most one address and returns its country code. It returns null when no
	 * address comes back or when the lookup throws IOException. The call runs on the caller's
	 * thread, and discoverCountry logs how long it took.
	 */
	private String discoverCountryCode( double latitude, double longitude )
	{
		long		nStartTime = System.currentTimeMillis();
		Geocoder	geoCoder = new Geocoder( mContext );
		try {
			List<Address> 	address = geoCoder.getFromLocation( latitude, longitude, 1 );
			
			if( address != null
					&& address.size() > 0
					&& address.get(0) != null )
			{
				return address.get(0).getCountryCode();
			}				
			
		} catch (IOException e) {
			// getFromLocation() may sometimes fail
			e.printStackTrace();
		}
		return null;
	}
	
}
