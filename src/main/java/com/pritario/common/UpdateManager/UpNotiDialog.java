/*
 * Pop-up dialog that shows the title and message from the manager's shared bean, with Update and
 * Later buttons. Update opens the store page through the manager, and Later just closes the
 * dialog. When the bean's force flag is set, Later is hidden, and closing the dialog leaves the
 * last-check time alone, so the next check asks the server again.
 */
package com.pritario.common.UpdateManager;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pritario.common.PritarioAgent.PritarioAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

/**
 * Popup Dialog for Update Notification
 *
 */
public class UpNotiDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    
    private UpdateManager mUpdateMgr;
    private UpdateManager.UpNotiBean mUpNotiBean ;

    private Button mBtnUpdate;
    private Button mBtnLater;

    private TextView mTvMessage;

    public UpNotiDialog(Activity activity, UpdateManager updatemgr) {
        super(activity);
        mActivity = activity;
        mUpdateMgr = updatemgr;
        // Holds the manager's own bean object, and onCreate reads its fields. Build the dialog
        // after the check has filled the bean, or it shows the built-in default text.
        mUpNotiBean = mUpdateMgr.getUpNotiBean(); 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        {
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_upnoti, null);
            setContentView(v);
            setTitle(mUpNotiBean.mTitle);

            mBtnUpdate = (Button) v.findViewById(R.id.button_update);
            mBtnLater = (Button) v.findViewById(R.id.button_later);
            // Built in code and placed inside the layout's ScrollView so a long message can
            // scroll.
            mTvMessage = new TextView(mActivity);
            ScrollView sv = (ScrollView)v.findViewById(R.id.scrollview);
            sv.addView(mTvMessage);
            mTvMessage.setTextColor(Color.BLACK);
            mTvMessage.setText(mUpNotiBean.mMessage);

            mBtnUpdate.setOnClickListener(this);
            mBtnLater.setOnClickListener(this);
            
            // A forced update offers only the Update button.
            if (mUpNotiBean.mbUpdateForce == true)
                mBtnLater.setVisibility(View.GONE);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnUpdate) {
            PritarioAgent.logEvent("upnoti", "update", "click");
            mUpdateMgr.launchUpdatePage();
            this.dismiss();
        }
        else if (v == mBtnLater) {
            PritarioAgent.logEvent("upnoti", "later", "click");
            this.dismiss();
        }
        else {
            // Any other view is only logged and does not close the dialog.
            PritarioAgent.logEvent("upnoti", "backkey", "click");
        }
    }

    @Override
    public void dismiss() {
        // Restarts the check interval only for non-forced notices, so a dismissed optional update
        // is not shown again until the stored period has passed.
        if (mUpNotiBean.mbUpdateForce == false)
            mUpdateMgr.renewCheckTime();
        super.dismiss();
    }
}
