/*
 * Shows a dialog for one scanned access point that takes a password, can ask the sharing server
 * for a shared connection, or sends the AP to the filter list, and leaves the user's choice in
 * public fields for the caller. onCreate fits the controls to the AP's security id, saved profile,
 * connection state and any existing filter entry, and afterTextChanged feeds validate, which
 * enables or disables OK. OK builds or reuses a WifiConfigurationEx in mProfile and sets mState to
 * STATE_OK before dismissing. The filter button sets STATE_FILTER, while cancel, Back or a
 * successful share leave STATE_CANCEL. The static bShow flag is set in onCreate and cleared in
 * cancel and dismiss, so it tracks whether a dialog of this class is open.
 */
package com.pritario.smartwifi.radarview;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritario.common.wifi.SmartConnector;
import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.common.wifi.WifiUtil;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.comutil.Temp;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.menuview.FilteringItem;
import com.pritario.smartwifi.smartwifi_googleplay.GlobalVar;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.wifidonkeyclient.WifiDonkeyManager;

import java.util.List;

public class ProfilePasswordDialog extends Dialog implements View.OnClickListener, View.OnFocusChangeListener,
			CompoundButton.OnCheckedChangeListener, TextWatcher{
	/**
	 * The access point this dialog was opened for; its mConfig being null marks a network with no
	 * saved profile.
	 */
	public ApState mAp;
	public WifiConfigurationEx mProfile;
	/**
	 * Set true by OK when a new profile is built for an unsaved AP, and false when the saved
	 * config is reused.
	 */
	public boolean mbAddNetwork = false;
	

	private View mView;
	private TextView mTextSecurity;
	private EditText mEditPassword;
	private Button mBtnOk, mBtnFilter, mBtnCancel, mBtnShareConnect;
	private CheckBox mCheckShowPassword;
	private CheckBox mCheckShareAp;
	private LinearLayout mWepKeyIndexLayout;
	private FilteringItem mFilterItem;
	/**
	 * Set when onCreate finds a filter item with this AP's SSID; OK then removes that item before
	 * connecting.
	 */
	private boolean mbFilterAleady = false;
	private PreferenceAgent mPref;
	private Context mContext;
	private WifiProcess mWifiProc;
	private WifiDonkeyManager mWifiDonkey;
	private ProgressDialog mProgressDlg;
	private SmartConnector mSmartConnector;
	
	/**
	 * Copied from the edit field at the start of every click, before the pressed button is
	 * identified.
	 */
	public String mPassword = "";
	/**
	 * Spinner position for the WEP key slot, read only when a WEP profile is built.
	 */
	public int mWepKeyIndex = 0;
	public static final int STATE_OK = 1;
	public static final int STATE_FILTER = 2;
	public static final int STATE_CANCEL = 3;
	/**
	 * Starts as STATE_CANCEL, so a dialog closed without any button reads as cancelled.
	 */
	public int mState = STATE_CANCEL;
	public Button mBtnWdQeustion;
	
	/**
	 * Static, so it is shared by every instance rather than tracking one dialog.
	 */
	static boolean bShow = false;
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that constructs the dialog; the sharing worker thread posts its UI updates here.
	 */
	private MyHandler mHandler = new MyHandler();
	
	/**
	 * Only stores the collaborators; all view setup waits for onCreate.
	 */
	public ProfilePasswordDialog(Context context, WifiProcess wifiproc, ApState ap,
			PreferenceAgent pref, SmartConnector smartconnect, WifiDonkeyManager wifidonkey){
		super(context);

		mContext = context;
		mWifiProc = wifiproc;
		mWifiDonkey = wifidonkey;
		mAp = ap;
		mPref = pref;
		mSmartConnector = smartconnect;
	}

	protected void onCreate(Bundle savedInstanceState){

		bShow = true;
		
		mView = getLayoutInflater().inflate(R.layout.dialog_profile_password, null);
		setContentView(mView);
		setTitle(mAp.mScan.SSID);
		
		mTextSecurity = (TextView)mView.findViewById(R.id.text_security);
		mTextSecurity.setText(new StringBuilder(mContext.getString(R.string.security_mode)).append(": ").append(mAp.getSecurityString()).toString());
		mEditPassword = (EditText)mView.findViewById(R.id.edit_password);
		mCheckShowPassword = (CheckBox)mView.findViewById(R.id.check_show_password);
		mCheckShareAp = (CheckBox)mView.findViewById(R.id.check_share_ap);

		mBtnShareConnect = (Button)mView.findViewById(R.id.button_sharing_connection);
		mBtnOk = (Button)mView.findViewById(R.id.button_ok);
		mBtnFilter = (Button)mView.findViewById(R.id.button_enter_filter);
		mBtnCancel = (Button)mView.findViewById(R.id.button_cancel);
		mBtnWdQeustion = (Button)mView.findViewById(R.id.btn_wifidonkey_question);

		mBtnShareConnect.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
		mBtnFilter.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		
		// The filter button follows the preference here, but it is disabled further down if the
		// SSID is already filtered.
		mBtnFilter.setEnabled(mPref.getApFilteringEnabled());

		mWepKeyIndexLayout = (LinearLayout)mView.findViewById(R.id.wep_key_index_layout);
		// The spinner listener is wired only for a new WEP network, but the layout is hidden
		// without condition after these branches, so the user cannot pick a slot and mWepKeyIndex
		// stays 0.
		if(mAp.mConfig == null){
			if(mAp.getSecurityId() == ApState.SECURITY_ID_WEP){
				Spinner wepspin = (Spinner)mView.findViewById(R.id.wep_key_index);
				mWepKeyIndex = 0;
				wepspin.setSelection(mWepKeyIndex);
				wepspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						mWepKeyIndex = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
					
				});
			}
			else{
				mWepKeyIndexLayout.setVisibility(View.GONE);
			}
		}
		else{
			mWepKeyIndexLayout.setVisibility(View.GONE);
		}
		
		//Temp, hide layout.
		mWepKeyIndexLayout.setVisibility(View.GONE);
		
		// The share button is hidden for open networks and whenever the sharing manager reports no
		// shared APs.
		if(mAp.getSecurityId() == ApState.SECURITY_ID_OPEN){
			mBtnShareConnect.setVisibility(View.GONE);
		}
		else if(mWifiDonkey.getSharedApCount() <= 0){
			mBtnShareConnect.setVisibility(View.GONE);
		}
		
		// For the AP being connected or already connected, OK is disabled and relabelled; if
		// neither state holds, the label is left unchanged.
		if(mAp.isTargetAp()){
			mBtnOk.setEnabled(false);
			if(mWifiProc.isConnecting()){
				mBtnOk.setText(mContext.getString(R.string.connecting));
			}
			else if(mWifiProc.isConnected()){
				mBtnOk.setText(mContext.getString(R.string.connected));
			}
			mBtnShareConnect.setEnabled(false);
			mBtnShareConnect.setVisibility(View.GONE);
		}
		// 802.1X is not supported.
		if(mAp.getSecurityId() == ApState.SECURITY_ID_OPEN ||
				mAp.getSecurityId() == ApState.SECURITY_ID_EAP){
			mEditPassword.setEnabled(false);
			mEditPassword.setFocusable(false);
			mEditPassword.setVisibility(View.GONE);
			mCheckShowPassword.setEnabled(false);
			mCheckShowPassword.setVisibility(View.GONE);
			if(mAp.getSecurityId() == ApState.SECURITY_ID_EAP && 
					mAp.mConfig == null){
				mBtnOk.setEnabled(false);
				mBtnShareConnect.setEnabled(false);
				mTextSecurity.setText(R.string.not_support_802_1x);
			}
		}
		
		// A BSSID whose earlier sharing request failed keeps the button visible but disabled, with
		// a not-shared label.
		if(mSmartConnector.isRequestFailAp(mAp.mScan.BSSID)){
			mBtnShareConnect.setEnabled(false);
			mBtnShareConnect.setText(mContext.getString(R.string.not_shared));
		}

		// Sharing options and the password field are shown only for a new WPA or WEP network.
		// Open, 802.1X and saved networks hide the password field entirely.
		if(mAp.mConfig == null && (mAp.getSecurityId() == ApState.SECURITY_ID_WEP
				|| mAp.getSecurityId() == ApState.SECURITY_ID_WPA1 ||
				mAp.getSecurityId() == ApState.SECURITY_ID_WPA2 ||
				mAp.getSecurityId() == ApState.SECURITY_ID_WPA1n2)){
			mBtnWdQeustion.setVisibility(View.VISIBLE);
			
			mCheckShareAp.setVisibility(View.VISIBLE);
			mCheckShareAp.setChecked(mPref.getShareAp());
			mCheckShareAp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The preference is written at once, so the choice persists even if the dialog
					// is later cancelled.
					mPref.setShareAp(isChecked);
				}
			});
			
			mBtnWdQeustion.setVisibility(View.VISIBLE);
			mBtnWdQeustion.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialogExt dialog = new AlertDialogExt(mContext);
					dialog.setTitle(mContext.getString(R.string.wifi_donkey_popup_title));
					dialog.setMessage(mContext.getString(R.string.wifi_donkey_popup_description));
					dialog.setButtons(mContext.getString(R.string.ok), null, null, null);
					dialog.show();
				}				
			});
			
			if(mAp.getSecurityId() == ApState.SECURITY_ID_WEP){
				mEditPassword.setHint(mContext.getString(R.string.wep_password_hint));
			}
			else if(mAp.getSecurityId() == ApState.SECURITY_ID_WPA1 ||
					mAp.getSecurityId() == ApState.SECURITY_ID_WPA2 ||
					mAp.getSecurityId() == ApState.SECURITY_ID_WPA1n2){
				mEditPassword.setHint(mContext.getString(R.string.wpa_password_hint));
			}
		}
		else{
			mBtnWdQeustion.setVisibility(View.GONE);
			mCheckShareAp.setVisibility(View.GONE);
			mCheckShowPassword.setVisibility(View.GONE);
			mEditPassword.setVisibility(View.GONE);
		}
		
		// The shared filter list is scanned while mFilterItemSema is held. Matching is by SSID
		// only, so any AP with the same name counts, and the first match disables the filter
		// button.
		WifiProcess.acquireSema(mWifiProc.mFilterItemSema, true);
		List<FilteringItem> filterlist = mWifiProc.getFilterItemList();
		for(FilteringItem filter : filterlist){
			if(mAp.mScan.SSID.equals(filter.mSsid)){
				mBtnFilter.setEnabled(false);
				mFilterItem = filter;
				mbFilterAleady = true;
				break;
			}
		}
		WifiProcess.releaseSema(mWifiProc.mFilterItemSema);
		
		mCheckShowPassword.setOnCheckedChangeListener(this);
		mEditPassword.setOnFocusChangeListener(this);
		mEditPassword.addTextChangedListener(this);
			
		// A saved profile locks the password field and skips validate, so OK keeps whatever state
		// the target-AP check gave it. A new network runs validate once with an empty string, so
		// WPA and WEP start with OK disabled and open networks start with it enabled.
		if(mAp.mConfig != null){
			mEditPassword.setEnabled(false);
			mEditPassword.setFocusable(false);
			mCheckShowPassword.setEnabled(false);
		}
		else{
			validate("");
		}
		
		super.onCreate(savedInstanceState);
	}		
	

	@Override
	public void onFocusChange(View v, boolean isFocus) {
		MyLog.a(this, MyLog.getMethodName(), "no message"+isFocus+"/"+v, false);
		if(v == mEditPassword){
			if(isFocus){
				InputMethodManager myInputMethodMgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
			else{
				MyLog.a(this, MyLog.getMethodName(), "no message"+isFocus+"/"+v, false);
				mEditPassword.getText().toString();
			}
		}
		
	}

	@Override
	public void onClick(View view) {
		mPassword = mEditPassword.getText().toString();
		if(view == mBtnShareConnect){
			//Connection Sharing Donkey
			GlobalVar.mSharedConnectButtonCount++;
			mProgressDlg = new ProgressDialog(mContext);
			mProgressDlg.setMessage(mContext.getString(R.string.inquiry_wifi_donkey_server));
			mProgressDlg.setCancelable(true);
			mProgressDlg.setOnShowListener(new DialogInterface.OnShowListener(){
				@Override
				public void onShow(DialogInterface dialog) {
					// The worker thread is started from onShow, so the server request begins only
					// once the progress dialog is on screen.
					Thread mProgressThread = new Thread(null, doConnectionSharing, "a");
					mProgressThread.start();
				}
			});
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
				}
				
			});
			// Both the Cancel button and the cancel listener only close the progress dialog; the
			// worker thread keeps running and still reports its result through the handler.
			mProgressDlg.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
			mProgressDlg.show();			
		}
		else if(view == mBtnOk){
			// A new network gets a fresh profile built from the security id. 802.1X cancels the
			// dialog, but the code below still runs and the state is then overwritten with
			// STATE_OK.
			if(mAp.mConfig == null){
				int secu = mAp.getSecurityId();
				if(secu == ApState.SECURITY_ID_WPA1
						|| secu == ApState.SECURITY_ID_WPA2
						|| secu == ApState.SECURITY_ID_WPA1n2){
					// For example, SSID "Home" with password "secret12" yields a default WPA
					// profile for that SSID and key, wrapped by createWifiConfigurationEx.
					mProfile = WifiProcess.createWifiConfigurationEx(mContext, WifiUtil.getDefaultWpaNetwork(mAp.mScan.SSID, mPassword));
				}
				else if(secu == ApState.SECURITY_ID_WEP){
					mProfile = WifiProcess.createWifiConfigurationEx(mContext, WifiUtil.getDefaultWepNetwork(mAp.mScan.SSID, mWepKeyIndex, mPassword));
				}
				else if(secu == ApState.SECURITY_ID_EAP){
					// 802.1X is not supported.
					cancel();
				}
				else if(secu == ApState.SECURITY_ID_OPEN){
					mProfile = WifiProcess.createWifiConfigurationEx(mContext, WifiUtil.getDefaultOpenNetwork(mAp.mScan.SSID));					
				}
				// Choosing to connect to a filtered SSID removes its filter entry, so the AP is no
				// longer excluded.
				if(mbFilterAleady){
					mWifiProc.removeFilterItem(mFilterItem, true);
				}
				mbAddNetwork = true;
				// The new-connection and sharing counters advance only for secured networks; a new
				// open network still sets mbAddNetwork.
				if(secu != ApState.SECURITY_ID_OPEN){
					mState = STATE_OK;
					GlobalVar.mSecurityApNewConnectCount++;
					if(mCheckShareAp.isChecked()){
						GlobalVar.mApSharingCount++;
					}
				}
			}
			else{
				// A saved profile is reused as it stands, and the typed password is ignored.
				mProfile = mAp.mConfig;
				mbAddNetwork = false;
			}

			mState = STATE_OK;
			dismiss();
		}
		else if(view == mBtnFilter){
			// mProfile is not set on this path, so a caller handling STATE_FILTER has only mAp to
			// work with.
			mState = STATE_FILTER;
			GlobalVar.mFilteringCount++;
			dismiss();
		}
		else if(view == mBtnCancel){
			cancel();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs cancel() first so mState is STATE_CANCEL, then the default key handling still
		// runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked shows plain text; unchecked restores the password variation that masks the
		// characters.
		if(isChecked){
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		else{
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		
	}
	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, so OK tracks the current length, for example enabling at the eighth
		// WPA character.
		validate(s.toString());
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
		/**
		 * Enables OK only when the password fits the security type. WPA ids need at least 8 characters,
		 * so 7 characters disables OK. Other secured types need at least one character. Open always
		 * passes.
		 */
		private void validate(String pass){
		boolean benable = true;
		int secu = mAp.getSecurityId();
		if(secu == ApState.SECURITY_ID_WPA1 ||
				secu == ApState.SECURITY_ID_WPA2 ||
				secu == ApState.SECURITY_ID_WPA1n2){
			if(pass.length() >= 8){

			}
			else{
				benable = false;
			}
		}
		else if(secu != ApState.SECURITY_ID_OPEN){	// Any non-open network needs a password.
			if(pass.length() == 0){
				benable = false;
			}
		}
		
		// OK stays disabled for the AP that is already being connected or is connected.
		mBtnOk.setEnabled(benable && !mAp.isTargetAp());

	}
	

	/**
	 * mState is set before super.cancel() so any cancel or dismiss listener sees STATE_CANCEL. In
	 * Android, Dialog.cancel ends in dismiss(), which resolves to the override below, so the
	 * keyboard is hidden on this path as well.
	 */
	public void cancel(){
		mState = STATE_CANCEL;
		bShow = false;
		super.cancel();
	}
	
	/**
	 * Overrides Dialog.dismiss, so the worker thread's dismiss() call and the OK and filter
	 * buttons all come through here.
	 */
	public void dismiss(){
		// Hide the soft keyboard before closing.
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);
		super.dismiss();
		// bShow is cleared only after the window is dismissed.
		bShow = false;

	}

	/**
	 * Lets other code check whether any instance is open without holding a reference to it.
	 */
	public static boolean isStaticShowing(){
		return bShow;
	}
	
	private Runnable doConnectionSharing = new Runnable(){
		@Override
		public void run() {
			// Temp.addThread and Temp.removeThread bracket the blocking sharing request made on
			// this worker thread.
			Temp.addThread();
			boolean bsuccess = mSmartConnector.RequestConnectionSharing(mAp);
			
			// The progress dialog is closed through the handler rather than from this thread.
			mHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESS_DIALOG);
			// On success the dialog closes with STATE_CANCEL, so the caller gets no OK result. On
			// failure it stays open and the handler disables the share button.
			if(bsuccess == true){
				mState = STATE_CANCEL;
				dismiss();
			}
			else{
				mHandler.sendEmptyMessage(MyHandler.NO_SHARED_WIFI);
			}

			Temp.removeThread();
		}		
	};
	
	/**
	 * Handles the two message codes the sharing worker sends, 100 to close the progress dialog and
	 * 200 to mark the AP as not shared.
	 */
	private class MyHandler extends Handler{
		public static final int DISMISS_PROGRESS_DIALOG = 100;
		public static final int NO_SHARED_WIFI = 200;
		@Override
		public void handleMessage(Message msg) {
			MyLog.d(this, MyLog.getMethodName(), "no message", false);
			switch(msg.what){
			case DISMISS_PROGRESS_DIALOG:
				if(mProgressDlg != null){
					// Each share press makes a new progress dialog, so this one is dismissed.
					mProgressDlg.dismiss();
				}
				break;
			case NO_SHARED_WIFI:
				// The button stays disabled for the rest of this dialog, so the request cannot be
				// repeated from it.
				mBtnShareConnect.setEnabled(false);
				mBtnShareConnect.setText(mContext.getString(R.string.not_shared_or_inaccessible));
				break;
			default:
				break;
			}
		}
	}
	

}
