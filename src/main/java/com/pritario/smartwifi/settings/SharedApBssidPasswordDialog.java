/*
 * Shows a dialog that collects an access point's BSSID and a password, with OK enabled only while
 * both inputs pass validate(). On any button click the typed text is copied into the public mBssid
 * and mPassword fields; mState becomes STATE_OK only through OK and is reset to STATE_CANCEL by
 * every cancel path. A static flag set in onCreate and cleared in cancel() and dismiss() reports
 * whether some instance is showing.
 */
package com.pritario.smartwifi.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pritario.smartwifi.smartwifi_googleplay.R;

public class SharedApBssidPasswordDialog extends Dialog implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher, View.OnFocusChangeListener {
	public static final int STATE_OK = 1;
	public static final int STATE_CANCEL = 3;
	public String mPassword = "";
	public String mBssid = "";
	/**
	 * Starts as cancel, so a dialog closed without pressing OK reports STATE_CANCEL.
	 */
	public int mState = STATE_CANCEL;
    private Button mBtnOk;
    private Button mBtnCancel;
    private CheckBox mCheckShowPassword;
    private EditText mEditPassword;
    private EditText mEditBssid;
    private Context mContext;
    private View mView;
	
	public SharedApBssidPasswordDialog(Context context) {
		super(context);
		mContext = context;
	}

    /**
     * Shared by all instances, so isStaticShowing() reflects the most recently created dialog
     * rather than a single object.
     */
    static boolean bShow = false;

	
	/** Called when the dialog is first created. */
   	@Override
    protected void onCreate(Bundle savedInstanceState) {
		bShow = true;
        LayoutInflater inflater = getLayoutInflater();
       	mView = inflater.inflate(R.layout.dialog_shared_ap_bssid_password, null);
   		setContentView(mView);
   		setTitle(mContext.getString(R.string.shared_ap_manual_delete));
   		
   		mEditBssid = (EditText)mView.findViewById(R.id.edit_bssid);
   		mEditPassword = (EditText)mView.findViewById(R.id.edit_password);
   		mCheckShowPassword = (CheckBox)mView.findViewById(R.id.check_show_password);
   		mBtnOk = (Button)mView.findViewById(R.id.button_ok);
   		mBtnCancel = (Button)mView.findViewById(R.id.button_cancel);
   		

   		
   		//리스너들 장착
   		mBtnOk.setOnClickListener(this);
   		mBtnCancel.setOnClickListener(this);
   		mCheckShowPassword.setOnCheckedChangeListener(this);
   		mEditPassword.addTextChangedListener(this);  
   		mEditBssid.addTextChangedListener(this);
   		mEditBssid.setOnFocusChangeListener(this);
   		mEditPassword.setOnFocusChangeListener(this);
   		
   		// Reads the public fields rather than the empty edit boxes; with the default empty
   		// strings, OK starts disabled.
   		validate(mBssid, mPassword);
   	}

	public void onFocusChange(View v, boolean hasFocus) {
    	if(hasFocus){
    		InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        	getWindow().setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);	//키보드 상시 올려놓기
    	}    
    }
	
	public void onClick(View v) {
		// Both values are copied before checking which button was pressed, so the fields are
		// filled even on cancel.
		mPassword = mEditPassword.getText().toString();
		mBssid = mEditBssid.getText().toString();
		
    	if(v == mBtnOk){
    		mState = STATE_OK;
    		dismiss();
    	}else if(v == mBtnCancel){
    		cancel();
    	}
    
	}

    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK){
            cancel();
        }
        
        return super.onKeyDown(keyCode, event);
    }


	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked)
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		else
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	public void afterTextChanged(Editable s) {
		// Both edit boxes share this watcher, so every edit re-checks both inputs together.
		validate(mEditBssid.getText().toString(), mEditPassword.getText().toString());
	}
	
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    

	public void onTextChanged(CharSequence s, int start, int before, int count) {}
    

	private void validate(String bssid, String pass){
		// Exactly 17 characters, the length of a colon-separated MAC such as "AA:BB:CC:DD:EE:FF";
		// the content itself is not checked.
		boolean bBssid = (bssid.length() == 17);
		boolean bPass = (pass.length() > 0);
		
		mBtnOk.setEnabled(bPass && bBssid);
	}

	public static boolean isStaticShowing() {
		return bShow;
	}
	
	@Override
	public void cancel() {
		mState = STATE_CANCEL;
		bShow = false;
		super.cancel();
	}

	@Override
	public void dismiss() {
        // The keyboard is hidden using the password box's window token before the window goes
        // away, because the dialog sets it to stay visible.
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);   
        imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);   

		super.dismiss();
		bShow = false;
	}
	

}
