/*
 * Shows Wi-Fi connection progress as five stages in a row: radio on/off, authentication, IP
 * address, connection and internet check. Each stage is a label button plus a light bar that
 * blinks while the stage is changing. WifiProcess reports state codes through onWifiStateChanged,
 * which calls the per-stage setters. Each setter remembers its last state and skips repeats unless
 * forced; a stage that comes up lifts the previous one, and a stage that goes down pulls the next
 * one down with it. All setters end in setStateButton, which sets the label, light, font size and
 * horizontal text scale. initialize must run before onResume, which resets every stage and takes
 * callbacks until onPause.
 */
package com.pritario.smartwifi.stateview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pritario.common.PritarioAgent.PritarioAgent;
import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.apstate.ApStateManager;
import com.pritario.smartwifi.comutil.Gutil;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.menuview.FilteringItem;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.GlobalVar;
import com.pritario.smartwifi.smartwifi_googleplay.LifecycleInterface;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.smartwifi_googleplay.SoundFactory;

import java.util.List;

/**
 * Acts as its own click listener, WifiProcess callback, lifecycle receiver and dialog-dismiss
 * listener, so every event it handles works on the same fields below.
 */
public class StateView extends FrameLayout implements View.OnClickListener,
													  WifiProcess.WifiEventCallback,
													  LifecycleInterface,
													  DialogInterface.OnDismissListener
{
	public static Typeface mCommonFont = null;

	private final String MYTAG = "StateView";

	private Context		mContext;
	private WifiProcess mWifiProc;
	private ApStateManager mApMgr;

	private WifiConfigurationEx mConfiguration;
	private ScanResult			mScanResult;

	private IpAddressBean	 mIpBean;

	private Button mBtnOnoff;
	private Button mBtnCertificate;
	private Button mBtnObtainIp;
	private Button mBtnConnect;
	private Button mBtnConfirm;

	private SoundFactory mSounds;

	private Button mCurrentButton;
	private IpSettingDialog mStaticIpDlg = null;

	/**
	 * Stage states, whose numeric order matters because the setters compare with < to decide
	 * whether to pull the next stage down. ENABLING (1) and ENABLED (2) sort below DISABLING (3)
	 * and DISABLED (4), and STATE_NONE (-1) sorts below all, so an untouched stage is pulled down
	 * too. STATE_EXTRA (5) is passed only to the confirm stage, for the captive-portal case.
	 */
	private final int STATE_ENABLING	= 1;
	private final int STATE_ENABLED		= 2;
	private final int STATE_DISABLING	= 3;
	private final int STATE_DISABLED	= 4;
	private final int STATE_EXTRA		= 5;
	private final int STATE_NONE		= -1;

	private int mSelOnoff = R.drawable.state_onoff_button_selector;
	private int mSelCertificate = R.drawable.state_certificate_button_selector;
	private int mSelObtainIp = R.drawable.state_obtainip_button_selector;
	private int mSelConnect = R.drawable.state_connect_button_selector;
	private int mSelConfirm = R.drawable.state_confirm_button_selector;

	/**
	 * Last state shown per stage; each setter compares against it to skip redundant redraws and
	 * sounds. Starting at STATE_NONE makes the first call for any real state take effect.
	 */
	private int mLastEnableState      = STATE_NONE;
	private int mLastCertificateState = STATE_NONE;
	private int mLastObtainIpState	  = STATE_NONE;
	private int mLastConnectState	  = STATE_NONE;
	private int mLastConfirmState	  = STATE_NONE;

	private Button mOnoffStateBar;
	private Button mCertificateStateBar;
	private Button mObtainIpStateBar;
	private Button mConnectStateBar;
	private Button mConfirmStateBar;

	/**
	 * One looping two-frame blink per stage, filled in initialize; each becomes its bar's
	 * background while the stage is ENABLING or DISABLING.
	 */
	private AnimationDrawable mAniOnoff = new AnimationDrawable();
	private AnimationDrawable mAniCertificate = new AnimationDrawable();
	private AnimationDrawable mAniObtainIp = new AnimationDrawable();
	private AnimationDrawable mAniConnect = new AnimationDrawable();
	private AnimationDrawable mAniConfirm = new AnimationDrawable();

	/**
	 * Label text size in pixels for settled states, replaced in initialize by the on/off button's
	 * size; transitional states draw Gutil.px(2) smaller.
	 */
	private float mDefTextSize = 10;

	public StateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StateView(Context context) {
		super(context);
	}

	/**
	 * Must be called after the layout's child views exist, since it looks them up by id, and
	 * before onResume or any state callback, which use the fields set here. mContext is assigned
	 * first because setButtonAnimiation loads drawables through it. Only the confirm button gets
	 * this view as its click listener here.
	 */
	public void initialize(Context context,
							  WifiProcess wifiProc,
							  ApStateManager apmgr,
							  SoundFactory	 sounds) {
		mContext  = context;
		mWifiProc = wifiProc;
		mApMgr	  = apmgr;
		mSounds   = sounds;

		mBtnOnoff = (Button) findViewById(R.id.state_enable);
		mBtnOnoff.setShadowLayer(2, 3, 3, 0xff000000);
		mBtnCertificate = (Button) findViewById(R.id.state_certificate);
		mBtnCertificate.setShadowLayer(2, 3, 3, 0xff000000);

		mBtnObtainIp = (Button) findViewById(R.id.state_obtainip);
		mBtnObtainIp.setShadowLayer(2, 3, 3, 0xff000000);
		mBtnConnect = (Button) findViewById(R.id.state_conntect);
		mBtnConnect.setShadowLayer(2, 3, 3, 0xff000000);

		mBtnConfirm = (Button) findViewById(R.id.state_confirm);
		mBtnConfirm.setShadowLayer(2, 3, 3, 0xff000000);

		mOnoffStateBar = (Button)findViewById(R.id.state_enable_bar);
		mCertificateStateBar = (Button)findViewById(R.id.state_certificate_bar);
		mObtainIpStateBar = (Button)findViewById(R.id.state_obtainip_bar);
		mConnectStateBar = (Button)findViewById(R.id.state_conntect_bar);
		mConfirmStateBar = (Button)findViewById(R.id.state_confirm_bar);


		// Read before any setStateButton call changes a size, so it holds the layout's original
		// text size.
		mDefTextSize = mBtnOnoff.getTextSize();

		mBtnConfirm.setOnClickListener(this);

		setButtonAnimiation(mAniOnoff,
							R.drawable.state_light_on,
							R.drawable.state_light_off);
		setButtonAnimiation(mAniCertificate,
							R.drawable.state_light_on,
							R.drawable.state_light_off);
		setButtonAnimiation(mAniObtainIp,
							R.drawable.state_light_on,
							R.drawable.state_light_off);
		setButtonAnimiation(mAniConnect,
							R.drawable.state_light_on,
							R.drawable.state_light_off);
		setButtonAnimiation(mAniConfirm,
							R.drawable.state_light_on,
							R.drawable.state_light_off);
		mIpBean = new IpAddressBean();
	}

	/**
	 * Adds the two frames at 300 ms each and loops, giving a 600 ms blink cycle. Calling it again
	 * on the same drawable would append another pair of frames.
	 */
	private void setButtonAnimiation(AnimationDrawable anidraw,
									 int frame1, int frame2) {
		anidraw.addFrame(mContext.getResources().getDrawable(frame1), 300);
		anidraw.addFrame(mContext.getResources().getDrawable(frame2), 300);
		anidraw.setOneShot(false);

	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onResume() {

		// Resets all stages before events resume. After an earlier connected run, for example,
		// setEnableButton(STATE_DISABLED) sees certificate at ENABLED (2) < DISABLED (4) and
		// cascades down through certificate, IP and connect to a forced confirm redraw, so the
		// later calls here mostly return early.
		setEnableButton(STATE_DISABLED);
		setCertificateButton(STATE_DISABLED);
		setObtainIpButton(STATE_DISABLED, false);
		setConnectButton(STATE_DISABLED);
		setConfirmButton(STATE_DISABLED, false);

		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		mWifiProc.getWifiState();

		// Paired with the unregister in onPause, so state callbacks reach this view only between
		// resume and pause.
		mWifiProc.registerCallback(this);


	}

	@Override
	public void onPause() {
		mWifiProc.unregisterCallback(this);
	}

	@Override
	public void onNetworkIdsChanged(List<WifiConfigurationEx> networks) {
	}

	@Override
	public void onSignalChanged(int strength) {
	}

	@Override
	public void onWifiScanStateChanged(int state) {
	}

	/**
	 * The states come from WifiProcess and are mapped to the five display stages. States not
	 * listed here, such as CONFIRMED and TRY_TO_CONNECT, leave the view unchanged.
	 */
	@Override
	public void onWifiStateChanged(int state) {

		// state codes reported by WifiProcess
		switch(state) {
		case WifiProcess.DISABLING:
			setEnableButton(STATE_DISABLING);
			break;
		case WifiProcess.DISABLED:
			setEnableButton(STATE_DISABLED);
			// Forced so the confirm label is re-evaluated against isConnected even if that stage
			// already shows DISABLED.
			setConfirmButton(STATE_DISABLED,true);
			break;
		case WifiProcess.ENABLING:
			setEnableButton(STATE_ENABLING);
			break;
		case WifiProcess.ENABLED:
			setEnableButton(STATE_ENABLED);
			break;
		case WifiProcess.AUTHENTICATING:
			setCertificateButton(STATE_ENABLING);
			break;
		case WifiProcess.AUTHENTICATED:
			setCertificateButton(STATE_ENABLED);
			break;
		case WifiProcess.OBTAINNING_IP:
			// Obtaining an IP also marks the connect stage as in progress;
			// setObtainIpButton(ENABLING) additionally lifts authentication if it is down.
			setObtainIpButton(STATE_ENABLING, false);
			setConnectButton(STATE_ENABLING);
			break;
		case WifiProcess.CONNECTED:
			// Forced so the IP label is redrawn with the current DHCP address even when the stage
			// already shows ENABLED.
			setObtainIpButton(STATE_ENABLED, true);
			setConnectButton(STATE_ENABLED);
			break;
		case WifiProcess.CONNECTING:
			setConnectButton(STATE_ENABLING);
			break;
		case WifiProcess.DISCONNECTED:
			// Connect going down forces a confirm update; certificate DISABLED then pulls the IP
			// stage down, which leaves connect alone because it is already DISABLED (4 is not <
			// 4).
			setConnectButton(STATE_DISABLED);
			setCertificateButton(STATE_DISABLED);
			break;
		case WifiProcess.DISCONNECTING:
			setCertificateButton(STATE_DISABLING);
			break;
		case WifiProcess.CONFIRMING:
			setConfirmButton(STATE_ENABLING, false);
			break;
		case WifiProcess.CONFIRM_TIMEOUT:
			setConfirmButton(STATE_DISABLED, false);
			break;
		case WifiProcess.CONFIRM_CAPTIVE_PORTAL:
			// Captive portal: the confirm light turns yellow and a later confirm click offers the
			// browser-or-filter dialog.
			setConfirmButton(STATE_EXTRA, false);
			break;
		case WifiProcess.CONFIRM_CONNECTION:
			setConfirmButton(STATE_ENABLED, false);
			break;
		}
	}

	@Override
	public void onFilteringListChanged() {

	}

	/**
	 * Draws the on/off stage. When the radio goes down, authentication is pulled to the same state
	 * if it is further along: mLastCertificateState < STATE_DISABLING holds for ENABLING (1),
	 * ENABLED (2) and NONE (-1). Coming up does not touch later stages.
	 */
	private void setEnableButton(int enablestate) {
		if(mLastEnableState == enablestate)
			return;
		mLastEnableState = enablestate;
		switch(enablestate) {
		case STATE_ENABLING:
			setStateButton(mBtnOnoff, mOnoffStateBar,
						   false, enablestate, mAniOnoff, R.string.oning);
			break;
		case STATE_ENABLED:
			setStateButton(mBtnOnoff, mOnoffStateBar,
						   true, enablestate, mAniOnoff, R.string.on);
			break;
		case STATE_DISABLING:
			setStateButton(mBtnOnoff, mOnoffStateBar,
						   false, enablestate, mAniOnoff, R.string.offing);
			if(mLastCertificateState < STATE_DISABLING)
				setCertificateButton(enablestate);
			break;
		case STATE_DISABLED:
			setStateButton(mBtnOnoff, mOnoffStateBar,
						   true, enablestate, mAniOnoff, R.string.off);
			if(mLastCertificateState < STATE_DISABLED)
				setCertificateButton(enablestate);
			break;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Draws the authentication stage. Coming up lifts the on/off stage: to ENABLING only if it was
	 * DISABLED or DISABLING, to ENABLED whenever it is not ENABLED. Going down pulls the IP stage
	 * with the same < test as setEnableButton. The mutual recursion ends because each setter
	 * stores its new state before cascading and returns early on a repeat.
	 */
	private void setCertificateButton(int certificatestate) {
		if(mLastCertificateState == certificatestate)
			return;
		mLastCertificateState = certificatestate;
		switch(certificatestate) {
		case STATE_ENABLING:
			setStateButton(mBtnCertificate,mCertificateStateBar,
						   false, certificatestate, mAniCertificate, R.string.certificating);
			if(mLastEnableState == STATE_DISABLED ||
			   mLastEnableState == STATE_DISABLING) {
				setEnableButton(certificatestate);
			}
			break;
		case STATE_ENABLED:
			// Sound index rises with the stage: 1 here, 2 for IP, 3 for connect, 4 for the
			// internet check.
			mSounds.playXylophone(1);
			setStateButton(mBtnCertificate,mCertificateStateBar,
						   true, certificatestate, mAniCertificate, R.string.certificated);
			if(mLastEnableState != STATE_ENABLED)
				setEnableButton(certificatestate);
			break;
		case STATE_DISABLING:
			setStateButton(mBtnCertificate,mCertificateStateBar,
						   false, certificatestate, mAniCertificate, R.string.dissociating);
			if(mLastObtainIpState < STATE_DISABLING)
				setObtainIpButton(certificatestate, false);
			break;
		case STATE_DISABLED:
			setStateButton(mBtnCertificate,mCertificateStateBar,
						   false, certificatestate, mAniCertificate, R.string.certificate);
			if(mLastObtainIpState < STATE_DISABLED) {
				setObtainIpButton(certificatestate, false);
			}
			break;
		}
	}

	/**
	 * bForce bypasses the repeat check so the same state can be redrawn, which the CONNECTED
	 * callback and the static-IP dismissal use to show a fresh address.
	 */
	private void setObtainIpButton(int obtainipstate, boolean bForce) {
		if(mLastObtainIpState == obtainipstate && !bForce)
			return;
		mLastObtainIpState = obtainipstate;
		switch(obtainipstate) {
		case STATE_ENABLING:
			setStateButton(mBtnObtainIp,mObtainIpStateBar,
						   false, obtainipstate, mAniObtainIp, R.string.obtaining_ip);
			if(mLastCertificateState == STATE_DISABLED ||
			   mLastCertificateState == STATE_DISABLING) {
				setCertificateButton(obtainipstate);
			}
			break;

		case STATE_ENABLED:
			mSounds.playXylophone(2);
			// The label is the DHCP address as dotted text; with no DHCP info the label keeps its
			// previous text while the stored state still becomes ENABLED.
			if(mWifiProc.getDhcpInfo() != null) {
				setStateButton(mBtnObtainIp,mObtainIpStateBar,
							   true, obtainipstate, mAniObtainIp, 
							   ""+Formatter.formatIpAddress(mWifiProc.getDhcpInfo().ipAddress));
			}
			if(mLastCertificateState != STATE_ENABLED)
				setCertificateButton(obtainipstate);
			break;

		case STATE_DISABLING:
			setStateButton(mBtnObtainIp,mObtainIpStateBar,
						   false, obtainipstate, mAniObtainIp, R.string.clearing_ip);
			if(mLastConnectState < STATE_DISABLING)
				setConnectButton(obtainipstate);
			break;

		case STATE_DISABLED:
			// enabled is true here but only matters for the confirm button, since setStateButton
			// disables every other button.
			setStateButton(mBtnObtainIp,mObtainIpStateBar,
						   true, obtainipstate, mAniObtainIp, R.string.ip_setting);
			if(mLastConnectState < STATE_DISABLED)
				setConnectButton(obtainipstate);
			break;
		}
	}

	/**
	 * Draws the connect stage, lifting the IP stage when coming up with the same rules the other
	 * setters use for their previous stage.
	 */
	private void setConnectButton(int connectstate) {
		if(mLastConnectState == connectstate)
			return;
		mLastConnectState = connectstate;

		switch(connectstate) {
		case STATE_ENABLING:
			setStateButton(mBtnConnect,mConnectStateBar,
						   false, connectstate, mAniConnect, R.string.connecting);
			if(mLastObtainIpState == STATE_DISABLED ||
			   mLastObtainIpState == STATE_DISABLING) {
				setObtainIpButton(connectstate, false);
			}
			break;

		case STATE_ENABLED:
			mSounds.playXylophone(3);
			setStateButton(mBtnConnect,mConnectStateBar,
						   true, connectstate, mAniConnect, R.string.connected);
			if(mLastObtainIpState != STATE_ENABLED)
				setObtainIpButton(connectstate, false);
			break;

		case STATE_DISABLING:
			setStateButton(mBtnConnect,mConnectStateBar,
						   false, connectstate, mAniConnect, R.string.disconnecting);
			// Connect going down always forces the confirm stage to the same state, with no
			// comparison, so the internet result is redrawn from scratch.
			setConfirmButton(connectstate, true);
			break;

		case STATE_DISABLED:
			setStateButton(mBtnConnect,mConnectStateBar,
						   false, connectstate, mAniConnect, R.string.connect);
			setConfirmButton(connectstate, true);
			break;
		}
	}

	/**
	 * Draws the internet-check stage. Being last, it only cascades upward into the connect stage,
	 * and bforce lets callers redraw an unchanged state.
	 */
	private void setConfirmButton(int confirmstate, boolean bforce) {
		if(mLastConfirmState == confirmstate && !bforce)
			return;
		mLastConfirmState = confirmstate;

		switch(confirmstate) {
		case STATE_ENABLING:
			setStateButton(mBtnConfirm,mConfirmStateBar,
						   false, confirmstate, mAniConfirm, R.string.confirming_internet);
			if(mLastConnectState == STATE_DISABLED ||
			   mLastConnectState == STATE_DISABLING) {
				setConnectButton(confirmstate);
			}
			break;

		case STATE_ENABLED:
			mSounds.playXylophone(4);
			setStateButton(mBtnConfirm,mConfirmStateBar,
						   true, confirmstate, mAniConfirm, R.string.internet_ok);
			if(mLastConnectState != STATE_ENABLED)
				setConnectButton(confirmstate);
			break;

		case STATE_DISABLING:
			// The confirm button stays clickable while this stage is disabling.
			setStateButton(mBtnConfirm,mConfirmStateBar,
						   true, confirmstate, mAniConfirm, R.string.confirm_internet);
			break;

		case STATE_DISABLED:
			// Failed check: while still connected the button is enabled with the not-OK text so
			// the user can retry; when not connected it is disabled with the neutral prompt.
			if(mWifiProc.isConnected())
				setStateButton(mBtnConfirm,mConfirmStateBar,
							   true, confirmstate, mAniConfirm, R.string.internet_nok);
			else
				setStateButton(mBtnConfirm,mConfirmStateBar,
							   false, confirmstate, mAniConfirm, R.string.confirm_internet);
			break;

		case STATE_EXTRA:
			setStateButton(mBtnConfirm,mConfirmStateBar,
						   true, confirmstate, mAniConfirm, R.string.internet_redirect);
			break;
		}
	}

	/**
	 * Resolves the string resource through mContext and delegates to the String overload.
	 */
	private void setStateButton(Button button, Button statebar, boolean enabled,
								int state, AnimationDrawable enablingAni, int ResId) {
		setStateButton(button, statebar, enabled, state, enablingAni, mContext.getString(ResId));
	}

	/**
	 * Stops this stage's blink first, so re-entering a transitional state restarts it and settled
	 * states do not keep blinking. Each state picks a text size, a bar background and a target
	 * width: 90 for ENABLING and DISABLING, 70 for ENABLED, 120 for DISABLED and 100 for EXTRA,
	 * each passed through Gutil.px. Any other state keeps width 90 and the current text size.
	 */
	private void setStateButton(Button button, Button statebar, boolean enabled,
								int state, AnimationDrawable enablingAni, String text) {
		float textscalx;

		enablingAni.stop();
		int buttonwidth=Gutil.px(90);

		switch (state) {
		case STATE_ENABLING:
			// The size is set before getTextSize is read below, so the scale is computed for the
			// new size.
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefTextSize - Gutil.px(2));
			statebar.setBackgroundDrawable(enablingAni);

			enablingAni.start();
			buttonwidth=Gutil.px(90);
			break;
		case STATE_ENABLED:
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefTextSize);
			statebar.clearAnimation();
			statebar.setBackgroundResource(R.drawable.state_light_on);

			buttonwidth=Gutil.px(70);
			break;
		case STATE_DISABLING:
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefTextSize - Gutil.px(2));
			statebar.setBackgroundDrawable(enablingAni);

			enablingAni.start();
			buttonwidth=Gutil.px(90);
			break;
		case STATE_DISABLED:
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefTextSize);
			statebar.setBackgroundResource(R.drawable.state_light_off);
			statebar.clearAnimation();
			buttonwidth=Gutil.px(120);
			break;
		case STATE_EXTRA:
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefTextSize);
			statebar.setBackgroundResource(R.drawable.state_light_yellow);
			statebar.clearAnimation();
			buttonwidth=Gutil.px(100);
			break;
		}

		// Only the confirm button follows the enabled flag; every other stage button is disabled
		// whatever its state.
		if(button == mBtnConfirm)
			button.setEnabled(enabled);
		else
			button.setEnabled(false);

		// Computes a horizontal scale from the current text size, the label and the chosen width
		// with the default typeface, and applies it before the text is set.
		textscalx = Gutil.calcTextScaleX(
				button.getTextSize(),
				text,
				buttonwidth,
				Typeface.DEFAULT);

		button.setTextScaleX(textscalx);
		button.setText(text);
	}

	/**
	 * mCurrentButton is stored for the yes/no callback, which runs later when the dialog closes.
	 * bAlert is set only in the on/off and certificate branches; the IP, connect and confirm
	 * branches open their own dialogs or act at once.
	 */
	@Override
	public void onClick(View v) {
		boolean bAlert = false;
		mCurrentButton = (Button)v;
		AlertDialogExt dlg = new AlertDialogExt(mContext);
		if (v == mBtnOnoff) {
			bAlert = true;
			if(mWifiProc.isWifiEnabled())
				dlg.setMessage(mContext.getString(R.string.q_turn_off_wifi));
			else
				dlg.setMessage(mContext.getString(R.string.q_turn_on_wifi));
		} else if(v == mBtnCertificate) {
			bAlert = true;
			dlg.setMessage(mContext.getString(R.string.q_reconnect));
		} else if(v == mBtnObtainIp) {
			// The static check stops a second IP dialog from opening while one is showing; this
			// view becomes its dismiss listener so onDismiss can apply the result.
			if(IpSettingDialog.isStaticShowing())
				return;
			mStaticIpDlg = new IpSettingDialog(mContext, mIpBean);
			mStaticIpDlg.setOnDismissListener(this);
			mStaticIpDlg.show();
		} else if(v == mBtnConnect) {
			ConnectionInfoDialog connInfoDlg = new ConnectionInfoDialog(mContext, mWifiProc);
			connInfoDlg.show();
		} else if(v == mBtnConfirm) {
			// Counts every confirm press, whichever branch follows.
			GlobalVar.mInternetButtonCount++;
			// In the captive-portal state the press offers a choice instead of rechecking:
			// positive opens the default check URL in a browser, negative forgets and filters the
			// target access point, neutral cancels.
			if(mLastConfirmState == STATE_EXTRA) {
				AlertDialogExt dialog = new AlertDialogExt(mContext);
				dialog.setTitle(R.string.captivepotal_dialog_title);
				dialog.setMessage(mContext.getString(R.string.captivepotal_dialog_comment));
				dialog.setButtons(mContext.getString(R.string.open_brower),
									   mContext.getString(R.string.register_filter),
									   mContext.getString(R.string.cancel),
									   new AlertDialogExt.OnDismissListenerExt() {
										   @Override
										   public void onDismissExt(DialogInterface dialog, int button) {
											   switch(button) {
											   case DialogInterface.BUTTON_POSITIVE:
												   String URL = DataFactory.INTERNET_CHECK_DEFAULT_URL;
												   Intent intent = new Intent(Intent.ACTION_VIEW);
												   intent.setData(Uri.parse(URL));
												   mContext.startActivity(intent);
												   PritarioAgent.logEvent("internetbtn", "open_browser", "click");
												   break;
											   case DialogInterface.BUTTON_NEGATIVE:
												   ApState ap = mApMgr.getTargetAp();
												   // Each link of the chain is checked before the SSID
												   // is read, so a missing target or configuration
												   // leaves the dialog without effect.
												   if(ap!=null && ap.mConfig!=null && ap.mConfig.mConf != null &&
													  ap.mConfig.mConf.SSID != null) {
													   String ssid = ap.mConfig.mConf.SSID;
													   List<WifiConfigurationEx> confList = mWifiProc.getConfiguredNetworks();
													   // Every saved network whose SSID equals the target's
													   // stored SSID is removed, then the configuration is
													   // saved, and the SSID is added as a filter item in
													   // unquoted form.
													   for(WifiConfigurationEx conf : confList) {
														   if(conf.mConf.SSID.equals(ssid))
															   mWifiProc.removeNetwork(conf.mConf.networkId);
													   }
													   mWifiProc.saveConfiguration();
													   mWifiProc.addFilterItem(new FilteringItem(ApState.convertToUnquotedString(ssid)), true);
													   PritarioAgent.logEvent("internetbtn", "filtering", "click");
												   }
												   break;
											   case DialogInterface.BUTTON_NEUTRAL:
												   dialog.cancel();
												   break;
											   }
										   }
									   });
				dialog.show();
			} else
				mWifiProc.confirmNetwork();
		}

		// Yes/no confirmation in which only the positive answer acts, choosing by mCurrentButton:
		// on/off toggles the radio, certificate or IP disconnects then reassociates, connect calls
		// disconnectEx, confirm rechecks the internet.
		if(bAlert) {

			dlg.setButtons(mContext.getString(R.string.yes),
						   mContext.getString(R.string.no),
						   null, new AlertDialogExt.OnDismissListenerExt() {
							   @Override
							   public void  onDismissExt(DialogInterface dialog, int button) {
								   switch(button) {
								   case DialogInterface.BUTTON_POSITIVE:
									   dialog.dismiss();
									   dialog.dismiss();
									   if(mCurrentButton == mBtnOnoff) {
										   mWifiProc.toggleWifi();
									   } else if(mCurrentButton == mBtnCertificate) {
										   mWifiProc.disconnect();
										   mWifiProc.reassociate();
									   } else if(mCurrentButton == mBtnObtainIp) {
										   mWifiProc.disconnect();
										   mWifiProc.reassociate();
									   } else if(mCurrentButton == mBtnConnect) {
										   mWifiProc.getConnectionInfo().getNetworkId();
										   mWifiProc.disconnectEx();
									   } else if(mCurrentButton == mBtnConfirm) {
										   mWifiProc.confirmNetwork();
									   }
									   break;

								   case DialogInterface.BUTTON_NEGATIVE:
									   dialog.cancel();
									   break;
								   }
							   }
						   });
			dlg.show();
		}
	}
	/**
	 * Applies the static-IP dialog's result. When its mState is 1 the IP settings are saved to the
	 * system, and 1000 ms later message 100 redraws the IP stage with its current state, forced,
	 * and rechecks the internet if connected. The Handler is bound to the looper of the thread
	 * running onDismiss. mStaticIpDlg is cleared on every dismissal of that dialog, so a later
	 * click can open a new one.
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 100:
					setObtainIpButton(mLastObtainIpState, true);
					if(mWifiProc.isConnected())
						mWifiProc.confirmNetwork();
					break;
				}
			}
		};

		if(dialog == mStaticIpDlg) {
			switch(mStaticIpDlg.mState) {
			case 1:
				mIpBean.saveToSystemSetting(mContext);
				handler.sendEmptyMessageDelayed(100, 1000);

				break;
			}
			mStaticIpDlg = null;
		}
	}

}
