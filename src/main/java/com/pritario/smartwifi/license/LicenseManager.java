/*
 * Runs the app's license check and acts on its outcome. The constructor picks a store-specific
 * LicenseInterface, which reports back through the inner LicenseCallback. On LICENSED or
 * NOT_LICENSED the callback records the state in PritarioAgent and the preferences and reloads the
 * background environment. On NOT_LICENSED or NETWORK_FAIL it opens displayDialog, whose buttons
 * retry, open the store page or close the activity. Lifecycle calls pass straight to the chosen
 * implementation.
 */
package com.pritario.smartwifi.license;

import android.app.Activity;
import android.content.DialogInterface;

import com.pritario.common.PritarioAgent.PritarioAgent;
import com.pritario.common.UpdateManager.UpdateManager;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.service.BackgroundReceiver;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.LifecycleInterface;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

public class LicenseManager implements LifecycleInterface {
    public static final int MAX_RETRY_COUNT = 2;
    /**
     * Counts retry presses across all dialogs for the life of this manager; nothing resets it.
     */
    private int RetryCount = 0;
    /**
     * Result codes carried by LicenseCallbackInterface.onResult.
     */
    static final int OTHERS = 9;
    static final int LICENSED = 0;
    static final int NOT_LICENSED = 1;
    static final int NETWORK_FAIL = 2;

    private final Activity mActivity;
    private LicenseInterface mLicense;
    private PreferenceAgent mPref;
    private LicenseCallbackInterface mLicenseCallback = new LicenseCallback();

    public LicenseManager(Activity activity, String storeid, PreferenceAgent pref) {
        mActivity = activity;
        mPref = pref;

        // Only "googleplay" and "tstore" set mLicense; any other id leaves it null, so the later
        // calls that use mLicense need one of these two ids.
        if (storeid.equals("googleplay")) {
            mLicense = new GooglePlayLincensing(mActivity, mLicenseCallback, DataFactory.GOOGLEPLAY_LICENSE_RANDOMS,
                    "YOUR_BASE64_LICENSE_PUBLIC_KEY");
        } else if (storeid.equals("tstore")) {
            mLicense = new TstoreLicensing(mActivity, mLicenseCallback, "com.pritario.smartwifi.smartwifi_googleplay");
        }
    }

    public void checkLicense() {
        mLicense.checkLicense();
    }

    /**
     * With bRetry the first button repeats the check; otherwise it opens the store page to buy the
     * app. The second button quits in both cases.
     */
    public void displayDialog(final boolean bRetry) {
        AlertDialogExt dlg = new AlertDialogExt(mActivity);
        dlg.setTitle(R.string.unlicensed_dialog_title);

        String msg = mActivity.getString(bRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body);
        String btn1 = mActivity.getString(bRetry ? R.string.retry_button : R.string.buy_button);
        String btn2 = mActivity.getString(R.string.quit_button);

        dlg.setMessage(msg);
        dlg.setButtons(btn1, btn2, null, new AlertDialogExt.OnDismissListenerExt() {
            @Override
            public void onDismissExt(DialogInterface dialog, int button) {
                switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (bRetry) {
                        // With MAX_RETRY_COUNT at 2, the first retry press makes the count 1 and
                        // checks again; the second press makes it 2, which finishes the activity.
                        RetryCount++;
                        if (RetryCount >= MAX_RETRY_COUNT) {
                            mActivity.finish();
                        }
                        mLicense.checkLicense();
                    } else {
                        UpdateManager.launchUpdatePage(mActivity, "googleplay",
                                "com.pritario.smartwifi.smartwifi_googleplay");
                        mActivity.finish();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    mActivity.finish();
                    break;
                // Covers a close with no button, where AlertDialogExt reports 0, and ends the
                // activity just as Quit does.
                default:
                    mActivity.finish();
                    break;
                }
            }
        });

        dlg.show();
    }

    @Override
    public void onDestroy() {
        mLicense.onDestroy();
    }

    @Override
    public void onResume() {
        mLicense.onResume();
    }

    @Override
    public void onPause() {
        mLicense.onPause();
    }

    private class LicenseCallback implements LicenseCallbackInterface {
        @Override
        public void onResult(int result) {

            // Results that arrive after the activity has begun finishing are dropped, so no dialog
            // appears over a closing activity and no state is written.
            if (!mActivity.isFinishing()) {
                switch (result) {
                case LicenseManager.LICENSED:
                    MyLog.a(this, MyLog.getMethodName(), "LICENSED");
                    PritarioAgent.setLicensing(true);
                    mPref.setLicensed(true);
                    BackgroundReceiver.reloadEnvironments(mActivity, mPref, false);
                    break;
                case LicenseManager.NOT_LICENSED:
                    MyLog.a(this, MyLog.getMethodName(), "NOT_LICENSED");
                    PritarioAgent.setLicensing(false);
                    mPref.setLicensed(false);
                    // Unlike the LICENSED case, the false state is written out with
                    // saveAllPreferences before the environment reload and the buy dialog.
                    mPref.saveAllPreferences();
                    BackgroundReceiver.reloadEnvironments(mActivity, mPref, false);
                    displayDialog(false);
                    break;
                case LicenseManager.NETWORK_FAIL:
                    MyLog.a(this, MyLog.getMethodName(), "NETWORK_FAIL");
                    // A network failure leaves the stored licensed state as it was and only offers
                    // a retry.
                    displayDialog(true);
                    break;
                case LicenseManager.OTHERS:
                    MyLog.a(this, MyLog.getMethodName(), "OTHERS");
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Extends LifecycleInterface so the manager can forward onDestroy, onResume and onPause to
     * whichever store implementation it holds.
     */
    interface LicenseInterface extends LifecycleInterface {
        void checkLicense();
    }

    interface LicenseCallbackInterface {
        // result is one of LICENSED, NOT_LICENSED, NETWORK_FAIL or OTHERS
        void onResult(int result);
    }
}
