// Stand-in for the Adlib ad library's activity base class: a plain Activity that shows no ads.
package com.rentanix.adlib;

import android.app.Activity;

public class AdlibActivity extends Activity {

	private int mAdsContainerId;

	/** Remembers the container of the ad views; this stand-in puts no ad into it. */
	public void setAdsContainer(int id) {
		mAdsContainerId = id;
	}
}
