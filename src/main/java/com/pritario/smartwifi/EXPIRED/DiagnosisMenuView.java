/*
 * Menu page whose only behavior is subscribing to WifiProcess events while it is prepared.
 * initialize stores the WifiProcess, prepare registers this view as a callback, and clear
 * unregisters it. The inherited mbPrepared flag keeps repeated prepare or clear calls from
 * registering or unregistering twice. initialize must run first because prepare and clear both use
 * mWifiProc. All five event handlers are empty.
 */
package com.pritario.smartwifi.EXPIRED;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.menuview.AbstractMenuView;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

public class DiagnosisMenuView extends AbstractMenuView implements WifiProcess.WifiEventCallback {

	private Activity mContext;
	
	private Button mBtnStart;
	private TextView mTextResult;
	
	private WifiProcess mWifiProc;
	
	public DiagnosisMenuView(Context context) {
		super(context);
	}
	
	/**
	 * Only this constructor assigns the inherited menu drawables, background color and TITLE.
	 */
	public DiagnosisMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ID_PREV_BUTTON = R.drawable.menu_6_previous_selector;
		ID_NEXT_BUTTON = R.drawable.menu_6_next_selector;
		ID_TITLE_BUTTON = R.drawable.menu_6_title_selector;
		ID_BACKGROUND_COLOR = R.color.color_transparent;
		
		TITLE = context.getString(R.string.connection_diagnosis);
	}
	
	public void initialize(WifiProcess wifiproc) {
		mWifiProc = wifiproc;
	}
	
	@Override
	public void onWifiScanStateChanged(int state) {}

	@Override
	public void onSignalChanged(int rssi) {}

	@Override
	public void onWifiStateChanged(int state) {}

	@Override
	public void onNetworkIdsChanged(List<WifiConfigurationEx> wifiExs) {}
	
	@Override
	public void onFilteringListChanged() {}
	
	@Override
	public void prepare() {
		if (!mbPrepared) {
			mWifiProc.registerCallback(this);
			mbPrepared = true;
		}
	}

	@Override
	public void clear() {
		if (mbPrepared) {
			mWifiProc.unregisterCallback(this);
			// The button and result text references are released together with the callback.
			mBtnStart = null;
			mTextResult = null;
			mbPrepared = false;
		}
	}
}
