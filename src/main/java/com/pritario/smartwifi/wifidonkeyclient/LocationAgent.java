/*
 * Wraps the system LocationManager: it registers itself for GPS and/or network fixes, caches the
 * newest fix and forwards every callback to the listeners added to it. startLocationUpdates seeds
 * the cache from the last known location of the best enabled provider and replays it through
 * onLocationChanged, so listeners get a fix at once. getSpeed and the getAddress methods read that
 * cached fix, the latter turning it into a street address with a Geocoder. Each
 * startLocationUpdates should be paired with stopLocationUpdates, which drops both providers.
 */
package com.pritario.smartwifi.wifidonkeyclient;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.pritario.smartwifi.comutil.MyLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationAgent implements LocationListener, GpsStatus.Listener {
	private Context mContext;
	private LocationManager mLocMgr;
	private Location mLastLoc = null;
	private Criteria mFindCrit;
	private Criteria mCoarseCrit;

	/**
	 * Listeners are called in the order they were added; one added twice is called twice, and
	 * removeListener drops only its first occurrence.
	 */
	private ArrayList<LocationListener> mListenerList;

	public LocationAgent(Context context) {
		mLastLoc = null;
		mFindCrit = new Criteria();
		mCoarseCrit = new Criteria();
		mListenerList = new ArrayList<LocationListener>();

		mContext = context;
		mLocMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		// We'll use the following criteria to find a location
		mFindCrit.setAccuracy(Criteria.ACCURACY_FINE);
		mFindCrit.setPowerRequirement(Criteria.NO_REQUIREMENT);
		mFindCrit.setAltitudeRequired(false);
		mFindCrit.setBearingRequired(false);
		mFindCrit.setSpeedRequired(false);
		mFindCrit.setCostAllowed(true);
		// This second power setting replaces NO_REQUIREMENT set above, so the criteria end with
		// POWER_HIGH.
		mFindCrit.setPowerRequirement(Criteria.POWER_HIGH);
	}

	public void addListener(LocationListener listener) {
		mListenerList.add(listener);
	}

	public void removeListener(LocationListener listener) {
		mListenerList.remove(listener);
	}

	public void startLocationUpdates(boolean bEnableGps, boolean bEnableNetwork) {
		try {
			if (bEnableGps) {
				// A minimum time and distance of 0 ask for every fix the provider delivers; both
				// providers report to this same object.
				mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
			if (bEnableNetwork) {
				mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
			//initialize last location
			String strProvider = mLocMgr.getBestProvider(mFindCrit, true);
			// With enabledOnly true, getBestProvider returns null when no enabled provider fits;
			// the previously cached fix is then kept and still replayed below.
			if (strProvider != null) {
				mLastLoc = mLocMgr.getLastKnownLocation(strProvider);
			}

			if (mLastLoc != null) {
				//if last location is available, trigger onLocationChanged callback.
				onLocationChanged(mLastLoc);

			}
		} catch (java.lang.IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// A missing location permission raises a SecurityException that lands here; a provider
			// registered before the failure stays registered.
			e.printStackTrace();
		}
	}

	public void stopLocationUpdates() {
		// Unregisters both providers in one call; the listener list is left as it is.
		mLocMgr.removeUpdates(this);
	}

	public Location getLastLocation() {
		return mLastLoc;
	}

	public boolean isGpsEnabled() {
		return mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkProviderEnabled() {
		return mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public String getBestProvider() {
		return mLocMgr.getBestProvider(mFindCrit, true);
	}

	/**
	 * Show location source settings
	 */
	public void showLocationSettings() {
		mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public float getSpeed() {
		// The speed from the fix is in metres per second; multiplying by 3.6 gives km/h, so 10 m/s
		// becomes 36. Before any fix has arrived the speed is 0.
		return mLastLoc == null ? 0 : mLastLoc.getSpeed() * 3.6f;
	}

	/**
	 * Requests at most one result and returns its first address line, or null when there is no
	 * result or the lookup throws IOException.
	 */
	public String getAddress(double latitude, double longitude, java.util.Locale locale) {
		Geocoder geoCoder = new Geocoder(mContext, locale);
		String strResult = null;
		try {
			List<Address> list_address;
			list_address = geoCoder.getFromLocation(latitude, longitude, 1);
			if (list_address != null && !list_address.isEmpty() && list_address.get(0) != null) {
				strResult = list_address.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strResult;
	}

	public String getAddress(Location location, java.util.Locale locale) {
		return getAddress(location.getLatitude(), location.getLongitude(), locale);
	}

	public String getAddressOfLastLocation(java.util.Locale locale) {
		// Needs a cached fix: with none, mLastLoc is null and getAddress(Location) dereferences
		// it.
		return getAddress(mLastLoc, locale);
	}

	@Override
	public void onGpsStatusChanged(int event) {
	}

	@Override
	public void onLocationChanged(Location location) {
		MyLog.i("AAA", "onLocationChanged: " + location.getAccuracy() + " / ");

		// The cache is updated before listeners run, so a listener that calls getLastLocation sees
		// this same fix.
		mLastLoc = location;
		for (LocationListener listener : mListenerList) {
			listener.onLocationChanged(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// This and the next two callbacks forward their arguments to every listener unchanged.
		for (LocationListener listener : mListenerList) {
			listener.onProviderDisabled(provider);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		for (LocationListener listener : mListenerList) {
			listener.onProviderEnabled(provider);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		for (LocationListener listener : mListenerList) {
			listener.onStatusChanged(provider, status, extras);
		}
	}

}
