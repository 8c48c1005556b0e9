/*
 * Menu page listing the SSIDs being filtered, built from WifiProcess's filter item list.
 * initialize must be called first, then prepare registers for WiFi events, builds the list and
 * wires the buttons; clear undoes the registration and drops the views. Adding goes through
 * FilteringItemDialog, and the item is added in onDismiss when that dialog reports STATE_REMOVE.
 * Deleting one item or all of them goes through a confirmation alert. The list and its height are
 * rebuilt whenever onFilteringListChanged is called.
 */
package com.pritario.smartwifi.menuview;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.comutil.Gutil;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

public class FilteringMenuView
								extends AbstractMenuView
								implements
								AdapterView.OnItemClickListener,
								WifiProcess.WifiEventCallback,
								View.OnClickListener,
								DialogInterface.OnDismissListener{
	
		
	private ListView mList;							
	/////////////////////////////////////////////
	//module
	/////////////////////////////////////////////
    List<FilteringItem> mItemList;
    FilteringMenuAdapter mListAdapter;
	private Button mBtnRemoveAll;
	private Button mBtnAddItem;

	/**
	 * Row height per item, given to Gutil.px together with a 5-unit margin in refreshHeight.
	 */
	private static final int VIEW_HEIGHT = 55;

	/**
	 * The add dialog last opened here; onDismiss compares against it to react only to that dialog.
	 */
	private FilteringItemDialog mFilterDlg;
	/////////////////////////////////////////////
	//environment
	/////////////////////////////////////////////
	private WifiProcess mWifiProc;
	private PreferenceAgent mPref;
	private Context mContext;
    public FilteringMenuView(Context context) {
		super(context);
	}
    public FilteringMenuView(Context context, AttributeSet attrs) {
		// Assigns this page's button drawables, background colour and title to fields inherited
		// from AbstractMenuView.
		super(context, attrs);

		ID_PREV_BUTTON = R.drawable.menu_5_previous_selector;
		ID_NEXT_BUTTON = R.drawable.menu_5_next_selector;
		ID_TITLE_BUTTON = R.drawable.menu_5_title_selector;
		ID_BACKGROUND_COLOR = R.color.color_transparent;
		TITLE = context.getString(R.string.ap_filitering);

		mContext = context;
	}

	/**
	 * Must run before prepare, which uses both the WiFi process and the preferences.
	 */
	public void initialize(WifiProcess wifiproc, PreferenceAgent pref){
		mWifiProc = wifiproc;
		mPref = pref;
	}

	@Override
	public void clear() {
		// Does nothing unless prepare has run, so repeated calls are harmless.
		if(mbPrepared){
			mWifiProc.unregisterCallback(this);

			mList.removeAllViewsInLayout();
			mList = null;
			
			mBtnRemoveAll = null;
			mBtnAddItem = null;

			mbPrepared = false;
		}
	}

	@Override
	public void prepare() {
		// Runs once until clear resets mbPrepared, so callbacks are not registered twice.
		if(!mbPrepared){
			mWifiProc.registerCallback(this);
			
			renewFilterItemList();

			mBtnRemoveAll = ((Button)findViewById(R.id.remove_all));
			mBtnAddItem = ((Button)findViewById(R.id.add_item));
			mBtnRemoveAll.setOnClickListener(this);
			mBtnAddItem.setOnClickListener(this);

			// Both buttons follow the AP filtering preference as read at prepare time; a later
			// change is not picked up until the next prepare.
			mBtnAddItem.setEnabled(mPref.getApFilteringEnabled());
			mBtnRemoveAll.setEnabled(mPref.getApFilteringEnabled());

			mbPrepared = true;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, 
										int position, long id) {
		// Final so the alert listener deletes exactly the item that was tapped.
		final FilteringItem filteritem 
							= (FilteringItem)parent.getItemAtPosition(position);
		
		AlertDialogExt dlg = new AlertDialogExt(mContext);
		dlg.setMessage(filteritem.mSsid);
		
		dlg.setButtons(
				mContext.getString(R.string.delete),
				mContext.getString(R.string.cancel),
				null,				
				new AlertDialogExt.OnDismissListenerExt(){
								@Override
								public void onDismissExt(DialogInterface dialog, int button) {
									switch(button){
									case DialogInterface.BUTTON_NEGATIVE:
										dialog.cancel();
										break;
									case DialogInterface.BUTTON_POSITIVE:
										dialog.dismiss();
										mWifiProc.removeFilterItem(filteritem, true);
										break;
									}
								}
				}
			);
		dlg.show();
	}
	/////////////////////////
	//private
	/////////////////////////
	private void renewFilterItemList(){
		mList = (ListView)findViewById(R.id.filtering_list);
		// The semaphore is held while the list is read and the adapter built, and released before
		// the view is updated.
		WifiProcess.acquireSema(mWifiProc.mFilterItemSema, true);
		mItemList = mWifiProc.getFilterItemList();

		//adapter
		mListAdapter = new FilteringMenuAdapter(
												mContext,
												R.layout.filtering_list_row, 
												mItemList);
		WifiProcess.releaseSema(mWifiProc.mFilterItemSema);

		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(this);
		refreshHeight();
	}
	
	private void refreshHeight(){
		ViewGroup.LayoutParams params = mList.getLayoutParams();
		// Sizes the list to fit every row: with 3 items, 3*55+5 = 170 is passed to Gutil.px.
		params.height = Gutil.px(mList.getCount()*VIEW_HEIGHT+5);
		mList.setLayoutParams(params);
	}
	///////////////////////////////
	//WifiEventCallback
	///////////////////////////////
	@Override
	public void onNetworkIdsChanged(List<WifiConfigurationEx> configList) {
	}
	@Override
	public void onWifiScanStateChanged(int scanState) {
	}
	@Override
	public void onSignalChanged(int rssi) {
	}
	@Override
	public void onWifiStateChanged(int wifiState) {
	}
	@Override
	public void onFilteringListChanged() {
		// Rebuilds the adapter and height from the current list.
		renewFilterItemList();
	}
	///////////////////////////////
	//ClickListener
	///////////////////////////////
	@Override
	public void onClick(View v) {
		synchronized(this){
			if ( v == mBtnAddItem ){
				// The static flag stops a second add dialog from opening while one is showing.
				if(!FilteringItemDialog.isStaticShowing()){
					mFilterDlg = new FilteringItemDialog(mContext, mWifiProc);
					mFilterDlg.setOnDismissListener(this);
					mFilterDlg.show();
				}
			}
			else if ( v == mBtnRemoveAll ){
				AlertDialogExt dlg = new AlertDialogExt(mContext);
				dlg.setMessage(
							mContext.getString(R.string.q_remove_all_filtering_item));
				dlg.setButtons(
						mContext.getString(R.string.delete),
						mContext.getString(R.string.cancel),
						null,
						new AlertDialogExt.OnDismissListenerExt(){
	
	
										@Override
										public void onDismissExt(
															DialogInterface dialog, 
															int button) {
											switch(button){
											case DialogInterface.BUTTON_NEGATIVE:
												dialog.cancel();
												break;
											case DialogInterface.BUTTON_POSITIVE:
												dialog.dismiss();
												// Runs only after Delete; Cancel just closes the
												// alert.
												mWifiProc.removeAllFilterItems();
												break;
											}
										}
						});
				dlg.show();
			}
		}
	}
	///////////////////////////////
	//onDismiss
	///////////////////////////////
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissals of other dialogs are ignored; STATE_CANCEL adds nothing and leaves mFilterDlg
		// set until the next add replaces it.
		if(dialog == mFilterDlg){
			switch(mFilterDlg.mState){
			case FilteringItemDialog.STATE_REMOVE:
				mWifiProc.addFilterItem(mFilterDlg.mItem, true);
				mFilterDlg = null;
				break;
			}
		}
	}
}
