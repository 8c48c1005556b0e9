/*
 * Sends HTTP requests on port 9715, with ten-second connect and read timeouts, to whichever of two
 * fixed hosts the stored MainAwdServerId makes the main one. Send retries the request on the other
 * host only when the main host's name cannot be resolved. If that second call returns, Send flips
 * the preference so later calls start there.
 */
package com.pritario.smartwifi.wifidonkeyclient;

import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends WifiDonkey requests to one of two servers, as NoticeClient does: the main one is chosen
 * by the MainAwdServerId preference, and the other one is tried, and made the main one, when the
 * main host cannot be resolved.
 */
public class AwdClient {
	private static final String SERVER_ADDRESS_A = "awd-a.example";
	private static final String SERVER_ADDRESS_B = "awd-b.example";
	public static final int SERVER_PORT = 9715;
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 10 * 1000;

	private PreferenceAgent mPref;

	public AwdClient(PreferenceAgent pref) {
		mPref = pref;
	}

	public String getMainServer() {
		// Id 0 selects A and any other stored value selects B, so getExtraServer always gives the
		// opposite host.
		return (mPref.getMainAwdServerId() == 0 ? SERVER_ADDRESS_A : SERVER_ADDRESS_B);
	}

	public String getExtraServer() {
		return (mPref.getMainAwdServerId() == 0 ? SERVER_ADDRESS_B : SERVER_ADDRESS_A);
	}

	public void changeMainServer() {
		// Toggles between 0 and 1. From 0 the id becomes 1 (main B, extra A), and from any other
		// value it becomes 0.
		mPref.setMainAwdServerId(mPref.getMainAwdServerId() == 0 ? 1 : 0);
	}

	public HttpResponse Send(String method, String uri, ProtocolVersion protover) {
		return Send(new BasicHttpEntityEnclosingRequest(method, uri, protover));
	}

	/** Returns null when neither server answered. */
	public HttpResponse Send(HttpRequest request) {
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		// The request is given the same params object that holds the two timeouts.
		request.setParams(params);

		HttpResponse response = null;
		try {
			response = client.execute(new HttpHost(getMainServer(), SERVER_PORT), request);
		} catch (UnknownHostException e) {
			// UnknownHostException is an IOException, so this narrower catch must stay before the
			// general one below or the fallback is never reached.
			MyLog.e(this, MyLog.getMethodName(), "UnknownHostException (" + getMainServer() + ")", true);
			try {
				response = client.execute(new HttpHost(getExtraServer(), SERVER_PORT), request);
				// Reached only if the extra host returned a response; a failure there leaves the
				// preference unchanged.
				changeMainServer();
			} catch (IOException e1) {
				MyLog.e(this, MyLog.getMethodName(), "IOException-2", true);
			}
		} catch (IOException e) {
			// Other I/O failures on the main host get no fallback and leave response null.
			MyLog.e(this, MyLog.getMethodName(), "IOException", true);
		}
		return response;
	}
}
