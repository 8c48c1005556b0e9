// Stand-in for T store's ARM licence plug-in. There is no licence server here, so every check
// is refused (state 20, not verified).
package com.skt.arm;

import android.content.Context;

public class ArmManager {

	public int nNetState;

	private ArmListener mListener;

	public ArmManager(Context context) {
	}

	public void setArmListener(ArmListener listener) {
		mListener = listener;
	}

	public void ARM_Plugin_ExecuteARM(String appId) {
		nNetState = 20;
		if (mListener != null) {
			mListener.onArmResult();
		}
	}
}
