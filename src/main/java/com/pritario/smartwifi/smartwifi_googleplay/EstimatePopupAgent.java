package com.pritario.smartwifi.smartwifi_googleplay;

import android.app.Activity;
import android.content.DialogInterface;

import com.pritario.common.PritarioAgent.PritarioAgent;
import com.pritario.common.UpdateManager.UpdateManager;
import com.pritario.smartwifi.dialogext.AlertDialogExt;

/**
 * Asks for a rating in the store once the app has been started ESTIMATE_RUN_COUNT times. Rating
 * ends the requests; Later starts the count again.
 */
public class EstimatePopupAgent {

	private static final int ESTIMATE_RUN_COUNT = 10;

	/** Stored as the run count once the user has gone to rate the app. */
	private static final int ESTIMATE_DONE = -1;

	private Activity mActivity;

	private PreferenceAgent mPref;

	private boolean mbDisabled = false;

	public EstimatePopupAgent(Activity activity, PreferenceAgent pref) {
		mActivity = activity;
		mPref = pref;

		// Counts starts; once ESTIMATE_DONE is stored, counting stops for good.
		int count = mPref.getEstimateRunCount();
		if (count == ESTIMATE_DONE) {
			return;
		}
		// Incremented before the check, so a stored 9 becomes 10 and shows the popup on this
		// start.
		mPref.setEstimateRunCount(++count);
		// Counts above 10 show it too, so it keeps asking on each start until an answer resets or
		// ends the count.
		if (count >= ESTIMATE_RUN_COUNT) {
			// Runs inside the constructor, while mbDisabled is still false, so
			// disableEstimatePopup can't stop this popup.
			showEstimatePopup();
		}
	}

	public void disableEstimatePopup(boolean disabled) {
		mbDisabled = disabled;
	}

	private void showEstimatePopup() {
		if (mbDisabled) {
			return;
		}
		AlertDialogExt dialog = new AlertDialogExt(mActivity);
		dialog.setTitle(mActivity.getString(R.string.estimate_app));
		dialog.setMessage(mActivity.getString(R.string.estimate_app_comment_free_n_power));
		dialog.setButtons(mActivity.getString(R.string.give_start_rating),
				mActivity.getString(R.string.later), null,
				new AlertDialogExt.OnDismissListenerExt() {
					public void onDismissExt(DialogInterface dialog, int button) {
						if (button == DialogInterface.BUTTON_POSITIVE) {
							PritarioAgent.logEvent("estimate", "rating", "click");
							mPref.setEstimateRunCount(ESTIMATE_DONE);
							UpdateManager.launchUpdatePage(mActivity, "googleplay",
									mActivity.getPackageName());
						} else {
							// Every button but the positive one restarts the count from 0.
							PritarioAgent.logEvent("estimate", "rating", "later");
							mPref.setEstimateRunCount(0);
						}
					}
				});
		dialog.show();
	}
}
