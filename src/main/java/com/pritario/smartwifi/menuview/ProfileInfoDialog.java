/*
 * Shows a saved Wi-Fi profile's SSID, security mode and five address fields, and records the
 * user's choice in the public mState for the caller to read once the dialog closes. Focusing any
 * address field marks the profile as edited and turns the delete button into OK. Pressing OK
 * writes the fields and IP mode into mConf through the WifiProcess instead of deleting the
 * profile. A field that loses focus with text rejected by WifiUtil.isIpAddress is restored and
 * shaken. A static flag records whether a dialog is showing.
 */
package com.pritario.smartwifi.menuview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.common.wifi.WifiUtil;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.smartwifi_googleplay.GlobalVar;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

public class ProfileInfoDialog extends Dialog implements View.OnClickListener, View.OnFocusChangeListener
{
    /**
     * These are result codes for mState. It starts as STATE_CANCEL, so a dialog closed without any
     * button press reads as a cancel.
     */
    public static final int STATE_DELETE = 1;
    public static final int STATE_FILTER = 2;
    public static final int STATE_CANCEL = 3;
    public static final int STATE_IPMODE_OK = 4;
    
    public int mState = STATE_CANCEL;
    private Context mContext;
    private WifiProcess mWifiProc;
    public WifiConfigurationEx mConf;
    
    private TextView mTextSecurity;
    private TextView mTvIpMode;
    
    private Button mBtnDeleteOrOk;
    private Button mBtnFilter;
    private Button mBtnCancel;
    
    private PreferenceAgent mPref;
    
    /**
     * Index i matches mConf.getAddress(i), and the order (address, gateway, netmask, DNS 1, DNS 2)
     * matches the order of setAddress's parameters.
     */
    private int[] mIpIds = {R.id.profile_ip_address, R.id.profile_gateway, R.id.profile_netmask, R.id.profile_dns1, R.id.profile_dns2};
    
    public int mSelIpMode;
    /**
     * mTempIp is the field's text when it gained focus, used to restore an invalid entry.
     * mTempEditText is the field that gained focus most recently.
     */
    private String mTempIp;
    private EditText mTempEditText;
    
    private Button mBtnStaticIpQeustion;
    private TextView mTvComment;
    
    /**
     * Static, so it is shared across instances. onCreate sets it; cancel and dismiss clear it.
     */
    static boolean bShow = false;
    
    public ProfileInfoDialog(Context context, WifiProcess wifiproc, WifiConfigurationEx conf, PreferenceAgent pref)
    {
        super(context);
        mContext = context;
        mWifiProc = wifiproc;
        mConf = conf;
        mPref = pref;
    }
    
    private View mView;
    public String mPassword = "";
    /**
     * In the shown code both flags are set only by onFocusChange, always together, and never
     * cleared. Once true, they stay true for the life of the dialog.
     */
    public boolean mbSomeChanged = false;
    public boolean mbStaticIpChanged = false;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        bShow = true;
        
        mView = getLayoutInflater().inflate(R.layout.dialog_profile_info, null);
        setContentView(mView);
        
        setTitle(ApState.convertToUnquotedString(mConf.mConf.SSID));
        
        mTextSecurity = (TextView)mView.findViewById(R.id.text_security);
        mTextSecurity.setText(mContext.getString(R.string.security_mode) + ": " + ApState.getWifiConfigurationSecurityString(mConf.mConf));
        mBtnDeleteOrOk = (Button)mView.findViewById(R.id.button_delete_or_ok);
        mBtnFilter = (Button)mView.findViewById(R.id.button_enter_filter);
        mBtnCancel = (Button)mView.findViewById(R.id.button_cancel);
        mTvIpMode = (TextView)mView.findViewById(R.id.ip_mode);
        
        mBtnDeleteOrOk.setOnClickListener(this);
        mBtnFilter.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        
        // The same preference check runs again when changeOkButton restores the delete mode.
        mBtnFilter.setEnabled(mPref.getApFilteringEnabled()); 

        
        final Spinner spin = (Spinner) mView.findViewById(R.id.ip_mode_spinner);
        
        // The spinner and the mode label are hidden, so the IP mode cannot be chosen in this
        // dialog.
        spin.setVisibility(View.GONE);
        mTvIpMode.setVisibility(View.GONE);
        
        // Fills each field from mConf in mIpIds order. The focus listener attached here is what
        // sets the changed flags.
        for (int i=0; i<mIpIds.length; i++)
        {
            EditText edip = (EditText)mView.findViewById(mIpIds[i]);
            edip.setText(mConf.getAddress(i));
            edip.setOnFocusChangeListener(this);
        }
        
