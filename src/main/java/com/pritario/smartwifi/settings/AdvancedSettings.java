/*
 * Hosts the advanced-settings screen, which shows stored options as preferences and writes user
 * changes back through the shared preference agent. initialize() must run first to fill the static
 * agent, donkey manager and service fields; onCreate closes the screen if it has not. onResume
 * reloads every control from the agent, and onPreferenceChange saves each accepted change and
 * pushes a reload to the background receiver and the service. Clicks on plain entries open
 * confirmation, complaint-mail or shared-AP screens in onPreferenceTreeClick, and a language
 * change can end the activity with RESULT_RESTART.
 */
package com.pritario.smartwifi.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.pritario.common.PritarioAgent.PritarioAgent;
import com.pritario.common.UpdateManager.UpdateManager;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.comutil.MyUtil;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.service.BackgroundReceiver;
import com.pritario.smartwifi.service.SmartWifiService;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.smartwifi_googleplay.ServiceAgent;
import com.pritario.smartwifi.wifidonkeyclient.WifiDonkeyManager;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

public class AdvancedSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	public static final String KEY_APP_NOTI_MODE = "app_notification_mode";
	public static final String KEY_CHANGE_LANGUAGE = "change_language";
	public static final String KEY_REMOVE_INVALID_PROFILE = "remove_invalid_profile";
	public static final String KEY_CHANNEL_INTERFERENCE = "channel_interference";
	public static final String KEY_USE_WIFI_DONKEY = "use_wifi_donkey";
	public static final String KEY_SHRED_AP_SETTINGS = "shared_ap_settings";
	public static final String KEY_RESTORE_SETTING = "restore_setting";
	public static final String KEY_SEND_COMPLAINT = "send_complaint";
	public static final String KEY_MANAGE_REDIRECTION = "manage_redirection";
	public static final String KEY_AUTO_DISCONNECT = "auto_disconnect";
	public static final String KEY_AUTO_WIFI_OFF = "auto_wifi_off";
	public static final String KEY_AUTO_WIFI_ON = "auto_wifi_on";
	public static final String KEY_KEEP_ALIVE = "keep_alive";
	public static final String KEY_SCAN_PERIOD = "scan_period";
	public static final String KEY_IAP_SETTINGS = "iap_settings";
	public static final String KEY_APP_AUTO_RUN = "auto_run";
	public static final String KEY_NETWORK_ALARM = "network_alarm";

	
	/**
	 * Static state set only by initialize() and shared by every instance of this activity; it
	 * stays null or false until that call.
	 */
	private static PreferenceAgent mPrefMgr;
	private static WifiDonkeyManager mWifiDonkey;
	private static boolean mbInitialized = false;
	private static ServiceAgent mService;

	//preference 구성품들.
	private ListPreference mAppNofiModePref;
	private CheckBoxPreference mRemoveInvalidProfilePref;
	private CheckBoxPreference mChannelInterference;
	private CheckBoxPreference mUseWifiDonkey;
	private CheckBoxPreference mAutoDisconnectPref;
	private ListPreference mRedirectionSettings;
	private ListPreference mScanPeriodPref;
	private CheckBoxPreference mAutoWiFiOn;
	private CheckBoxPreference mKeepAlive;
	private CheckBoxPreference mAppAutoRun;
	private CheckBoxPreference mNetworkAlarm;
	
	private ListPreference mChangeLanguage;
	private ListPreference mAutoWifiOff;
	private Preference mRestoreSetting;
	private Preference mSendComplaint;
	private Preference mSharedApSettings;
	
	/**
	 * One empty intent reused for every setResult call, for RESULT_OK as well as RESULT_RESTART.
	 */
	private Intent mResultIntent = new Intent();

     @Override
     protected void onCreate(Bundle savedInstanceState) {
    	// With no agent there is nothing to read the language from, but super.onCreate must still
    	// run before finish() or the framework rejects the activity.
    	if(mPrefMgr == null) {
        	 super.onCreate(savedInstanceState);
 			finish();
 			return;
 		}
    	 
		// The locale is applied before super.onCreate so the screen's resources load in the stored
		// app language; a newly saved language therefore shows only when the activity is created
		// again.
		MyUtil.setLocale(this, mPrefMgr.getAppLanguageCode());
 		super.onCreate(savedInstanceState);
 		
 		//데이터가 초기화되지 않았다면 여기서 종료한다.
 		if(mbInitialized == false){
 			finish();
 			return;
 		}
 		
         // Every findPreference below expects its key in this layout; a missing key leaves a null
         // field and the listener call on the next line throws.
         addPreferencesFromResource(R.layout.settings);
         
         mAppNofiModePref = (ListPreference)findPreference(KEY_APP_NOTI_MODE);
         mAppNofiModePref.setOnPreferenceChangeListener(this);
         mRemoveInvalidProfilePref = (CheckBoxPreference)findPreference(KEY_REMOVE_INVALID_PROFILE);
         mRemoveInvalidProfilePref.setOnPreferenceChangeListener(this); 
         mChannelInterference = (CheckBoxPreference)findPreference(KEY_CHANNEL_INTERFERENCE);
         mChannelInterference.setOnPreferenceChangeListener(this);
         mUseWifiDonkey = (CheckBoxPreference)findPreference(KEY_USE_WIFI_DONKEY);
         mUseWifiDonkey.setOnPreferenceChangeListener(this);
         mRedirectionSettings = (ListPreference)findPreference(KEY_MANAGE_REDIRECTION);
         mRedirectionSettings.setOnPreferenceChangeListener(this);

         mRestoreSetting = findPreference(KEY_RESTORE_SETTING);
         mRestoreSetting.setOnPreferenceChangeListener(this);
         mSendComplaint = findPreference(KEY_SEND_COMPLAINT);
         mSendComplaint.setOnPreferenceChangeListener(this);
         mSharedApSettings = findPreference(KEY_SHRED_AP_SETTINGS);
         mSharedApSettings.setOnPreferenceChangeListener(this);
         mChangeLanguage = (ListPreference)findPreference(KEY_CHANGE_LANGUAGE);
         mChangeLanguage.setOnPreferenceChangeListener(this);
         mAutoDisconnectPref = (CheckBoxPreference)findPreference(KEY_AUTO_DISCONNECT);
         mAutoDisconnectPref.setOnPreferenceChangeListener(this);
         mAutoWifiOff = (ListPreference)findPreference(KEY_AUTO_WIFI_OFF);
         mAutoWifiOff.setOnPreferenceChangeListener(this);
         mKeepAlive = (CheckBoxPreference)findPreference(KEY_KEEP_ALIVE);
         mKeepAlive.setOnPreferenceChangeListener(this);
         mAutoWiFiOn = (CheckBoxPreference)findPreference(KEY_AUTO_WIFI_ON);
         mAutoWiFiOn.setOnPreferenceChangeListener(this);
         mAppAutoRun = (CheckBoxPreference)findPreference(KEY_APP_AUTO_RUN);
         mAppAutoRun.setOnPreferenceChangeListener(this);
         mNetworkAlarm = (CheckBoxPreference)findPreference(KEY_NETWORK_ALARM);
          mNetworkAlarm.setOnPreferenceChangeListener(this);
         
          mTmpCheckPref = new CheckBoxPreference(this);
          mTmpListPref = new ListPreference(this);
     }


	@Override
	protected void onPause() {
		PritarioAgent.onEndSession();
		BackgroundReceiver.enableBackgroundReceiver(this, true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		PritarioAgent.onStartSession();
		BackgroundReceiver.enableBackgroundReceiver(this, false);
		
     	// Runs on every resume, so values changed elsewhere, such as by restoring defaults, show
     	// up when the user returns to the screen.
     	refreshPreferences();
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
	 
	 private void refreshPreferences(){
         // List preferences hold string values, so stored ints are converted; for example
         // notification mode 2 becomes "2" and has to match an entry value in the layout.
         mAppNofiModePref.setValue(Integer.toString(mPrefMgr.getAppNotificationMode()));
         mRemoveInvalidProfilePref.setChecked(mPrefMgr.getRemoveInvalidProfile());
         mChannelInterference.setChecked(mPrefMgr.getChannelInterference());
         mUseWifiDonkey.setChecked(mPrefMgr.getUseWifiDonkey());
         mAutoDisconnectPref.setChecked(mPrefMgr.getAutoDisconnect());
         mAutoWifiOff.setValue(Integer.toString(mPrefMgr.getAutoWifiOff()));
         mKeepAlive.setChecked(mPrefMgr.getKeepAlive());
         mAutoWiFiOn.setChecked(mPrefMgr.getAutoWifiOn());
         mAppAutoRun.setChecked(mPrefMgr.getAutoRun());
         mNetworkAlarm.setChecked(mPrefMgr.getNetworkAlarm());
         
         mRedirectionSettings.setValue(Integer.toString(mPrefMgr.getRedirectionSetting()));
         mChangeLanguage.setValue(mPrefMgr.getAppLanguageCode());

         //언어 리스트 구성하기. 중국어(간체/번체) 이름은 리소스에서 가져온다.
        String[] fromLanguageCodes = getResources().getStringArray(R.array.support_languagecode);
        String[] displayLanguages = new String[fromLanguageCodes.length];
        String[] ChineseLanguageNames = getResources().getStringArray(R.array.chinese_language_names);
        int i=0;
        for(String languageCode: fromLanguageCodes){
        	// Chinese variants are matched without regard to case and take their names from the
        	// resource array, item 0 for "zh_cn" and item 1 for "zh_tw"; Locale alone would not
        	// tell the two scripts apart here.
        	if(languageCode.equalsIgnoreCase("zh_cn"))
        		displayLanguages[i++] = ChineseLanguageNames[0];
        	else if(languageCode.equalsIgnoreCase("zh_tw"))
        		displayLanguages[i++] = ChineseLanguageNames[1];
        	else{
        		// Any other code is named in its own language; for example "ko" passed to
        		// getDisplayLanguage with the Korean locale gives the Korean word for Korean, not
        		// the English one.
        		Locale loc = new Locale(languageCode);
            	displayLanguages[i++] = loc.getDisplayLanguage(loc);
        	}
        }
        mChangeLanguage.setEntries(displayLanguages);
        
        mChangeLanguage.setEntryValues(R.array.support_languagecode);
        
        // Adds a link icon to the four entries whose changes are refused below in favour of the
        // full-version page.
        mAutoDisconnectPref.setWidgetLayoutResource(R.layout.link_icon_layout);
        mAutoWifiOff.setWidgetLayoutResource(R.layout.link_icon_layout);
        mKeepAlive.setWidgetLayoutResource(R.layout.link_icon_layout);
        mRedirectionSettings.setWidgetLayoutResource(R.layout.link_icon_layout);
 	}
	 
	/**
	 * Must be called before this activity starts; onCreate checks the results of this call and
	 * closes the screen without them.
	 */
	public static void initialize(PreferenceAgent prefmgr, WifiDonkeyManager wifidonkey, ServiceAgent service){
		mPrefMgr = prefmgr;
		mWifiDonkey = wifidonkey;
		mbInitialized = true;
		
		mService = service;
	}
	
	/**
	 * Result code sent to the caller when the user confirms the restart prompt after a language
	 * change.
	 */
	public static final int RESULT_RESTART = 999;
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if(key == null)
			return true;
		
		boolean bRet = false;
		boolean bRestart = false;
		// Set only for the notification mode, so the background receiver rebuilds its notification
		// only when that changes.
		boolean mbRenewNoti = false;
		
		if(key.equals(KEY_REMOVE_INVALID_PROFILE)){
			Boolean b = (Boolean)newValue;
			boolean bRevmoe = b.booleanValue();
			mPrefMgr.setRemoveInvalidProfile(bRevmoe);					//잘못된 프로파일 지우기
			bRet = true;
		}else if(key.equals(KEY_CHANNEL_INTERFERENCE)){					//채널 간섭 고려여부
			Boolean b = (Boolean)newValue;
			boolean bConsider = b.booleanValue();
			mPrefMgr.setChannelInterference(bConsider);
			bRet = true;
			
			//애피스터 로깅목적
			PritarioAgent.setVariable("interch", bConsider);
		}else if(key.equals(KEY_USE_WIFI_DONKEY)){						//WIFI Donkey 기능 지원여부
			Boolean b = (Boolean)newValue;
			boolean bUse = b.booleanValue();

			mWifiDonkey.enableWifiDonkey(bUse);
			bRet = true;
			
			//애피스터 로깅목적
			PritarioAgent.setVariable("donkey", bUse);
		}else if(key.equals(KEY_AUTO_DISCONNECT)){
			// This entry and the three after it open the full-version page and return false
			// straight away, so the change is refused and the save, reload and result steps below
			// are skipped.
			UpdateManager.launchFullversionPageWithPopup(this); 
			return false;
			
		}else if(key.equals(KEY_AUTO_WIFI_OFF)){
			UpdateManager.launchFullversionPageWithPopup(this); 
			return false;

		}else if(key.equals(KEY_KEEP_ALIVE)){
			UpdateManager.launchFullversionPageWithPopup(this); 
			return false;

		}else if(key.equals(KEY_MANAGE_REDIRECTION)){
			UpdateManager.launchFullversionPageWithPopup(this); 
			return false;

		}else if(key.equals(KEY_CHANGE_LANGUAGE)){						//언어 변경
			String lang = (String)newValue;
			bRet = true;
			// Nothing is saved and no restart is offered when the same language is picked again;
			// bRet stays true either way.
			if(lang != null && !lang.equals(mPrefMgr.getAppLanguageCode())){
				mPrefMgr.setAppLanguageCode(lang);
				bRestart = true;

				//애피스터 로깅목적
				PritarioAgent.setVariable("language", lang);
			}

		}else if(key.equals(KEY_APP_NOTI_MODE)){
			// Entry values must be numeric strings; a non-numeric value would make parseInt throw
			// NumberFormatException.
			int mode = Integer.parseInt((String)newValue);
			mPrefMgr.setAppNotificationMode (mode);					//앱 Notification 방법
			bRet = true;
			mbRenewNoti = true;
			
			//애피스터 로깅목적
			PritarioAgent.setVariable("appnoti", mode); 
			
		}else if(key.equals(KEY_APP_AUTO_RUN)){
			boolean brun = (Boolean)newValue;
			mPrefMgr.setAutoRun(brun);
			bRet = true;
			//애피스터 로깅목적
			PritarioAgent.setVariable("autorun", brun);

		}else if(key.equals(KEY_NETWORK_ALARM)){
			boolean balarm = (Boolean)newValue;
			mPrefMgr.setNetworkAlarm(balarm);
			bRet = true;
			//애피스터 로깅목적
			PritarioAgent.setVariable("netalarm", balarm);
			
		}else if(key.equals(KEY_AUTO_WIFI_ON)){
			boolean bon = (Boolean)newValue;
			mPrefMgr.setAutoWifiOn(bon);
			bRet = true;
		}
		
		
		// Any key not handled above reaches this point with bRet false: it is still saved and
		// reloaded, but the widget change is rejected and no result is set.
		if(bRet == true){
			setResult(RESULT_OK, mResultIntent);
		}
		
		// Saving has to happen before the reloads below so that the receiver and the service read
		// the new values.
		mPrefMgr.saveAllPreferences();

    	BackgroundReceiver.reloadEnvironments(this, mPrefMgr, mbRenewNoti);
		mService.sendMessage(SmartWifiService.MSG_RELOAD_PREFERENCE);
 		
		MyLog.e("AAA", MyLog.getMethodName());
		// The language is already saved at this point. Cancelling the prompt keeps the activity
		// open, and only OK returns RESULT_RESTART and closes it.
		if(bRestart == true){
			AlertDialogExt dialog = new AlertDialogExt(this);
    		dialog.setTitle(R.string.restart_app);
    		dialog.setMessage(getString(R.string.restart_spp_comment));
    		dialog.setButtons(getString(R.string.ok), getString(R.string.cancel), null, 
    				new AlertDialogExt.OnDismissListenerExt() {
						public void onDismissExt(DialogInterface dialog, int button) {
							if(button == DialogInterface.BUTTON_POSITIVE){
								setResult(RESULT_RESTART, mResultIntent);
								finish();
							}
					}
    		});
    		dialog.show();
		}
		
		return bRet;
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Only restore, complaint, donkey and shared-AP entries get extra handling; every click
		// still goes to super.onPreferenceTreeClick at the end.
		if(preference == mRestoreSetting){
			//기본 값으로 복귀
			AlertDialogExt dlg = new AlertDialogExt(this);
			dlg.setMessage(getString(R.string.q_restore_default));
			dlg.setButtons(getString(R.string.yes), getString(R.string.no), null, 
					new AlertDialogExt.OnDismissListenerExt() {
						public void onDismissExt(DialogInterface dialog, int item) {
							switch (item) {
    			             case DialogInterface.BUTTON_NEGATIVE:
    			            	 dialog.cancel();
    			            	 break;
    			             case DialogInterface.BUTTON_POSITIVE:
    	        					// Defaults are written first and the screen reloaded
    	        					// afterwards, so the controls show the restored values right
    	        					// away.
    	        					mPrefMgr.restoreDefaultSettingPreferences();
    	        					refreshPreferences();
    			            	 break;
    			             }
						}
			});
			dlg.show();
			
		}else if(preference == mSendComplaint){
 			AlertDialogExt alert = new AlertDialogExt(this);
 			alert.setTitle(R.string.send_compliant);
    		alert.setMessage(getString(R.string.send_compliant_dialog_comment));
    		alert.setButtons(getString(R.string.send), getString(R.string.cancel), null, 
    				new AlertDialogExt.OnDismissListenerExt() {
						public void onDismissExt(DialogInterface dialog, int button) {
							if(button == DialogInterface.BUTTON_POSITIVE){
								Toast.makeText(AdvancedSettings.this, getString(R.string.please_click_to_gmail), Toast.LENGTH_LONG).show();
								
		    					// The mail body leaves blank lines at the top for the user's text,
		    					// followed by app version and device details from DataFactory, so
		    					// a report arrives with its environment attached.
		    					String content = "\n\n\n"
		    							+ "<" + getString(R.string.complaint_postscript) +">"
		    							+ "\n\n"
		    							+ "app id: smartwifi_googleplay"
		    							+ "\n" + "app version name: " + DataFactory.APP_VERSION_STRING
		    							+ "\n" + "app version code: " + DataFactory.APP_VERSION_CODE
		    							+ "\n" + "maket type: googleplay"
		    							+ "\n" + "manufacturer: " + DataFactory.MANUFACTURER
		    							+ "\n" + "model number: " + DataFactory.MODEL_NAME 
		    							+ "\n" + "android version: " + DataFactory.ANDROID_VERSION
		    							+ "\n" + "network operator: " + DataFactory.NETWORK_CODE
		    							+ "\n" + "country code: " + DataFactory.NETWORK_COUNTRY_CODE
		    							+ "\n";
				    			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    					intent.setType("plain/text");
		    					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
		    					intent.putExtra(Intent.EXTRA_SUBJECT, "");
		    					intent.putExtra(Intent.EXTRA_TEXT, content);

		    					PritarioAgent.logEvent("estimate", "complaint", "click");
		    					
		        				startActivity(Intent.createChooser(intent, getString(R.string.send_compliant)));
		    				}
					}
    		});
    		alert.show();

    	}else if(preference == mUseWifiDonkey){
    		// The explanation dialog appears only when the box is checked; unchecking it shows
    		// nothing.
    		if(mUseWifiDonkey.isChecked()){
    			AlertDialogExt dialog = new AlertDialogExt(this);
        		dialog.setTitle(getString(R.string.wifi_donkey_popup_title));
        		dialog.setMessage(getString(R.string.wifi_donkey_popup_description));
        		dialog.setButtons(getString(R.string.ok), null, null, null);
        		dialog.show();
			}
    	}else if(preference == mSharedApSettings){
    		// SharedApSettings is given the same static agents before it starts, in the same way
    		// this activity needs initialize() before it opens.
    		SharedApSettings.initialize(mPrefMgr, mWifiDonkey);
    		Intent intent = new Intent(this, SharedApSettings.class);
    		startActivityForResult(intent,0);
    		
    	}
		MyLog.e("AAA", MyLog.getMethodName());
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	


	CheckBoxPreference mTmpCheckPref;
	ListPreference mTmpListPref;

}
