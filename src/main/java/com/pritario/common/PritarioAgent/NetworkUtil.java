package com.pritario.common.PritarioAgent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, as the usage agent and the background receiver read it.
 */
public class NetworkUtil {

	public static boolean isAvailNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// An active network may still be connecting; only a connected one counts.
		return info != null && info.isConnected();
	}

	/** The type name of the active network ("WIFI", "MOBILE"), or "none". */
	public static String getActiveNetworkName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null ? info.getTypeName() : "none";
	}

	/** The ConnectivityManager type of the active network, or -1 without one. */
	public static int getActiveNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null ? info.getType() : -1;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is read as no active network.
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}
}
