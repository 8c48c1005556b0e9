/*
 * Shows one shared access point's BSSID, SSID and security mode and collects a password for it,
 * then records how the user closed the dialog. The caller reads the public mState and mPassword
 * once the dialog closes, as SharedApSettings does from a dismiss listener. onClick copies the
 * typed text into mPassword before choosing the state, and cancel or the back key sets
 * STATE_CANCEL. A text watcher keeps the Ok button enabled only while the password is non-empty,
 * and a checkbox toggles whether the characters are masked. A static flag is set in onCreate and
 * cleared on cancel or dismiss.
 */
package com.pritario.smartwifi.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.wifidonkeyclient.SharedApInfo;

/**
 * Shared AP password dialog
 */
public class SharedApPasswordDialog extends Dialog 
implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher
{
	/**
	 * Outcome codes stored in mState; STATE_CANCEL is also the default, so a close that sets no
	 * other state reports cancel.
	 */
	public static final int STATE_OK = 1;
	public static final int STATE_DELETE = 2;
	public static final int STATE_CANCEL = 3;

	private Context mContext;    
	private View mView;
	private TextView mTextSsid;
	private TextView mTextSecurity;
	private EditText mEditPassword;
	private CheckBox mCheckShowPassword;


	private Button mBtnOk;
	// never assigned; the layout has no delete button
	private Button mBtnDelete;
	private Button mBtnCancel;

	private SharedApInfo mSharedAp;

	public String mPassword = "";
	public int mState = STATE_CANCEL;
	/**
	 * Static, so there is one value for all instances, last written by whichever dialog was
	 * created or closed most recently.
	 */
	static boolean bShow = false;

	public SharedApPasswordDialog(Context context, SharedApInfo sharedap) {
		super(context);

		mContext = context;
		mSharedAp = sharedap;
	}

	// Dialog creation
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		bShow = true;
		mView = getLayoutInflater().inflate(R.layout.dialog_shared_ap_password, null); 
		setContentView(mView);
		setTitle(mSharedAp.mBssid);
		mTextSsid = (TextView) mView.findViewById(R.id.text_ssid);
		mTextSsid.setText("SSID: " + mSharedAp.mSsid);

		mTextSecurity = (TextView) mView.findViewById(R.id.text_security);
		mTextSecurity.setText(mContext.getString(R.string.security_mode) + ": " + ApState.convertSecurityIdToString(mSharedAp.midSecurity));

		mEditPassword = (EditText) mView.findViewById(R.id.edit_password);
		mCheckShowPassword = (CheckBox) mView.findViewById(R.id.check_show_password);


		mBtnOk = (Button) mView.findViewById(R.id.button_ok);
		mBtnOk.setOnClickListener(this);
		mBtnCancel = (Button) mView.findViewById(R.id.button_cancel);
		mBtnCancel.setOnClickListener(this);

		mCheckShowPassword.setOnCheckedChangeListener(this);

		mEditPassword.addTextChangedListener(this);
		mEditPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override 
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);

					Window window= getWindow();
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		// Runs with the initial empty mPassword, so Ok starts disabled until something is typed.
		validate(mPassword);
	}

	@Override
	public void onClick(View v) {
		// Read before the branch so mPassword holds the typed text whichever button closed the
		// dialog, cancel included.
		mPassword = mEditPassword.getText().toString();
		if(v == mBtnOk)
		{
			mState = STATE_OK;
			dismiss();
		}
		else if(v == mBtnDelete)
		{
			mState = STATE_DELETE;
			dismiss();
		}
		else if (v == mBtnCancel)
		{
			cancel();
		}
	}

	//BACK키를 눌렀을 때 처리한다.
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		// Goes through the overridden cancel so mState becomes STATE_CANCEL before the dialog
		// closes.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			cancel();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked)
		{
			// The plain text class without the password variation shows the characters; unchecking
			// restores the masked variation.
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		else
		{
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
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
	 * Example: typing "a" gives length 1 and enables Ok; deleting it back to length 0 disables Ok
	 * again.
	 */
	private void validate(String pass)
	{
		boolean bEnable = true;

		if(pass.length() == 0)
		{
			bEnable = false;
		}

		mBtnOk.setEnabled(bEnable);
	}

	@Override
	public void cancel()
	{
		// Set before super.cancel(), because the platform's cancel goes on to dismiss the dialog
		// and dismiss listeners read mState at that point.
		mState = STATE_CANCEL;
		bShow = false;
		super.cancel();
	}

	@Override
	public void dismiss()
	{
		// Hides the soft keyboard that the focus listener keeps visible before the window goes
		// away; cancel also reaches this method through the platform's cancel.
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(),0);
		
		super.dismiss();
		bShow = false;
	}

	public static boolean isStaticShowing()
	{
		return bShow;
	}
}
