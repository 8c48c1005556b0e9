/*
 * A platform AlertDialog that reports which button closed it. setButtons attaches up to three
 * buttons with this object as click listener, onClick records a button code, and onDismiss hands
 * that code to one callback. The codes follow DialogExt (A positive, B negative, C neutral), so
 * callers can treat both dialogs alike.
 */
package com.pritario.smartwifi.dialogext;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogExt extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    public interface OnDismissListenerExt {
        void onDismissExt(DialogInterface dialog, int button);
    }

    private Context mContext = null;
    public OnDismissListenerExt mDismissCallback;
    /**
     * Holds 0, which is not a button constant, if the dialog closes without a button press, such
     * as by the back key.
     */
    public int mClickedButton = 0;

    public AlertDialogExt(Context context) {
        super(context);
        mContext = context;
        // This blocks only touches outside the window; the dialog can still close through a button
        // or a cancel.
        this.setCanceledOnTouchOutside(false);
    }

    public void setButtons(String btnA, String btnB, String btnC, OnDismissListenerExt dismisslistener) {
        if (btnA != null) {
            this.setButton(btnA, this);
        }
        if (btnB != null) {
            // btnB goes in the neutral slot and btnC in the negative slot, which is why onClick
            // swaps those two codes.
            this.setButton3(btnB, this);
        }
        if (btnC != null) {
            this.setButton2(btnC, this);
        }

        mDismissCallback = dismisslistener;
        this.setOnDismissListener(this);
    }

    // Click listener.
    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Negative and neutral are swapped to match the order set in setButtons.
        if (item == DialogInterface.BUTTON_NEGATIVE) {
            mClickedButton = DialogInterface.BUTTON_NEUTRAL;
        } else if (item == DialogInterface.BUTTON_NEUTRAL){
            mClickedButton = DialogInterface.BUTTON_NEGATIVE;
        } else {
            mClickedButton = item;
        }
    }

    // Dismiss listener.
    @Override
    public void onDismiss(DialogInterface dialog) {
        // AlertDialog runs the click listener before it dismisses, so the code stored by onClick
        // is already set when it is forwarded here.
        if (mDismissCallback != null) {
            mDismissCallback.onDismissExt(dialog, this.mClickedButton);
        }
    }
}
