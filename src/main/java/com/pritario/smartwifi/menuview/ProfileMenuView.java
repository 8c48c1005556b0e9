/*
 * Shows the device's saved Wi-Fi profiles as a list inside a menu panel. Buttons remove all, open
 * or secured profiles, and a dialog for each profile can delete it, filter its SSID or save edits.
 * initialize must supply the WifiProcess, images and preferences before prepare, which registers
 * this view for Wi-Fi events, finds the list and buttons and loads the profiles; clear unregisters
 * and drops those views. Every change goes through WifiProcess followed by saveConfiguration. The
 * list is reloaded only by renewProfileList, which runs from prepare, onNetworkIdsChanged and
 * onWifiStateChanged.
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
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.Gutil;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.smartwifi_googleplay.ImageFactory;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

public class ProfileMenuView extends AbstractMenuView implements
		AdapterView.OnItemClickListener, WifiProcess.WifiEventCallback,
		View.OnClickListener {

	/**
	 * Height allowed per list row, in dp; refreshHeight multiplies it by the row count.
	 */
	private static final int VIEW_HEIGHT = 55; // dp

	private ImageFactory mImages;
	private WifiProcess mWifiProc;
	private ListView mList;
	private PreferenceAgent mPref;
	/**
	 * Profiles last fetched by renewProfileList; the adapter shows this list and the removal loops
	 * walk it.
	 */
	List<WifiConfigurationEx> mConfList;
	ProfileMenuAdapter mListAdapter;

	private Context mContext;
	private Button mBtnRemoveAll;
	private Button mBtnRemoveOpen;
	private Button mBtnRemoveSecurity;

	public ProfileMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ID_PREV_BUTTON = R.drawable.menu_2_previous_selector;
		ID_NEXT_BUTTON = R.drawable.menu_2_next_selector;
		ID_TITLE_BUTTON = R.drawable.menu_2_title_selector;

		ID_BACKGROUND_COLOR = R.color.color_transparent;
		TITLE = context.getString(R.string.profile_managemant);

		mContext = context;
	}

	/**
	 * Unlike the two-argument constructor, this one sets no button resources, title or mContext.
	 */
	public ProfileMenuView(Context context) {
		super(context);
	}

	/**
	 * Must run before prepare, because prepare and clear call into mWifiProc.
	 */
	public void initialize(WifiProcess wifiProc, ImageFactory images,
			PreferenceAgent pref) {
		mWifiProc = wifiProc;
		mImages = images;
		mPref = pref;
	}

	public void clear() {
		// Views are released only if prepare ran, so calling clear twice or before prepare only
		// resets the flag.
		if (mbPrepared) {
			mWifiProc.unregisterCallback(this);
			mList.removeAllViewsInLayout();
			mList = null;
			mBtnRemoveAll = null;
			mBtnRemoveOpen = null;
			mBtnRemoveSecurity = null;
		}

		mbPrepared = false;
	}

	/**
	 * The flag keeps a second call from registering the callback twice and rebuilding the list.
	 */
	public void prepare() {
		if (!mbPrepared) {
			mWifiProc.registerCallback(this);

			mList = (ListView) findViewById(R.id.profile_list);
			mBtnRemoveAll = (Button) findViewById(R.id.remove_all);
			mBtnRemoveOpen = (Button) findViewById(R.id.remove_open_aps);
			mBtnRemoveSecurity = (Button) findViewById(R.id.remove_security_aps);

			mBtnRemoveAll.setOnClickListener(this);
			mBtnRemoveOpen.setOnClickListener(this);
			mBtnRemoveSecurity.setOnClickListener(this);

			// false keeps the three removal buttons visible.
			renewProfileList(false);
		}

		mbPrepared = true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final WifiConfigurationEx config = (WifiConfigurationEx) parent
				.getItemAtPosition(position);

		final ProfileInfoDialog dlg = new ProfileInfoDialog(mContext,
				mWifiProc, config, mPref);

		// The dialog's mState, read after it closes, selects the action: STATE_DELETE removes this
		// profile, STATE_FILTER removes every profile with the same SSID and adds that SSID to the
		// filter list, STATE_IPMODE_OK saves edits to this profile. Any other value does nothing.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				switch (dlg.mState) {
				case ProfileInfoDialog.STATE_DELETE:
					mWifiProc.removeNetwork(config.mConf.networkId);
					mWifiProc.saveConfiguration();
					break;

				case ProfileInfoDialog.STATE_FILTER:
					// The comparison uses the stored SSID strings as they are, and the clicked
					// profile matches itself, so it is removed too.
					for (WifiConfigurationEx conf : mConfList) {
						if (conf.mConf.SSID.equals(config.mConf.SSID)) {
							mWifiProc.removeNetwork(conf.mConf.networkId);
						}
					}

					mWifiProc.saveConfiguration();

					// The filter entry uses the SSID with its quotes removed.
					mWifiProc.addFilterItem(
							new FilteringItem(ApState
									.convertToUnquotedString(config.mConf.SSID)),
							true);

					break;

				case ProfileInfoDialog.STATE_IPMODE_OK:

					// Sends the same config object that was given to the dialog.
					mWifiProc.updateNetwork(config);
					mWifiProc.saveConfiguration();

					break;
				}
			}
		});

		dlg.show();
	}

	/**
	 * bclear true hides the buttons with INVISIBLE, which keeps their space in the layout; either
	 * way the profiles are fetched again and a new adapter and click listener are attached.
	 */
	private void renewProfileList(boolean bclear) {

		final int flags = bclear ? View.INVISIBLE : View.VISIBLE;

		mBtnRemoveAll.setVisibility(flags);
		mBtnRemoveOpen.setVisibility(flags);
		mBtnRemoveSecurity.setVisibility(flags);

		mConfList = mWifiProc.getConfiguredNetworks();
		mListAdapter = new ProfileMenuAdapter(mContext, R.layout.ap_list_row,
				mConfList, mImages);
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(this);

		refreshHeight();
	}

	private void refreshHeight() {
		ViewGroup.LayoutParams layoutParams = mList.getLayoutParams();
		// Sizes the list to fit every row: with 4 profiles the height is Gutil.px(4 * 55 + 5),
		// that is Gutil.px(225).
		layoutParams.height = Gutil.px(mList.getCount() * VIEW_HEIGHT + 5);
		mList.setLayoutParams(layoutParams);
	}

	/**
	 * The passed list is ignored; renewProfileList fetches the profiles from mWifiProc again.
	 */
	public void onNetworkIdsChanged(List<WifiConfigurationEx> configList) {
		renewProfileList(false);
	}

	/**
	 * Scan, signal and filtering-list events do not change this view.
	 */
	public void onWifiScanStateChanged(int scanState) {
	}

	public void onSignalChanged(int rssi) {
	}

	/**
	 * DISABLED rebuilds the list with the removal buttons hidden, ENABLED with them shown; other
	 * states leave the view untouched.
	 */
	public void onWifiStateChanged(int wifiState) {
		switch (wifiState) {
		case WifiProcess.ENABLED:
			renewProfileList(false);
			break;
		case WifiProcess.DISABLED:
			renewProfileList(true);
			break;
		}
	}

	public void onFilteringListChanged() {
	}

	/**
	 * One handler serves all three buttons. The clicked view picks the message now and the removal
	 * later, and any other view returns without showing a dialog.
	 */
	public void onClick(final View v) {
		final AlertDialogExt dlg = new AlertDialogExt(mContext);

		if (v == mBtnRemoveAll) {
			dlg.setMessage(mContext.getString(R.string.remove_all_filter_item));
		} else if (v == mBtnRemoveOpen) {
			dlg.setMessage(mContext.getString(R.string.remove_open_profile));
		} else if (v == mBtnRemoveSecurity) {
			dlg.setMessage(mContext.getString(R.string.remove_security_profile));
		} else {
			return;
		}

		dlg.setButtons(mContext.getString(R.string.delete),
				mContext.getString(R.string.cancel), null,
				new AlertDialogExt.OnDismissListenerExt() {
					public void onDismissExt(DialogInterface dialog,
							int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							dialog.dismiss();

							// Each loop only calls removeNetwork; the single saveConfiguration
							// after the branches stores all removals at once.
							if (v == mBtnRemoveAll) {
								for (WifiConfigurationEx conf : mConfList) {
									mWifiProc.removeNetwork(conf.mConf.networkId);
								}
							} else if (v == mBtnRemoveOpen) {
								// The open security code is treated as open here; "security" removal
								// takes every other code, so the two buttons together cover all
								// profiles.
								for (WifiConfigurationEx conf : mConfList) {
									if (ApState
											.getWifiConfigurationSecurity(conf.mConf) == ApState.SECURITY_ID_OPEN) {
										mWifiProc
												.removeNetwork(conf.mConf.networkId);
									}
								}
							} else if (v == mBtnRemoveSecurity) {
								for (WifiConfigurationEx conf : mConfList) {
									if (ApState
											.getWifiConfigurationSecurity(conf.mConf) != ApState.SECURITY_ID_OPEN) {
										mWifiProc
												.removeNetwork(conf.mConf.networkId);
									}
								}
							}

							mWifiProc.saveConfiguration();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel closes the dialog without removing anything.
							dialog.cancel();
							break;
						}
					}
				});

		dlg.show();
	}
}
