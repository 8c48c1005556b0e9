package com.pritario.smartwifi.license;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.pritario.smartwifi.comutil.MyLog;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class GooglePlayLincensing implements LicenseManager.LicenseInterface {
    private LicenseChecker mChecker = null;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private Handler mHandler;

    private Context mContext;
    private byte[] mRandoms;
    private String mKey;
    private LicenseManager.LicenseCallbackInterface mCallback;

    public GooglePlayLincensing(Context context, LicenseManager.LicenseCallbackInterface callback, byte[] randombytes, String key) {
        mRandoms = randombytes;
        mContext = context;
        mKey = key;
        mCallback = callback;
    }

    @Override
    public void checkLicense() {
        mHandler = new Handler();

        String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        // Construct the LicenseChecker with a policy.
        mChecker = new LicenseChecker(
                mContext,
                new ServerManagedPolicy(
                        mContext,
                        new AESObfuscator(mRandoms, mContext.getPackageName(),
                                deviceId)), mKey);

        // Initiate the API Call
        doCheck();
    }

    private void doCheck() {
        MyLog.a(this, MyLog.getMethodName(), "Checking license...");
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    @Override
    public void onDestroy() {
        if (mChecker != null) {
            // mChecker stays null until checkLicense runs, so onDestroy before any check does
            // nothing.
            mChecker.onDestroy();
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {
            MyLog.a(this, MyLog.getMethodName(), "Allow the user access");
            mCallback.onResult(LicenseManager.LICENSED);
        }

        @Override
        public void dontAllow(int policyReason) {
            MyLog.a(this, MyLog.getMethodName(), "Don't allow the user access");
            // A RETRY reason becomes NETWORK_FAIL, so LicenseManager offers a retry dialog; every
            // other denial becomes NOT_LICENSED and leads to the buy dialog.
            mCallback.onResult(policyReason == Policy.RETRY ? LicenseManager.NETWORK_FAIL
                    : LicenseManager.NOT_LICENSED);
        }

        @Override
        public void applicationError(int errorCode) {
            // Errors are only logged and no result reaches mCallback, so LicenseManager shows no
            // dialog and changes no licensed state.
            String result = String.format("Application error: %1$s", errorCode);
            MyLog.a(this, MyLog.getMethodName(), result);
        }
    }
}
