// Stand-in for the Google Play licensing library's checker. There is no licence server here,
// so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		// Answers inside checkAccess; the library calls back later from another thread.
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	public void onDestroy() {
	}
}
