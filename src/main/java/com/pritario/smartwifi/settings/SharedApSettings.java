/*
 * Lists the access points shared through the server-backed manager as preference rows and lets the
 * user delete them. initialize must supply the static preference agent and manager before the
 * activity is created, or onCreate finishes it at once. While the agent's flag shows the list has
 * not yet been fetched, a background task asks the server for it, shows a progress dialog
 * meanwhile and rebuilds the rows on success. Clicking a row opens a password dialog whose outcome
 * either asks the server to delete that access point or removes it only locally. A separate entry
 * deletes an access point typed in by BSSID. Server deletions go through processDelete on a worker
 * thread.
 */
package com.pritario.smartwifi.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.pritario.common.PritarioAgent.PritarioAgent;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.comutil.MyUtil;
import com.pritario.smartwifi.service.BackgroundReceiver;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.wifidonkeyclient.AwdRequestBean;
import com.pritario.smartwifi.wifidonkeyclient.AwdResponseBean;
import com.pritario.smartwifi.wifidonkeyclient.SharedApInfo;
import com.pritario.smartwifi.wifidonkeyclient.WifiDonkeyManager;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

/**
 * Shared AP List Preference
 */
public class SharedApSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	// Preference ------------------------------------------------
	public static final String KEY_SHARED_AP_LIST_CATEGORY = "shared_ap_list_category";
	public static final String KEY_SHARED_AP_MANUAL_DELETE = "shared_ap_manual_delete";

	private PreferenceCategory mApListCategoty;
	private Preference mManualDelete;
	private ArrayList<SharedApInfo> mSharedList;

	/**
	 * Static and set only by initialize, so they are shared by every instance of this activity.
	 */
	private  static PreferenceAgent mPrefMgr = null;
	private  static WifiDonkeyManager mWifiDonkey = null;		
	private Intent mResultIntent = new Intent();
	private static boolean mbInitialized = false;
	private ProgressDialog mProgressDlg = null;


	public static void  initialize(PreferenceAgent prefmgr, WifiDonkeyManager wifidonkey)
	{
		mPrefMgr = prefmgr;
		mWifiDonkey = wifidonkey;
		mbInitialized = true;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate must still run before finish(); the null check has to precede setLocale,
		// which reads the agent.
		if(mPrefMgr == null)
		{
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		MyUtil.setLocale(this, mPrefMgr.getAppLanguageCode());

		super.onCreate(savedInstanceState);

		if(!mbInitialized)
		{
			finish();
		}
		else
		{
			new DataFactory(this);
			addPreferencesFromResource(R.layout.shared_ap_settings);

			// refreshSharedList builds its rows from this reference.
			mSharedList = mWifiDonkey.getSharedApList();


			mApListCategoty = (PreferenceCategory) findPreference(KEY_SHARED_AP_LIST_CATEGORY);
			mManualDelete = findPreference(KEY_SHARED_AP_MANUAL_DELETE);
			mManualDelete.setOnPreferenceClickListener(this);
			
			refreshSharedList();

			// Skipped once the agent's flag says the list was already requested. Progress codes: 8
			// shows the progress dialog, 0 means a non-empty list came back, 1 an empty one, and 9
			// hides the dialog. A failed request publishes only 8 and 9 and leaves the flag unset,
			// so the next onCreate tries again.
			AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() { 
				protected Object doInBackground(Object... params) { 
					
					if(!mPrefMgr.getRequestSharedList())
					{
						publishProgress(8);
						if(requestSharedList())
						{
							if(mWifiDonkey.getSharedApList().size() > 0)
							{
								publishProgress(0);
							}
							else
							{
								publishProgress(1);
							}
						}
						publishProgress(9);
					}
					return null;
				}

				protected void onProgressUpdate(Object... values) { 
					switch((Integer)values[0])
					{

					// Case 0 shows the renewal toast and then falls through into case 1, so both
					// outcomes mark the list as requested and rebuild the rows.
					case 0:
						Toast.makeText(SharedApSettings.this, getString(R.string.renew_shared_ap_list), Toast.LENGTH_LONG).show();
					case 1:
						mPrefMgr.setRequestSharedList(true);
						// Existing rows are removed first; otherwise the rebuild would add every
						// row a second time.
						mApListCategoty.removeAll();
						refreshSharedList();						
						break;

					case 8:
						showProgressDialog(getString(R.string.inquiry_shared_list));
						break;

					case 9:
						hideProgressDialog();
						break;
					}					
					super.onProgressUpdate(values); 
				}
			}; 
			task.execute(null,null,null); 
		}
	}

	private void showProgressDialog(String msg)
	{
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage(msg);
		mProgressDlg.setCancelable(true);
		mProgressDlg.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				
			}
		});
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				
			}
			
		});
		// Skips showing when the activity is already finishing; mProgressDlg is still assigned, so
		// hideProgressDialog can dismiss it later.
		if(!isFinishing())
			mProgressDlg.show();
	}
	
	private void hideProgressDialog()
	{
		// Guards against a call before any progress dialog was created.
		if(mProgressDlg != null)
			mProgressDlg.dismiss();
	}

	private void refreshSharedList()
	{
		// An empty list yields one disabled placeholder row. Otherwise there is one row per access
		// point: two entries give two rows titled by BSSID, with summaries like "SSID / security
		// mode". Each row's key is its BSSID, which onPreferenceClick uses to look the entry up
		// again.
		if(mSharedList.size() == 0)
		{
			Preference pref = new Preference(this);
			pref.setTitle(getString(R.string.no_shared_ap));
			pref.setEnabled(false);
			mApListCategoty.addPreference(pref);
		}
		else
		{
			for(SharedApInfo sap:mSharedList)
			{
				Preference pref = new Preference(this);
				pref.setTitle(sap.mBssid);
				pref.setSummary(sap.mSsid + " / " + ApState.convertSecurityIdToString(sap.midSecurity));
				pref.setKey(sap.mBssid);
				pref.setOnPreferenceClickListener(SharedApSettings.this);
				mApListCategoty.addPreference(pref);
			}
		}
	}

	/**
	 * Called from doInBackground, so the blocking send runs off the UI thread. Returns false for a
	 * null response and for any status other than OK or not found.
	 */
	private boolean requestSharedList()
	{ 
		boolean result = false;
		AwdRequestBean request = mWifiDonkey.getAwdRequestBean();
		request.makeSharedListMethod();

		AwdResponseBean response = mWifiDonkey.send(request);

		if(response != null)
		{
			// Both OK and not found count as success and mark the list as refreshed. On not found
			// nothing is added.
			if (response.mIdStatus == AwdResponseBean.SC_OK) {
				mWifiDonkey.addSharedList(response.mSharedList);
				result = true;
			}
			else if(response.mIdStatus == AwdResponseBean.SC_NOT_FOUND)
			{
				result = true;
			}
		} 
		return result;
	}

	@Override
	protected void onPause() {
		PritarioAgent.onEndSession();
		// The background receiver is off while this screen is in front and is switched back on
		// when it pauses.
		BackgroundReceiver.enableBackgroundReceiver(this, true);	
		super.onPause();
	}

	@Override
	protected void onResume() {
		PritarioAgent.onStartSession();
		BackgroundReceiver.enableBackgroundReceiver(this, false);
		super.onResume();
	}	

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);		
	}	

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}	


	@Override 
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{	 
		// Every path returns true, accepting the change. For a keyed preference it also sets
		// RESULT_OK with the empty result intent.
		boolean bRet = true;

		String key = preference.getKey();

		if(key == null)
		{
			bRet = true;
		}
		else
		{
			bRet = true;
			if(bRet)	
			{
				setResult(RESULT_OK, mResultIntent);
			}
			MyLog.e("AAA", MyLog.getMethodName());
		}

		return bRet; 
	} 


	@Override
	public boolean onPreferenceTreeClick(
			PreferenceScreen preferenceScreen, Preference preference) 
	{
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceClick(final Preference pref)
	{
		boolean handled = false;
		if(pref == mManualDelete)
		{
			// This branch returns handled true; row clicks leave it false.
			final SharedApBssidPasswordDialog d = new SharedApBssidPasswordDialog(SharedApSettings.this);

			d.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					// Deleting a BSSID that is already in the shared list
					// is refused here, because that list has its own per-row delete.
					if(d.mState == SharedApBssidPasswordDialog.STATE_OK)
					{
						//먼저 공유AP리스트에 있는지 확인한다.
						if(mWifiDonkey.getSharedApInfo(d.mBssid) != null)
						{
							Toast.makeText(SharedApSettings.this, getString(R.string.cannot_delete_existing_ap_in_list), Toast.LENGTH_LONG).show();
						}
						else
						{
							// No callback is passed, since a typed BSSID that is not in the list
							// has no row to remove.
							AwdRequestBean request = mWifiDonkey.getAwdRequestBean();
							request.makeDeleteMethod(d.mBssid,d.mPassword);

							processDelete(request, null);

						}
					}										
				}
			});

			d.show();	
			handled = true;
		}
		else
		{
			// Rows are keyed by BSSID in refreshSharedList; a null lookup opens no dialog.
			final SharedApInfo ap = mWifiDonkey.getSharedApInfo(pref.getKey());

			if(ap != null)
			{
				final SharedApPasswordDialog dialog = new SharedApPasswordDialog(this, ap);

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialogInterface)
					{
						// Ok asks the server to delete with the typed password and removes the
						// row, list entry and saved copy only after the server confirms.
						// STATE_DELETE removes them locally without contacting the server. Cancel
						// does nothing.
						if(dialog.mPassword != null)
						{
							if(dialog.mState == SharedApPasswordDialog.STATE_OK)
							{
								AwdRequestBean request = mWifiDonkey.getAwdRequestBean();
								request.makeDeleteMethod(ap.mBssid,dialog.mPassword);
								processDelete(request, new Runnable()
								{
									public void run()
									{
									//선택된 항목을 삭제한다.
									mApListCategoty.removePreference(pref);
									mSharedList.remove(ap);
									mWifiDonkey.saveSharedList();
									}
								});
							}
							else if(dialog.mState == SharedApPasswordDialog.STATE_DELETE)
							{
								//선택된 항목을 삭제한다.
								mApListCategoty.removePreference(pref);
								mSharedList.remove(ap);
								mWifiDonkey.saveSharedList();
							}								
						}						
					}
				});

				dialog.show();

			}
		}
		return handled;
	}

	/** ondeleted runs on the UI thread once the server confirms the deletion. */
	private void processDelete(final AwdRequestBean request, final Runnable ondeleted)
	{
		// With no network only a toast is shown: nothing is sent and ondeleted does not run.
		if(!mWifiDonkey.isAvailNetwork())
		{
			Toast.makeText(SharedApSettings.this, getString(R.string.no_available_internet), Toast.LENGTH_LONG).show();
		}			
		else
		{
			// The request goes out on a worker thread, as the platform refuses network calls on
			// the UI thread; its answer is handled back on the UI thread.
			new Thread() { public void run() {
			final AwdResponseBean response = mWifiDonkey.send(request);
			runOnUiThread(new Runnable() { public void run() {
			boolean result = false;

			if(response == null)
			{
				Toast.makeText(SharedApSettings.this, getString(R.string.wifi_donkey_server_is_not_working), Toast.LENGTH_LONG).show();
			}
			else
			{
				// Only OK and not found count as deleted and run ondeleted. Every other status
				// does not, and any unlisted status shows no message.
				if (response.mIdStatus == AwdResponseBean.SC_OK) {
					Toast.makeText(SharedApSettings.this,  getString(R.string.shared_ap_is_deleted), Toast.LENGTH_LONG).show();
					result = true;
				}
				else if(response.mIdStatus == AwdResponseBean.SC_NOT_FOUND)
				{
					Toast.makeText(SharedApSettings.this, getString(R.string.shared_ap_is_aleady_deleted_or_not_share), Toast.LENGTH_LONG).show();
					result = true;
				}
				else if(response.mIdStatus == AwdResponseBean.SC_UNAUTHORIZED)
				{
					Toast.makeText(SharedApSettings.this, getString(R.string.shared_ap_password_is_invalid), Toast.LENGTH_LONG).show();
				}
				else if (response.mIdStatus == AwdResponseBean.SC_BAD_REQUEST)
				{
					Toast.makeText(SharedApSettings.this, getString(R.string.wifi_donkey_server_is_not_working), Toast.LENGTH_LONG).show();
				}
			}			
			// Example: SC_UNAUTHORIZED shows the invalid-password toast and leaves result false,
			// so the row stays. ondeleted is also skipped when the caller passed null.
			if(result && ondeleted != null)
				ondeleted.run();
			}});
			}}.start();
		}
	}
}