        //btn_static_ip_question
        mBtnStaticIpQeustion = (Button)mView.findViewById(R.id.btn_static_ip_question);
        mBtnStaticIpQeustion.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                AlertDialogExt dlg = new AlertDialogExt(mContext);
                dlg.setTitle(mContext.getString(R.string.static_ip_title));
                dlg.setMessage(mContext.getString(R.string.static_ip_description));
                dlg.setButtons(mContext.getString(R.string.ok), null, null, null);
                dlg.show();
            }
        });
        
        mTvComment = (TextView)mView.findViewById(R.id.static_ip_comment);
        // ID_SETTER_USER is the value onClick writes after a user edit.
        switch (mConf.mStaticSetterId)
        {
        case WifiConfigurationEx.ID_SETTER_NONE: //Not indicated
            mTvComment.setText(mContext.getString(R.string.static_ip_not_indicated));
            break;
        case WifiConfigurationEx.ID_SETTER_AUTO: //Set via DHCP
            mTvComment.setText(mContext.getString(R.string.static_ip_recently_set_via_dhcp));
            break;
        case WifiConfigurationEx.ID_SETTER_USER:
            mTvComment.setText(mContext.getString(R.string.static_ip_set_by_user));
            break;
        default:
            break;
        }
        
        
        super.onCreate(savedInstanceState);
    }
    
    // bok이면 OK 버턴으로 변경하고, 아니면 Del 버턴으로 다시 변경한다.
    public void changeOkButton(boolean bok)
    {
    	// In OK mode the button saves the edit; onClick checks the last focused field first.
    	if (bok)
    	{
    		mBtnFilter.setVisibility(View.GONE);
    		mBtnDeleteOrOk.setText(mContext.getString(R.string.ok));
    		mBtnDeleteOrOk.setEnabled(true);
    	}
    	else 
    	{
    		mBtnFilter.setVisibility(View.VISIBLE);
    		mBtnFilter.setEnabled(mPref.getApFilteringEnabled()); 
    		mBtnDeleteOrOk.setText(mContext.getString(R.string.delete));
    		mBtnDeleteOrOk.setEnabled(true);
    	}
    }
    
    @Override
    public void onClick(View view)
    {
        // Runs on every click, before the action. In static-IP mode it enables the five fields. In
        // any other mode it first restores the last focused field if its text is rejected, then
        // disables all five.
        validateEditTexts();
        
        if (view == mBtnDeleteOrOk)
        {
        	// A focus change means save; otherwise this button deletes the profile.
        	if (mbSomeChanged)
        	{
        		if (this.mbStaticIpChanged)
        		{

        	        // Reads the five fields in mIpIds order so each value lands in the matching
        	        // setAddress argument.
        	        String iparray[] = new String[mIpIds.length];
        			EditText edip = (EditText)mView.findViewById(mIpIds[0]);
        	        iparray[0] = edip.getText().toString();

        			EditText edgw = (EditText)mView.findViewById(mIpIds[1]);
        	        iparray[1] = edgw.getText().toString();

        			EditText ednm = (EditText)mView.findViewById(mIpIds[2]);
        	        iparray[2] = ednm.getText().toString();
        	        
        			EditText eddns1 = (EditText)mView.findViewById(mIpIds[3]);
        	        iparray[3] = eddns1.getText().toString();

        			EditText eddns2 = (EditText)mView.findViewById(mIpIds[4]);
        	        iparray[4] = eddns2.getText().toString();
        			
        			mConf.setAddress (iparray[0], iparray[1], iparray[2], iparray[3], iparray[4], mWifiProc);
        		}
        		// The IP mode is written whenever something changed, even if the addresses were
        		// not.
        		mConf.setIpSetMode(mSelIpMode, mWifiProc);
        		mConf.mStaticSetterId = 2; //Set by user
        		mState = STATE_IPMODE_OK;
        		// Each save and each filter press adds one to a global counter.
        		GlobalVar.mStaticIpSetCount ++;
        	}
        	else 
        	{
        		mState = STATE_DELETE;
        	}
            dismiss();
        }
        else if (view == mBtnFilter)
        {
            mState = STATE_FILTER;
            GlobalVar.mFilteringCount ++;
            dismiss();
        }
        else if (view == mBtnCancel)
        {
            cancel();
        }
    }
    

    /**
     * Back calls cancel first, so mState and bShow are reset; the key is then passed on to the
     * normal Dialog handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            cancel();
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * mState is set before the dialog closes, so any cancel listener already sees STATE_CANCEL.
     */
    public void cancel()
    {
        mState = STATE_CANCEL;
        bShow = false;
        super.cancel();
    }
    
    /**
     * dismiss leaves mState untouched, so the state chosen by a button press survives closing.
     */
    public void dismiss()
    {
        super.dismiss();
        bShow = false;
    }
    
    public static boolean isStaticShowing()
    {
        return bShow;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // This listener is registered only on the five address EditTexts, so the cast holds.
        EditText et = (EditText)v;
         
        if (!hasFocus)
        {
            verifyIpAddress(et, mTempIp);
        }
        else
        {
            // Gaining focus alone counts as a change. Tapping into a field and leaving it
            // untouched still shows OK, and pressing OK saves the unchanged values.
            mbStaticIpChanged = true;
            mbSomeChanged = true;
            changeOkButton(true);
            MyLog.i(this, MyLog.getMethodName(), "ip address is changed");
                
            mTempEditText = et;
            mTempEditText.selectAll();
            mTempIp = et.getText().toString();
        }
    }
    
    private void validateEditTexts()
    {
        boolean enable = true;
        
        if (mSelIpMode==WifiConfigurationEx.ID_MODE_STATICIP) enable = true;
        else enable = false;
        
        if (!enable)
        {
            verifyIpAddress(mTempEditText, mTempIp);
        }
        
        for (int i=0; i<mIpIds.length; i++)
        {
            EditText edip = (EditText)mView.findViewById(mIpIds[i]);
            edip.setEnabled(enable);
        }
    }
    
    /**
     * Returns true only when both arguments are non-null and WifiUtil.isIpAddress accepts the
     * text. If either argument is null, nothing is checked and the result is false. Rejected text
     * is replaced with originString and also returns false.
     */
    public boolean verifyIpAddress(EditText v, String originString)
    {
        boolean result = false;
        
        if (v != null && originString!=null)
        {
            
            String ip = v.getText().toString();
            if (!WifiUtil.isIpAddress(ip))
            {
                v.setText(originString);
                Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
                v.startAnimation(shake);
            }
            else
            {
                result = true;
            }
        }
        
        return result;
    }

}
