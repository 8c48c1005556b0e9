/*
 * Dialog that asks for an access point name and, on confirmation, stores it in mItem and sets
 * mState to STATE_REMOVE, so the owner's dismiss listener can act on it. If a saved network
 * profile has the same SSID, a second alert offers to delete those profiles first, and this dialog
 * closes only after Delete. The static bShow flag is set in onCreate and cleared in cancel and
 * dismiss, so callers can tell whether an instance is open. The OK button is enabled only while
 * the name field is non-empty.
 */
package com.pritario.smartwifi.menuview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

public class FilteringItemDialog
	extends Dialog
	implements
			View.OnClickListener,
			View.OnFocusChangeListener,
			TextWatcher
		{
		/**
		 * Receives the entered SSID on OK; the owner reads it after dismissal.
		 */
		public FilteringItem mItem = new FilteringItem();
		/**
		 * Starts as STATE_CANCEL, so closing without confirming reports cancel.
		 */
		public int mState = STATE_CANCEL;
		public static final int STATE_REMOVE = 1;
		public static final int STATE_CANCEL = 2;
		private Context mContext;
		private WifiProcess mWifiProc;
		private EditText mEditSsid;
		private Button mBtnOk;
		private Button mBtnCancel;
		
		private View mView;


		public FilteringItemDialog(Context context, WifiProcess wifiproc) {
			super(context);
			mContext = context;
			mWifiProc = wifiproc;
		}

		/**
		 * Static, so shared by every instance rather than tracked per dialog.
		 */
		static boolean bShow = false;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			bShow = true;

			mView = getLayoutInflater()
						.inflate(R.layout.dialog_filtering_item, null);	
			setContentView(mView);
			
			setTitle(mContext.getString(R.string.add_new_filter_item));
			
			((TextView)mView.findViewById(R.id.text_comment)).setText(
											mContext.getString(R.string.input_filtering_ap_name));
			
			mEditSsid= (EditText)mView.findViewById(R.id.edit_ssid);
			
			mBtnOk = (Button)mView.findViewById(R.id.button_ok);
			mBtnCancel = (Button)mView.findViewById(R.id.button_cancel);
			
			mBtnOk.setOnClickListener(this);
			mBtnCancel.setOnClickListener(this);
			mEditSsid.addTextChangedListener(this);
			// When the SSID field gains or loses focus, the window asks for the soft keyboard to
			// stay visible.
			mEditSsid.setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View view, boolean isFocus) {
						InputMethodManager imm = 
								(InputMethodManager)mContext.getSystemService(
										Context.INPUT_METHOD_SERVICE);
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				});

			// Sets the OK button's first enabled state; an empty field leaves it disabled.
			validate(mEditSsid.getText().toString());
			
			super.onCreate(savedInstanceState);
		
		}

		@Override
		public void onFocusChange(View v, boolean isFocus) {
		}

		@Override
		public void onClick(View view) {
			if(view == mBtnOk){
				String ssid = mEditSsid.getText().toString();
				// An empty name only shows a toast and keeps the dialog open.
				if(ssid != null 
						&& ssid.length() > 0 )
				{
					boolean bDismiss = true;
					mItem.mSsid = ssid;
					// A name already filtered shows a toast instead of being added again.
					if(!mWifiProc.isFiltered(mItem)){
						List<WifiConfigurationEx> conflist
												= mWifiProc.getConfiguredNetworks();
						for(WifiConfigurationEx conf : conflist){
							// The typed name is passed through ApState.convertToQuotedString
							// before comparing, since it is matched against the stored mConf.SSID
							// form.
							if(conf.mConf.SSID.equals(ApState.convertToQuotedString(ssid))){
								AlertDialogExt dlg = new AlertDialogExt(mContext);
								dlg.setMessage(
											mContext.getString(
												R.string.q_aleady_same_ap_remove_profile));
								dlg.setButtons(
										mContext.getString(R.string.delete),
										mContext.getString(R.string.cancel),
										null,
										new AlertDialogExt.OnDismissListenerExt(){

											@Override
											public void onDismissExt(DialogInterface dialog, int item) {
												// Delete fetches the profiles again and removes
												// every one with this SSID, then closes both dialogs
												// with STATE_REMOVE; Cancel closes only the alert,
												// leaving this dialog open to edit the name.
												switch(item){
												case DialogInterface.BUTTON_POSITIVE:
													List<WifiConfigurationEx> conflist
						= mWifiProc.getConfiguredNetworks();
													for(WifiConfigurationEx conf : conflist){
														if(conf.mConf.SSID.equals(ApState.convertToQuotedString(ssid))){
															mWifiProc.removeNetwork(
																	conf.mConf.networkId);
														}
													}
													mState = STATE_REMOVE;
													dialog.dismiss();
													FilteringItemDialog.this.dismiss();
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													dialog.cancel();
													break;
												}
											}
										});
								// Keeps this dialog open until the alert is answered.
								bDismiss = false;
								dlg.show();
							}
						}
						// No matching profile, so the name is accepted and the dialog closes at
						// once.
						if(bDismiss) {
							mState = STATE_REMOVE;
							dismiss();
						}
					}
					else{
						Toast.makeText(mContext, 
								mContext.getString(R.string.aleady_same_ap), 
								Toast.LENGTH_SHORT).show();
					}
				}
				else{
					MyLog.toast(mContext, 
							mContext.getString(R.string.invalid_ap_name),
							false
							);
				}
			}else if ( view == mBtnCancel ){
				cancel();
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back records STATE_CANCEL before the default key handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				cancel();
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public void afterTextChanged(Editable s) {
				// Re-checked after every edit so OK tracks whether the field is empty.
				validate(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		private void validate(String ssid){
			mBtnOk.setEnabled(ssid.length() > 0);
		}
		
		@Override
		public void cancel() {
			// The platform's cancel also dismisses the dialog, so the dismiss override below runs
			// as well.
			mState = STATE_CANCEL;
			bShow = false;
			super.cancel();
		}

		@Override
		public void dismiss() {
			InputMethodManager imm = 
					(InputMethodManager)mContext.getSystemService(
							Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard opened for the SSID field before the window goes away.
			imm.hideSoftInputFromWindow(mEditSsid.getWindowToken(), 0);
			super.dismiss();
			bShow = false;
		}

		public static boolean isStaticShowing() {
			return bShow;
		}
		
	}
