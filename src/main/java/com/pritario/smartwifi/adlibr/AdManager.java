/*
 * Configures the ad mediation library and tracks the height of the ad area. The constructor
 * estimates a height from the screen width, and getAdLayoutRealHeight replaces it with the
 * measured height of the R.id.ads container once that view has been laid out. initAds maps each
 * platform name to an adapter class name, then sets the library key.
 */
package com.pritario.smartwifi.adlibr;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibConfig;

public class AdManager {
	
	interface AdEventListener {
		
		public void onAdDownloadResult(boolean bSuccess);
		
		public void onAdClicked();
	}
	
	private Activity mActivity = null;
	
	private static final int ADVIEW_HEIGHT_480BASE = 75;
	
	private int mAdHeight = 0;

	
	/**
	 * The estimate scales a 75-pixel banner designed for a 480-pixel-wide screen, e.g. a 720-pixel
	 * width gives a scale of 1.5 and a height of 112 after truncation.
	 */
	public AdManager(Activity activity) {
		mActivity = activity;
		
		//480*75 기준
		float scale = (float)((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth() / 480f;
		
		mAdHeight = (int)((float)ADVIEW_HEIGHT_480BASE * scale);
	}
	
	public int getAdLayoutRealHeight() {
		AdlibAdViewContainer adHeightProvider = (AdlibAdViewContainer)mActivity.findViewById(R.id.ads);
		if (null != adHeightProvider) {
			// A height of 0 means the container is not measured yet, so the cached value is kept;
			// once a measured height is stored, later calls return it even if the view is gone.
			if (adHeightProvider.getHeight() > 0) {
				mAdHeight = adHeightProvider.getHeight();
			}
		}
		
		return mAdHeight;
	}
	
	public void initAds() {
		AdlibConfig.getInstance().bindPlatform(
				"ADAM",      
				"com.pritario.smartwifi.adlibr.SubAdlibAdViewAdam");      
		AdlibConfig.getInstance().bindPlatform(
				"ADMOB",      
				"com.pritario.smartwifi.adlibr.SubAdlibAdViewAdmob");
		AdlibConfig.getInstance().bindPlatform(
				"NAVER",      
				"com.pritario.smartwifi.adlibr.SubAdlibAdViewNaverAdPost");
		AdlibConfig.getInstance().bindPlatform(
				"INMOBI",      
				"com.pritario.smartwifi.adlibr.SubAdlibAdViewInmobi");
		AdlibConfig.getInstance().bindPlatform(
				"MMEDIA",
				"com.pritario.smartwifi.adlibr.SubAdlibAdViewMMedia");
		
		AdlibConfig.getInstance().setAdlibKey(DataFactory.ADPLATFORM_LIBRARY_ADLIBR_ID);
	}
}
