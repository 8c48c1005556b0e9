/*
 * Checks the license with the ARM library and reports the outcome to LicenseManager. checkLicense
 * creates an ArmManager and registers a listener that maps its nNetState to a result. It then
 * starts verification with the app id given at construction. State 1 reports LICENSED, states 3
 * and 20 report NOT_LICENSED, and any other state reports nothing.
 */
package com.pritario.smartwifi.license;

import android.content.Context;

import com.pritario.smartwifi.comutil.MyLog;
import com.skt.arm.ArmListener;
import com.skt.arm.ArmManager;

public class TstoreLicensing implements LicenseManager.LicenseInterface {
    private ArmManager arm;

    private Context mContext;
    private LicenseManager.LicenseCallbackInterface mCallback;
    private String mAppId;

    public TstoreLicensing(Context context, LicenseManager.LicenseCallbackInterface callback, String appid) {
        mContext = context;
        mCallback = callback;
        mAppId = appid;
        MyLog.a(this, MyLog.getMethodName(), "licensing id = " + appid);
    }

    @Override
    public void checkLicense() {
        MyLog.a(this, MyLog.getMethodName(), "checkLicense");
        try {
            arm = new ArmManager(mContext.getApplicationContext());
            arm.setArmListener(new ArmListener() {
                @Override
                public void onArmResult() {
                    // The listener reads the arm field, so it sees the ArmManager assigned at the
                    // start of this call.
                    MyLog.a(this, MyLog.getMethodName(), "onArmResult - " + arm.nNetState);
                    switch (arm.nNetState) {
                    case 1:
                        MyLog.a(this, MyLog.getMethodName(), "T-Store ARM verificated");
                        mCallback.onResult(LicenseManager.LICENSED);
                        break;
                    case 3:
                        //FALL THROUGH
                    case 20:
                        MyLog.a(this, MyLog.getMethodName(), "T-Store ARM is NOT verificated");
                        mCallback.onResult(LicenseManager.NOT_LICENSED);
                        break;
                    // Unmatched states send no result, so LicenseManager shows no dialog and
                    // leaves the licensed state unchanged.
                    default:
                        break;
                    }
                }
            });
            arm.ARM_Plugin_ExecuteARM(mAppId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
