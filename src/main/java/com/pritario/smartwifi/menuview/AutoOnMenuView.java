/*
 * Menu page that lists the saved auto-on items and offers a button to add the currently connected
 * access point. initialize() must run before prepare(). prepare() looks up the views, builds the
 * adapter over WifiProcess's item list, registers for Wi-Fi events and wires the add button, and
 * clear() undoes this. Item clicks and the add button open an AutoOnItemDialog, and onDismiss
 * rebuilds, saves and reloads the list after OK or Remove. Without telephony or a ready SIM, the
 * page disables the add button and skips the list setup.
 */
package com.pritario.smartwifi.menuview;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.comutil.Gutil;
import com.pritario.smartwifi.service.SmartWifiService;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.smartwifi_googleplay.ServiceAgent;

import java.util.List;

public class AutoOnMenuView extends AbstractMenuView implements AdapterView.OnItemClickListener, WifiProcess.WifiEventCallback, android.view.View.OnClickListener, DialogInterface.OnDismissListener  {

	/**
	 * Height of one row, used by refreshHeight to size the list.
	 */
	private static final int VIEW_HEIGHT = 55;

	private ListView mList;
	private Button mBtnAdd;

	private WifiProcess mWifiProc;
	private ServiceAgent mService;
	List<AutoOnItem> mItemList;
	AutoOnMenuAdapter mListAdapter;
	private PreferenceAgent mPref;
	private AutoOnItemDialog mAutoOnDlg;
	boolean bValid = false;
	private Context mContext;
	public AutoOnMenuView(Context context) {
		super(context);
	}

