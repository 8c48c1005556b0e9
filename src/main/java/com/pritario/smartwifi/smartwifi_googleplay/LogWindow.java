package com.pritario.smartwifi.smartwifi_googleplay;

import com.pritario.smartwifi.comutil.MyLog;

/**
 * The debug log window. Nothing creates one; its log lines go to the debug log.
 */
public class LogWindow {
	/**
	 * Static, so callers can log without any LogWindow instance existing.
	 */
	public static void log(String msg) {
		MyLog.d("LogWindow", msg);
	}
}
