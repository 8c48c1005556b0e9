/*
 * Edits one auto-on item, or creates one from the current Wi-Fi connection when it is constructed
 * with a null item. The constructor decides validity, show() either shows the dialog or toasts,
 * onCreate builds the view and any new item, and onClick handles OK, Remove, Cancel and a help
 * popup. dismiss() copies the check boxes into the item only in STATE_OK. mState tells the owner's
 * dismiss listener how the dialog ended, and the static bShow flag lets callers avoid opening a
 * second dialog.
 */
package com.pritario.smartwifi.menuview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.service.SmartWifiService;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.smartwifi_googleplay.ServiceAgent;

public class AutoOnItemDialog extends Dialog implements android.view.View.OnClickListener {

	private Button mBtnOk;
	private Button mBtnCancel;
	private Button mBtnRemove;
	private Button mBtnQuestion;

	private CheckBox mChkAutoOn;
	private CheckBox mChkAutoOff;
	private CheckBox mChkAddCell;

	private View mView;
	private Context mContext;
	private WifiProcess mWifiProc;
	public AutoOnItem mItem;
	private ServiceAgent mService;
	private boolean bValid = true;
	private boolean bNew = false;

	public static final int STATE_OK = 0;
	public static final int STATE_REMOVE = 1;
	public static final int STATE_CANCEL = 2;

	/**
	 * Starts as cancel, so any close other than OK or a confirmed removal reads as STATE_CANCEL.
	 */
	public int mState = STATE_CANCEL;

	public AutoOnItemDialog(Context context, WifiProcess wifiproc, AutoOnItem item, ServiceAgent service) {
		super(context);
		mContext = context;
		mWifiProc = wifiproc;
		mItem = item;
		mService = service;
		// show() runs before onCreate, so a new item's connection is checked here. Without SSID
		// and BSSID of the current connection no item can be made; show() then toasts and
		// dismisses instead.
		bValid = item != null || (wifiproc.getConnectionInfo() != null
				&& wifiproc.getConnectionInfo().getSSID() != null && wifiproc.getConnectionInfo().getBSSID() != null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The static flag turns true only once the view is being built; cancel() and dismiss()
		// clear it again.
		bShow = true;
		mView = getLayoutInflater().inflate(R.layout.dialog_autoon_item, null);
		setContentView(mView);
		mBtnOk = (Button) mView.findViewById(R.id.button_ok);
		mBtnCancel = (Button) mView.findViewById(R.id.button_cancel);
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mChkAutoOn = (CheckBox) mView.findViewById(R.id.chk_auto_on);
		mChkAutoOff = (CheckBox) mView.findViewById(R.id.chk_auto_off);
		mChkAddCell = (CheckBox) mView.findViewById(R.id.chk_add_cell);
		
		mBtnQuestion = (Button) mView.findViewById(R.id.btn_extend_area_question);
		mBtnQuestion.setOnClickListener(this);
		
		
		mBtnRemove = (Button) mView.findViewById(R.id.button_remove);

		//if new, generate item
		if (mItem == null) {
			bNew = true;
			// An unsaved item has nothing to remove, so the button is hidden and gets no listener.
			mBtnRemove.setVisibility(View.GONE);
			// show() creates the dialog only when the constructor found SSID and BSSID.
			mItem = new AutoOnItem(mWifiProc.getConnectionInfo().getSSID(), mWifiProc.getConnectionInfo().getBSSID());
		}else
			mBtnRemove.setOnClickListener(this);


		// init 
		if (bValid) {
			// For a new item the check boxes show AutoOnItem's defaults, which are all true.
			setTitle(mItem.getSsid());
			mChkAutoOn.setChecked(mItem.getEnableOn());
			mChkAutoOff.setChecked(mItem.getEnableOff());
			mChkAddCell.setChecked(mItem.getEnableAddCell());
		}
		super.onCreate(savedInstanceState);
	}



	@Override
	public void show() {
		if (bValid)
			super.show();
		else {
			Toast.makeText(mContext, mContext.getString(R.string.connect_ap_first), Toast.LENGTH_LONG).show();
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnOk) {
			if (bNew) {
				// The item is handed to addAutoOnItem before the cell ID and the check box values
				// are set on mItem.
				mWifiProc.addAutoOnItem(mItem);
				//Cell info 얻기 위해 
				TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);  
				if(tel != null){
					CellLocation cloc = tel.getCellLocation();
					if(cloc != null){
						AutoOnItem.CellIds  id = AutoOnItem.newCellIds(cloc, tel.getPhoneType());
						if(id != null)
							mItem.addCellInfo(id);
					}
				}
				if(tel == null){
					bValid = false;
				}else if(tel != null && tel.getSimState() != TelephonyManager.SIM_STATE_READY){
					bValid = false;
				}
			}
			// Sent for both new and edited items; the menu's dismiss listener also sends the same
			// reload message after OK.
			mService.sendMessage(SmartWifiService.MSG_RELOAD_AUTOONLIST);
			// Must be set before dismiss(), whose override copies the check boxes into mItem only
			// in STATE_OK.
			mState = STATE_OK;
			dismiss();
		} else if (v == mBtnRemove) {
			AlertDialogExt dlg = new AlertDialogExt(mContext);
			dlg.setTitle(mItem.getSsid());
			dlg.setMessage(mContext.getString(R.string.q_remove));
			dlg.setButtons(mContext.getString(R.string.ok), mContext.getString(R.string.cancel), null, new AlertDialogExt.OnDismissListenerExt() {
				
				@Override
				public void onDismissExt(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Set before dismissing, so dismiss() skips copying the check boxes and
						// the owner's listener sees STATE_REMOVE.
						mState = STATE_REMOVE;
						mWifiProc.removeAutoOnItem(mItem);
						mService.sendMessage(SmartWifiService.MSG_RELOAD_AUTOONLIST);
						dialog.dismiss();
						AutoOnItemDialog.this.dismiss();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Declining only closes the confirmation; this dialog stays open.
						dialog.cancel();
						break;
					}
					
				}
			});
			dlg.show();
			
		} else if (v == mBtnCancel) {
			cancel();
		} else if(v == mBtnQuestion){
			
			AlertDialogExt dlg = new AlertDialogExt(mContext);
			dlg.setTitle(mContext.getString(R.string.extend_range_dlg_title));
			dlg.setMessage(mContext.getString(R.string.extend_range_dlg_message));
			dlg.setButtons(mContext.getString(R.string.ok), null, null, null);
			dlg.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through cancel() so that STATE_CANCEL is recorded before the default key
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			cancel();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void cancel() {
		// Dialog.cancel() ends in dismiss(). Because mState is STATE_CANCEL there, the check box
		// edits are dropped.
		mState = STATE_CANCEL;
		bShow = false;
		super.cancel();
	}

	/** Apply changes of option before close the dialog*/
	@Override
	public void dismiss() {
		if (mState == STATE_OK) {
			mItem.setEnableOn(mChkAutoOn.isChecked());
			mItem.setEnableOff(mChkAutoOff.isChecked());
			mItem.setEnableAddCell(mChkAddCell.isChecked());
		}
		super.dismiss();
		bShow = false;
	}

	/**
	 * Static, so it is shared by every instance. It is true from onCreate until cancel() or
	 * dismiss(), and the menu checks it before opening another dialog.
	 */
	static boolean bShow = false;

	public static boolean isStaticShowing() {
		return bShow;
	}

}
