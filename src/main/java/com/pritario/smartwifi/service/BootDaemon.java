/*
 * Starts SmartWifiService when the boot-completed broadcast arrives, and logs every call this
 * receiver gets.
 */
package com.pritario.smartwifi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootDaemon extends BroadcastReceiver {
	private static final String TAG = "Smart WiFi";
	static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
	static boolean mFirst = true;
	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.i(TAG, MyLog.getMethodName(),"BOOT DAEMON called", true);
		// Only the boot-completed action starts the service; the context is handed to
		// BackgroundReceiver before startService.
		if (intent.getAction().equals(BOOT_ACTION)) {
			BackgroundReceiver.setContextTemporarily(context);
			Intent afterBootServiceIntent = new Intent(context, com.pritario.smartwifi.service.SmartWifiService.class);
			context.startService(afterBootServiceIntent);
		}
	}
}