	public AutoOnMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);  
		// bValid stays true only when telephony is available and the SIM state is READY; prepare()
		// and clear() branch on it.
		bValid = true;
		if(tel == null){
			bValid = false;
		}else if(tel != null && tel.getSimState() != TelephonyManager.SIM_STATE_READY){
			bValid = false;
		}
		ID_PREV_BUTTON = R.drawable.menu_5_previous_selector;
		ID_NEXT_BUTTON = R.drawable.menu_5_next_selector;
		ID_TITLE_BUTTON = R.drawable.menu_5_title_selector;
		ID_BACKGROUND_COLOR = R.color.color_transparent;
		TITLE = mContext.getString(R.string.auto_onoff);
	}

	/**
	 * Initialize menu.  
	 * */
	public void initialize(WifiProcess wifiproc, PreferenceAgent pref, ServiceAgent service){
		mWifiProc = wifiproc;
		// renewAutoOnItemList builds the adapter over this list reference.
		mItemList = mWifiProc.getAutoOnItemList();
		mPref = pref;
		mService = service;
	}
	
	@Override
	public void clear() {
		// Undoes only what prepare() set up: the callback is unregistered and the list cleared
		// only when the valid branch registered them.
		if(mbPrepared){
			if(bValid){
				mWifiProc.unregisterCallback(this);
				mList.removeAllViewsInLayout();
			}
			mList = null;
			mBtnAdd = null;
			mbPrepared = false;
		}
	}


	@Override
	public void prepare(){
		// The guard keeps repeated prepare() calls from registering the Wi-Fi callback twice.
		if(!mbPrepared){
			mBtnAdd = (Button) findViewById(R.id.add_item);
			if(bValid){
				renewAutoOnItemList();
				mWifiProc.registerCallback(this);
				mBtnAdd.setOnClickListener(this);
			}else{
				mBtnAdd.setText(mContext.getString(R.string.not_run_without_usim));
				mBtnAdd.setEnabled(false);
			}
			mbPrepared = true;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		AutoOnItem item = (AutoOnItem) parent.getItemAtPosition(pos);
		// Skipped while any AutoOnItemDialog is showing. Passing the clicked item opens the dialog
		// in edit mode.
		if (!AutoOnItemDialog.isStaticShowing()) {
			mAutoOnDlg = new AutoOnItemDialog(mContext, mWifiProc, item, mService);
			mAutoOnDlg.setOnDismissListener(this);
			mAutoOnDlg.show();
		}
	}
	
	
	/**
	 * Call at a  changes. (Add, Remove AccessPoint item)
	 * */
	private void renewAutoOnItemList() {
		mList = (ListView) findViewById(R.id.autoap_list);
		// A new adapter is built on each call, so the current contents of mItemList show after OK
		// or Remove.
		mListAdapter = new AutoOnMenuAdapter(mContext, R.layout.autoon_list_row, mItemList);
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(this);
		refreshButton();
		refreshHeight();
	}
	
	private void refreshHeight(){
		ViewGroup.LayoutParams params = mList.getLayoutParams();
		// For example, 3 items give Gutil.px(3 * 55 + 5), which is Gutil.px(170).
		params.height = Gutil.px(mList.getCount() * VIEW_HEIGHT + 5);
		mList.setLayoutParams(params);
	}


	@Override
	public void onClick(View v) {
		if (v == mBtnAdd && !AutoOnItemDialog.isStaticShowing()) {
			mAutoOnDlg = new AutoOnItemDialog(mContext, mWifiProc, null, mService);
			mAutoOnDlg.setOnDismissListener(this);
			mAutoOnDlg.show();
		}
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog == mAutoOnDlg) {
			// A cancel needs no refresh. OK and Remove rebuild the adapter, save the list with
			// saveAutoOnList and ask the service to reload.
			switch (mAutoOnDlg.mState) {
			case AutoOnItemDialog.STATE_OK:
			case AutoOnItemDialog.STATE_REMOVE:
				renewAutoOnItemList();
				WifiProcess.saveAutoOnList(mContext, mItemList);
				mService.sendMessage(SmartWifiService.MSG_RELOAD_AUTOONLIST);
				break;
			}
		}
	}
	
	
	/**
	 * The add button is checked in this order: not connected, or no SSID or BSSID, disables it
	 * with a connect prompt. A BSSID already saved (ignoring case) disables it as a duplicate. A
	 * BSSID of all zeros disables it as unknown. Otherwise it is enabled with the SSID formatted
	 * into its label.
	 */
	private void refreshButton() {
		if(bValid){
			if (mWifiProc.isConnected() 
					&& mWifiProc.getConnectionInfo() != null 
					&&  (mWifiProc.getConnectionInfo().getSSID() != null & mWifiProc.getConnectionInfo().getBSSID() != null)) {
				String bssid = mWifiProc.getConnectionInfo().getBSSID();
				boolean bEntered = false;
				List<AutoOnItem> list = mWifiProc.getAutoOnItemList();
				for (AutoOnItem item : list) {
					// Items whose BSSID is null are skipped rather than compared.
					if(item.getBssid() == null) continue;
					if (item.getBssid().equalsIgnoreCase(bssid)) bEntered = true;
				}
				if (bEntered) {
					mBtnAdd.setEnabled(false);
					mBtnAdd.setText(mContext.getString(R.string.aleady_same_ap));
				} else {
					if (bssid.equalsIgnoreCase("00:00:00:00:00:00")) {
						mBtnAdd.setEnabled(false);
						mBtnAdd.setText(mContext.getString(R.string.unknown));
					} else {
						mBtnAdd.setEnabled(true);
						mBtnAdd.setText(String.format(mContext.getString(R.string.auto_onoff_btn), mWifiProc.getConnectionInfo().getSSID()));
					}
				}
			} else {
				mBtnAdd.setEnabled(false);
				mBtnAdd.setText(mContext.getString(R.string.connect_ap_first));
			}
		}

	}

	@Override
	public void onNetworkIdsChanged(List<WifiConfigurationEx> configList) {
	}

	@Override
	public void onWifiScanStateChanged(int scanstate) {
	}

	@Override
	public void onSignalChanged(int level) {
	}

	/**
	 * Only Wi-Fi state changes refresh the add button; the other callbacks do nothing.
	 */
	@Override
	public void onWifiStateChanged(int wifistate) {
		refreshButton();
	}

	@Override
	public void onFilteringListChanged() {
		
	}
}
