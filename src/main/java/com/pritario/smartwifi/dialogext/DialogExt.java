/*
 * A custom-layout dialog with up to three text buttons and a message, which reports on dismissal
 * which button closed it. The constructor inflates the layout and looks up the views, so
 * setButtons and setMessage can be called at any time before show. setButtons also installs the
 * dismiss listener and the callback that onDismiss calls. Button A maps to BUTTON_POSITIVE, B to
 * BUTTON_NEGATIVE and C to BUTTON_NEUTRAL.
 */
package com.pritario.smartwifi.dialogext;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pritario.smartwifi.smartwifi_googleplay.R;

public class DialogExt extends Dialog implements android.view.View.OnClickListener, DialogInterface.OnDismissListener{
    public interface OnDismissListenerExt {
        void onDismissExt(DialogInterface dialog, int button);
    }
    
    private static final int BUTTON_NONE = 0;

    private Button mBtnA;
    private Button mBtnB;
    private Button mBtnC;
    private TextView mText;

    public OnDismissListenerExt mDismissCallback;
    
    /**
     * Remains BUTTON_NONE if the dialog closes without a button press, for example by cancel, and
     * the callback then receives 0.
     */
    private int mClickedButton = BUTTON_NONE;

    public DialogExt(Context context) {
        super(context);
        
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);

        mBtnA = (Button) findViewById(R.id.button_a);
        mBtnB = (Button) findViewById(R.id.button_b);
        mBtnC = (Button) findViewById(R.id.button_c);

        mText = (TextView) findViewById(R.id.text_comment);
    }

    public void setButtons(String btnA, String btnB, String btnC, OnDismissListenerExt dismisslistener) {
        if (btnA != null) {
            mBtnA.setOnClickListener(this);
            mBtnA.setText(btnA);
        } else {
            // A null label hides the button with GONE, so it takes no space in the layout.
            mBtnA.setVisibility(View.GONE);
        }
        
        if (btnB != null) {
            mBtnB.setOnClickListener(this);
            mBtnB.setText(btnB);
        } else {
            mBtnB.setVisibility(View.GONE);
        }
        
        if (btnC != null) {
            mBtnC.setOnClickListener(this);
            mBtnC.setText(btnC);
        } else {
            mBtnC.setVisibility(View.GONE);
        }

        mDismissCallback = dismisslistener;
        this.setOnDismissListener(this);
    }

    public void setMessage(String msg) {
        mText.setText(msg);
    }

    // Click listener.
    @Override
    public void onClick(View v) {
        if (v == mBtnA) {
            mClickedButton = DialogInterface.BUTTON_POSITIVE;
        } else if (v == mBtnB) {
            mClickedButton = DialogInterface.BUTTON_NEGATIVE;
        } else {
            // Only the three buttons have this listener, so any view that is neither A nor B here
            // is C.
            mClickedButton = DialogInterface.BUTTON_NEUTRAL;
        }
        // Any button closes the dialog, and onDismiss reports which one.
        dismiss();
    }
    
    // Dismiss listener.
    @Override
    public void onDismiss(DialogInterface dialog) {
            mDismissCallback.onDismissExt(dialog, this.mClickedButton);
    }
}
