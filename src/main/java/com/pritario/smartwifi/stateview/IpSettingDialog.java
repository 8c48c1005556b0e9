/*
 * Title-less dialog whose constructor loads the system's static IP setting into the IpAddressBean
 * and copies it into a checkbox and five address fields, by index. The load button overwrites the
 * fields with the current DHCP values. OK checks every field with WifiUtil.isIpAddress, then
 * copies them into the bean, counts the save in GlobalVar and sets mState to 1 before dismissing.
 * The dialog itself never writes the system setting; the caller reads mState and the bean
 * afterwards.
 */
package com.pritario.smartwifi.stateview;

import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pritario.common.wifi.WifiUtil;
import com.pritario.smartwifi.smartwifi_googleplay.GlobalVar;
import com.pritario.smartwifi.smartwifi_googleplay.R;

/**
 * Edits the system's static IP setting held in an IpAddressBean. OK with valid addresses stores
 * them in the bean and leaves mState at 1 (save); any other way out leaves it at 0.
 */
public class IpSettingDialog extends Dialog implements View.OnClickListener {

	/**
	 * Static, so all instances share it: dismissing any one of them clears the flag even if
	 * another is still showing.
	 */
	private static boolean sbShowing = false;

	public int mState = 0;

	private IpAddressBean mBean;

	private CheckBox mUseStaticIp;

	/**
	 * Indexes match the bean's mAddrs and the addrs array in onClick: 0 IP, 1 gateway, 2 netmask,
	 * 3 DNS1, 4 DNS2.
	 */
	private EditText[] mEdits = new EditText[5];

	public IpSettingDialog(Context context, IpAddressBean bean) {
		super(context);
		mBean = bean;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_ip_setting);

		mUseStaticIp = (CheckBox) findViewById(R.id.use_static_ip);
		mEdits[0] = (EditText) findViewById(R.id.ip_address);
		mEdits[1] = (EditText) findViewById(R.id.gateway);
		mEdits[2] = (EditText) findViewById(R.id.netmask);
		mEdits[3] = (EditText) findViewById(R.id.dns1);
		mEdits[4] = (EditText) findViewById(R.id.dns2);
		findViewById(R.id.button_load_current_ip).setOnClickListener(this);
		findViewById(R.id.button_ok).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);

		mBean.loadFromSystemSetting(context);
		mUseStaticIp.setChecked(mBean.mbUseStaticIp);
		for (int i = 0; i < mEdits.length; i++) {
			mEdits[i].setText(mBean.mAddrs[i]);
		}
	}

	public static boolean isStaticShowing() {
		return sbShowing;
	}

	@Override
	public void show() {
		sbShowing = true;
		super.show();
	}

	@Override
	public void dismiss() {
		sbShowing = false;
		super.dismiss();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_load_current_ip:
			DhcpInfo dhcp = ((WifiManager) getContext().getSystemService(Context.WIFI_SERVICE))
					.getDhcpInfo();
			// Same order as mEdits; each int keeps the first octet in its lowest byte, which is
			// the form formatIpAddress expects.
			int[] addrs = { dhcp.ipAddress, dhcp.gateway, dhcp.netmask, dhcp.dns1, dhcp.dns2 };
			for (int i = 0; i < mEdits.length; i++) {
				mEdits[i].setText(Formatter.formatIpAddress(addrs[i]));
			}
			break;
		case R.id.button_ok:
			// Checking stops at the first bad field and focuses it. The bean changes only when all
			// five pass, even when static IP is unchecked.
			for (EditText edit : mEdits) {
				if (!WifiUtil.isIpAddress(edit.getText().toString())) {
					Toast.makeText(getContext(), R.string.invalid_ip_format, Toast.LENGTH_SHORT)
							.show();
					edit.requestFocus();
					return;
				}
			}
			mBean.mbUseStaticIp = mUseStaticIp.isChecked();
			for (int i = 0; i < mEdits.length; i++) {
				mBean.mAddrs[i] = mEdits[i].getText().toString();
			}
			GlobalVar.mStaticIpSetCount++;
			// Set before dismiss, so any dismiss listener already sees 1.
			mState = 1;
			dismiss();
			break;
		case R.id.button_cancel:
			dismiss();
			break;
		}
	}
}
